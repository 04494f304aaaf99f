/*
 * Plays a friendly between Brazil and Argentina from the main menu by key presses. It sets the
 * match time through the versus screen's cycle of values and swaps two players in the line-up. It
 * then checks that both the names and the stats moved and that the match uses the new order. After
 * full time it checks the scorers list and the way back to the menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FriendlyTest
{
    @Test(timeout = 600000)
    public void playsAFriendlyFromTheMenuToTheScorersList()
    {
        Phone.startToMenu();
        Phone.press(Phone.FIRE); // Friendly
        // State 2 is the team picker and state 7 below the versus screen.
        Phone.waitFor(2, 5000);
        Phone.press(Phone.FIRE); // home: Brazil
        // Two steps right lead from Brazil to Argentina in the picker.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE); // away: Argentina
        Phone.press(Phone.FIRE);
        Phone.waitFor(7, 5000);
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        for (int i = 0; i < 3; i++) {
            // Each press moves the time one step along the cycle 3, 5, 10, 2, so three presses
            // from 3 reach 2.
            Phone.press(Phone.FIRE); // match time 3 -> 5 -> 10 -> 2 minutes
        }
        assertEquals(2, GameCanvas.timeLimit);

        // line-up: swap the second and the third player
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        // State 6 is the line-up; the names and attack values of slots 1 and 2 are taken before
        // the swap.
        Phone.waitFor(6, 5000);
        String second = MatchScreen.pieceNames[0][1], third = MatchScreen.pieceNames[0][2];
        short secondAttack = MatchScreen.pieceAttack[0][1], thirdAttack = MatchScreen.pieceAttack[0][2];
        Phone.press(Phone.FIRE); // next player
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // select
        Phone.press(Phone.FIRE); // swap with the next one
        // A swap moves the stats along with the name, so attack values follow their player.
        assertEquals(third, MatchScreen.pieceNames[0][1]);
        assertEquals(second, MatchScreen.pieceNames[0][2]);
        assertEquals(thirdAttack, MatchScreen.pieceAttack[0][1]);
        assertEquals(secondAttack, MatchScreen.pieceAttack[0][2]);
        Phone.sleep(1500);
        Phone.press(Phone.BACK);
        Phone.waitFor(7, 5000);

        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE); // Start
        Phone.waitFor(1, 10000);
        MatchScreen board = (MatchScreen) Phone.field(Phone.canvas, "board");
        // The swapped order carries into the match: piece 1 is now labelled with the former third
        // player.
        assertEquals(third, board.pieces[1].label);
        assertEquals(second, board.pieces[2].label);

        // play: 5 kicks off, shoots and passes, until full time
        Phone.playToFullTime(board);
        Phone.waitFor(11, 5000);
        String home = (String) Phone.canvas.leftNames.elementAt(0);
        String away = (String) Phone.canvas.rightNames.elementAt(0);
        // Each side's first list line is its team name, a space and its score.
        assertEquals("Brazil " + Phone.field(board, "scoreA"), home);
        assertEquals("Argentina " + Phone.field(board, "scoreB"), away);
        int goals = ((Integer) Phone.field(board, "scoreA")).intValue() + ((Integer) Phone.field(board, "scoreB")).intValue();
        // the scorers list: home team and its scorers, a blank line, away team and its scorers
        String[] list = (String[]) Phone.field(Phone.canvas, "currentMenu");
        assertEquals(home, list[0]);
        // Two team lines and one blank line, plus one line for each goal: a 2-1 match gives a list
        // of 6 lines.
        assertEquals(goals + 3, list.length);

        Phone.press(Phone.FIRE);
        Phone.waitFor(0, 5000);
        assertEquals("Friendly", ((String[]) Phone.field(Phone.canvas, "currentMenu"))[0]);
    }
}
