/*
 * Tests the kit editor. The first test edits team 23's first colour, name and goalkeeper through
 * the menu. It restarts the game and checks that all three are loaded again and used in a
 * friendly. The second test recolours the player sprite PNG from the packed resources for one kit.
 * It checks the new palette entries and that the PLTE chunk's CRC was updated to match.
 */
import static org.junit.Assert.assertEquals;

import java.util.zip.CRC32;

import org.junit.BeforeClass;
import org.junit.Test;

public class KitEditorTest
{
    @BeforeClass
    public static void menu()
    {
        Phone.startToMenu();
    }

    @Test(timeout = 120000)
    public void theEditedTeamPlaysWithItsNameColoursAndPlayersAlsoAfterARestart()
    {
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE); // Kit editor
        // State 4 is the kit editor; one step down and FIRE move colour 1 to the next colour in
        // the list.
        Phone.waitFor(4, 5000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // colour 1: the next colour, red
        // The edited team is palette row 23, the last team of the picker.
        assertEquals(0xde0021, GameCanvas.paletteTable[23][0]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // team name
        Phone.type("Rovers");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // the players
        Phone.press(Phone.FIRE); // the goalkeeper's name
        Phone.type("Kipper");
        Phone.press(Phone.BACK);
        // The second BACK leaves the editor and saves the team, so the restart below must load it
        // again.
        Phone.press(Phone.BACK); // saved
        Phone.waitFor(0, 5000);

        Phone.exit();
        Phone.restart();
        assertEquals(0xde0021, GameCanvas.paletteTable[23][0]);
        Phone.press(Phone.FIRE); // Friendly
        Phone.waitFor(2, 5000);
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        // Three steps down and five right reach team 23, the last team of the picker.
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals("Rovers", ((String[]) Phone.field(Phone.canvas, "teamNames"))[23]);
        Phone.press(Phone.FIRE); // the last team of the picker
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor(7, 5000);
        assertEquals("Kipper", MatchScreen.pieceNames[0][0]);
    }

    @Test
    public void aKitColourReplacesItsTemplateColourInThePlayersPalette()
    {
        GameCanvas.openResource("/res.bin");
        byte[] png = GameCanvas.readResource("pl.png");
        GameCanvas.recolorPng(png, 6, 2); // Spain's away kit: yellow shirts, blue shorts
        // Skips the 8-byte PNG signature. Each chunk is a 4-byte length, a 4-byte type, its data
        // and a 4-byte CRC, so the next chunk starts 12 + length bytes on.
        int plte = 8;
        while (png[plte + 4] != 'P' || png[plte + 5] != 'L') {
            plte += 12 + ((png[plte] & 255) << 24 | (png[plte + 1] & 255) << 16 | (png[plte + 2] & 255) << 8 | (png[plte + 3] & 255));
        }
        // Only the low two bytes of the length are read, which is enough for a palette of at most
        // 256 colours times 3 bytes.
        int length = (png[plte + 2] & 255) << 8 | (png[plte + 3] & 255);
        // the palette: transparent, shirt, shorts, the shorts' shade (three quarters), skin
        int[] expected = {0x000000, 0xffff40, 0x0000a0, 0x000078, 0xe6b48c};
        for (int i = 0; i < expected.length; i++) {
            int p = plte + 8 + i * 3;
            assertEquals(expected[i], (png[p] & 255) << 16 | (png[p + 1] & 255) << 8 | (png[p + 2] & 255));
        }
        CRC32 crc = new CRC32();
        // A PNG CRC covers the chunk type and its data, 4 + length bytes, and is stored big-endian
        // right after the data.
        crc.update(png, plte + 4, 4 + length);
        int stored = (png[plte + 8 + length] & 255) << 24 | (png[plte + 9 + length] & 255) << 16
            | (png[plte + 10 + length] & 255) << 8 | (png[plte + 11 + length] & 255);
        assertEquals((int) crc.getValue(), stored);
    }
}
