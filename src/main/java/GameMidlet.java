/*
 * Starts the game and shuts it down. The first startApp fills the shared strings table, which the
 * screens read by index. It then builds a GameCanvas with this MIDlet and runs it on a thread of
 * its own. pauseApp does nothing. destroyApp clears the canvas's running flag and then saves under
 * the name "FF0".
 */
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{
    /** Every text the game shows, by the index the screens read it at */
    public static String[] strings;

    /**
     * Stays null until the first startApp. Once it is set, later startApp calls skip all setup.
     */
    private GameCanvas canvas;

    /**
     * The platform may call startApp again, for example after a pause. The null check lets only
     * the first call build the strings and start the game thread, so a resumed game keeps its
     * state and never gets a second loop.
     */
    public void startApp()
    {
        if (canvas == null) {
            // Filled before the canvas is built, so GameCanvas and its screens can read texts from
            // the start. Screens take texts by position, so adding or removing an entry shifts
            // every later index and each reader of those indexes must change with it. The null
            // entries hold slots 1 and 7 so the numbering after them stays as the group comments
            // give it.
            strings = new String[] {
                // 0-7: help (0 and 2 joined), about, prompts
                "Pick your teams, set the weather, the match time and the pitch, and play. "
                    + "Arrows or 2/4/6/8 run, 1/3/7/9 run diagonally. "
                    + "With the ball: 5 or fire shoots, 0 passes. ",
                null,
                "Without the ball: 5 or fire slides in for a tackle, 0 switches to the player "
                    + "nearest the ball. The right soft key pauses the match.",
                "Football\nVersion 1.0.0\n\nA football game for Nokia phones: friendlies, the World Cup, training and penalties.",
                "Press a key",
                "OK",
                "Loading...",
                null,
                // 8-15: main menu
                "Friendly",
                "Kit editor",
                "Penalties",
                "Options",
                "Training",
                "Help",
                "About",
                "Exit",
                // 16-20: options
                "Sound: on",
                "Sound: off",
                "Vibration: on",
                "Vibration: off",
                "Controls",
                // 21-30: versus screen
                "Match",
                "vs",
                "Start",
                "Line-up",
                "Weather: dry",
                "Weather: rain",
                " minutes",
                "Pitch ",
                "Weather: random",
                "Pitch: random",
                // 31-39: team picker
                "0: change kit",
                "5: go on",
                "Home team",
                "Away team",
                "Home",
                "Away",
                "Att",
                "Def",
                "Spd",
                // 40-48: kit editor
                "Home kit",
                "Away kit",
                "Colour 1: ",
                "Colour 2: ",
                "Skin: ",
                "Team name",
                "Team name",
                "Players",
                "Player name",
                // 49-54: line-up
                "Next",
                "Previous",
                "Select",
                "Default",
                "Swap",
                "Keeper stays",
                // 55-61: training
                "Dribbling",
                "Dribble round the eight cones from the bottom to the top, left and right in turn. "
                    + "Lose the ball and you start again.",
                "Team play",
                "Your whole team on the pitch and nobody against you: pass, run and shoot "
                    + "as you like. Leave through the pause menu.",
                "One on one",
                "A defender has the ball: win it with a clean slide tackle. "
                    + "Hit the man before the ball and it is a foul.",
                "Win the ball!",
                // 62-68: online highscores
                "Your best",
                "Online list",
                "Submit best",
                "Sending...",
                "No connection to the highscore server.",
                "Your rank: ",
                "No new best score to submit.",
                // 69-75: target challenge
                "Best score",
                "Press 5 for the target challenge: five shots at the rings, "
                    + "1, 3, 5 or 10 points each.",
                "Best score:",
                "Well done!",
                "Points: +",
                "Bullseye!",
                "Foul!",
                // 76-93: the cup
                "World Cup",
                "Cup over",
                "Your team is out of the cup.",
                "Champions!",
                "Final",
                "Semi-finals",
                "New cup",
                "Play",
                "Continue",
                "Next match",
                "Redraw",
                "Main menu",
                "Team",
                "P",
                "W",
                "D",
                "L",
                "Pts",
                // 94-105: match
                "Result",
                "Match abandoned",
                "Your team has too many players sent off.",
                " (pen.)",
                "Kick-off",
                "Goal kick",
                "Corner",
                "Throw-in",
                "Penalty",
                "Free kick",
                "Half time",
                "Full time"
            };
            canvas = new GameCanvas(this);
            // The canvas is the Runnable here, so its run method works on this new thread and
            // startApp returns at once.
            new Thread(canvas).start();
        }
    }

    /**
     * Nothing is stopped or saved on a pause; the game thread goes on as before.
     */
    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
        // The flag is cleared before the save, and the save then runs on the platform's thread.
        canvas.running = false;
        canvas.saveGame("FF0");
    }
}
