/*
 * Plays the game through HG's loop and keys, in MicroEmulator started headless in-process. Game
 * keys: 1 up, 3 down, 2 left, 5 right, 6 fire, 9 and 4 the soft keys, 21 the tour.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/**
 * Each test starts a new player from empty storage and drives the game tick by tick; the helpers
 * below stand for a player pressing keys between ticks.
 */
public class GameTest
{
    /**
     * The MIDlet Headless starts; it does nothing, so each test drives HG itself.
     */
    public static class Host extends MIDlet
    {
        protected void startApp() {}
        protected void pauseApp() {}
        protected void destroyApp( boolean unconditional ) {}
    }

    /**
     * Static because JUnit makes a new instance for each test, and the emulator must start only
     * once per run.
     */
    private static boolean emulator;

    @Before
    public void start() throws Exception
    {
        // The flag is set only after main returns, so if starting throws, the next test tries
        // again.
        if ( !emulator )
            org.microemu.app.Headless.main( new String[] { "--appclassloader", "system", "GameTest$Host" } );
        emulator = true;
        try
        {
            // Deleting the store before begin() makes every test start as a new player, and
            // progressIsKeptInTheRecordStore depends on begin() reading back only what that test
            // saved.
            RecordStore.deleteRecordStore( "progress" );
        }
        catch ( Exception e )
        {
            // nothing saved yet
        }
        HG.begin();
    }

    static void tick( int n )
    {
        while ( --n >= 0 )
            HG.tick();
    }

    static void press( int key )
    {
        // Down and up come with no tick in between, so the game sees the press and release events
        // but never a held key.
        HG.key( key, true );
        HG.key( key, false );
    }

    static boolean showing( int textId )
    {
        // Only the first wrapped line of the popup's first part is compared with the start of the
        // full text, because wrapping splits the text; the null check comes first so lines() is
        // never reached without a popup.
        return HG.overlay != null && Gfx.getText( textId ).startsWith( lines()[0] );
    }

    static String[] lines()
    {
        // The popup's first part must be a TextBlock or Title with at least one line.
        return ((TextBlock) HG.overlay.parts.elementAt( 0 )).lines;
    }

    static Level level( int id )
    {
        // The id must name a Level in the catalog; the tests use 141, 142, 148 and 171 this way.
        return (Level) HG.catalog.find( id );
    }

    /**
     * Closes popups with fire, taking the first entry of an inventory, until the player aims with
     * no hint waiting.
     */
    static void ready()
    {
        // calm counts ticks in a row with no popup and state 6, so a hint that opens one tick
        // after the last one closed starts the count again; for example, popup, calm, calm gives
        // 0, 1, 2 and ends the loop, with at most 400 ticks.
        for ( int i = 0, calm = 0; i < 400 && calm < 2; i++ )
        {
            // Nothing moves the selection, so on an inventory fire takes the entry already
            // selected.
            if ( HG.overlay != null )
                press( 6 );
            tick( 1 );
            calm = HG.overlay == null && HG.getState() == 6 ? calm + 1 : 0;
        }
        assertEquals( 6, HG.getState() );
    }

    /**
     * Pulls the cursor down by pull world units, launches it, puts it at x and flies it until it
     * lands or is stopped.
     */
    static void shoot( int pull, int x )
    {
        HG.key( 3, true );
        // Each held tick lowers the cursor by the 6-unit aim step, so a pull is rounded down to a
        // multiple of 6: 150 gives 25 ticks and 150 units, 190 gives 31 ticks and 186.
        tick( pull / 6 );
        HG.key( 3, false );
        press( 6 );
        // launch has already set velocityX from the x at that moment, so this only moves where the
        // flight starts.
        HG.field.cursor.x = HG.toFixed( x );
        // Runs until the state leaves 7, the flight state, with a cap of 1000 ticks.
        for ( int i = 0; i < 1000 && HG.getState() == 7; i++ )
            tick( 1 );
    }

