/*
 * Starts the MIDlet through the intro and splash and checks that the main menu shows its nine
 * entries in order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameMidletTest
{
    @Test
    public void startsThroughIntroAndSplashToTheMainMenu()
    {
        Phone.start();
        assertEquals(5, GameCanvas.screenState); // the splash, after the intro
        Phone.toMenu();
        String[] menu = (String[]) Phone.field(Phone.canvas, "currentMenu");
        // The menu order is not the order of the strings table: World Cup comes second here.
        assertArrayEquals(new String[] {"Friendly", "World Cup", "Training", "Kit editor", "Best score",
            "Options", "Help", "About", "Exit"}, menu);
    }
}
