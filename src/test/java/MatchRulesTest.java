/*
 * Tests the match rules on a stopped friendly that the test steps by hand. Before each test a home
 * kick-off resets the board. Helpers then place the ball with a speed and, for fouls, place two
 * players together and repeat a lunge. Positions are fixed point shifted left by 8, so 16 << 8 is
 * 16 whole units. The tests cover goals and own goals with their scorers, corner against goal
 * kick, pass targeting, and fouls that end in a sending off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules a match rests on, on a friendly started from the menu and then stepped by the test */
public class MatchRulesTest
{
    private static MatchScreen board;

    private static Ball ball;

    @BeforeClass
    public static void kickOff()
    {
        board = Phone.stoppedMatch();
        ball = (Ball) Phone.field(board, "ball");
    }

    @Before
    public void restart()
    {
        // Each test starts from a home kick-off, so the ball, the mode and the players do not
        // carry over between tests.
        board.startKickOff(0);
    }

    private static void ballAt(int x, int y, int speedY)
    {
        // Resets the ball before placing it, and mode 0 puts the match back in open play, so the
        // ball moves freely.
        ball.reset();
        ball.posX = x;
        ball.posY = y;
        ball.speedY = speedY;
        board.mode = 0;
    }

    private static int score(String name)
    {
        return ((Integer) Phone.field(board, name)).intValue();
    }

    @Test
    public void aGoalCountsForTheSideWhoseGoalItIsNotAndListsItsScorer()
    {
        int home = score("scoreA"), away = score("scoreB");
        board.lastPiece = board.pieces[9];
        // 256 is one unit: the ball starts one unit below the top goal and moves up 2 units a
        // step, reaching the goal within the 10 moves.
        ballAt(board.topGoal.posX, board.topGoal.posY + 256, -512);
        for (int i = 0; i < 10; i++) {
            ball.move();
        }
        assertEquals(home + 1, score("scoreA"));
        assertEquals(away, score("scoreB"));
        // The scorer's line starts with the label of the last player to touch the ball, followed
        // by a comma and a space.
        assertTrue(((String) Phone.canvas.leftNames.lastElement()).startsWith(board.pieces[9].label + ", "));

        // into the home team's own goal: for the away team, listed with whoever touched it last
        board.lastPiece = board.pieces[5];
        // Starts one unit beyond the bottom goal's edge, moving down into it.
        ballAt(board.bottomGoal.posX, board.bottomGoal.posY - board.bottomGoal.halfHeight - 256, 512);
        for (int i = 0; i < 10; i++) {
            ball.move();
        }
        assertEquals(home + 1, score("scoreA"));
        assertEquals(away + 1, score("scoreB"));
        assertTrue(((String) Phone.canvas.rightNames.lastElement()).startsWith(board.pieces[5].label + ", "));
    }

    @Test
    public void overTheGoalLineOffTheDefendersIsACornerOffTheAttackersAGoalKick()
    {
        // A point 16 units in from the left edge and 4 units above the top line, out of play over
        // the top goal line.
        int outside = board.clipX + (16 << 8), beyond = board.clipY - (4 << 8);
        board.lastPiece = board.pieces[14]; // away, defending the top goal
        ballAt(outside, beyond, 0);
        for (int i = 0; i < 25; i++) {
            ball.update(0);
        }
        // Mode 3 is a corner, taken by the home side (side 0); mode 1 below is a goal kick taken
        // by piece 11.
        assertEquals(3, board.mode);
        assertEquals("Corner", Phone.field(board, "banner"));
        assertEquals(0, board.activePiece.side);

        board.lastPiece = board.pieces[9]; // home, attacking it
        ballAt(outside, beyond, 0);
        for (int i = 0; i < 25; i++) {
            ball.update(0);
        }
        assertEquals(1, board.mode);
        assertEquals("Goal kick", Phone.field(board, "banner"));
        assertEquals(board.pieces[11], board.activePiece);
    }

    @Test
    public void aPassFacingUpFindsTheTeammateJustLeftOfStraightAhead()
    {
        Creature passer = board.pieces[9], mate = board.pieces[10];
        passer.animFrames = Creature.walkUpFrames;
        // The teammate is 2 units left of the passer and 24 up, just left of the passer's straight
        // line forward.
        mate.posX = passer.posX - (2 << 8);
        mate.posY = passer.posY - (24 << 8);
        passer.strikeTarget(null, true);
        assertEquals(mate, board.targets[0]);
    }

    /** Slides the attacker into the victim, in a corner of the pitch, until the referee calls a foul */
    private static void foul(Creature attacker, Creature victim)
    {
        // The ball goes to the opposite corner, away from the two players, and the victim counts
        // as last to touch it.
        ballAt(board.clipX + (8 << 8), board.clipY + (8 << 8), 0);
        board.lastPiece = victim;
        // Up to 40 tries, each with the two players reset and placed on the same spot near the
        // bottom right before the lunge. It stops as soon as mode 6, a foul, is called.
        for (int i = 0; i < 40 && board.mode != 6; i++) {
            victim.reset();
            attacker.reset();
            attacker.posX = victim.posX = board.clipX + board.clipWidthFp - (12 << 8);
            attacker.posY = victim.posY = board.clipBottom - (12 << 8);
            attacker.startLunge();
            attacker.update();
        }
        assertEquals(6, board.mode);
    }

    private static void sentOff(Creature player)
    {
        // Steps the whole match up to 3000 times until the player leaves.
        for (int i = 0; i < 3000 && !player.dead; i++) {
            board.update(0);
        }
        assertTrue(player.dead);
    }

    @Test
    public void aFoulOnTheKeeperSendsOffAndTwoCardsSendOff()
    {
        Creature attacker = board.pieces[20];
        foul(attacker, board.pieces[0]);
        // A foul on the keeper, piece 0, counts as 2 at once, so one such foul is enough for a
        // sending off.
        assertEquals(2, attacker.hitCount);
        sentOff(attacker);

        Creature other = board.pieces[18];
        foul(other, board.pieces[6]);
        assertEquals(1, other.hitCount);
        // Plays on until the foul's stoppage (mode 6) is over, so the second foul below can be
        // called.
        for (int i = 0; i < 3000 && board.mode == 6; i++) {
            board.update(0);
        }
        assertTrue(!other.dead);
        foul(other, board.pieces[6]);
        assertEquals(2, other.hitCount);
        sentOff(other);
    }
}