    /**
     * One shot, then the game runs on until it shows something: a hint, a popup or the inventory.
     */
    static void turn( int pull, int x )
    {
        ready();
        shoot( pull, x );
        // Waiting for the popup after the shot leaves it for the next turn's ready() to close.
        next();
    }

    static void next()
    {
        for ( int i = 0; i < 1000 && HG.overlay == null; i++ )
            tick( 1 );
    }

    static void choose( int entryId )
    {
        // The loop has no limit, so the id must be one of the actors.
        while ( HG.field.actors.get( HG.overlay.selection ).id != entryId )
            press( 3 );
        press( 6 );
    }

    static void removeOwned( int id )
    {
        // Taking an item out of the owned list keeps its level-start effect out of the levels
        // started afterwards.
        HG.ownedItems().removeElement( HG.ownedItems().find( id ) );
    }

    /**
     * A level of type 0 with the given target rows and enemy rows, not in the catalog.
     */
    static Level makeLevel( int targetScore, int[][] targets, int[][] enemies )
    {
        Level level = new Level();
        level.name = "Test";
        // extentX and extentY stay 0, so the level has no wind, and its walls are at plus and
        // minus 150 world units.
        level.baseX = HG.toFixed( 150 );
        level.targetScore = targetScore;
        level.targetData = targets;
        level.enemyData = enemies;
        return level;
    }

