/*
 * Tests the online highscore screens against an HTTP server on the local loopback port 8642. The
 * first request is made with no server at all. A stub server then answers first with status 202
 * and then with 200 but a zero success value. Each of these cases must show the no-connection
 * message. Finally the real HighscoreServer must take the submitted best and list it. shown
 * collects the text of the result screen and goes back to the highscore menu, so each step starts
 * from the same place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class HighscoreTest
{
    private static String shown()
    {
        // State 11 is the text screen; its lines are joined with a newline after each, including
        // the last.
        Phone.waitFor(11, 10000);
        String text = "";
        String[] lines = (String[]) Phone.field(Phone.canvas, "currentMenu");
        for (int i = 0; i < lines.length; i++) {
            text += lines[i] + "\n";
        }
        Phone.press(Phone.FIRE); // back to the highscore menu
        Phone.waitFor(0, 5000);
        return text;
    }

    @Test(timeout = 120000)
    public void submitsTheBestScoreToTheServerAndShowsItsList() throws Exception
    {
        Phone.startToMenu();
        // as a target run that beat the best leaves them
        MatchScreen.bestScore = 42;
        MatchScreen.defaultPlayerName = "Ann";
        GameCanvas.scoreSubmitted = true;
        // Four steps down reach Best score in the main menu; FIRE opens it.
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // Online list, no server to answer
        assertEquals("No connection to the highscore server.", shown().trim().replace('\n', ' '));

        // a server that answers without the list, first with another status, then 200 without success
        final int[] status = {202};
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8642), 0);
        other.createContext("/", exchange -> {
            // The body is 12 zero bytes, so the success value it carries is 0 and never 1.
            exchange.sendResponseHeaders(status[0], 12); // the time, then 0 where 1 is success
            exchange.getResponseBody().write(new byte[12]);
            exchange.close();
            // After the first answer every later one is 200, so the loop's second press tests a
            // successful status with a failed body.
            status[0] = 200;
        });
        other.start();
        try {
            for (int i = 0; i < 2; i++) {
                Phone.press(Phone.DOWN);
                Phone.press(Phone.FIRE);
                assertEquals("No connection to the highscore server.", shown().trim().replace('\n', ' '));
            }
        } finally {
            // The servers are stopped in finally, so port 8642 is free again for the next server
            // even when a check fails.
            other.stop(0);
        }

        HttpServer server = HighscoreServer.start(8642);
        try {
            Phone.press(Phone.DOWN);
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE); // Submit best
            String list = shown();
            // With only this entry on the fresh server, Ann's 42 is rank 1, and the online list
            // shows the same text as the reply to the submit.
            assertTrue(list, list.startsWith("Your rank: 1\n"));
            assertTrue(list, list.contains("1. Ann 42\n"));
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE); // Online list
            assertEquals(list, shown());
        } finally {
            server.stop(0);
        }
    }
}
