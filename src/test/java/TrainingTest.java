/*
 * Plays three training modes by key presses on one MIDlet started in @BeforeClass: one on one
 * until the drill ends, a shoot-out until its scorers list, and target runs until one beats the
 * best, whose score and typed name must survive exit and restart. Each test ends in menu state 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class TrainingTest
{
    @BeforeClass
    public static void menu()
    {
        Phone.startToMenu();
    }

    /** Training, then the item of the training menu */
    private static void training(int item)
    {
        // From the first item of the main menu, two DOWNs and FIRE open Training; then item DOWNs
        // pick within it.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < item; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    @Test(timeout = 300000)
    public void oneOnOneRunsFromTheBriefingUntilTheTackleEndsIt()
    {
        training(1);
        Phone.waitFor(13, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(1, 10000);
        MatchScreen board = (MatchScreen) Phone.field(Phone.canvas, "board");
        assertEquals(1, board.drill);
        // run at the defender with the ball (keys 1-9 around 5 set the direction) and slide in when close
        int[] flags = {32, 2, 64, 8, 0, 16, 128, 4, 256};
        while (GameCanvas.screenState == 1) {
            Creature us = board.holders[0], them = board.pieces[1]; // the defender, also once he has kicked the ball away
            // Shifting right by 8 gives whole units: 0x1400 becomes 20.
            int dx = (them.posX - us.posX) >> 8, dy = (them.posY - us.posY) >> 8;
            // Keys 1-9 form a 3 by 3 grid, row 0, 3 or 6 by dy and column 0, 1 or 2 by dx, each
            // chosen beyond 4; dx 10, dy -20 gives 2, key 3.
            int key = (dy < -4 ? 0 : dy > 4 ? 6 : 3) + (dx < -4 ? 0 : dx > 4 ? 2 : 1);
            // Close in, for example dx 10 and dy -10, 5 is pressed.
            if (Math.abs(dx) + Math.abs(dy) < 24) {
                Phone.press('5');
            } else if (GameCanvas.lastKeyCode != flags[key]) {
                Phone.press('1' + key);
            } else {
                Phone.sleep(60);
            }
        }
        Phone.waitFor(0, 10000);
        // The drill returns to a state 0 menu whose second item is One on one.
        assertEquals("One on one", ((String[]) Phone.field(Phone.canvas, "currentMenu"))[1]);
        Phone.press(Phone.BACK);
        Phone.waitFor(0, 5000);
    }

    @Test(timeout = 300000)
    public void aPenaltyShootOutRunsToItsScorersList()
    {
        training(3);
        Phone.waitFor(3, 5000);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor(1, 10000);
        MatchScreen board = (MatchScreen) Phone.field(Phone.canvas, "board");
        while (GameCanvas.screenState == 1) {
            // 5 when it is our kick; the other side kicks and keeps goal by itself
            if (board.countdown == 1 && Phone.field(board, "phase").equals(Integer.valueOf(2)) && board.activePiece.side == board.side) {
                Phone.press(Phone.FIRE);
            }
            Phone.sleep(20);
        }
        Phone.waitFor(11, 5000);
        int goals = 0;
        for (int i = 0; i < 5; i++) {
            // Negative entries are clamped to 0, so only scored kicks add up.
            goals += Math.max(0, ((short[]) Phone.field(board, "resultsA"))[i]) + Math.max(0, ((short[]) Phone.field(board, "resultsB"))[i]);
        }
        String[] list = (String[]) Phone.field(Phone.canvas, "currentMenu");
        int scorers = 0;
        for (int i = 0; i < list.length; i++) {
            // Penalty scorers' lines end with " (pen.)"; the team name at 0 is not counted.
            scorers += list[i].endsWith(" (pen.)") ? 1 : 0;
        }
        assertEquals("Brazil", list[0]);
        assertTrue(goals <= scorers); // the scorers of a round replayed after a tie stay listed
        Phone.press(Phone.FIRE);
        Phone.waitFor(0, 5000);
    }

    @Test(timeout = 300000)
    public void aTargetRunThatBeatsTheBestAsksForANameAndKeepsBothAfterARestart()
    {
        MatchScreen board = null;
        // At most ten runs; a run not ending in state 25 lands in the highscore menu, which BACK
        // leaves before the next try.
        for (int run = 0; run < 10 && GameCanvas.screenState != 25; run++) {
            Phone.press(Phone.DOWN);
            Phone.press(Phone.DOWN);
            Phone.press(Phone.DOWN);
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE); // Best score: the highscore menu
            Phone.press(Phone.FIRE); // Your best
            Phone.waitFor(13, 5000);
            Phone.press(Phone.FIRE);
            Phone.waitFor(1, 10000);
            board = (MatchScreen) Phone.field(Phone.canvas, "board");
            assertEquals(3, board.drill);
            while (GameCanvas.screenState == 1) {
                Phone.press(Phone.FIRE);
            }
            Phone.sleep(500);
            if (GameCanvas.screenState != 25) {
                Phone.press(Phone.BACK); // the highscore menu, back to the main menu
            }
        }
        int points = ((Integer) Phone.field(board, "scoreA")).intValue();
        assertTrue(points > 0);
        assertEquals(points, MatchScreen.bestScore);
        Phone.type("Ann");
        Phone.waitFor(0, 5000);
        assertEquals("Ann", MatchScreen.defaultPlayerName);

        Phone.press(Phone.BACK);
        Phone.exit();
        // Statics outlive Phone.exit in this JVM, so both are reset by hand; the checks after
        // restart pass only if the values were stored and read back.
        MatchScreen.bestScore = 0; // a new start of the phone's VM
        MatchScreen.defaultPlayerName = "Player 1";
        Phone.restart();
        assertEquals(points, MatchScreen.bestScore);
        assertEquals("Ann", MatchScreen.defaultPlayerName);
    }
}
