/*
 * Drives the menus by key presses on one MIDlet started in @BeforeClass: sound turned off in
 * Options must survive exit and restart, and Help must scroll to both ends; each test returns to
 * menu state 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class OptionsAndHelpTest
{
    @BeforeClass
    public static void menu()
    {
        Phone.startToMenu();
    }

    /**
     * Moves down index times, then selects; item(0) selects the current item.
     */
    private static void item(int index)
    {
        for (int i = 0; i < index; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    @Test(timeout = 120000)
    public void anOptionIsKeptAfterExitAndARestart()
    {
        item(5); // Options
        item(0); // sound
        assertFalse(MainCanvas.soundEnabled);
        assertEquals("Sound: off", ((String[]) Phone.field(Phone.canvas, "currentMenu"))[0]);
        Phone.press(Phone.BACK);
        Phone.waitFor(0, 5000);

        Phone.exit();
        // Statics outlive Phone.exit in this JVM, so the flag is reset by hand; the later
        // assertFalse passes only if the setting was stored and read back.
        MainCanvas.soundEnabled = true; // a new start of the phone's VM
        Phone.restart();
        assertFalse(MainCanvas.soundEnabled);
        item(5);
        assertEquals("Sound: off", ((String[]) Phone.field(Phone.canvas, "currentMenu"))[0]);
        item(0);
        Phone.press(Phone.BACK);
        Phone.waitFor(0, 5000);
    }

    @Test(timeout = 60000)
    public void theHelpPageScrollsToItsEnd()
    {
        item(6); // Help
        Phone.waitFor(11, 5000);
        int end = ((Integer) Phone.field(Phone.canvas, "maxScroll")).intValue();
        assertTrue(end > 0);
        Phone.hold(Phone.DOWN, 3000);
        // A three-second hold must stop exactly at maxScroll, and the hold up must stop at 0, not
        // past either end.
        assertEquals(end, ((Short) Phone.field(Phone.canvas, "selectedIndex")).intValue());
        Phone.hold(Phone.UP, 3000);
        assertEquals(0, ((Short) Phone.field(Phone.canvas, "selectedIndex")).intValue());
        Phone.press(Phone.FIRE);
        Phone.waitFor(0, 5000);
    }
}
