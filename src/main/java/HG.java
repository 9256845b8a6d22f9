/*
 * The MIDlet, and the game's static state: 16.16 fixed-point helpers, the state that routes
 * GameField, the clock, the keys, the overlay and the hints, the catalog and the player's progress.
 * One update runs every 34 ms while no overlay is up.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class HG extends MIDlet implements Runnable
{
    public static int time;
    public static ItemList catalog, inventory;
    static GameField field;

    private static ItemList owned, tutorialActors;
    private static Level tutorial;
    /**
     * The levels in catalog order, the tutorial left out.
     */
    private static Vector levels;
    private static int state, flags;
    static int achievements;
    private static int[] stats = new int[32];
    static Popup overlay;
    /**
     * The result popup of a finished level, and the level that starts when it closes.
     */
    private static Popup endPopup;
    private static Level nextLevel;
    private static int winsAtStart;
    private static Vector hints = new Vector();
    /**
     * Game keys pressed on the field and not released yet, one bit each.
     */
    private static int keys;
    private static boolean paused;
    private static Canvas canvas;

    public static int ratio( int a, int b )
    {
        return (int) ( ( (long) a << 16 ) / b );
    }

    public static int toFixed( int n )
    {
        return n << 16;
    }

    public static int toInt( int f )
    {
        return f >> 16;
    }

    public static int fixedMul( int a, int b )
    {
        return (int) ( ( (long) a * b ) >> 16 );
    }

    public static int fixedDiv( int a, int b )
    {
        return (int) ( ( (long) a << 16 ) / b );
    }

    public static int fixedSqrt( int f )
    {
        long n = (long) f << 16, root = 0;
        for ( long bit = 1L << 62; bit != 0; bit >>= 2 )
        {
            if ( n >= root + bit )
            {
                n -= root + bit;
                root = ( root >> 1 ) + bit;
            }
            else root >>= 1;
        }
        return (int) root;
    }

    /**
     * From from to to as progress runs 0 to length: mode 1 eases in and out, any other mode is
     * linear.
     */
    public static int interpolate( int mode, int from, int to, int progress, int length )
    {
        int t = ratio( progress, length );
        if ( mode == 1 )
            t = fixedMul( fixedMul( t, t ), toFixed( 3 ) - 2 * t );
        return from + fixedMul( to - from, t );
    }

    /**
     * The number of decimal digits of n, less one.
     */
    public static int log10( int n )
    {
        int digits = 0;
        while ( ( n /= 10 ) != 0 )
            digits++;
        return digits;
    }

    public static int getState()
    {
        return state;
    }

    public static void setState( int newState )
    {
        state = newState;
    }

    public static void resetClock()
    {
        time = 0;
    }

    public static void afterUpdate()
    {
        time += 34;
    }

    public static void resetKeys()
    {
        keys = 0;
    }

    public static void show( Popup popup )
    {
        Popup closed = overlay;
        overlay = popup;
        // closing the result popup of a finished level starts the next one
        if ( closed != null && closed == endPopup )
            startLevel( nextLevel );
        refreshScreen();
    }

    public static boolean hasOverlay()
    {
        return overlay != null;
    }

    public static void refreshScreen()
    {
        if ( canvas != null )
            canvas.repaint();
    }

    public static void queueHint( int textId )
    {
        hints.addElement( new Integer( textId ) );
    }

    public static void clearHints()
    {
        hints.removeAllElements();
    }

    public static boolean isFlagSet( int flag )
    {
        return ( flags & ( 1 << flag ) ) != 0;
    }

    public static void setFlag( int flag )
    {
        flags |= 1 << flag;
    }

    public static void addStat( int stat, int amount )
    {
        stats[stat] += amount;
    }

    public static int getStat( int stat )
    {
        return stats[stat];
    }

    public static void resetStat( int stat )
    {
        stats[stat] = 0;
    }

    public static void unlockAchievement( int achievement )
    {
        achievements |= 1 << achievement;
    }

    public static ItemList ownedItems()
    {
        return owned;
    }

    public static ItemList tutorialActors()
    {
        return tutorialActors.copy();
    }

    public static Level tutorialLevel()
    {
        return tutorial;
    }

    /**
     * Called with the result popup up: after a success the next level in catalog order starts
     * when it closes (after the last, the first), after a failure the same one again.
     */
    public static void levelFinished()
    {
        endPopup  = overlay;
        // stat 19 counts the levels won: finishTurn adds to it on success only
        nextLevel = field.level;
        if ( getStat( 19 ) != winsAtStart )
            nextLevel = (Level) levels.elementAt( ( levels.indexOf( field.level ) + 1 ) % levels.size() );
    }

    /**
     * Keeps flags, achievements, stats, the state of every catalog entry and the levels' best
     * scores in one record store.
     */
    public static void saveProgress()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream( bytes );
            out.writeInt( flags );
            out.writeInt( achievements );
            for ( int i = 0; i < stats.length; i++ )
                out.writeInt( stats[i] );
            for ( int i = 0; i < catalog.size(); i++ )
            {
                out.writeInt( catalog.get( i ).state );
                if ( catalog.get( i ) instanceof Level )
                    out.writeInt( ((Level) catalog.get( i )).bestScore );
            }

            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore( "progress", true );
            if ( store.getNumRecords() == 0 )
                store.addRecord( data, 0, data.length );
            else store.setRecord( 1, data, 0, data.length );
            store.closeRecordStore();
        }
        catch ( Exception e )
        {
            // the device keeps no records: progress lasts until the MIDlet ends
        }
    }

    static void loadProgress()
    {
        flags = achievements = 0;
        stats = new int[stats.length];
        try
        {
            RecordStore store = RecordStore.openRecordStore( "progress", false );
            DataInputStream in = new DataInputStream( new ByteArrayInputStream( store.getRecord( 1 ) ) );
            store.closeRecordStore();

            flags = in.readInt();
            achievements = in.readInt();
            for ( int i = 0; i < stats.length; i++ )
                stats[i] = in.readInt();
            for ( int i = 0; i < catalog.size(); i++ )
            {
                catalog.get( i ).state = in.readInt();
                if ( catalog.get( i ) instanceof Level )
                    ((Level) catalog.get( i )).bestScore = in.readInt();
            }
        }
        catch ( Exception e )
        {
            // nothing saved yet
        }
    }

    /**
     * Reads the catalog, the levels with their targets and enemies, the starting inventory and
     * the tutorial's actors from game.txt. A line is a letter, numbers, and for an entry a name
     * after ';'.
     */
    static void loadData()
    {
        catalog = new ItemList();
        owned = new ItemList();
        tutorialActors = new ItemList();
        levels = new Vector();
        Level level = null;

        String[] lines = Gfx.readLines( "/game.txt" );
        for ( int i = 0; i < lines.length; i++ )
        {
            String line = lines[i];
            if ( line.length() == 0 || line.charAt( 0 ) == '#' )
                continue;

            int cut = line.indexOf( ';' );
            int[] v = numbers( line.substring( 1, cut < 0 ? line.length() : cut ) );
            Entry entry = null;
            switch ( line.charAt( 0 ) )
            {
            case 'R':Route route = new Route();
                    route.specialId = v[4];
                    entry = route;
                    break;

            case 'P':PowerUp powerUp = new PowerUp();
                    powerUp.effect = v[4];
                    powerUp.amount = ratio( v[5], 100 );
                    powerUp.bonus  = ratio( v[6], 100 );
                    entry = powerUp;
                    break;

            case 'L':level = new Level();
                    level.number      = v[4];
                    level.theme       = v[5];
                    level.baseX       = toFixed( v[6] );
                    level.extentX     = ratio( v[7], 100 );
                    level.extentY     = ratio( v[8], 100 );
                    level.turnLimit   = v[9];
                    level.targetScore = v[10];
                    entry = level;
                    break;

            case 'T':level.targetData = append( level.targetData, v );break;
            case 'E':level.enemyData  = append( level.enemyData, v );break;

            case 'O':
            case 'A':for ( int j = 0; j < v.length; j++ )
                        ( line.charAt( 0 ) == 'O' ? owned : tutorialActors ).addElement( catalog.find( v[j] ) );
                    break;
            }

            if ( entry != null )
            {
                entry.id    = v[0];
                entry.type  = v[1];
                entry.grade = v[2];
                entry.state = v[3];
                entry.name  = line.substring( cut + 1 ).trim();
                catalog.addElement( entry );
                if ( entry == level && level.type == -1 )
                    tutorial = level;
                else if ( entry == level )
                    levels.addElement( level );
            }
        }
    }

    private static int[] numbers( String text )
    {
        Vector values = new Vector();
        for ( int start = 0, end; start < text.length(); start = end + 1 )
        {
            end = text.indexOf( ' ', start );
            if ( end < 0 )
                end = text.length();
            if ( end > start )
                values.addElement( new Integer( Integer.parseInt( text.substring( start, end ) ) ) );
        }

        int[] result = new int[values.size()];
        for ( int i = 0; i < result.length; i++ )
            result[i] = ((Integer) values.elementAt( i )).intValue();
        return result;
    }

    private static int[][] append( int[][] rows, int[] row )
    {
        int[][] grown = new int[rows.length + 1][];
        System.arraycopy( rows, 0, grown, 0, rows.length );
        grown[rows.length] = row;
        return grown;
    }

    /**
     * Makes the canvas, reads the data and the saved progress and starts the first level: the
     * tutorial until flag 0 is set, else the first level never won, else the first.
     */
    static void begin()
    {
        canvas = new View();
        Gfx.width  = canvas.getWidth();
        Gfx.height = canvas.getHeight();
        Gfx.init();
        loadData();
        loadProgress();

        Level level = tutorial;
        if ( isFlagSet( 0 ) )
        {
            level = (Level) levels.firstElement();
            for ( int i = levels.size(); --i >= 0; )
                if ( ((Level) levels.elementAt( i )).bestScore < 0 )
                    level = (Level) levels.elementAt( i );
        }
        startLevel( level );
    }

    static void startLevel( Level level )
    {
        overlay     = null;
        endPopup    = null;
        winsAtStart = getStat( 19 );
        inventory   = owned.withState( 0 );
        // no route is selected yet: the first tick calls openNextScreen
        state = 4;
        field = new GameField( level );
        field.prepare();
        // the camera goes to the ground now that prepare has found it
        field.updateView();
    }

    /**
     * One step of the loop: a queued hint shows when no overlay is up; otherwise, unless paused,
     * held keys go to the field, it updates once, and in state 4 it picks the next route.
     */
    static synchronized void tick()
    {
        if ( overlay == null && hints.size() != 0 )
        {
            Popup hint = new Popup();
            hint.add( new TextBlock( ((Integer) hints.elementAt( 0 )).intValue() ) );
            hint.fireKey = 0;
            hint.layout  = 3;
            hints.removeElementAt( 0 );
            show( hint );
        }

        if ( overlay != null || paused )
            return;

        for ( int key = 32; --key >= 0; )
            if ( ( keys & ( 1 << key ) ) != 0 )
                field.handleKey( key );

        field.update();
        field.updateView();
        if ( state == 4 )
            field.openNextScreen();
    }

    /**
     * A game key pressed or released. A press goes to the overlay when one is up; key 4 (the right
     * soft key) pauses and resumes; a release reaches the field only after a press did.
     */
    static synchronized void key( int key, boolean pressed )
    {
        if ( key == 0 )
            return;

        int bit = 1 << key;
        if ( !pressed )
        {
            if ( ( keys & bit ) != 0 )
            {
                keys &= ~bit;
                field.handleInput( key, false, false );
            }
        }
        else if ( overlay != null )
            overlay.keyPressed( key );
        else if ( key == 4 )
            togglePause();
        else if ( !paused )
        {
            keys |= bit;
            field.handleInput( key, false, true );
        }
    }

    private static synchronized void togglePause()
    {
        paused = !paused;
        field.togglePause();
    }

    static synchronized void paint( Graphics g )
    {
        Gfx.resetClip( g );
        field.paint( g );
        if ( overlay != null )
            overlay.paint( g );
    }

    public void run()
    {
        while ( true )
        {
            long start = System.currentTimeMillis();
            tick();
            canvas.repaint();
            try
            {
                Thread.sleep( Math.max( 1, 34 - ( System.currentTimeMillis() - start ) ) );
            }
            catch ( InterruptedException e )
            {
                return;
            }
        }
    }

    protected void startApp()
    {
        if ( canvas == null )
        {
            begin();
            Display.getDisplay( this ).setCurrent( canvas );
            new Thread( this ).start();
        }
    }

    protected void pauseApp()
    {
        if ( !paused )
            togglePause();
    }

    protected void destroyApp( boolean unconditional )
    {
    }

    /**
     * The one canvas: paints the field and the overlay, and turns device keys into game keys:
     * 1 up, 3 down, 2 left, 5 right, 6 fire, 9 and 4 the left and right soft keys, 21 (# or
     * 0, which needs no shift in the window) the tour of the targets.
     */
    private static final class View extends Canvas
    {
        protected void paint( Graphics g )
        {
            HG.paint( g );
        }

        protected void keyPressed( int keyCode )
        {
            key( gameKey( keyCode ), true );
        }

        protected void keyReleased( int keyCode )
        {
            key( gameKey( keyCode ), false );
        }

        private int gameKey( int keyCode )
        {
            switch ( keyCode )
            {
            case -6:return 9;
            case -7:return 4;
            case KEY_POUND:
            case KEY_NUM0:return 21;
            }

            switch ( getGameAction( keyCode ) )
            {
            case UP:return 1;
            case DOWN:return 3;
            case LEFT:return 2;
            case RIGHT:return 5;
            case FIRE:return 6;
            }
            return 0;
        }
    }
}
