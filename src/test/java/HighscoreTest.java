import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class HighscoreTest
{
    private static String shown()
    {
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
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // Online list, no server to answer
        assertEquals("No connection to the highscore server.", shown().trim().replace('\n', ' '));

        HttpServer server = HighscoreServer.start(8642);
        try {
            Phone.press(Phone.DOWN);
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE); // Submit best
            String list = shown();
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
