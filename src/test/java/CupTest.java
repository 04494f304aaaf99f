/*
 * Plays a full group match of a new World Cup from the main menu, driving the running game with
 * key presses. When the match ends, it checks our points and the games and seen counts of all four
 * rows. It then reads the "FF2" record store straight from the platform and checks the saved group
 * table and our row value against the ones in memory.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class CupTest
{
    @Test(timeout = 600000)
    public void playsAGroupMatchFromTheMenuAndSavesTheUpdatedTable() throws Exception
    {
        Phone.startToMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // World Cup
        Phone.press(Phone.FIRE); // New cup
        Phone.press(Phone.FIRE); // Brazil
        // The test expects Brazil, the first team, to be team 0 and to be placed in row 0 when the
        // group is drawn.
        Phone.press(Phone.FIRE); // the group is drawn
        assertEquals(0, MatchScreen.groupTable[0][0]);
        Phone.press(Phone.FIRE); // Play
        // Moves down to the match time on the versus screen, steps it three times to 2 minutes,
        // and goes back up to Start.
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.FIRE); // 2 minutes
        }
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.FIRE); // Start
        Phone.waitFor(1, 10000);
        MatchScreen board = (MatchScreen) Phone.field(Phone.canvas, "board");
        Phone.playToFullTime(board);
        // Waits for the result screen (state 11) after full time; FIRE then leads to the cup
        // screen (state 9).
        Phone.waitFor(11, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(9, 5000);

        int goals = ((Integer) Phone.field(board, "scoreA")).intValue();
        int against = ((Integer) Phone.field(board, "scoreB")).intValue();
        short[] us = MatchScreen.groupTable[MatchScreen.ourSlot];
        assertEquals(0, us[0]);
        // 3 points for a win, 1 for a draw and 0 for a loss, whatever the random score was.
        assertEquals(goals > against ? 3 : goals == against ? 1 : 0, us[MatchScreen.STAT_POINTS]);
        int seen = 0;
        for (int i = 0; i < 4; i++) {
            assertEquals(1, MatchScreen.groupTable[i][MatchScreen.STAT_GAMES]); // the other pair played too
            seen += MatchScreen.groupTable[i][MatchScreen.STAT_SEEN];
        }
        // Only the two rows of the match we played are marked as seen.
        assertEquals(2, seen); // us and the team we played

        // the saved cup: a group, its table as shown and our row in it
        RecordStore store = RecordStore.openRecordStore("FF2", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals(false, saved.readBoolean());
        for (int n = 4; n-- > 0;) {
            for (int m = 7; m-- > 0;) {
                assertEquals(MatchScreen.groupTable[n][m], saved.readShort());
            }
        }
        assertEquals(MatchScreen.ourSlot, saved.readInt());
    }
}