    static int pixel( int x, int y )
    {
        // Paints a full frame into an offscreen image on each call; the mask drops the alpha byte
        // that getRGB returns.
        Image image = Image.createImage( Gfx.width, Gfx.height );
        HG.paint( image.getGraphics() );
        int[] rgb = new int[1];
        image.getRGB( rgb, 0, 1, x, y, 1, 1 );
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void startOpensTheTutorialWithItsHints()
    {
        assertSame( HG.tutorialLevel(), HG.field.level );
        tick( 1 );
        // Each tutorial hint opens one tick after the one before it is closed with fire.
        assertTrue( showing( 381 ) );
        press( 6 );
        tick( 1 );
        assertTrue( showing( 382 ) );
        press( 6 );
        tick( 1 );
        assertTrue( showing( 383 ) );
        press( 6 );
        tick( 2 );
        // step 0 picks the first actor as the route
        assertTrue( showing( 384 ) );
        assertEquals( 6, HG.getState() );
        assertNotNull( HG.field.cursor );
    }

    @Test
    public void directionsPullAndFireLaunchesOnlyWithAPull()
    {
        ready();
        // With no pull, y is still 0, so launch refuses and the game stays in state 6.
        press( 6 );
        assertEquals( 6, HG.getState() );

        HG.key( 3, true );
        HG.key( 5, true );
        tick( 10 );
        HG.key( 3, false );
        HG.key( 5, false );
        // Ten held ticks move each axis by 10 times 6 = 60 units, and power follows the pull while
        // the cursor waits.
        assertEquals( HG.toFixed( 60 ), HG.field.cursor.power );
        assertEquals( HG.toFixed( 60 ), HG.field.cursor.x );

        // After launch, power stays at the pull, because step updates it only in the waiting mode.
        press( 6 );
        assertEquals( 7, HG.getState() );
        assertEquals( HG.toFixed( 60 ), HG.field.cursor.power );
    }

    @Test
    public void theFlightDriftsWithTheWindTurnsAtTheWallsAndIsFollowed()
    {
        ready();
        HG.key( 3, true );
        HG.key( 2, true );
        // Fifty held ticks pull down 300 units, the longest pull, and move left until the wall
        // stops it; the launch then gives velocityY = 300 times 1/10 = 30.
        tick( 50 );
        HG.key( 3, false );
        HG.key( 2, false );
        press( 6 );

        int wall = HG.field.baseX, right = 0;
        for ( int i = 0; i < 40; i++ )
        {
            tick( 1 );
            // Gravity takes 1/4 per step, so after 40 steps velocityY is still 30 minus 10 = 20
            // and the sway stays positive.
            assertTrue( HG.field.cursor.getSway() > 0 );
            // the camera follows the rising shot
            if ( i > 10 )
                assertTrue( Math.abs( HG.field.toScreenY( HG.field.cursor.y ) - Gfx.height / 2 ) < 30 );
            right = Math.max( right, HG.field.cursor.x );
        }
        // launched from the left wall it flies right, turns at the right wall and comes back
        assertTrue( right > wall - HG.toFixed( 15 ) );
        assertTrue( HG.field.cursor.x < right );

        // straight up, the wind alone moves it
        HG.startLevel( level( 148 ) );
        ready();
        shoot( 60, 0 );
        assertTrue( HG.field.cursor.x > 0 );
    }

    @Test
    public void anEnemyKnocksTheShotAndFireLetsItFall()
    {
        // The target sits at 1000 units; the enemy, a box 300 by 40 at height 200, spans the whole
        // width between the walls, so a straight shot pulled to 150 (launch speed 15, peak about
        // 450) must meet it.
        HG.startLevel( makeLevel( 0, new int[][] { { 0, 1000, 0, 80, 50, 0, 0, 0, 0, 100 } }, new int[][] { { 0, 200, 0, 300, 40, 0, 0 } } ) );
        ready();
        shoot( 150, 0 );
        // State 10 is the one Pointer.knock sets.
        assertEquals( 10, HG.getState() );
        // the contact flashes white
        assertEquals( 0xFFFFFF, pixel( 1, 100 ) );

        // A knocked cursor has zero speed and step moves only flying or falling cursors, so y
        // stays the same for five ticks.
        int y = HG.field.cursor.y;
        tick( 5 );
        assertEquals( y, HG.field.cursor.y );

        // Fire turns the knocked cursor into a falling one in state 7; it passes the target, lands
        // at y 0, and the game goes to state 9, the state a missed shot also reaches.
        press( 6 );
        for ( int i = 0; i < 500 && HG.getState() == 7; i++ )
            tick( 1 );
        assertEquals( 9, HG.getState() );
        assertEquals( 0, HG.field.cursor.y );
    }

    @Test
    public void aShotPassesEveryLinkOfAChainAndCompletesIt()
    {
        removeOwned( 85 );
        removeOwned( 86 );
        // The links are at 300, 550 and 800 and are worth 100, 150 and 250; a pull of 190 (186
        // units, speed 18.6) peaks at about 690, so only the head is within reach of the launch
        // itself.
        HG.startLevel( makeLevel( 0, new int[][] { { 0, 300, 0, 80, 50, 0, 0, 1, 0, 100 }, { 0, 550, 0, 80, 50, 0, 0, 1, 1, 150 }, { 0, 800, 0, 80, 50, 0, 0, 1, 2, 250 } }, new int[0][] ) );
        ready();
        Target head = HG.field.currentItem;
        shoot( 190, 0 );

        assertEquals( 8, HG.getState() );
        // The last link is now current, and the result's second line shows only its 250 points,
        // not the chain's sum.
        assertSame( head.next.next, HG.field.currentItem );
        assertTrue( head.done && head.next.done && head.next.next.done );
        assertEquals( 1, HG.getStat( 8 ) );
        assertEquals( 1, HG.getStat( 17 ) );
        assertTrue( ( HG.achievements & 2 ) != 0 );

        tick( 30 );
        assertEquals( 11, HG.getState() );
        assertEquals( "250", lines()[1] );
    }

    @Test
    public void pointsGrowWithTheRoute()
    {
        int[][] target = { { 0, 300, 0, 80, 50, 0, 0, 0, 0, 100 }, { 0, 900, 0, 80, 50, 0, 0, 0, 0, 100 } };
        HG.startLevel( makeLevel( 0, target, new int[0][] ) );
        ready();
        // The left soft key opens the inventory, from which choose takes a route.
        press( 9 );
        choose( 310 );
        shoot( 190, 0 );
        tick( 30 );
        // With route 310, the target's 100 points come out as 130.
        assertEquals( "130", lines()[1] );

        HG.startLevel( makeLevel( 0, target, new int[0][] ) );
        ready();
        press( 9 );
        choose( 320 );
        shoot( 190, 0 );
        tick( 30 );
        // The third part shows the 500 extra that Route describes for a route with specialId 105,
        // paid for the completed target.
        assertEquals( "+500", ((TextBlock) HG.overlay.parts.elementAt( 2 )).lines[0] );
    }

    @Test
    public void aMissAnimatesThenTheCameraRetreatsAndTheRouteIsChosenAgain()
    {
        ready();
        // A pull of 30 gives a launch speed of 3 and a peak of about 18 units, so the shot lands
        // far short of any target.
        shoot( 30, 0 );
        assertEquals( 9, HG.getState() );
        // The missed shot stays in state 9 for exactly 30 ticks, then the camera's retreat runs in
        // state 3.
        tick( 29 );
        assertEquals( 9, HG.getState() );
        tick( 1 );
        assertEquals( 3, HG.getState() );
        for ( int i = 0; i < 100 && HG.overlay == null; i++ )
            tick( 1 );
        assertTrue( showing( 386 ) );
        ready();
        // After the miss, the inventory once more offers entry 300 first.
        assertEquals( 300, HG.field.actors.get( 0 ).id );
    }

    @Test
    public void onRouteLevelsBonusShotsPayFirstThenShieldsThenRoutes()
    {
        removeOwned( 86 );
        HG.startLevel( level( 148 ) );
        ItemList actors = HG.field.actors;
        int routes = actors.ofType( 2 ).size();

        // A pull of 12 is two held ticks and rises only a few units, so every turn is a miss that
        // spends one item.
        turn( 12, 0 );
        turn( 12, 0 );
        assertNull( actors.find( 84 ) );
        assertNotNull( actors.find( 83 ) );
        turn( 12, 0 );
        turn( 12, 0 );
        assertNull( actors.find( 83 ) );
        assertEquals( routes, actors.ofType( 2 ).size() );

        // power-up 89 is spent in the route's place
        turn( 12, 0 );
        // The fifth miss takes power-up 89, and 82 goes with it, so the routes are still all
        // there.
        assertNull( actors.find( 82 ) );
        assertEquals( routes, actors.ofType( 2 ).size() );
        turn( 12, 0 );
        // Only the sixth miss costs a route.
        assertEquals( routes - 1, actors.ofType( 2 ).size() );
    }

    @Test
    public void turnLevelsEndWhenTheTurnsAreUsedUp()
    {
        removeOwned( 86 );
        HG.startLevel( level( 142 ) );
        // 8 turns and 5 more from power-up 88
        for ( int i = 0; i < 13; i++ )
            turn( 12, 0 );
        String[] result = ((TextBlock) HG.overlay.parts.elementAt( 2 )).lines;
        // The fifth line of the result's third part counts against all 13 turns.
        assertEquals( "0/13", result[4] );

        press( 6 );
        // Fire on a level that was not won starts the same level again.
        assertSame( level( 142 ), HG.field.level );
    }

    @Test
    public void theInventoryOpensWhileAimingAndTheSameRouteScrollsBack()
    {
        ready();
        press( 9 );
        assertNull( HG.overlay );

        HG.startLevel( level( 141 ) );
        ready();
        HG.key( 3, true );
        tick( 5 );
        HG.key( 3, false );
        press( 9 );
        assertTrue( HG.overlay instanceof InventoryScreen );
        // While the inventory is open the field has no cursor.
        assertNull( HG.field.cursor );

        choose( 80 );
        assertTrue( HG.overlay instanceof InventoryScreen );
        choose( 302 );
        assertNull( HG.overlay );
        assertEquals( 5, HG.getState() );
        tick( 6 );
        assertEquals( 6, HG.getState() );
        // Five held ticks pulled 30 units; after six ticks in state 5 the new cursor is back at
        // that pull.
        assertEquals( -HG.toFixed( 30 ), HG.field.cursor.y );
    }

    @Test
    public void theTourVisitsTheTargetsAndFireCutsItShort()
    {
        ready();
        HG.key( 5, true );
        tick( 10 );
        HG.key( 5, false );
        // The screen point 4 pixels above the world origin, sampled while the cursor is pulled 60
        // units aside, shows the field with no cursor on it.
        int x = HG.field.toScreenX( 0 ), y = HG.field.toScreenY( 0 ) - 4;
        int empty = pixel( x, y );
        press( 21 );
        // Key 21 starts the tour in state 2; the first fire cuts it to state 3, and the second,
        // with one tick, returns to aiming.
        assertEquals( 2, HG.getState() );
        tick( 3 );
        assertEquals( 2, HG.getState() );
        press( 6 );
        assertEquals( 3, HG.getState() );
        press( 6 );
        tick( 1 );
        assertEquals( 6, HG.getState() );

        // one cursor is back on the sling: pulled aside, it leaves the spot empty
        HG.key( 5, true );
        tick( 10 );
        HG.key( 5, false );
        assertEquals( empty, pixel( x, y ) );
    }

    @Test
    public void theTutorialTeachesInStepsAndUnlocksTheFirstRoutes()
    {
        ready();
        shoot( 150, 0 );
        tick( 30 );
        press( 6 );
        next();
        assertTrue( showing( 387 ) );
        press( 6 );
        next();
        assertTrue( showing( 388 ) );
        press( 6 );
        next();
        // The popup after the first lesson holds exactly two parts.
        assertEquals( 2, HG.overlay.parts.size() );

        press( 6 );
        shoot( 200, 40 );
        tick( 30 );
        press( 6 );
        next();
        assertTrue( showing( 394 ) );
        press( 6 );
        next();
        // This popup has one part for each actor.
        assertEquals( HG.field.actors.size(), HG.overlay.parts.size() );

        press( 6 );
        shoot( 240, -40 );
        tick( 30 );
        press( 6 );
        next();
        assertTrue( Gfx.getText( 405 ).startsWith( ((TextBlock) HG.overlay.parts.elementAt( 2 )).lines[0] ) );
        assertTrue( HG.isFlagSet( 0 ) );
        // State 0 is the one unlock() gives, as progressIsKeptInTheRecordStore shows, so the
        // tutorial unlocks both 300 and 301.
        assertEquals( 0, HG.catalog.find( 300 ).state );
        assertEquals( 0, HG.catalog.find( 301 ).state );

        press( 6 );
        assertSame( level( 141 ), HG.field.level );
        assertNotNull( HG.inventory.find( 300 ) );
    }

    @Test
    public void aScoreLevelIsWonOnlyAtItsTargetScore()
    {
        int[][] target = { { 0, 300, 0, 80, 50, 0, 0, 0, 0, 100 } };
        Level failed = makeLevel( 1000, target, new int[0][] );
        HG.startLevel( failed );
        turn( 190, 0 );
        press( 6 );
        tick( 1 );
        assertEquals( 0, HG.getStat( 19 ) );
        // The 100 points of the single hit fall short of 1000, so no score is submitted and
        // bestScore keeps -1.
        assertEquals( -1, failed.bestScore );
        press( 6 );
        assertSame( failed, HG.field.level );

        Level won = makeLevel( 50, target, new int[0][] );
        HG.startLevel( won );
        turn( 190, 0 );
        press( 6 );
        tick( 1 );
        assertEquals( 1, HG.getStat( 19 ) );
        // 100 reaches the target score of 50, and submitScore gives max(-1, 100) = 100.
        assertEquals( 100, won.bestScore );
        press( 6 );
        // Fire after a win moves on to 141, the first level not won yet.
        assertSame( level( 141 ), HG.field.level );
    }

    @Test
    public void powerUpsChangeTheLevelAtItsStart()
    {
        HG.startLevel( level( 142 ) );
        // 95 became another power-up for this level
        PowerUp surprise = (PowerUp) HG.field.actors.find( 86 );
        // The identity check shows the field holds a copy, so the catalog's own 86 is left as it
        // was.
        assertTrue( surprise.effect != 95 && surprise != HG.catalog.find( 86 ) );

        removeOwned( 86 );
        HG.startLevel( makeLevel( 0, new int[][] { { 0, 300, 0, 80, 50, 100, 0, 1, 0, 100 }, { 0, 550, 0, 80, 50, 0, 0, 1, 1, 150 }, { 0, 800, 0, 80, 50, 0, 0, 1, 2, 250 } }, new int[0][] ) );
        Target head = HG.field.currentItem;
        // Size 80 became 120 and speed one unit per step became half a unit, so power-ups still
        // owned after 86 is removed scale the targets at level start.
        assertEquals( HG.toFixed( 120 ), head.sizeX );
        assertEquals( HG.ratio( 50, 100 ), head.speedX );
        // the chain of three lost its last link
        assertNull( head.next.next );
    }

    @Test
    public void theRightSoftKeyPausesAndResumes()
    {
        ready();
        int time = HG.time;
        press( 4 );
        HG.key( 3, true );
        tick( 5 );
        HG.key( 3, false );
        assertEquals( time, HG.time );
        // While paused, the held down key neither pulls the cursor nor advances time.
        assertEquals( 0, HG.field.cursor.power );
        press( 4 );
        tick( 1 );
        // Only the tick after resuming counts: it adds 34 to the time, and the five paused ticks
        // add nothing.
        assertEquals( time + 34, HG.time );
    }

    @Test
    public void firstEncounterHintsShowOnce()
    {
        HG.startLevel( level( 148 ) );
        int[] hints = { 423, 424, 425, 426, 429, 430, 431 };
        for ( int i = 0; i < hints.length; i++ )
        {
            tick( 1 );
            // On the first start of level 148, the seven hints open one per tick in this order.
            assertTrue( showing( hints[i] ) );
            press( 6 );
        }

        HG.startLevel( level( 148 ) );
        tick( 2 );
        // On the second start no hint comes back, and the inventory opens straight away.
        assertTrue( HG.overlay instanceof InventoryScreen );
    }

    @Test
    public void progressIsKeptInTheRecordStore()
    {
        HG.setFlag( 0 );
        HG.addStat( 19, 3 );
        HG.unlockAchievement( 16 );
        HG.catalog.find( 300 ).unlock();
        level( 141 ).submitScore( 700 );
        HG.saveProgress();

        HG.begin();
        assertTrue( HG.isFlagSet( 0 ) );
        assertEquals( 3, HG.getStat( 19 ) );
        assertTrue( ( HG.achievements & ( 1 << 16 ) ) != 0 );
        assertEquals( 0, HG.catalog.find( 300 ).state );
        // 301 was never unlocked in this test, so after reloading it keeps state 1.
        assertEquals( 1, HG.catalog.find( 301 ).state );
        assertEquals( 700, level( 141 ).bestScore );
        // the first level not won yet starts
        assertSame( level( 142 ), HG.field.level );
    }

    @Test
    public void themes172To175HideTheGauge()
    {
        HG.startLevel( level( 141 ) );
        ready();
        tick( 12 );
        // With level 141's theme, the gauge draws 0x202020 at pixel 12, 8 once the player is
        // aiming.
        assertEquals( 0x202020, pixel( 12, 8 ) );

        HG.startLevel( level( 171 ) );
        ready();
        tick( 12 );
        // On level 171 that pixel shows something other than the gauge colour.
        assertTrue( pixel( 12, 8 ) != 0x202020 );
    }
}
