import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The target challenge's points and the shoot-out's end, on boards started from the menu and then stepped */
public class TrainingRulesTest
{
    @BeforeClass
    public static void menu()
    {
        Phone.startToMenu();
    }

    @After
    public void backToTheMenu()
    {
        // Each test stops the game loop, so it must run again and be back at state 0 before the
        // next test's key presses.
        Phone.resume();
    }

    /** The board the game starts after the keys, its loop stopped */
    private static MatchScreen stopped(char[] keys)
    {
        for (int i = 0; i < keys.length; i++) {
            // 'd' presses DOWN, and any other character presses FIRE.
            Phone.press(keys[i] == 'd' ? Phone.DOWN : Phone.FIRE);
        }
        return Phone.stop();
    }

    @Test
    public void aShotScoresByTheRingItLandsIn()
    {
        MatchScreen board = stopped("ddddfff".toCharArray()); // Best score, Your best, the challenge
        Ball ball = (Ball) Phone.field(board, "ball");
        int centerX = ((Integer) Phone.field(board, "coneSide")).intValue() + MatchScreen.eighthW;
        int centerY = ((Integer) Phone.field(board, "coneCursor")).intValue() + MatchScreen.eighthW;
        // the rings' radii are 40, 30, 20 and 10 pixels
        int[] distance = {5, 15, 25, 35, 45};
        int[] points = {10, 5, 3, 1, 0};
        for (int i = 0; i < distance.length; i++) {
            // The score is reset, so after one update scoreA holds that shot's points alone.
            Phone.set(board, "scoreA", Integer.valueOf(0));
            Phone.set(board, "phase", Integer.valueOf(2));
            ball.hitX = centerX + distance[i];
            ball.hitY = centerY;
            board.update(0);
            assertEquals(points[i], Phone.field(board, "scoreA"));
        }
    }

    private static void kicks(MatchScreen board, int turn, int[] home, int[] away)
    {
        short[] resultsA = (short[]) Phone.field(board, "resultsA"), resultsB = (short[]) Phone.field(board, "resultsB");
        // In the results, 1 is a goal, 0 a miss and -1 a kick not yet taken.
        for (int i = 0; i < 5; i++) {
            resultsA[i] = (short) home[i];
            resultsB[i] = (short) away[i];
        }
        // This is the number of kicks both sides have taken. 5 means three for home and two for
        // away, with away's third counted by the update as a miss.
        Phone.set(board, "turnCounter", Integer.valueOf(turn));
        // Whatever the last case left in these is overwritten, so every case starts from the same
        // point.
        board.countdown = 3;
        GameCanvas.screenState = 1;
        board.update(0); // the last kick of the round is counted
    }

    @Test
    public void theShootOutEndsEarlyWhenOneSideCannotCatchUpAndGoesOnAfterATie()
    {
        MatchScreen board = stopped("ddfdddffff".toCharArray()); // Training, Penalties, two teams
        kicks(board, 5, new int[] {1, 1, 1, -1, -1}, new int[] {0, 0, -1, -1, -1});
        assertEquals(16, GameCanvas.screenState); // 3-0 after three each
        kicks(board, 5, new int[] {1, 1, 0, -1, -1}, new int[] {0, 0, -1, -1, -1});
        assertEquals(1, GameCanvas.screenState); // 2-0: two left to save it
        kicks(board, 7, new int[] {1, 1, 1, 0, -1}, new int[] {0, 1, 0, -1, -1});
        assertEquals(16, GameCanvas.screenState); // 3-1 after four each
        kicks(board, 9, new int[] {1, 1, 0, 0, 1}, new int[] {1, 0, 1, 1, -1});
        assertEquals(1, GameCanvas.screenState); // 3-3 after five each: five more each
        // A tie after five kicks each resets the counter and the results for another five each.
        assertEquals(0, Phone.field(board, "turnCounter"));
        assertEquals(-1, ((short[]) Phone.field(board, "resultsA"))[0]);
        kicks(board, 9, new int[] {1, 1, 0, 0, 1}, new int[] {1, 0, 1, 0, -1});
        assertEquals(16, GameCanvas.screenState); // 3-2
    }
}
