/*
 * Tests the rules that move the World Cup on when a match ends. It uses the objects of a stopped
 * friendly and sets the cup's static state directly. finish writes a score into the board and
 * calls its private finishMatch, the step the game runs at full time. The tests check the group
 * points and sorting, the random semi-final draw, and the bracket steps through the final,
 * including a drawn final going to penalties. The tests share static state, so each one sets
 * gameType and the tables it needs before it calls finish.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** How a cup match's result moves the cup on, on a match's own objects */
public class CupRulesTest
{
    /**
     * One match board is shared by all tests and built once.
     */
    private static MatchScreen board;

    @BeforeClass
    public static void match()
    {
        board = Phone.stoppedMatch();
    }

    /**
     * Leaves opponentSlot as it stands, which is what the knockout test needs after setting it by
     * hand.
     */
    private static boolean finish(int goals, int against)
    {
        return finish(goals, against, null);
    }

    /** Ends the match with that score against the team of the given row of the group table */
    private static boolean finish(int goals, int against, short[] them)
    {
        // Finds the opponent's row by array identity rather than by index, because finishMatch
        // sorts the table and rows move. Passing the same row array works across several calls
        // this way. With null, or with no group table, opponentSlot is left unchanged.
        for (int i = 0; i < 4; i++) {
            if (MatchScreen.groupTable != null && MatchScreen.groupTable[i] == them) {
                MatchScreen.opponentSlot = i;
            }
        }
        Phone.set(board, "scoreA", Integer.valueOf(goals));
        Phone.set(board, "scoreB", Integer.valueOf(against));
        // The boolean tells whether the cup moved on. It is false when a drawn final turns the
        // match into a shoot-out.
        return ((Boolean) Phone.call(board, "finishMatch")).booleanValue();
    }

    @Test
    public void aGroupWinScoresThreeADrawOneALossNone()
    {
        MatchScreen.initGroupTable();
        // Draws a group for team 5, which leaves our row at 0 and picks the opponent's row in
        // opponentSlot.
        MatchScreen.drawGroup(5);
        // Game type 12 is used here for a group match and 13 below for a knockout match.
        MatchScreen.gameType = 12;
        short[] us = MatchScreen.groupTable[0], them = MatchScreen.groupTable[MatchScreen.opponentSlot];
        assertTrue(finish(2, 0, them));
        assertEquals(3, us[MatchScreen.STAT_POINTS]);
        assertEquals(0, them[MatchScreen.STAT_POINTS]);
        // Three results against the same opponent: 2-0 gives 3 and 0 points, 1-1 gives 4 and 1,
        // and 0-3 gives 4 and 4.
        finish(1, 1, them);
        assertEquals(4, us[MatchScreen.STAT_POINTS]);
        assertEquals(1, them[MatchScreen.STAT_POINTS]);
        finish(0, 3, them);
        assertEquals(4, us[MatchScreen.STAT_POINTS]);
        assertEquals(4, them[MatchScreen.STAT_POINTS]);
        assertEquals(3, us[MatchScreen.STAT_GAMES]);
        assertEquals(1, us[MatchScreen.STAT_WINS]);
        assertEquals(1, us[MatchScreen.STAT_DRAWS]);
        assertEquals(1, us[MatchScreen.STAT_LOSSES]);
        // the table is sorted by points, and still knows which row is ours
        assertTrue(us == MatchScreen.groupTable[MatchScreen.ourSlot]);
        for (int i = 1; i < 4; i++) {
            assertTrue(MatchScreen.groupTable[i - 1][MatchScreen.STAT_POINTS] >= MatchScreen.groupTable[i][MatchScreen.STAT_POINTS]);
        }
    }

    @Test
    public void theSemiFinalsDrawOurGroupsWinnerAndThreeTeamsFromOutsideTheGroup()
    {
        // The draw is random, so it is repeated 50 times to catch a clash or a team from our own
        // group.
        for (int draw = 0; draw < 50; draw++) {
            MatchScreen.groupTable = new short[4][7];
            short[] group = {9, 2, 14, 6};
            for (int i = 0; i < 4; i++) {
                MatchScreen.groupTable[i][0] = group[i];
            }
            // Row 1 is our team, team 2, so it must open the bracket even though no points are
            // set.
            MatchScreen.ourSlot = 1;
            MatchScreen.drawSemiFinals();
            assertEquals(2, MatchScreen.bracket[0]);
            for (int i = 1; i < 4; i++) {
                for (int j = 0; j < 4; j++) {
                    assertTrue(MatchScreen.bracket[i] != group[j]);
                }
                for (int j = 1; j < i; j++) {
                    assertTrue(MatchScreen.bracket[i] != MatchScreen.bracket[j]);
                }
            }
        }
    }

    @Test
    public void theSemiFinalsWinnerPlaysTheFinalAndADrawGoesToPenalties()
    {
        MatchScreen.gameType = 13;
        // Slots 0 to 3 are the semi-finals, 4 and 5 the final, and 6 the winner; -1 means not yet
        // decided.
        MatchScreen.bracket = new short[] {5, 6, 7, 8, -1, -1, -1};
        MatchScreen.ourSlot = 0;
        MatchScreen.opponentSlot = 1;
        // Winning our semi-final puts us in slot 4 and fills slot 5 with one of the other two
        // teams. Our slot and our opponent's slot then move to 4 and 5.
        assertTrue(finish(2, 1));
        assertEquals(5, MatchScreen.bracket[4]);
        assertTrue(MatchScreen.bracket[5] == 7 || MatchScreen.bracket[5] == 8);
        assertEquals(4, MatchScreen.ourSlot);
        assertEquals(5, MatchScreen.opponentSlot);

        assertFalse(finish(1, 1)); // the final drawn: a shoot-out
        assertEquals(11, MatchScreen.gameType);
        // Both the game type and the board's mode switch to 11, the penalty shoot-out.
        assertEquals(11, board.mode);

        // Resets the knockout type changed by the draw above, so the loss is handled as a final.
        MatchScreen.gameType = 13;
        assertTrue(finish(0, 2));
        assertEquals(MatchScreen.bracket[5], MatchScreen.bracket[6]); // the other team won the cup
        assertEquals(6, MatchScreen.ourSlot);
    }
}
