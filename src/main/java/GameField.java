/*
 * Runs one level of a launch-and-land game. The constructor builds targets and enemies from a
 * Level and applies the owned power-ups, and prepare() then derives the screen-dependent geometry.
 * After that, the state held by HG.getState() routes every call: handleInput launches the cursor
 * in state 6, update() steps sprites, detects landings and moves through the hit (8, 11), miss
 * (9), camera tour (2), retreat (3) and scroll-back (5) states, and finishTurn() consumes actors
 * and decides whether the level ends. updateView() and paint() read the same timers and positions,
 * with world y growing upward and toScreenX/toScreenY halving distances from the camera point
 * (viewX, viewY). Each update() call advances every timer by 34.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameField
{
    // fixed-point constants
    public static final int HALF_UNIT  = HG.ratio( 50, 100 );  // 0.5
    public static final int SMALL_UNIT = HG.ratio( 17, 100 );  // 0.17
    /**
     * Largest change of swayOffset in one updateView call; dividing by ratio( 1000, 1000 ) keeps
     * the value at 34/1000, the same 34 that every other timer advances by per update.
     */
    private static final int speedStep = HG.fixedDiv( HG.ratio( 34, 1000 ), HG.ratio( 1000, 1000 ) );

    // references
    public Level level;

    // current level values
    private Vector sprites    = new Vector();
    /**
     * Targets in level-data order; this order defines the chains built in the constructor and
     * which target updateCurrentItem makes current.
     */
    private Vector items      = new Vector();
    /**
     * Enemies in level-data order, read only for the off-screen indicators in paintHud.
     */
    private Vector enemies    = new Vector();
    /**
     * Targets and enemies that are tested against the flying cursor in state 7; the cursor itself
     * is never added here.
     */
    private Vector collidables= new Vector();
    /**
     * Entries the player brings into this level; finishTurn and removeActor take them out as shots
     * are spent, and the count of type 2 entries decides whether play can go on.
     */
    public ItemList actors;
    /**
     * Snapshot taken at construction before any entry is spent; end-of-level achievements compare
     * it with what is left in actors.
     */
    private ItemList savedActors;
    /**
     * selectedRoute is the route of the current shot and is cleared at the end of every turn;
     * lastRoute outlives that, so picking a different route later can drop the saved cursor spot.
     */
    private Route selectedRoute, lastRoute;
    /**
     * The Pointer sprite being aimed or flown; null between shots and after removeSprite takes it
     * out.
     */
    public Pointer cursor;
    /**
     * Cursor position stored at launch or when leaving for the inventory; 0,0 means nothing
     * stored, and selectRoute then goes straight to state 6 instead of the state 5 scroll-back.
     */
    private int cursorSavedX;
    private int cursorSavedY;
    /**
     * Progress of the state 5 scroll-back, from 0 up to 200 in steps of 34.
     */
    private int scrollStep;

    // progress
    public Target currentItem;
    /**
     * Number of finished chain heads that come before the current target, as counted by
     * updateCurrentItem; the tutorial uses it as its step number.
     */
    public int finishedChains;
    private int score;
    /**
     * Turns used, counted only on type 1 levels.
     */
    private int elapsed;
    /**
     * Turn limit of a type 1 level: level.turnLimit plus 5 for every power-up with effect 88.
     */
    private int turnLimit;
    /**
     * Misses in this level; achievements 13, 5 and 3 need it to stay 0.
     */
    private int failCount;
    /**
     * Extra shots on type 2 levels, 2 per power-up with effect 96; finishTurn spends one per turn
     * before any route is consumed.
     */
    private int bonusShots;

    /**
     * Turned off for level themes 172 to 175, which hides the power gauge, enemy indicators and
     * target arrows but not the message or soft-key labels.
     */
    private boolean showHud = true;
    /**
     * Reseeded in paint for every decoration band, so it gives the same sequence each frame.
     */
    private Random random   = new Random();
    /**
     * Lines of the sliding message; null hides it, and update sets it to null once the slide-out
     * phase is over.
     */
    private String[] messageLines;
    /**
     * maxLineLength is the longest line of the wrapped level name in characters; messagePhase runs
     * -1 (slide in), 0 (hold), 1 (slide out); messageTimer counts down by 34 per update within a
     * phase.
     */
    private int maxLineLength, messagePhase, messageTimer;
    /**
     * groundY is the world y the resting camera uses and the lowest viewY allowed; maxHeight is
     * the highest target or enemy y.
     */
    private int groundY, maxHeight;
    /**
     * offsetX is the camera x reached when the cursor is at baseX; edgeMargin is the wider of the
     * wall images 29 and 30.
     */
    private int offsetX, edgeMargin;
    /**
     * animTimer runs 0 to 1000 during the hit and miss animations; flashTimer counts the remaining
     * frames of the white collision flash.
     */
    private int animTimer, flashTimer;
    /**
     * viewX, viewY is the world point drawn at the screen center; swayOffset trails
     * cursor.getSway() and lifts the camera in state 7.
     */
    private int viewX, viewY, swayOffset;
    /**
     * baseX is the half-width of the play area, whose walls are painted at world x of minus and
     * plus baseX; extentX and extentY come from the level and only gate hint 431 here.
     */
    public int baseX, extentX, extentY;
    /**
     * Targets still to visit in a camera tour; update pops one each time a travel ends and sets it
     * to null when it runs empty.
     */
    private Vector pathQueue;
    /**
     * Camera position when the current travel started.
     */
    private int startViewX, startViewY;
    /**
     * Camera position the current travel ends at.
     */
    private int targetX, targetY;
    /**
     * travelProgress grows by 34 per update until it reaches travelLength, and updateView
     * interpolates between the start and target points with their ratio.
     */
    private int travelLength, travelProgress;
    /**
     * Slide position of the power gauge, from -200 (hidden) to 200 (fully in).
     */
    private int panelOffset = -200;
    /**
     * Kept so that every cursor created while paused is frozen too.
     */
    private boolean paused;

    /**
     * The order of steps matters: sprites must exist and be sorted into items before targets are
     * linked, and links must exist before power-ups run, because applyPowerUp edits sizes, speeds
     * and chains of these targets.
     */
    public GameField( Level level )
    {
        updateView();

        this.level  = level;
        actors      = this.isFirstLevel() ? HG.tutorialActors() : HG.inventory.copy();
        // Copy kept before power-up 95 swaps any entry, so savedActors still holds the original
        // entry.
        savedActors = actors.copy();

        extentX   = level.extentX;
        extentY   = level.extentY;
        baseX     = level.baseX;
        Math.min( HG.toFixed( 4 ), HG.fixedSqrt( HG.fixedMul( extentX, extentX ) + HG.fixedMul( extentY, extentY ) ) );
        turnLimit = level.turnLimit;
        elapsed   = 0;
        failCount = 0;

        // The level name is shown as the opening message; maxLineLength sets how long each slide
        // phase lasts, 500 plus 100 per character, so a 10-character line gives 1500.
        messageLines = Gfx.wrapText( level.name, Font.getDefaultFont(), Gfx.width / 2 );
        int len = messageLines.length;
        while ( --len >= 0 )
            maxLineLength = Math.max( maxLineLength, messageLines[len].length() );

        switch ( level.theme )
        {
        case 172:
        case 173:
        case 174:
        case 175:
            showHud = false;break;
        }

        // The data arrays are read backwards and sprites is read backwards again below, so items
        // and enemies end up in data order: with targetData t0, t1 and enemyData e0, sprites holds
        // t1, t0, e0, and items receives t0 then t1.
        len = level.targetData.length;
        while ( --len >= 0 )
            addSprite( new Target( level.targetData[len] ) );

        len = level.enemyData.length;
        while ( --len >= 0 )
            addSprite( new Enemy( level.enemyData[len] ) );

        len = sprites.size();
        while ( --len >= 0 )
        {
            Sprite sprite = (Sprite) sprites.elementAt( len );
            if ( sprite instanceof Target )
            {
                items.addElement( sprite );
                collidables.addElement( sprite );
                maxHeight = Math.max( maxHeight, sprite.y );
            }

            if ( sprite instanceof Enemy )
            {
                enemies.addElement( sprite );
                collidables.addElement( sprite );
                maxHeight = Math.max( maxHeight, sprite.y );
            }
        }

        // setup linked items
        len = items.size();
        // Each grouped target links to the nearest earlier target of the same group, so group 1
        // targets at indices 0, 2 and 5 chain as 0 to 2 to 5; the first target of a group keeps
        // previous null and acts as the chain head.
        while ( --len >= 0 )
        {
            Target sprite = (Target) items.elementAt( len );
            if ( sprite.group != 0 )
            {
                for ( int i = len; --i >= 0; )
                    if ( ((Target) items.elementAt( i )).group == sprite.group )
                    {
                        sprite.previous = (Target) items.elementAt( i );
                        sprite.previous.next = sprite;break;
                    }
            }
        }

        // apply power-ups; effect 95 becomes a copy of another, randomly chosen power-up
        len = actors.size();
        while ( --len >= 0 )
        {
            if ( actors.get( len ) instanceof PowerUp )
            {
                PowerUp actor = (PowerUp) actors.get( len );
                // Effect 95 turns into a copy of another power-up for this level only; the entry
                // is replaced in actors, and the copy is what applyPowerUp and later the cursor
                // see.
                if ( actor.effect == 95 )
                {
                    PowerUp old = actor;
                    // The pool is every type 4 catalog entry except the one owned, shuffled, so
                    // the copy takes on whichever entry ends up first.
                    ItemList pool = HG.catalog.ofType( 4 );
                    pool.removeElement( old );  pool.shuffle();
                    actor = old.copy();
                    actor.imitate( (PowerUp) pool.get( 0 ) );
                    actors.set( len, actor );
                }
                applyPowerUp( actor );
            }
        }

        updateCurrentItem();
        HG.resetStat( 21 );
        HG.resetClock();
        HG.resetKeys();
    }

    /**
     * Level-wide effects are applied once before the loop; per-target effects are applied to each
     * target in items. Effects 87 and 97 add a fixed-point fraction of the current size or speed,
     * so if amount stands for one half a size of 10 becomes 15.
     */
    private void applyPowerUp( PowerUp actor )
    {
        int len = items.size();
        Vector stickyItems = new Vector();

        switch ( actor.effect )
        {
        case 88:
            if ( this.level.type == 1 )
                turnLimit += 5;
            break;
        case 96:
            if ( this.level.type == 2 )
                bonusShots += 2;
            break;
        }

        for ( int i = 0; i < len; i++ )
        {
            Target sprite = (Target) items.elementAt( i );
            switch ( actor.effect )
            {
            case 87:	
                sprite.sizeX += HG.fixedMul( sprite.sizeX, actor.amount );
                sprite.sizeY += HG.fixedMul( sprite.sizeY, actor.amount );
                break;

            case 97:
                sprite.speedX += HG.fixedMul( sprite.speedX, actor.bonus );
                sprite.speedY += HG.fixedMul( sprite.speedY, actor.bonus );
                break;

            case 94:
                // Effect 94 cuts the last link of every chain: in A to B to C only B sees
                // next.next == null, so C is cut; in A to B, A cuts B. The cut targets are removed
                // after the loop so items is not shortened while it is being indexed.
                if ( sprite.group != 0 && sprite.next != null && sprite.next.next == null )
                {
                    stickyItems.addElement( sprite.next );
                    sprite.next = null;
                }
                break;
            }
        }

        len = stickyItems.size();
        while ( --len >= 0 )
            removeSprite( (Sprite) stickyItems.elementAt( len ) );
    }

    public final void prepare()
    {
        edgeMargin = Math.max( Gfx.imageWidth( 29 ), Gfx.imageWidth( 30 ) );
        final int wallWidth = Gfx.imageWidth( 41 );
        // The pixel distance from the screen center to the inner edge of the wall is turned into
        // world units and added to baseX; the camera reaches this x when the cursor is at baseX,
        // and it is clamped at 0 when the walls already fit on screen.
        offsetX = baseX + HG.fixedDiv( HG.toFixed( edgeMargin + wallWidth - Gfx.width / 2 ), HALF_UNIT );
        offsetX = Math.max( offsetX, 0 );
        // Chosen so that at viewY == groundY the image 40 drawn at the world origin has its top at
        // the screen height minus its height and its imageInfo 6 value, putting it at the bottom
        // edge.
        groundY = HG.fixedDiv( HG.toFixed( ( Gfx.height / 2 - Gfx.imageHeight( 40 ) - Gfx.imageInfo( 40, 6 ) ) ), HALF_UNIT );

        Gfx.playMusic( 3 );
        Gfx.playSound( 10 );
        // Phase -1 slides the level name in from the right, timed by messageTimer.
        messagePhase = -1;
        messageTimer = 500 + ( 100 * maxLineLength );

        HG.clearHints();
        if ( this.isFirstLevel() )
        {
            HG.queueHint( 381 );
            HG.queueHint( 382 );
            HG.queueHint( 383 );
        }

        switch ( level.id )
        {
        case 148:
            // Flag 3 guards these hints: once it is set they are not queued again; flags 6, 5 and
            // 7 below do the same for linked targets, enemies and a nonzero level extent.
            if ( !HG.isFlagSet( 3 ) )
            {
                HG.setFlag( 3 );
                HG.queueHint( 423 );
                HG.queueHint( 424 );
                HG.queueHint( 425 );
                HG.queueHint( 426 );
            }
            break;
        }

        // linked items present
        boolean glued = false;
        int len = items.size();
        while ( --len >= 0 )
            if ( ((Target) items.elementAt( len )).group != 0 )
                glued = true;

        if ( !HG.isFlagSet( 6 ) && glued )
        {
            HG.setFlag( 6 );
            HG.queueHint( 429 );
        }

        if ( !HG.isFlagSet( 5 ) && enemies.size() != 0 )
        {
            HG.setFlag( 5 );
            HG.queueHint( 430 );
        }

        if ( !HG.isFlagSet( 7 ) && ( extentX != 0 || extentY != 0 ) )
        {
            HG.setFlag( 7 );
            HG.queueHint( 431 );
        }
    }

    public final void togglePause()
    {
        paused = !paused;
        // Only pausing freezes the cursor here; nothing in this method undoes the freeze when
        // unpausing.
        if ( this.paused && cursor != null )
            cursor.freeze();
    }

    public final boolean isFirstLevel()
    {
        return level == HG.tutorialLevel();
    }

    /**
     * A type 2 Route is spared when a PowerUp with effect 89 is owned: the first such power-up
     * found from the end of actors is removed in its place, so each copy of 89 saves one route.
     */
    private  void removeActor( Entry actor )
    {
        // a type 2 route stays when power-up 89 is owned; that power-up is used up instead
        if ( actor instanceof Route )
            if ( actor.type == 2 )
            {
                int len = actors.size();
                while ( --len >= 0 )
                    if ( actors.get( len ) instanceof PowerUp )
                    {
                        PowerUp powerUp = (PowerUp) actors.get( len );
                        if ( powerUp.effect == 89 )
                        {
                            actor = powerUp;
                            break;
                        }
                    }
            }
        actors.removeElement( actor );
        actors.refresh();
    }

    public final void openNextScreen()
    {
        if ( this.isFirstLevel() )
        {
            switch ( finishedChains )
            {
            case 0:
                {
                    // Tutorial step 0 skips the inventory and selects the first actor as the
                    // route; later steps open the inventory with a subset of actors, then with all
                    // of them.
                    selectRoute( (Route) actors.get( 0 ) );
                    HG.queueHint( 384 );
                    break;
                }
            case 1:
                HG.show( new InventoryScreen( actors.subset( 2 ), 4354 ) );
                break;

            case 2:
                HG.show( new InventoryScreen( actors, 4354 ) );
                break;
            }
        }
        else
        {
            HG.show( new InventoryScreen( actors, 4354 ) );
        }
    }

    /**
     * A new Pointer is created and added on every call. Picking a different route than last time
     * clears the saved spot, so state 5 (scroll back to the saved spot) happens only when the same
     * route is chosen again after a stored launch or inventory visit.
     */
    public final void selectRoute( Route route )
    {
        selectedRoute = route;
        setCursor( new Pointer( selectedRoute ) );

        if ( lastRoute != selectedRoute )
        {
            lastRoute = selectedRoute;
            cursorSavedX = cursorSavedY = 0;
        }

        if ( cursorSavedX == 0 && cursorSavedY == 0 )
        {
            HG.setState( 6 );
        }
        else
        {
            HG.setState( 5 );
            scrollStep = 0;
        }
    }

    private void setCursor( Pointer newCursor )
    {
        cursor = newCursor;
        // The cursor joins sprites, so it is stepped, depth-sorted and painted like any other
        // sprite.
        addSprite( cursor );

        if ( paused )
            cursor.freeze();

        // Every owned PowerUp, including copies made from effect 95, is handed to the new cursor.
        int len = actors.size();
        while ( --len >= 0 )
        {
            Entry actor = actors.get( len );
            if ( actor instanceof PowerUp )
                cursor.addPowerUp( (PowerUp) actor );
        }
    }

    public final void addSprite( Sprite sprite )
    {
        sprites.addElement( sprite );
        sprite.field = this;
    }

    public final void removeSprite( Sprite sprite )
    {
        // Removal is tried from all four lists whether or not the sprite is in them; clearing
        // cursor here lets the rest of the class rely on null checks.
        sprites.removeElement( sprite );
        items.removeElement( sprite );
        enemies.removeElement( sprite );
        collidables.removeElement( sprite );
        if ( cursor == sprite )
            cursor = null;
    }

    /**
     * Runs when a retreat in state 3 ends. With no route selected it goes to state 4; otherwise it
     * keeps the cursor unless it is null or still waiting, when a new one takes the waiting one's
     * place in the sprites, and returns to aiming. Every sprite is
     * reset, and updateView in state 4 or 6 then puts the camera at (0, groundY).
     */
    private void restart()
    {
        if ( selectedRoute == null )
        {
            HG.setState( 4 );
        }
        else
        {
            if ( cursor == null || cursor.isWaiting() )
            {
                removeSprite( cursor );
                setCursor( new Pointer( selectedRoute ) );
            }
            HG.setState( 6 );
        }

        int len = sprites.size();
        while ( --len >= 0 )
            ((Sprite) sprites.elementAt( len )).reset();

        viewX = viewY = swayOffset = 0;
        updateView();
    }

    /**
     * Runs after the hit popup (state 11) or the miss animation (state 9). The route is spent when
     * the target was completed, or on type 2 levels when no bonus shot is left; a nonzero
     * bonusShots pays for the turn instead.
     */
    private void finishTurn()
    {
        boolean targetDone = currentItem.done;
        if ( targetDone || ( this.level.type == 2 && bonusShots == 0 ) )
            removeActor( selectedRoute );

        if ( this.level.type == 2 && bonusShots != 0 )
        {
            bonusShots--;
            // One supporting entry is removed when the count reaches 2 and again at 0: the entry
            // with id 84, or else an entry with id 83 whose effect is 96.
            if ( bonusShots == 0 || bonusShots == 2 )
            {
                Entry instance = actors.find( 84 );
                if ( instance == null )
                {
                    instance = actors.find( 83 );
                    if ( instance == null || ((PowerUp) instance).effect != 96 )
                        instance = null;
                }
                if ( instance != null )
                    removeActor( instance );
            }
        }

        // After a completed target the saved spot is dropped, so the next selectRoute starts
        // directly in state 6.
        if ( targetDone )
            cursorSavedX = cursorSavedY = 0;

        switch ( this.level.type )
        {
        case 1:
            elapsed++;  break;
        }

        if ( this.isFirstLevel() )
            switch ( this.finishedChains )
            {
            case 0:
                {
                    // Each tutorial step queues a hint that depends on whether the shot completed
                    // the target.
                    HG.queueHint( ( targetDone ) ? 387 : 386 );
                    if ( targetDone )
                        HG.queueHint( 388 );
                    break;
                }
            case 1:
                HG.queueHint( ( targetDone ) ? 394 : 393 );
                break;

            case 2:
                HG.queueHint( ( targetDone ) ? 402 : 401 );
                if ( !targetDone )
                    HG.queueHint( 403 );
                break;
            }

        updateCurrentItem();

        // the level ends when no route is left, the turns are used up or every target is done
        boolean levelOver = true;
        if ( actors.ofType( 2 ).size() != 0 && ( level.type != 1 || turnLimit - elapsed > 0 ) )
        {
            int len = items.size();
            while ( --len >= 0 )
                if ( !((Target) items.elementAt( len )).done )
                {
                    levelOver = false;
                    break;
                }
        }

        // The popup content depends on level type, and showUnlock decides between picture 62 and
        // 63 and whether the success bookkeeping below runs.
        if ( levelOver )
        {
            final Popup dialog = new Popup();
            dialog.add( new Title( level.name ) );
            dialog.add( new Gap( 10 ) );

            boolean showUnlock = false;
            switch ( level.type )
            {
            case -1:
                {
                    showUnlock = true;
                    // On type -1 levels every owned type 2 entry of grade 0 is unlocked and flag 0
                    // is set, and success is shown regardless of score.
                    ItemList chain = HG.ownedItems().ofType( 2 ).withGrade( 0 );
                    int len = chain.size();
                    while ( --len >= 0 )
                        chain.get( len ).unlock();

                    dialog.add( new TextBlock( 405 ) );
                    HG.setFlag( 0 );
                    break;
                }

            case  0:
                    dialog.add( new TextBlock( ( Gfx.getText( 203 ) + "\n" + score + '\n'  ) + '\n' + Gfx.getText( 202 ) + "\n" + level.targetScore, 1 ) );
                    // Type 0 levels succeed when score reaches level.targetScore; the popup lists
                    // score and target.
                    showUnlock = score >= level.targetScore;
                    break;

            case  1:
                    int item, empty, proj, left;

                    item = empty = 0;
                    int len = items.size();
                    while ( --len >= 0 )
                        if ( ((Target) items.elementAt( len )).group != 0 )
                            item = Math.max( item, ((Target) items.elementAt( len )).group );
                        else empty++;

                    // Projected score: item is the highest group number, empty counts ungrouped
                    // targets. With turnLimit 10 and elapsed 6, left is 4; with group 1 and 2
                    // ungrouped targets the divisor is 10 minus 3, so a score of 700 projects to
                    // 700 + 700 * 5 / 7 = 1200.
                    proj = score + score * ( ( left = turnLimit - elapsed ) + 1 ) / ( turnLimit - ( item + empty ) );
                    // Success on type 1 and type 2 levels means every target is done, since
                    // updateCurrentItem leaves currentItem null only then.
                    showUnlock = currentItem == null;

                    dialog.add( new TextBlock( ( Gfx.getText( 203 ) + "\n" + score + '\n' ).concat( '\n' + Gfx.getText( 205 ) + "\n" + left + '/' + turnLimit ) + '\n' + '\n', 1 ) );
                    if ( showUnlock )
                        dialog.add( new TextBlock( Gfx.getText( 204 ) + '\n' + proj, 1 ) );
                    break;

            case  2:showUnlock = currentItem == null;
                    dialog.add( new TextBlock( Gfx.getText( 203 ) + "\n" + score, 1 ) );
                    break;
            }
            dialog.add(new Picture(showUnlock ? 62 : 63));

            dialog.fireKey = 0x0002;
            dialog.backKey = 0x0002;
            dialog.selection = 0;
            dialog.leftKey = isFirstLevel() ? 0x0002 : 0x0006;
            dialog.rightKey = isFirstLevel() ? -0x0001 : 0x0006;
            dialog.layout = 0x0003;

            HG.show(dialog);
            if ( showUnlock )
            {
                HG.unlockAchievement( 0 );
                HG.addStat( 19, 1 );

                switch ( level.type )
                {
                case  0:
                    if ( failCount == 0 )
                        HG.unlockAchievement( 13 );

                    if ( score >= HG.getStat( 6 ) )
                        HG.unlockAchievement( 6 );
                    break;

                case  1:
                    if ( failCount == 0 )
                        HG.unlockAchievement( 5 );break;

                case  2:
                    if ( failCount == 0 )
                        HG.unlockAchievement( 3 );break;
                }

                switch ( level.type )
                {
                case  0:
                // The stat offset is level.number minus 124, plus 16 on type 1 levels:
                // level.number 130 adds 6, or 22 on a type 1 level. Stat 12 also gets the offset
                // when the level started without type 4 entries.
                case  1:int offset = level.number - 124;
                        switch ( level.type )
                        {
                        case  1:offset += 0x0010;break;
                        }

                        HG.addStat( 10, offset );
                        if ( savedActors.ofType( 4 ).size() == 0 )
                            HG.addStat( 12,offset );
                        break;
                }

                switch ( level.id )
                {
                case 142:
                    if ( savedActors.withState( 0 ).size() == 5 )
                        HG.unlockAchievement( 15 );break;

                case 148:
                    if ( savedActors.ofType( 4 ).size() == 2 )
                        HG.unlockAchievement( 14 );break;

                case 171:
                        // Entries present at the start but gone now are the ones spent in this
                        // level; achievement 16 needs entry 320 among them.
                        ItemList usedActors = savedActors.copy();
                        usedActors.subtract( actors );
                        
                        if ( usedActors.find( 320 ) != null )
                            HG.unlockAchievement( 16 );
                        break;
                }

                // Progress is saved before and after level.submitScore.
                HG.saveProgress();
                level.submitScore( score );
                HG.saveProgress();

                Gfx.playMusic( -1 );
                Gfx.flushAudio();
                Gfx.playSound( 30 );
            }

            HG.levelFinished();
        }
        else
        {
            switch ( level.type )
            {
            // Type 1 levels show the remaining turns between shots. Phase 0 shows them in place
            // without sliding in, then they slide out; the timing still uses maxLineLength from
            // the level name.
            case 1:int time = turnLimit - elapsed;
                    messageLines = Gfx.wrapText( ( Gfx.getText( 205 ) + "\n" + time ) + " / " + turnLimit,Gfx.getFont( 0 ), Gfx.width / 2 );
                    messageTimer = 500 + ( 100 * maxLineLength );

                    messagePhase = 0;
                    break;
            }

            // A completed target starts a camera tour to the next active target; a miss sends the
            // camera back to the ground.
            if ( targetDone )
                selectTarget( false, false );
            else startRetreat();
        }

        // selectedRoute is cleared, so the next shot needs selectRoute again.
        cursor.finish();
        selectedRoute = null;
        HG.refreshScreen();
    }

    /**
     * The first unfinished target in items order becomes current and the only active one.
     * finishedChains counts done targets with no previous link passed on the way: with A linked to
     * B and a lone C, and A and B done, finishedChains is 1 and C is current. With every target
     * done, currentItem stays null and finishedChains equals the number of chain heads.
     */
    private void updateCurrentItem()
    {
        currentItem = null;
        finishedChains = 0;

        int len = items.size();
        while ( --len >= 0 )
            ((Target) items.elementAt( len )).active = false;

        len = 0;
        while ( len < items.size() )
        {
            Target sprite = (Target) items.elementAt( len );
            if ( !sprite.done )
            {
                currentItem = sprite;
                currentItem.active = true;
                return;
            }

            if ( sprite.previous == null )
                finishedChains++;
            len++;
        }
    }

    public final boolean handleInput( int key, boolean repeat, boolean pressed )
    {
        boolean acknowledged = false;
        if ( cursor != null )
        {
            switch ( HG.getState() )
            {
            case 10:
            case  6:
            // The cursor sees keys while aiming (6), flying (7) and in state 10; acknowledged may
            // be set here and again below.
            case  7:acknowledged = this.cursor.keyEvent( key, repeat, pressed );
            }
        }

        switch ( HG.getState() )
        {
        case  6:switch ( key )
                {
                // The launch position is stored only when launch() accepts, so a later selectRoute
                // of the same route can scroll back to it.
                case 6:  if ( this.cursor.launch() )
                        {
                            HG.setState( 7 );
                            HG.resetKeys();
                            cursorSavedX = cursor.x;
                            cursorSavedY = cursor.y;
                        }
                        acknowledged = true;
                        break;

                // Opening the inventory is blocked in tutorial step 0. The cursor is taken out of
                // the sprites and its spot kept, so returning with the same route scrolls back to
                // it.
                case 9:  if ( isFirstLevel() && finishedChains <= 0 )
                            break;

                        if ( cursor != null )
                        {
                            cursorSavedX = cursor.x;
                            cursorSavedY = cursor.y;
                            removeSprite( cursor );
                        }

                        openNextScreen();
                        acknowledged = true;break;

                // Key 21 tours the active targets in items order, starting at once on the first.
                case 21: selectTarget( true, true );
                         acknowledged = true;break;
                }
                break;

        case  2:switch ( key )
                {
                // Key 6 cuts a camera tour short and heads back to the ground.
                case 6:startRetreat();
                        acknowledged = true;break;
                }
                break;

        case  3:switch ( key )
                {
                // Key 6 jumps a retreat to its end; the next update sees progress equal to length
                // and calls restart.
                case 6: travelProgress = travelLength;
                        acknowledged = true;break;
                }
                break;
        }

        return acknowledged;
    }

    public final boolean handleKey( int key )
    {
        // Held keys reach the cursor only while aiming or flying; the method always reports the
        // key as not consumed.
        if ( cursor != null )
            switch ( HG.getState() )
            {
            case  6:
            case  7:cursor.keyRepeat( key );
                    break;
            }

        return false;
    }

    /**
     * Every active target is queued for the camera. The queue is filled from the end of items, so
     * reverse=true gives items order. The first entry stays in the queue, so on arrival update
     * pops it and travels again to the same spot before going on. pick=true uses duration 0, which
     * lets the next updateView place the camera on the target at once.
     */
    public final void selectTarget( boolean pick, boolean reverse )
    {
        pathQueue = new Vector();

        final int len = items.size();
        for ( int i = len; --i >= 0; )
        {
            Target sprite = (Target) items.elementAt( i );
            if ( sprite.active )
                pathQueue.addElement( sprite );
        }

        if ( reverse )
        {
            Vector saved = pathQueue;
            pathQueue = new Vector();

            int lenq = saved.size();
            for ( int i = lenq; --i >= 0;  )
                pathQueue.addElement( saved.elementAt( i ) );
        }

        // At least one active target is needed: Vector.firstElement throws NoSuchElementException
        // on an empty queue.
        Sprite target = (Sprite) pathQueue.firstElement();
        if ( pick )
        {
            if ( !reverse )
            {
                viewX = target.x;viewY = target.y;
            }
            beginTravel( target.x, target.y, 0 );
        }
        else
        {
            beginTravel( target.x, target.y, -1 );
        }
    }

    /**
     * The ground trip is made four times shorter: a 1200 trip becomes 300, about 9 updates at 34
     * each. beginTravel sets state 2, and state 3 then overrides it here.
     */
    private void startRetreat()
    {
        travelToGround();
        HG.setState( 3 );
        travelLength /= 4;
    }

    /**
     * Stores the start point, end point and length of a camera move and always enters state 2;
     * update advances travelProgress and updateView interpolates between the points.
     */
    private  void beginTravel( int targetX, int targetY, int duration )
    {
        startViewX = viewX;
        startViewY = viewY;
        this.targetX = targetX;
        this.targetY = targetY;
        travelProgress = 0;
        travelLength = duration;

        // a duration of -1 derives the travel time from the distance
        if ( travelLength == -1 )
        {
            // Distances are truncated to whole world units before squaring, so the length comes
            // from the integer part only.
            int distX = HG.toInt( startViewX - this.targetX );
            int distY = HG.toInt( startViewY - this.targetY );

            // Four time units per world unit of distance, capped at 5000: a move 300 across and
            // 400 up is 500 long and gets length 2000, done after 59 updates; moves beyond 1250
            // units all take 5000.
            travelLength = Math.min( Gfx.isqrt( distX * distX + distY * distY ) << 2, 5000 );
        }

        HG.setState( 2 );
    }

    private void travelToGround()
    {
        beginTravel( 0, groundY, -1 );
    }

    public final void update()
    {
        int lenq = sprites.size();
        while ( --lenq >= 0 )
        {
            Sprite sprite = (Sprite) sprites.elementAt( lenq );
            // Every sprite is stepped twice per update.
            int frame = 2;
            while ( --frame >= 0 )
                sprite.step();
        }

        // bubble sort the sprites by depth, then by height
        final Vector spriteList = sprites;
        int len = spriteList.size();
        int sortedCount = 0;
        boolean ordered;
        do 
        {
            ordered = true;
            for ( int i = len; --i > sortedCount; )
            {
                Sprite mainSprite = (Sprite) spriteList.elementAt( i - 1 );
                Sprite tempSprite = (Sprite) spriteList.elementAt( i );

                int dx = mainSprite.z - tempSprite.z;
                int dy = mainSprite.y - tempSprite.y;
                // A pair keeps its order when the earlier sprite has a higher z, or the same z and
                // a y no larger; otherwise they swap. The list ends up with z falling, then y
                // rising, and painting from the end draws low z first and, within one z, higher y
                // first.
                if ( dx >= 0 && ( dx != 0 || dy <= 0 ) )
                    continue;

                spriteList.setElementAt( tempSprite, i - 1 );
                spriteList.setElementAt( mainSprite, i );
                ordered = false;
            }
            // Each pass moves the element that belongs at the front into place, so the next pass
            // can stop one index earlier.
            sortedCount++;
        }
        while ( !ordered );

        switch ( HG.getState() )
        {
        case  2:
        case  3:if ( travelProgress < travelLength )
                {
                    travelProgress += 34;
                    break;
                }

                switch ( HG.getState() )
                {
                // In a tour, the next queued target starts a new distance-timed travel; when the
                // queue empties it is set to null.
                case  2:if ( pathQueue != null && pathQueue.size() != 0 )
                        {
                            Sprite target = (Sprite) pathQueue.firstElement();
                            pathQueue.removeElementAt( 0 );
    
                            if ( pathQueue.size() == 0 )
                                pathQueue = null;
                            beginTravel( target.x, target.y, -1 );
                        }
                        else
                        {
                            // At the ground already, startRetreat starts a zero-length trip in
                            // state 3 that ends in restart on the next update; otherwise the
                            // camera first travels down in state 2 and comes back here on arrival.
                            if ( viewX == 0 && viewY == groundY )
                            {
                                startRetreat();
                            }
                            else
                            {
                                travelToGround();
                            }
                        }
                        break;

                case  3:
                        restart();break;
                }
                break;

        case  5:if ( cursor != null )
                {
                    int retreatFactor = HG.toFixed( scrollStep );
                    // The cursor slides from the origin to the saved spot in proportion to
                    // scrollStep / 200: at 102 it is at 51 percent of the saved coordinates. It
                    // takes 6 updates, and the final step snaps to the exact saved spot.
                    retreatFactor = HG.fixedDiv( retreatFactor, HG.toFixed( 200 ) );

                    cursor.x = HG.fixedMul( cursorSavedX, retreatFactor );
                    cursor.y = HG.fixedMul( cursorSavedY, retreatFactor );
                    if ( ( scrollStep += 34 ) >= 200 )
                    {
                        HG.setState( 6 );
                        cursor.x = cursorSavedX;
                        cursor.y = cursorSavedY;
                    }
                }
                break;

        case  7:boolean refresh = false;
                lenq = collidables.size();

                // touches is called on every collidable, with no early exit; any true result
                // starts a 5-frame flash.
                while ( --lenq >= 0 )
                    refresh |= ((Sprite) collidables.elementAt( lenq )).touches( cursor );

                if ( refresh )
                {
                    flashTimer = 5;
                }

                if ( cursor.hasLanded() )
                {
                    // A landing decides the shot: a hit on the current target either completes its
                    // chain or moves on to the next link, and anything else is a miss.
                    if ( currentItem.hits( cursor ) )
                    {
                        currentItem.registerHit();
                        // Achievement 18 needs 5 or more hits registered on one target.
                        if ( currentItem.hitCount() >= 5 )
                            HG.unlockAchievement( 18 );

                        if ( currentItem.next == null )
                        {
                            currentItem.complete();
                            HG.setState( 8 );
                            animTimer = 0;

                            Gfx.playSound( 28 );
                            HG.unlockAchievement( 1 );
                            HG.addStat( 8, 1 );

                            // Stat 21 counts rank 2 completions in a row: the constructor resets
                            // it, and so does any completion of lower rank.
                            if ( currentItem.rank == 2 )
                            {
                                HG.addStat( 17, 1 );
                                HG.addStat( 21, 1 );
                            }
                            else
                                HG.resetStat( 21 );
                        }
                        else
                        {
                            currentItem.advance();
                            cursor.resetFlight();
                            // Hit sounds cycle through 9 ids: hit 1 plays 18, hit 9 plays 26, hit
                            // 10 plays 18 again.
                            Gfx.playSound( 18 + ( currentItem.hitCount() - 1 ) % 9 );
                            // The next link becomes current and active while the flight goes on.
                            currentItem = currentItem.next;
                            currentItem.active = true;
                        }
                    }
                    else
                    {
                        // A miss starts the state 9 animation, and finishTurn runs when it ends.
                        HG.setState( 9 );
                        animTimer = 0;failCount++;
                        Gfx.playSound( 27 );
                    }
                }
                break;

        // The hit animation lasts 30 updates (34 * 30 = 1020). Points are raised by 30 percent for
        // route type 0 and 20 percent for type 1, with integer division: 250 points become 325 or
        // 300.
        case  8:if ( ( animTimer += 34 ) >= 1000 )
                {
                    int addedScore = currentItem.points();
                    switch ( selectedRoute.type )
                    {
                    case  0:addedScore = addedScore * 13 / 10;break;
                    case  1:addedScore = addedScore * 12 / 10;break;
                    }
                    score += addedScore;

                    final Popup dialog = new Popup();
                    dialog.add( new TextBlock( ( Gfx.getText( 203 ) + "\n" + addedScore ) + '\n' , 1 ) );
                    dialog.add( new Gap( 10 ) );

                    // Routes with specialId 105 add a flat 500 after the multiplier, listed as its
                    // own line in the popup.
                    if ( selectedRoute.specialId == 105 )
                    {
                        dialog.add( new TextBlock( "+500", 1 ) );
                        dialog.add( new Gap( 10 ) );
                        score += 500;
                    }

                    dialog.add( new Picture( 64 + currentItem.rank ) );
                    dialog.leftKey = 4101;
                    dialog.fireKey = 4101;
                    dialog.backKey = 4101;
                    dialog.selection = 0;
                    dialog.rightKey = -1;
                    dialog.layout = 3;

                    // State 11 makes the next update call finishTurn.
                    HG.setState( 11 );
                    HG.show( dialog );
                    HG.refreshScreen();
                }
                break;

        case  9:if ( ( animTimer += 34 ) >= 1000 )
                    finishTurn();
                break;

        case 11:finishTurn();
                break;
        }

        // The power gauge slides in while the cursor waits and out otherwise, moving 34 per update
        // between -200 and 200, about 6 updates each way.
        if ( cursor != null && cursor.isWaiting() )
        {
            if ( panelOffset < 200 )
            {
                panelOffset += 34;
                panelOffset = Math.min( panelOffset, 200 );
            }
        }
        else if ( panelOffset > -200 )
        {
            panelOffset -= 34;
            panelOffset = Math.max( panelOffset, -200 );
        }

        // Each time messageTimer runs out the phase advances: -1 to 0 holds for 250, 0 to 1 slides
        // out over 500 plus 100 per character, and the next expiry clears the message. For a
        // 10-character line that is 1500, 250 and 1500.
        if ( messageLines != null && ( messageTimer -= 34 ) <= 0 )
        {
            switch ( ++messagePhase )
            {
            case  0:messageTimer = 250;
                    break;

            case  1:messageTimer = 500 + ( 100 * maxLineLength );
                    break;

            default:messageLines = null;
            }
        }

        HG.afterUpdate();
    }

    public final void updateView()
    {
        switch ( HG.getState() )
        {
        case  2:
        case  3:if ( travelProgress < travelLength )
                {
                    // Until the travel ends the camera is interpolated between the start and
                    // target points; from then on it sits exactly on the target.
                    viewX = HG.interpolate( 1, startViewX, targetX, travelProgress, travelLength );
                    viewY = HG.interpolate( 1, startViewY, targetY, travelProgress, travelLength );
                }
                else
                {
                    viewX = targetX;
                    viewY = targetY;
                }
                break;

        case  4:
        case  6:viewX = 0;
                viewY = groundY;
                break;

        // Horizontal camera scales the cursor x by offsetX / baseX, so a cursor at baseX puts the
        // camera at offsetX and keeps the wall in view; vertically the camera follows the cursor.
        case  7:viewX = HG.fixedMul( HG.fixedDiv( cursor.x, baseX ), offsetX );
                viewY = cursor.y;

                int  cursorSway = cursor.getSway();
                // swayOffset moves toward the cursor's sway by at most one step per call and never
                // overshoots, because of the min and max; when easing back to zero the step is
                // first rescaled with fixedMul.
                if ( swayOffset != cursorSway )
                {
                    int  speed = speedStep;
                    if ( cursorSway == 0 )
                        speed = HG.fixedMul( speed, HALF_UNIT );

                    if ( swayOffset < cursorSway )
                        swayOffset = Math.min( cursorSway, swayOffset + speed );

                    if ( swayOffset > cursorSway )
                        swayOffset = Math.max( cursorSway, swayOffset - speed );
                }

                // The camera is raised or lowered by swayOffset times the height of image 67 in
                // world units.
                viewY -= HG.fixedMul( swayOffset, HG.fixedDiv( HG.toFixed( Gfx.imageHeight( 67 ) ), HALF_UNIT ) );
                break;
        }

        // The camera never goes below groundY.
        if ( viewY < groundY )
            viewY = groundY;
    }

    public final void paint( Graphics g )
    {
        // Each paint decrements flashTimer and paints only white on even values, so a flash of 5
        // shows white at 4, 2 and 0 with normal frames at 3 and 1.
        if ( flashTimer != 0 )
        {
            flashTimer--;
            if ( ( flashTimer & 1 ) == 0 )
            {
                Gfx.fillScreen( g, 0xFFFFFF );
                return;
            }
        }

        // animated background tiles
        int tile = 26 + HG.time / 150 % 3;
        int tileWidth = Gfx.imageWidth( 26 );
        int tileHeight = Gfx.imageHeight( 26 );
        // The background moves at 4/5 of the world scale, which gives a parallax effect. The
        // remainder minus one tile width makes the grid start at or left of the screen edge; Java
        // remainders keep the sign of the dividend, so the start lies within two tile widths left
        // of 0.
        int x0 = ( ( HG.toInt( -HG.fixedMul( viewX, HALF_UNIT ) ) * 0x8 ) / 0xA ) % tileWidth - tileWidth;
        int y0 = ( ( HG.toInt( HG.fixedMul( viewY, HALF_UNIT ) ) * 0x8 ) / 0xA ) % tileHeight - tileHeight;

        for ( int x = x0; x < Gfx.width; x += tileWidth )
        {
            for ( int y = y0; y < Gfx.height; y += tileHeight )
                Gfx.drawImage( g, x, y, tile );
        }

        int spriteCount = sprites.size();
        for ( int i = spriteCount; --i >= 0; )
        {
            final Sprite sprite = (Sprite) sprites.elementAt( i );
            // Shadows are drawn first for all sprites and shifted by z, 2 z to the right and z up,
            // so raised sprites cast offset shadows.
            sprite.paintShadow( g, toScreenX( sprite.x + ( sprite.z << 1 ) ), toScreenY( sprite.y - sprite.z ) );
        }

        for ( int i = spriteCount; --i >= 0; )
        {
            final Sprite sprite = (Sprite) sprites.elementAt( i );
            sprite.paintBase( g, toScreenX( sprite.x + ( sprite.z << 1 ) ), toScreenY( sprite.y - sprite.z ) );
        }

        int centerX = toScreenX( 0 );
        int centerY = toScreenY( 0 );

        Gfx.drawImage( g, centerX, centerY, 40 );
        // The two side images under image 40 are drawn only while its top is above the bottom of
        // the screen.
        if ( centerY < Gfx.height )
        {
            int legY = centerY + Gfx.imageHeight( 40 ) + 
                      Gfx.imageInfo( 40, 6 );
            int legX = centerX + Gfx.imageInfo( 40, 5 );
            int rightLegX = legX + Gfx.imageWidth( 40 );
            Gfx.drawImage( g, legX, legY, 0x26 );
            Gfx.drawImage( g, rightLegX, legY, 0x27 );
        }

        if ( cursor != null )
        {
            final int cursorX = toScreenX( cursor.x );
            final int cursorY = toScreenY( cursor.y );

            // While attached, two tethers run from the base anchors at minus 18 and plus 17 to the
            // cursor; each is three lines, two dark ones one pixel above and below a bright one.
            if ( !cursor.isDetached() )
            {
                // lines from the base to the cursor
                g.setColor( 0x8E0000 );
                g.drawLine( centerX - 18, centerY - 6 - 1, cursorX - 4, cursorY - 4 - 1 );
                g.drawLine( centerX - 18, centerY - 6 + 1, cursorX - 4, cursorY - 4 + 1 );

                g.drawLine( centerX + 17, centerY - 6 - 1, cursorX + 4, cursorY - 4 - 1 );
                g.drawLine( centerX + 17, centerY - 6 + 1, cursorX + 4, cursorY - 4 + 1 );

                g.setColor( 0xFF0000 );
                g.drawLine( centerX - 18, centerY - 6, cursorX - 4, cursorY - 4 );
                g.drawLine( centerX + 17, centerY - 6, cursorX + 4, cursorY - 4 );
            }
            else
            {
                // After detaching and before landing, a single three-line bar joins the two
                // anchors.
                if ( centerY - 6 < Gfx.height && !cursor.hasLanded() )
                {
                    g.setColor( 0x8E0000 );
                    g.drawLine( centerX - 18, centerY - 6 - 1, centerX + 17, centerY - 6 - 1 );
                    g.drawLine( centerX - 18, centerY - 6 + 1, centerX + 17, centerY - 6 + 1 );
                    g.setColor( 0xFF0000 );
                    g.drawLine( centerX - 18, centerY - 6, centerX + 17, centerY - 6 );
                }
            }
        }

        // The anchor images are drawn after the lines so they cover the line ends.
        Gfx.drawImage( g, centerX - 18, centerY - 6, 0x24 );
        Gfx.drawImage( g, centerX + 17, centerY - 6, 0x24 );

        final int baseX0 = toScreenX( -baseX );
        final int baseX1 = toScreenX( baseX );
        int markFrames = Gfx.imageInfo( 0x1D, 0x2 );
        // The left wall image is never placed further right than imageWidth( 41 ), and the right
        // one never further left than the screen width minus imageWidth( 42 ).
        int minX = Math.min( baseX0 - edgeMargin, Gfx.imageWidth( 41 ) );
        int maxX = Math.max( baseX1 + edgeMargin, Gfx.width - Gfx.imageWidth( 42 ) );
        int wallHeight = Gfx.imageHeight( 41 );
        // Height marks are 100 world units apart, which is 5 displayed units at 20 world units
        // each.
        int markSpacing = HG.toFixed( 0x64 );

        boolean leftVisible = baseX0 > 0;
        boolean rightVisible = baseX1 < Gfx.width;

        if ( leftVisible | rightVisible )
        {
            int baseY = HG.toInt( HG.fixedMul( viewY, HALF_UNIT ) );
            // The wall tiles scroll with the camera's vertical screen offset and repeat every
            // wallHeight pixels, starting one tile above the top.
            baseY %= wallHeight;
            int startY = baseY - wallHeight;

            for ( int y = startY; y < Gfx.height; y += wallHeight )
            {
                if ( leftVisible )
                    Gfx.drawImage( g, minX, y, 0x29 );

                if ( rightVisible )
                    Gfx.drawImage( g, maxX, y, 0x2A );
            }

            // The first mark is the multiple of 5 displayed units just above the world y seen at
            // screen row minus edgeMargin: for world y 730, 730 / 20 is 36, 36 / 5 + 1 is 8, and
            // floorTop is world y 800.
            int floor = HG.toInt( screenYToWorld( -edgeMargin ) ) / 20;
                floor = floor / 5 + 1;// round up

            int edgeX0 = baseX0 - edgeMargin / 2;
            int edgeX1 = baseX1 + edgeMargin / 2;
            int floorTop = HG.toFixed( ( floor * 5 ) * 20 );

            for ( int topY = floorTop; ; topY -= markSpacing )
            {
                final int topScreenY = toScreenY( topY );
                final int markHeight = HG.toInt( topY ) / 20;
                // Every mark at a multiple of 25 displayed units uses image 0x1E and gets its
                // number: world y 500 is displayed as 25 and is labeled, 800 (40) is not.
                final int markImage = markHeight % 25 == 0 ? 0x1E : 0x1D;

                // stop once the marks are below the screen
                if ( topScreenY > Gfx.height + edgeMargin )
                    break;

                // Each mark's frame cycles with time, offset by its height so neighbouring marks
                // differ.
                final int markFrame = ( markHeight + HG.time / 100 ) % markFrames;

                if ( leftVisible )
                {
                    Gfx.drawFrame( g, edgeX0, topScreenY, markImage, markFrame );
                    if ( markImage == 0x1E )
                    {
                        // The value returned by drawNumber is used as the digits' width, so the
                        // 0x35 glyph is placed right after the number.
                        int unitX = baseX0 + Gfx.drawNumber( g, baseX0, topScreenY, markHeight, Graphics.VCENTER | Graphics.LEFT, 0x35 );
                        Gfx.drawFrameAnchored( g, unitX, topScreenY, 0x35, 10, Graphics.VCENTER | Graphics.LEFT );
                    }
                }

                if ( rightVisible )
                {
                    Gfx.drawFrame( g, edgeX1, topScreenY, markImage, markFrame );
                    if ( markImage == 0x1E )
                    {
                        final int labelX = baseX1 - Gfx.imageWidth( 53 );

                        Gfx.drawNumber( g, labelX, topScreenY, markHeight, Graphics.VCENTER | Graphics.RIGHT, 0x35 );
                        Gfx.drawFrameAnchored( g, labelX, topScreenY, 0x35, 10, Graphics.VCENTER | Graphics.LEFT );
                    }
                }
            }

            // Decorations repeat in vertical bands of 1000 pixels scrolled with the camera; the
            // first band starts above the top of the screen.
            baseY = HG.toInt( HG.fixedMul( viewY, HALF_UNIT ) ) % 1000 - 1000;
            // Screen y of the cursor, or 0 without one; it selects the highlight frame of the
            // side-specific decorations.
            int selectY = 0;
            if ( cursor != null )
               selectY = toScreenY( cursor.y );
            
            for ( int side = 2; --side >= 0; )
            {
                int decoX = 0;
                int shiftRange = 0;
                int bandY = baseY;
                int litDeco = -1;
                int windyDeco = -1;
                
                switch ( side )
                {
                case 0:if ( !leftVisible )
                            continue;

                    decoX = minX - 13;
                    litDeco = 0x2B;
                    windyDeco = 0x2D;
                    shiftRange = 5;
                    break;

                case 1:if ( !rightVisible )
                            continue;

                    decoX = maxX + Gfx.imageWidth( 42 ) - 5 - 5;
                    litDeco = 0x2C;
                    windyDeco = 0x2E;
                    shiftRange = 5;
                    break;
                }

                // The reseed happens inside each band, so every band on one side repeats the same
                // pattern.
                do
                {
                    // the same seed per side gives the same decorations every frame
                    random.setSeed( side );

                    int decoY = bandY;
                    int localY = 0;
                    int gap;

                    do
                    {
                        // Each decoration is shifted right by 0 to 4 pixels.
                        int finalX = decoX + randomInt( shiftRange );
                        int frame = 0, selectDeco = 0;
                        // Weights: two in five pick 0x2F, one in five picks 0x30, one the side's
                        // wind image and one the side's image with highlight frames.
                        switch ( randomInt( 5 ) )
                        {
                        case 0:
                        case 1:selectDeco = 0x2F;
                            break;

                        case 2:selectDeco = 0x30;
                            break;

                        case 3:selectDeco = windyDeco;
                            break;

                        default:
                            selectDeco = litDeco;
                            // Frame 1 when the cursor's screen y falls inside the image, frame 2
                            // when it is above the image top, otherwise 0; the remainder keeps it
                            // within the image's frame count.
                            if ( selectY < decoY + Gfx.imageHeight( selectDeco ) )
                                frame = selectY > decoY ? 1 : 2;
                            frame %= Gfx.imageInfo( selectDeco, 2 );
                        }

                        int overlap = Gfx.imageInfo( selectDeco, 6 );
                        // Decorations overlap by the image's imageInfo 6 value, and a random gap
                        // of 0 to 9 pixels follows each one.
                        int pieceHeight = Gfx.imageHeight( selectDeco ) - overlap;
                        localY += pieceHeight;
                        decoY += pieceHeight;
                        // The band stops at 1000 pixels, so the next, reseeded band continues it
                        // without a seam; the random draws for a piece are made even when it is
                        // not drawn, which keeps the sequence stable.
                        if ( localY >= 1000 )
                            break;

                        // Decorations are drawn only below the top screen row.
                        if ( decoY > 0 )
                            Gfx.drawFrame( g, finalX, decoY, selectDeco, frame );

                        gap = randomInt( 10 );
                        localY += gap;
                    }
                    while ( ( decoY += gap ) < Gfx.height );

                    bandY += 1000;
                }
                while ( bandY < Gfx.height );

            }
        }

        spriteCount = sprites.size();
        for ( int i = spriteCount; --i >= 0; )
        {
            final Sprite sprite = (Sprite) sprites.elementAt( i );
            // Sprite bodies are drawn in the same back-to-front order as the shadows, after all
            // the world scenery.
            sprite.paint( g, toScreenX( sprite.x ), toScreenY( sprite.y ) );
        }

        Gfx.drawImage( g, toScreenX( 0 ) + 1, toScreenY( 0 ) + 46, 0x25 );

        switch ( HG.getState() )
        {
        case 8:
        // The hit or miss icon grows from the cursor as its clip widens: at animTimer 125 half the
        // icon shows, and it is fully shown from 250.
        case 9:int iconIdx = currentItem.done ? 0x3E : 0x3F;
            int cursorX = toScreenX( cursor.x );
            int cursorY = toScreenY( cursor.y );
            int iconWidth = Gfx.imageWidth( iconIdx );
            int iconHeight = Gfx.imageHeight( iconIdx );

            int clipWidth = iconWidth * animTimer / 250;
            int clipHeight = iconHeight * animTimer / 250;

            g.setClip( cursorX - clipWidth / 2,
                       cursorY - clipHeight / 2,
                       clipWidth,
                       clipHeight );

            Gfx.drawImage( g, cursorX, cursorY, iconIdx );
            Gfx.resetClip( g );
            
            int labelX     = cursorX - Gfx.imageWidth( 53 ) / 2;
            int labelY     = cursorY + iconHeight;
            // The landing height is shown in displayed units, 20 world units each, followed by the
            // 0x35 glyph.
            int labelWidth = Gfx.drawNumber( g, labelX, labelY, HG.toInt( cursor.y ) / 20, Graphics.TOP | Graphics.HCENTER, 53 );
            int unitX      = cursorX + labelWidth / 2;
            
            Gfx.drawFrameAnchored( g, unitX, labelY, 0x35, 10, Graphics.TOP | Graphics.HCENTER );break;

        case 10:cursor.paintResult( g, toScreenX( cursor.x ), toScreenY( cursor.y ) );break;
        }

        paintHud( g );
    }

    private void paintHud( Graphics g )
    {

        if ( showHud )
        {
            if ( panelOffset != -200 )
            {
                int panelY    = 4;
                int panelHalf = 4 + Gfx.imageWidth( 55 ) / 2;
                // The gauge x moves with panelOffset: at 200 it is at panelHalf, at 0 at the left
                // edge, and at negative offsets it is off to the left.
                int gaugeX    = panelHalf * panelOffset / 200;

                int powerLevel = 0;
                if ( cursor != null )
                    powerLevel = HG.toInt( cursor.power );

                int gaugeHeight = 28;
                // The fill image is raised by the power share of 28 pixels out of 300: a power of
                // 150 raises it by 14.
                int fillRaise = gaugeHeight * powerLevel / 300;
                Gfx.drawImage( g, gaugeX, panelY, 0x36 );
                Gfx.drawImage( g, gaugeX, panelY + gaugeHeight - fillRaise, 0x37 );
            }

            // enemy indicators
            int playerScreenX;
            // Only enemies above the top of the screen are counted, and the loop stops after two
            // of them.
            int visibleEnemies = 0;
            for ( int i = 0; i < enemies.size(); i++ )
            {
                final Enemy enemy = (Enemy) enemies.elementAt( i );
                playerScreenX = toScreenX( enemy.x );
                int playerScreenY = toScreenY( enemy.y );
                if ( playerScreenY <= 0 )
                {
                    int iconIdx = visibleEnemies;
                    int diff = HG.toInt( enemy.y - screenYToWorld( 0 ) );
                    int iconWidth = Gfx.imageWidth( 56 );
                    int iconY = 0;
                    int minX = iconWidth / 2;
                    int maxX = Gfx.width - iconWidth / 2;
                    int iconX = Math.max( minX, Math.min( playerScreenX, maxX ) );

                    // The icon index is the enemy's count plus one for more than 500 units above
                    // the screen top and one more beyond 1000. An index of 2 or more is not drawn:
                    // a first enemy 700 above uses image 0x3B, and a second one that far is
                    // skipped.
                    if ( diff > 500 )
                        iconIdx++;

                    if ( diff > 1000 )
                        iconIdx++;

                    if ( iconIdx < 2 )
                        Gfx.drawImage( g, iconX, iconY, 0x3A + iconIdx );
                    if ( ++visibleEnemies == 2 )
                        break;
                }
                
            }

            // target arrows
            int referenceY = 0;
            // Heights are measured from the cursor while flying, from 0 while aiming or in state
            // 4, and from the camera otherwise, never below 0.
            switch ( HG.getState() )
            {
            case 7:referenceY     = Math.max( cursor.y, 0 );break;
            case 6:
            case 4:referenceY     = 0;break;
            default:referenceY    = Math.max( viewY, 0 );break;
            }

            int heightFromTarget;
            for ( int i = 0; i < items.size(); i++ )
            {
                final Target item = (Target) items.elementAt( i );
                // Only active targets at or above the reference height are considered, and the
                // loop breaks after drawing the first one that is off the top of the screen.
                if ( item.active && ( heightFromTarget = HG.toInt( item.y - referenceY + 0x4000 ) ) >= 0 )
                {
                    playerScreenX = toScreenX( item.x );
                    int playerScreenY = toScreenY( item.y );
                    // item indicator visibility
                    if ( playerScreenY <= 0 )
                    {
                        int digitWidth = Gfx.imageWidth( 53 );
                        // The label's width is the digit count of the shown height times the digit
                        // width, found with HG.log10.
                        int labelWidth = ( HG.log10( heightFromTarget / 20 ) + 1 ) * digitWidth;

                        int arrowWidth = Gfx.imageWidth( 0x38 );
                        int iconY = 0;
                        int arrowHeight = Gfx.imageHeight( 0x38 );
                        int minX = arrowWidth / 2;
                        int maxX = Gfx.width - arrowWidth / 2;
                        int arrowX = Math.max( minX, Math.min( playerScreenX, maxX ) );

                        int minLabelX = labelWidth / 2;
                        int maxLabelX = Gfx.width - labelWidth / 2;
                        int labelX = Math.max( minLabelX, Math.min( playerScreenX, maxLabelX ) );

                        int labelY = arrowHeight + 2;
                        // The arrow is steady while the cursor waits and blinks every 500 time
                        // units otherwise; targets with a further link use frame 0x39.
                        if ( cursor != null && cursor.isWaiting() || ( HG.time / 500 & 1 ) == 0 )
                            Gfx.drawFrame( g, arrowX, iconY,
                                 item.next == null ? 0x38 : 0x39, 2 );

                        // The height label is centered under the arrow and kept on screen, with
                        // the 0x35 glyph after the digits.
                        Gfx.drawNumber( g, labelX, labelY, heightFromTarget / 20, Graphics.TOP | Graphics.HCENTER, 0x35 );

                        labelX += labelWidth / 2;
                        labelX -= digitWidth;

                        Gfx.drawFrame( g, labelX, labelY, 0x35, 10 );break;
                    }
                }
            }
        }

        if ( messageLines != null )
        {
            final int charWidth = Gfx.getFont( 1 ).charWidth( 'W' );
            final int lineHeight = Gfx.fontHeight( 1 );
            // The message block is centered on a third of the screen height, and its top is never
            // less than one line height.
            int textY = Gfx.height / 3 - messageLines.length * lineHeight / 2;textY = Math.max( textY, lineHeight );

            g.setFont( Gfx.getFont( 1 ) );
            for ( int line = 0; line < messageLines.length; line++ )
            {
                final String currentLine = messageLines[line];
                final int currentLen = currentLine.length();
                // Every character gets a fixed slot the width of 'W', and the line is centered on
                // those slots.
                int lineStartX = ( Gfx.width - currentLine.length() * charWidth + charWidth ) / 2;

                for ( int chari = 0; chari < currentLen; chari++ )
                {
                    final char fontChar = currentLine.charAt( chari );
                    int charX = lineStartX;
                    // Each character is delayed by 100 per position: in the slide-in the leftmost
                    // character finishes first and the last one of the longest line finishes when
                    // the timer reaches 0.
                    final int time = messageTimer - ( ( maxLineLength - chari - 1 ) * 100 );
                    switch ( messagePhase )
                    {
                    case -1:
                           // The slide-in offset is one screen width per 500 of time left, so a
                           // character with 250 left is half a screen width right of its slot.
                           charX += Gfx.width * ( time < 0 ? 0 : time ) / 500;
                            break;
                    case  1:
                            // In the slide-out, character c starts moving left once (c - 1) * 100
                            // has passed in the phase and moves a screen width per 500.
                            int slideTime = 500 + ( 100 * maxLineLength ) 
                                - messageTimer - ( ( chari - 1 ) * 100 );
                            charX -= Gfx.width * ( slideTime < 0 ? 0 : slideTime ) / 500;
                            break;
                    }

                    // Characters outside the screen are skipped.
                    if ( charX >= 0 && charX <= Gfx.width + charWidth )
                    {
                        // Four offset copies in white behind a black copy give each character an
                        // outline.
                        g.setColor( 0x0FFFFFFF );
                        g.drawChar( fontChar, charX - 1, textY - 1, Graphics.TOP | Graphics.HCENTER );
                        g.drawChar( fontChar, charX + 1, textY - 1, Graphics.TOP | Graphics.HCENTER );
                        g.drawChar( fontChar, charX - 1, textY + 1, Graphics.TOP | Graphics.HCENTER );
                        g.drawChar( fontChar, charX + 1, textY + 1, Graphics.TOP | Graphics.HCENTER );
                        g.setColor( 0 );
                        g.drawChar( fontChar, charX, textY, Graphics.TOP | Graphics.HCENTER );
                    }
                    lineStartX += charWidth;
                }
                textY += lineHeight;
            }
        }

        if ( !HG.hasOverlay() )
        {
            // The left soft-key label appears only where key 9 opens the inventory: while aiming
            // and not in tutorial step 0.
            if ( HG.getState() == 6 && ( !this.isFirstLevel() || finishedChains > 0 ) )
                Gfx.drawFrameAnchored( g, 1, -1 + Gfx.height, 0x16, 9, Graphics.BOTTOM | Graphics.LEFT );

            Gfx.drawFrameAnchored( g, -1 + Gfx.width, -1 + Gfx.height, 0x16, 4,
                       Graphics.BOTTOM | Graphics.RIGHT );

            switch ( HG.getState() )
            {
            case 2:
            // During camera tours and retreats a center label blinks every 500 time units.
            case 3:if ( ( HG.time / 500 ) % 2 == 0 )
                        Gfx.drawFrameAnchored( g, Gfx.width / 2, -1 + Gfx.height,
                           0x16, 8, Graphics.BOTTOM | Graphics.HCENTER );break;
            }
        }
    }

    private int randomInt( int bound )
    {
        // The sign bit is masked so the remainder falls in 0 to bound minus 1; bound must be
        // positive, since an integer remainder by 0 throws ArithmeticException.
        return ( random.nextInt() & 0x7FFFFFFF ) % bound;
    }

    public final int toScreenX( int x )
    {
        // World x relative to the camera is halved and centered: a sprite 200 world units right of
        // viewX is drawn 100 pixels right of the screen center.
        return HG.toInt( HG.fixedMul( x - this.viewX, HALF_UNIT ) ) + Gfx.width / 2;
    }

    public final int toScreenY( int y )
    {
        // World y grows upward, so higher points get smaller screen y; the difference is truncated
        // to whole units before it is halved.
        return -HG.fixedMul( HG.toInt( y - this.viewY ), HALF_UNIT ) + Gfx.height / 2;
    }

    private int screenYToWorld( int y )
    {
        // Inverse of toScreenY as a fixed-point world y: the middle row of the screen maps to
        // viewY, and row 0 maps to viewY plus the half screen height divided by HALF_UNIT.
        return HG.fixedDiv( -HG.toFixed( y - Gfx.height / 2 ), HALF_UNIT ) + this.viewY;
    }
}
