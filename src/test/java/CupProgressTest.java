/*
 * Tests going on with a saved World Cup after its group stage. Each test writes a finished group
 * table and our row into the "FF2" store through saveGame, just as the game does. It then walks
 * the menu to Continue and Next match. The first test checks that the group winner reaches the
 * semi-final bracket and that Continue reads the same bracket back. The second checks that a team
 * not in first place ends the cup and has its saved cup removed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** After the group: on through Continue and Next match, as a user goes on with a saved cup */
public class CupProgressTest
{
    @BeforeClass
    public static void menu()
    {
        // All tests share one running game, and each test ends back on the main menu (state 0) so
        // the next test can start there.
        Phone.startToMenu();
    }

    /** Saves a finished group (team, points) as the game saves it, with us in the given row */
    private static void savedGroup(int ourRow, int[] points)
    {
        MatchScreen.groupTable = new short[4][7];
        for (int i = 0; i < 4; i++) {
            // Teams 5 to 8 fill rows 0 to 3, so the first test's winner in row 0 is team 5.
            MatchScreen.groupTable[i][0] = (short) (5 + i);
            MatchScreen.groupTable[i][MatchScreen.STAT_GAMES] = 3;
            MatchScreen.groupTable[i][MatchScreen.STAT_POINTS] = (short) points[i];
            MatchScreen.groupTable[i][MatchScreen.STAT_SEEN] = 1;
        }
        // The row given here, not the points alone, tells the game which team is ours.
        MatchScreen.ourSlot = ourRow;
        Phone.canvas.saveGame("FF2");
    }

    /** World Cup, Continue, Next match */
    private static void nextMatch()
    {
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Continue loads the saved cup; the wait for state 9 holds until its screen is shown
        // before Next match is pressed.
        Phone.waitFor(9, 5000);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void theGroupWinnerGoesOnToTheSemiFinalsAndTheSavedBracketIsReadBack() throws Exception
    {
        savedGroup(0, new int[] {7, 4, 3, 1});
        nextMatch();
        Phone.waitFor(10, 5000);
        short[] bracket = MatchScreen.bracket;
        // Our team 5 takes the first semi-final slot, and slot 4, the first final place, is still
        // -1 because no semi-final has been played.
        assertEquals(5, bracket[0]);
        assertEquals(-1, bracket[4]);

        Phone.press(Phone.BACK);
        Phone.waitFor(0, 5000);
        // Cleared so that the comparison below can only pass if Continue rebuilt the bracket from
        // the save.
        MatchScreen.bracket = null;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // Continue
        Phone.waitFor(10, 5000);
        assertArrayEquals(bracket, MatchScreen.bracket);
        Phone.press(Phone.BACK);
        Phone.waitFor(0, 5000);
    }

    @Test
    public void aTeamBehindTheGroupWinnerIsOut() throws Exception
    {
        // We sit in row 1 with 4 points behind the winner's 7, so the group puts us out.
        savedGroup(1, new int[] {7, 4, 3, 1});
        nextMatch();
        Phone.sleep(300);
        assertEquals("Cup over", Phone.field(Phone.canvas, "menuTitle"));
        String[] stores = RecordStore.listRecordStores();
        // Going out of the cup deletes the saved cup, so Continue finds nothing next time.
        assertFalse(stores != null && Arrays.asList(stores).contains("FF2"));
        Phone.press(Phone.FIRE);
        Phone.waitFor(0, 5000);
    }
}
