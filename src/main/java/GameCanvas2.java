/*
 * Runs the game's full-screen canvas: run() repaints every 70 ms until stop() is called or a
 * repaint throws, then destroys the midlet. paint() draws the title screen while phase is 0 or
 * more. Once the intro finishes, it loads the GameCanvas renderer and makes phase negative, and
 * from then on each frame updates and paints the renderer. Key events are stored in static fields
 * that paint consumes once per frame. Static helpers cover clipped sprites, one sound at a time,
 * random numbers, cursor wrapping and a 75-byte save buffer; loadRecord must run before any record
 * read or write, because recordData is null until then.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas2 extends FullCanvas implements Runnable, CommandListener {
    private int phase = 0;

    static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * 268435455 is the no-key value these fields are reset to once a key is consumed.
     */
    public static int previousKey;
    public static int pressedKey;
    private static int releasedKey;
    private static int idleFrames;
    private static int heldKey;
    public static GameCanvas renderer;
    public static TitleScreen titleScreen;
    private static boolean stopped;
    private static boolean paused;
    public static Graphics graphics;
    private static SoundPlayer music;
    private static boolean musicLooping;
    static int soundVolume = 255;
    private static Random random;
    private static byte[] recordData;

    public GameCanvas2() {
        renderer = new GameCanvas(this);

        titleScreen = new TitleScreen();
        titleScreen.loadResources();

        previousKey = 268435455;
        pressedKey = 268435455;
        releasedKey = 268435455;
        heldKey = 268435455;
        idleFrames = 0;
        stopped = false;
        random = new Random(System.currentTimeMillis());
    }

    public final void commandAction(Command command, Displayable displayable) {
    }

    public static void stop() {
        stopped = true;
    }

    /**
     * Each frame waits until 70 ms after the frame's start, yielding rather than sleeping, so
     * paint time counts toward the 70 ms.
     */
    public final synchronized void run() {
        try {
            while (!stopped) {
                final long endTime = System.currentTimeMillis() + 70;
                this.repaint();
                this.serviceRepaints();
                while (endTime > System.currentTimeMillis()) {
                    Thread.yield();
                }
            }
        } catch (Exception e) {
        }
        Gamelet.instance.notifyDestroyed();
    }

    protected final void showNotify() {
    }

    /**
     * Pausing unloads the current sound but keeps the music field. Resuming from paint can then
     * reload it, because unload clears the player and load creates it again.
     */
    protected final void hideNotify() {
        paused = true;
        if (music != null) {
            try {
                music.unload();
            } catch (Exception e) {
            }
        }
    }

    protected final void keyPressed(int keyCode) {
        TitleScreen.keyCode = keyCode;
        heldKey = keyCode;
        pressedKey = keyCode;
        idleFrames = 0;
    }

    protected final void keyReleased(int keyCode) {
        releasedKey = keyCode;
    }

    protected final void pointerPressed(int x, int y) {
    }

    protected final void pointerDragged(int x, int y) {
    }

    protected final void pointerReleased(int x, int y) {
    }

    public final void paint(Graphics g) {
        TitleScreen.graphics = g;
        graphics = g;
        g.setClip(0, 0, 240, 320);
        graphics.setFont(font);

        // While paused, only the pause screen is drawn. Key -6 resumes and restarts the music if
        // it was looping. All key fields are cleared each frame so paused presses do not carry
        // over.
        if (paused) {
            renderer.paintPaused(graphics);
            if (heldKey == -6) {
                if (soundVolume != 0 && music != null && musicLooping) {
                    playLoop(music);
                }
                paused = false;
            }
            heldKey = 268435455;
            releasedKey = 268435455;
            pressedKey = 268435455;
            TitleScreen.keyCode = 268435455;
        } else {
            if (phase < 0) {
                renderer.updateState();
                // heldKey is copied to previousKey and then cleared, so each press is seen for one
                // game frame. pressedKey stays set until a release arrives.
                previousKey = heldKey;
                heldKey = 268435455;
                renderer.paintState(graphics);
                idleFrames++;
                if (releasedKey != 268435455) {
                    releasedKey = 268435455;
                    pressedKey = 268435455;
                }
                System.gc();
            } else {
                try {
                    if (TitleScreen.isTrial) {
                        titleScreen.drawFrame(graphics);
                        if (TitleScreen.introDone) {
                            TitleScreen.isTrial = false;
                            System.out.println("老虎机 播放完毕");
                            renderer.loadResources();
                            renderer.loadSprites();
                            renderer.setPendingState(0);
                            // Only the sign of phase is tested; any negative value selects the
                            // game branch.
                            phase = -100;
                        }
                    }
                } catch (Exception e) {
                }
                heldKey = 268435455;
            }
            // graphics is cleared after each unpaused frame, so drawSprite works only inside
            // paint.
            graphics = null;
        }
    }

    /**
     * Clips to the output rectangle and shifts the image so the point (clipStart, clipStart_y)
     * lands at (outX, outY). The clip is then reset to the full 240x320 screen.
     */
    public static void drawSprite(Image image, int outX, int outY, int clipStart, int clipStart_y, int clipWidth, int clipHeight) {
        graphics.setClip(outX, outY, clipWidth, clipHeight);
        graphics.drawImage(image, outX - clipStart, outY - clipStart_y, 20);
        graphics.setClip(0, 0, 240, 320);
    }

    public static void playLoop(SoundPlayer sound) {
        if (soundVolume == 0) {
            return;
        }
        // stopMusic runs first, so only one sound plays at a time.
        stopMusic();
        try {
            sound.load();
            sound.player.setLoopCount(10000);
            sound.player.start();
            music = sound;
            musicLooping = true;
        } catch (Exception e) {
        }
    }

    /**
     * A one-shot sound replaces any music and leaves musicLooping false, so resuming from pause
     * does not restart it.
     */
    public static void playOnce(SoundPlayer sound) {
        if (soundVolume == 0) {
            return;
        }
        stopMusic();
        try {
            sound.load();
            sound.player.setLoopCount(1);
            sound.player.start();
            music = sound;
        } catch (Exception e) {
        }
    }

    public static void stopMusic() {
        if (music != null) {
            try {
                music.unload();
            } catch (Exception e) {
            }
            music = null;
        }
        musicLooping = false;
    }

    public static void toggleSound(SoundPlayer s) {
        // Switches between off (0) and full (255). Turning sound off stops what is playing;
        // turning it back on does not restart it.
        soundVolume = (soundVolume != 0) ? 0 : 255;
        if (soundVolume == 0) {
            stopMusic();
        }
    }

    /**
     * Returns a value from min to max inclusive. Example: min 1 and max 6 give abs % 6 + 1, in 1
     * to 6.
     */
    public static int randomRange(int min, int max) {
        int absRand = Math.abs(random.nextInt());
        return (absRand % (max - min + 1)) + min;
    }

    public static int randomInt() {
        return Math.abs(random.nextInt());
    }

    /**
     * Example: n 4 with total 5 becomes 5, which wraps to 0, or stays at 4 without wrapping.
     */
    public static int wrapNext(int n, int total, boolean wrapAround) {
        n++;
        if (n >= total) {
            if (wrapAround) {
                n = 0;
            } else {
                n = total - 1;
            }
        }
        return n;
    }

    public static int wrapPrev(int n, int total, boolean wrapAround) {
        n--;
        if (n < 0) {
            if (wrapAround) {
                n = total - 1;
            } else {
                n = 0;
            }
        }
        return n;
    }

    public static void saveRecord() {
        try {
            RecordStore rs = RecordStore.openRecordStore("mjc2_ac", true);
            if (rs == null) {
                return;
            }
            // Overwrites record 1 with the whole buffer. If loadRecord has not run, recordData is
            // null and the exception is caught and printed.
            rs.setRecord(1, recordData, 0, recordData.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void loadRecord() {
        try {
            RecordStore rs = RecordStore.openRecordStore("mjc2_ac", true);
            if (rs == null) {
                return;
            }
            // A new store gets one zeroed 75-byte record, so record 1 exists from then on.
            if (rs.getNumRecords() == 0) {
                recordData = new byte[75];
                rs.addRecord(recordData, 0, 75);
            } else {
                recordData = rs.getRecord(1);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static byte readByte(int offset) {
        // Only the high bits of offset select the byte, and the low 4 bits are ignored. Example:
        // 0x35 reads byte 3, and indexes past 74 return 0.
        int byteIndex = offset >> 4;
        if (byteIndex < 75) {
            return recordData[byteIndex];
        }
        return 0;
    }

    /**
     * The low 4 bits of offset give a byte count n. The field starts at (offset >> 4) + n *
     * index and is read little-endian. Example: offset 0x52 with index 3 reads bytes 11 and
     * 12. Bytes past byte 74 are dropped.
     */
    public static int readBits(int offset, int index) {
        int shift = 0;
        int value = 0;
        int byteCount = offset & 15;
        int start = (offset >> 4) + (byteCount * index);
        if (start >= 75) {
            return 0;
        }
        for (; start < 75 && shift < byteCount; shift++, start++) {
            value |= (recordData[start] & 255) << (shift << 3);
        }
        return value;
    }

    public static void writeByte(byte b, int offset) {
        int byteIndex = offset >> 4;
        if (byteIndex < 75) {
            recordData[byteIndex] = b;
        }
    }

    /**
     * Inverse of readBits: writes the low n bytes of value little-endian at the same position,
     * skipping bytes past byte 74.
     */
    public static void writeBits(int value, int offset, int index) {
        int byteCount = offset & 15;
        int start = (offset >> 4) + (byteCount * index);
        if (start >= 75) {
            return;
        }
        for (int i = 0; start < 75 && i < byteCount; i++, start++) {
            recordData[start] = (byte) (value & 255);
            value >>= 8;
        }
    }
}
