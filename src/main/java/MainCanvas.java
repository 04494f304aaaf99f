/*
 * Full-screen canvas that turns key presses into a bit set of held keys, queues some presses
 * through GameCanvas.pushKey, and wraps device services: backlight, vibration and four tone sounds
 * read from resources. pressHeldKey sets the bits and releaseHeldKey clears them, and the
 * direction bits are the values Ball.applyDirection switches on. Sound and vibration are static,
 * so code such as Ball calls them without an instance.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MainCanvas
extends FullCanvas
{
    /**
     * Raw bytes of resource "P" from res.bin, filled by loadResources.
     */
    public static byte[] frameCodes;

    public MainCanvas()
    {
    }

    public void loadResources()
    {
        // res.bin is opened before readResource is used.
        GameCanvas.openResource("/res.bin");
        frameCodes = GameCanvas.readResource("P");
        StringBuffer b = new StringBuffer();
        // Appends strings[2] to strings[0] and drops entries 1 and 2, so GameMidlet.strings must
        // be loaded before this runs.
        GameMidlet.strings[0] = b.append(GameMidlet.strings[0]).append(GameMidlet.strings[2]).toString();
        GameMidlet.strings[1] = null;
        GameMidlet.strings[2] = null;
    }

    public void pressHeldKey(int keyCode)
    {
        // Number and soft key codes are matched first and return, so getGameAction is consulted
        // only for other keys. Bits: 2 up, 4 down, 8 left, 16 right, 32/64/128/256 the diagonals
        // on keys 1, 3, 7 and 9, 512 key 0, 1024 fire.
        switch (keyCode) {
        // Number and soft keys

        case -7: // Nokia Generic - Right Soft
            // Right soft only queues 2048 and sets wasHidden; it sets no held bit, and
            // releaseHeldKey has no case for it.
            GameCanvas.pushKey(2048);
            GameCanvas.wasHidden = true;
            return;
        case -6: // Nokia Generic - Left Soft
        case 53: // 5
            // Left soft, key 5 and FIRE share bit 1024 and are also queued as single presses.
            keyFlags |= 1024;
            GameCanvas.pushKey(1024);
            return;
        case 48: // 0
            keyFlags |= 512;
            GameCanvas.pushKey(512);
            return;
        case 49: // 1
            keyFlags |= 32;
            return;
        case 50: // 2
            keyFlags |= 2;
            return;
        case 51: // 3
            keyFlags |= 64;
            return;
        case 52: // 4
            keyFlags |= 8;
            return;
        case 54: // 6
            keyFlags |= 16;
            return;
        case 55: // 7
            keyFlags |= 128;
            return;
        case 56: // 8
            keyFlags |= 4;
            return;
        case 57: // 9
            keyFlags |= 256;
            return;
        }
        // Handling of directional keys
        switch (getGameAction(keyCode)) {
        case Canvas.UP:
            keyFlags |= 2;
            break;
        case Canvas.LEFT:
            keyFlags |= 8;
            break;
        case Canvas.RIGHT:
            keyFlags |= 16;
            break;
        case Canvas.DOWN:
            keyFlags |= 4;
            break;
        case Canvas.FIRE:
            keyFlags |= 1024;
            GameCanvas.pushKey(1024);
            break;
        }
    }

    public void releaseHeldKey(int keyCode)
    {
        // Clears the bit pressHeldKey set for the same key; other held bits stay set.
        switch (keyCode) {
        // Number and soft keys

        case -6: // Nokia Generic - Left Soft
        case 53: // 5
            keyFlags &= ~1024;
            return;
        case 48: // 0
            keyFlags &= ~512;
            return;
        case 49: // 1
            keyFlags &= ~32;
            return;
        case 50: // 2
            keyFlags &= ~2;
            return;
        case 51: // 3
            keyFlags &= ~64;
            return;
        case 52: // 4
            keyFlags &= ~8;
            return;
        case 54: // 6
            keyFlags &= ~16;
            return;
        case 55: // 7
            keyFlags &= ~128;
            return;
        case 56: // 8
            keyFlags &= ~4;
            return;
        case 57: // 9
            keyFlags &= ~256;
            return;
        }
        // Handling of directional keys
        switch (getGameAction(keyCode)) {
        case Canvas.UP:
            keyFlags &= ~2;
            break;
        case Canvas.LEFT:
            keyFlags &= ~8;
            break;
        case Canvas.RIGHT:
            keyFlags &= ~16;
            break;
        case Canvas.DOWN:
            keyFlags &= ~4;
            break;
        case Canvas.FIRE:
            keyFlags &= ~1024;
            break;
        }
    }

    public void setBacklight(boolean backlight)
    {
        // Light 0 is set to full level or off.
        DeviceControl.setLights(0, backlight ? 100 : 0);
    }

    public static boolean vibrationEnabled = true;

    public static boolean soundEnabled = true;

    private static Sound[] sounds;

    private static Sound currentSound;

    public void loadSounds()
    {
        // Fills slots 3 down to 0 from resources 3.ott to 0.ott, all in tone format.
        sounds = new Sound[4];
        int idx = 4;
        while( idx-- > 0 ) {
            sounds[idx] = new Sound(GameCanvas.readResource(idx + ".ott"), Sound.FORMAT_TONE);
        }
    }

    public static void playSound(int event)
    {
        if(!soundEnabled) {
            return;
        }
        try {
            int soundId = -1;
            // Events 1, 5 or 9, 10 and 11 map to slots 0, 1, 2 and 3; any other event plays
            // nothing.
            switch(event) {
                case 1:
                    soundId = 0;
                    break;
                case 11:
                    soundId = 3;
                    break;
                case 10:
                    soundId = 2;
                    break;
                case 5:
                case 9:
                    soundId = 1;
                    break;
            }
            if(soundId == -1) {
                return;
            }
            // A sound still playing is stopped first, so only one plays at a time; any failure,
            // including a call before loadSounds, is swallowed by the catch.
            stopSound();
            currentSound = sounds[soundId];
            currentSound.play(1);
        }
        catch(Exception e) {
        }
    }

    public static void stopSound()
    {
        // currentSound is cleared only while it is still playing; a finished sound stays
        // referenced until the next stop.
        if(currentSound != null && currentSound.getState() == Sound.SOUND_PLAYING) {
            currentSound.stop();
            currentSound = null;
        }
    }

    public static void vibrate(int duration)
    {
        if(!vibrationEnabled) {
            return;
        }
        try {
            // Vibrates at level 50 for the given duration; exceptions are ignored.
            DeviceControl.startVibra(50, duration);
        }
        catch(Exception e) {
        }
    }

    public void paint(Graphics g)
    {
    }

    /**
     * Bit set of the keys currently held, kept by pressHeldKey and releaseHeldKey.
     */
    public int keyFlags;
}
