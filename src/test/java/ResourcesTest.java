/*
 * Checks the game's data as loaded and drawn: team table values read from the running canvas, a
 * squad loaded by picking a team for a friendly, and a player frame drawn plain and mirrored onto
 * a 16 by 16 image. The MIDlet starts once to the menu in @BeforeClass, and the menu test leaves
 * it there again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The archives read and drawn as the game does */
public class ResourcesTest
{
    @BeforeClass
    public static void menu()
    {
        Phone.startToMenu();
    }

    @Test
    public void theTeamTableGivesATeamsNameColoursStatsAndPlayers()
    {
        assertEquals("Spain", ((String[]) Phone.field(Phone.canvas, "teamNames"))[6]);
        assertArrayEquals(new int[] {0xd00000, 0x000080, 0xffff40, 0x0000a0, 0xe6b48c}, GameCanvas.paletteTable[6]);
        // the team's stats are its players' averages
        assertEquals(5, ((short[]) Phone.field(Phone.canvas, "attackValues"))[6]);
        assertEquals(7, ((short[]) Phone.field(Phone.canvas, "defenseValues"))[6]);
        assertEquals(6, ((short[]) Phone.field(Phone.canvas, "speedValues"))[6]);

        Phone.press(Phone.FIRE); // Friendly
        Phone.waitFor(2, 5000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // Spain
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor(7, 5000);
        // The picked team fills row 0 of the static piece tables, indexed by player 0 to 10.
        assertEquals("Kotik", MatchScreen.pieceNames[0][0]);
        assertEquals("Koseni", MatchScreen.pieceNames[0][10]);
        assertEquals(8, MatchScreen.pieceAttack[0][10]);
        assertEquals(5, MatchScreen.pieceDefense[0][10]);
        assertEquals(8, MatchScreen.pieceSpeeds[0][10]);
        // Two BACKs step out of the team choice to menu state 0.
        Phone.press(Phone.BACK);
        Phone.press(Phone.BACK);
        Phone.waitFor(0, 5000);
    }

    /**
     * Paints a known background first, so pixels the tile leaves transparent read back as
     * 0x123456.
     */
    private static int[] drawn(PixelImage tile)
    {
        Image screen = Image.createImage(16, 16);
        Graphics g = screen.getGraphics();
        g.setColor(0x123456);
        g.fillRect(0, 0, 16, 16);
        tile.drawWithTransform(g, 0, 0);
        int[] pixels = new int[16 * 16];
        screen.getRGB(pixels, 0, 16, 0, 0, 16, 16);
        for (int i = 0; i < pixels.length; i++) {
            // getRGB returns alpha too; masking it off lets the tests compare plain RGB values, so
            // 0xff123456 becomes 0x123456.
            pixels[i] &= 0xffffff;
        }
        return pixels;
    }

    @Test
    public void aPlayerFrameIsDrawnFromItsPixelsPlainAndMirrored()
    {
        GameCanvas.openResource("/res.bin");
        PixelImage frame = new PixelImage(GameCanvas.readResource("pl.png"), 0, 0).split(16, 16)[0]; // Brazil
        int skin = 0xaa6633, shirt = 0xffdd00, background = 0x123456; // 4 bits a colour
        int[] plain = drawn(frame);
        int[] mirrored = drawn(new PixelImage(frame, 8192));
        // the face looks left at (5, 3); the shirt's left edge at (4, 5); (0, 0) is transparent
        assertEquals(skin, plain[3 * 16 + 5]);
        assertEquals(background, plain[3 * 16 + 10]);
        assertEquals(shirt, plain[5 * 16 + 4]);
        assertEquals(background, plain[0]);
        // Mirroring maps column x to 15 - x, so (5, 3) moves to (10, 3), (4, 5) to (11, 5) and (0,
        // 0) to (15, 0).
        assertEquals(skin, mirrored[3 * 16 + 10]);
        assertEquals(background, mirrored[3 * 16 + 5]);
        assertEquals(shirt, mirrored[5 * 16 + 11]);
        assertEquals(background, mirrored[15]);
    }
}
