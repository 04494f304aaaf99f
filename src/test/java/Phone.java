import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Starts GameMidlet in MicroEmulator (headless, in this JVM) and presses its keys as a user would. */
class Phone
{
    /**
     * Negative codes are the emulator's arrow, fire and soft keys, -7 being the right soft key
     * (see FullCanvas). Digit keys are passed as their characters, so '5' is 53.
     */
    static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, BACK = -7;

    static GameCanvas canvas;

    /** Starts the MIDlet and waits for the splash screen */
    static void start()
    {
        // The system class loader makes the game's classes the test's own, so statics such as
        // GameCanvas.screenState read here are the ones the game sets.
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "Football.jad",
            "--resizableDevice", "128", "128", "GameMidlet"});
        waitFor(5, 20000);
        // Kept until restart, which takes the new canvas.
        canvas = (GameCanvas) display().getCurrent();
    }

    /** Starts the MIDlet and goes through the intro and the splash to the main menu */
    static void startToMenu()
    {
        start();
        toMenu();
    }

    /** Presses 5 on the splash until the main menu shows */
    static void toMenu()
    {
        // Bounded at 40 presses, about 8.4 s at 210 ms a press, so a start that hangs fails in
        // waitFor instead of looping.
        for (int i = 0; i < 40 && GameCanvas.screenState != 0; i++) {
            press('5');
        }
        waitFor(0, 5000);
    }

    /** Starts a friendly from the menu, kicks off, then stops the game loop: the caller steps the match */
    static MatchScreen stoppedMatch()
    {
        startToMenu();
        press(FIRE);
        waitFor(2, 5000);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        waitFor(7, 5000);
        press(FIRE);
        waitFor(1, 10000);
        MatchScreen board = (MatchScreen) field(canvas, "board");
        // No limit here: a game that never reaches mode 0 ends only at the test's timeout.
        while (board.mode != 0) {
            press(FIRE);
        }
        return stop();
    }

    /** Stops the game loop on the board it is playing: the caller steps it */
    static MatchScreen stop()
    {
        waitFor(1, 10000);
        // The loop is only asked to stop. The pause gives its thread time to leave its current
        // pass before the caller steps the board from the test thread.
        canvas.running = false;
        sleep(300);
        return (MatchScreen) field(canvas, "board");
    }

    /** Presses 5 through a match (kick-offs, shots, tackles, set pieces) until full time */
    static void playToFullTime(MatchScreen board)
    {
        while (GameCanvas.screenState == 1 && ((Integer) field(board, "round")).intValue() < 3) {
            // in open play only the player on the ball is pressed for: no tackles, so no fouls
            // that could send off three and abandon the match
            if (board.mode == 0 && (board.activePiece == null || board.activePiece.side != board.side)) {
                sleep(20);
            } else {
                press(FIRE);
            }
        }
        // no key left over for the scorers list, as a player stops pressing at the whistle
        while (GameCanvas.screenState == 1) {
            GameCanvas.clearKeys();
            sleep(10);
        }
    }

    /** Types the text into the game's text box and presses its OK */
    static void type(String text)
    {
        // No limit here either; the test's timeout ends a box that never opens.
        while (field(canvas, "inputField") == null) {
            sleep(20);
        }
        ((TextField) field(canvas, "inputField")).setString(text);
        // OK goes straight to the display's command handler, as no key is mapped to it here.
        display().commandAction((Command) field(canvas, "okCommand"), display().getCurrent());
        sleep(200);
    }

    /** Exit, from the main menu */
    static void exit()
    {
        // Exit is the ninth item of the main menu, counted from the top.
        for (int i = 0; i < 8; i++) {
            press(DOWN);
        }
        press(FIRE);
        while (display().getCurrent() == canvas) {
            sleep(20);
        }
        sleep(500);
    }

    /** Starts the MIDlet again in the emulator, as after a restart, and goes to the main menu */
    static void restart()
    {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor(5, 20000);
        canvas = (GameCanvas) display().getCurrent();
        toMenu();
    }

    /** Starts the stopped game loop again, back at the main menu */
    static void resume()
    {
        // Whatever state the board was stopped in is replaced, so the new loop thread leads back
        // to state 0.
        GameCanvas.screenState = 21;
        new Thread(canvas).start();
        waitFor(0, 5000);
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void press(int key)
    {
        hold(key, 60);
        sleep(150);
    }

    /** Presses and releases the key on the same display: Exit hands the screen to the launcher between the two */
    static void hold(int key, long millis)
    {
        DisplayAccess display = display();
        display.keyPressed(key);
        sleep(millis);
        display.keyReleased(key);
    }

    static void waitFor(int state, long millis)
    {
        // The state is checked before the clock, so a state already reached returns at once, even
        // with a zero wait.
        long end = System.currentTimeMillis() + millis;
        while (GameCanvas.screenState != state) {
            if (System.currentTimeMillis() > end) {
                // An AssertionError makes JUnit report a failure rather than an error.
                throw new AssertionError("screen state " + GameCanvas.screenState + ", waited for " + state);
            }
            sleep(20);
        }
    }

    static void sleep(long millis)
    {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A private field of the game's, read as the screen would show it */
    static Object field(Object owner, String name)
    {
        try {
            return declared(owner, name).get(owner);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object owner, String name, Object value)
    {
        try {
            declared(owner, name).set(owner, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field declared(Object owner, String name)
    {
        try {
            // Only fields declared on the object's own class are found. One inherited from a
            // superclass ends in a RuntimeException.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a private method of the game's that takes no arguments */
    static Object call(Object owner, String name)
    {
        try {
            // Like field, this sees only the owner's own class. An exception thrown by the called
            // method also comes back wrapped in a RuntimeException.
            Method m = owner.getClass().getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
