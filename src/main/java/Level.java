/*
 * A level of the catalog: its type (-1 tutorial, 0 score, 1 turns, 2 routes), its walls at
 * plus and minus baseX, its wind (extentX, extentY, 16.16 world units per step) and one data row
 * per Target and Enemy.
 */
public final class Level extends Entry
{
    public int number, theme, baseX, extentX, extentY, turnLimit, targetScore;
    public int[][] targetData = new int[0][];
    public int[][] enemyData  = new int[0][];
    /**
     * Best score submitted, -1 while the level has never been won.
     */
    public int bestScore = -1;

    public final void submitScore( int score )
    {
        bestScore = Math.max( bestScore, score );
    }
}
