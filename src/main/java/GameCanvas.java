/*
 * Runs a J2ME game on a full-screen 240x320 canvas. A thread asks for a repaint about every 70 ms
 * until requestStop is called, then destroys the midlet. Each paint either loads the ModeScreen
 * once or updates and paints its current mode, using key codes that the key callbacks leave in
 * static fields and that paint consumes and resets. While hidden, the canvas shows a paused screen
 * until key -6 is pressed. Static helpers draw transformed images through one shared Sprite and
 * are usable only during paint, when graphics is set. Other helpers control one sound track at a
 * time and keep a 71-byte save buffer that loadRecords must fill before it is read, written or
 * saved.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {
    static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
            Font.SIZE_SMALL);
    /**
     * Copied from pendingKey after updateMode and before screen.paint, so updateMode still sees
     * the previous frame's key.
     */
    public static int lastKey;
    /**
     * Holds the last key pressed until the frame in which a release arrives has been painted.
     */
    public static int pressedKey;
    public static int releasedKey;
    /**
     * Frames painted since the last key press, reset in keyPressed.
     */
    public static int idleFrames;
    public static int counterF = 0;

    /**
     * Key pressed since the last paint; every branch of paint clears it, so each press is
     * delivered at most once.
     */
    private static int pendingKey;
    private ModeScreen screen;
    /**
     * Sentinel meaning no key in every key slot.
     */
    static int noKey = 268435455;
    private static boolean stopRequested;
    /**
     * Set by hideNotify and cleared only in paint once key -6 is pressed.
     */
    private static boolean hidden;
    /**
     * Zero or more means loading has not yet succeeded; it becomes -100 once it does.
     */
    private int loadStep = 0;
    public static Graphics graphics;
    /**
     * One Sprite shared by all drawing helpers, which reset it to the 10x10 placeholder with no
     * transform after each draw.
     */
    private static Sprite sprite;
    private static Image placeholderImage;
    private static SoundPlayer soundTrack;
    private static boolean trackLooping;
    /**
     * Zero turns every play and resume call into a no-op.
     */
    static int soundLevel = 255;
    private static Random random;

    public static boolean flagI = false;
    public static boolean flagJ = false;

    public GameCanvas() {
        screen = new ModeScreen(this);
        lastKey = noKey;
        pressedKey = noKey;
        releasedKey = noKey;
        pendingKey = noKey;
        idleFrames = 0;
        stopRequested = false;
        random = new Random(System.currentTimeMillis());
    }

    public static void requestStop() {
        stopRequested = true;
    }

    public synchronized void run() {
        try {
            while (!stopRequested) {
                // The deadline is taken before repaint, so a frame lasts at least 70 ms.
                // Repainting and yielding run inside the same period, and a late frame adds no
                // extra wait.
                long frameEnd = System.currentTimeMillis() + 70L;
                repaint();
                while (frameEnd > System.currentTimeMillis()) {
                    Thread.yield();
                }
            }
        } catch (Exception exception) {
        }
        // Reached both after requestStop and after any exception, which the catch drops silently.
        Gamelet.instance.notifyDestroyed();
    }

    protected void showNotify() {
        if (screen != null) {
            screen.releaseResources();
        }
    }

    protected void hideNotify() {
        hidden = true;
    }

    protected void keyPressed(int keyCode) {
        // A later press in the same frame overwrites an earlier one, so only the last is
        // delivered.
        pendingKey = keyCode;
        pressedKey = keyCode;
        idleFrames = 0;
    }

    protected void keyReleased(int keyCode) {
        releasedKey = keyCode;
    }

    public void paint(Graphics canvasGraphics) {
        graphics = canvasGraphics;
        // Created lazily because the drawing helpers need a sprite before any mode paints.
        if (sprite == null) {
            placeholderImage = Image.createImage(10, 10);
            sprite = new Sprite(placeholderImage);
        }
        graphics.setClip(0, 0, 240, 320);
        graphics.setFont(font);
        if (hidden) {
            ModeScreen.drawPausedScreen(canvasGraphics);
            // The paused screen ignores every key but -6; all key slots are cleared, so keys
            // pressed while paused never reach the game.
            if (pendingKey == -6) {
                resumeSoundTrack();
                hidden = false;
            }
            pendingKey = noKey;
            pressedKey = noKey;
            releasedKey = noKey;
        } else {
            if (loadStep < 0) {
                screen.updateMode();
                lastKey = pendingKey;
                pendingKey = noKey;
                screen.paint(graphics);
                idleFrames++;
                // Clearing only after the paint keeps pressedKey visible for the frame in which
                // the key was released.
                if (releasedKey != noKey) {
                    releasedKey = noKey;
                    pressedKey = noKey;
                }
            } else {
                try {
                    // On an exception loadStep stays non-negative, so the whole load runs again on
                    // the next paint.
                    screen.startScreen();
                    screen.initResources();
                    screen.requestMode(0);
                    loadStep = -100;
                } catch (Exception exception) {
                    GameLog.logMessage("Loading Err @ " + loadStep);
                    GameLog.logError(exception);
                }
                // Drops any key pressed during loading so that mode 0 does not receive it.
                pendingKey = noKey;
            }
            // Cleared so the static draw helpers can run only inside this frame's updateMode or
            // paint.
            graphics = null;
        }
    }

    public static void drawClipped(Image image, int x, int y, int srcX,
                                   int srcY, int width, int height) {
        // Example: srcX 16 and x 100 place the image at 84, so source column 16 lands on screen
        // column 100.
        graphics.setClip(x, y, width, height);
        // The image is shifted so that its region at (srcX, srcY) lands at (x, y). Afterwards the
        // clip goes back to the full 240x320 screen.
        graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * x and y give the top-left of the transformed image; the placeholder is put back so the
     * sprite does not keep the caller's image.
     */
    public static void drawSprite(Image image, int x, int y, int transform) {
        sprite.setImage(image, image.getWidth(), image.getHeight());
        sprite.setTransform(transform);
        sprite.setPosition(x, y);
        sprite.paint(graphics);
        sprite.setImage(placeholderImage, 10, 10);
        sprite.setTransform(Sprite.TRANS_NONE);
    }

    public static void drawSpriteMirrored(Image image, int x, int y, int anchor) {
        int width = image.getWidth();
        int height = image.getHeight();
        int drawX = x;
        int drawY = y;
        sprite.setImage(image, width, height);
        // LEFT and TOP leave the position as is. Example: width 20 with HCENTER draws at x - 10.
        switch (anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT)) {
            case Graphics.HCENTER:
                drawX -= width >> 1;
                break;
            case Graphics.RIGHT:
                drawX -= width;
                break;
        }
        // Example: height 30 with BOTTOM at y 200 gives drawY 170. If both or neither of VCENTER
        // and BOTTOM are set, the position stays unchanged.
        switch (anchor & (Graphics.VCENTER | Graphics.TOP | Graphics.BOTTOM)) {
            case Graphics.VCENTER:
                drawY -= height >> 1;
                break;
            case Graphics.BOTTOM:
                drawY -= height;
                break;
        }
        // Mirrors the image around its vertical axis after placing it by anchor.
        sprite.setTransform(Sprite.TRANS_MIRROR);
        sprite.setPosition(drawX, drawY);
        sprite.paint(graphics);
        sprite.setImage(placeholderImage, 10, 10);
        sprite.setTransform(Sprite.TRANS_NONE);
    }

    public static void drawSpriteFlipped(Image image, int x, int y, int anchor) {
        int width = image.getWidth();
        int height = image.getHeight();
        int drawX = x;
        int drawY = y;
        sprite.setImage(image, width, height);
        switch (anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT)) {
            case Graphics.HCENTER:
                drawX -= width >> 1;
                break;
            case Graphics.RIGHT:
                drawX -= width;
                break;
        }
        switch (anchor & (Graphics.VCENTER | Graphics.TOP | Graphics.BOTTOM)) {
            case Graphics.VCENTER:
                drawY -= height >> 1;
                break;
            case Graphics.BOTTOM:
                drawY -= height;
                break;
        }
        // Mirroring plus a 180-degree turn flips the image upside down; the anchor handling is the
        // same as in drawSpriteMirrored.
        sprite.setTransform(Sprite.TRANS_MIRROR_ROT180);
        sprite.setPosition(drawX, drawY);
        sprite.paint(graphics);
        sprite.setImage(placeholderImage, 10, 10);
        sprite.setTransform(Sprite.TRANS_NONE);
    }

    public static void playTrackLooped(SoundPlayer track) {
        if (soundLevel == 0) {
            return;
        }
        // Stops the current track even if the new one then fails to prepare or play, which leaves
        // silence and soundTrack null.
        stopSoundTrack();
        try {
            if (track == null) {
                return;
            }
            if (!track.prepare()) {
                return;
            }
            if (!track.playLoop()) {
                return;
            }
            soundTrack = track;
            // Only looping tracks set trackLooping, so only they restart on resume.
            trackLooping = true;
        } catch (Exception exception) {
            return;
        }
    }

    private static void resumeSoundTrack() {
        if (soundLevel == 0) {
            return;
        }
        if (soundTrack == null) {
            return;
        }
        if (trackLooping) {
            // Restarts the same track from prepare, by way of the stop in playTrackLooped.
            playTrackLooped(soundTrack);
        }
    }

    public static void playTrackOnce(SoundPlayer track) {
        if (soundLevel == 0) {
            return;
        }
        stopSoundTrack();
        try {
            if (track == null) {
                return;
            }
            if (!track.prepare()) {
                return;
            }
            // Plays once and leaves trackLooping false, so resumeSoundTrack won't restart it.
            if (!track.playOnce()) {
                return;
            }
            soundTrack = track;
        } catch (Exception exception) {
            return;
        }
    }

    public static void stopSoundTrack() {
        if (soundTrack != null) {
            try {
                soundTrack.stopSound();
            } catch (Exception exception) {
            }
            // Reset even if stopSound throws, so a failing track is never kept.
            soundTrack = null;
        }
        trackLooping = false;
    }

    public static int randomInt(int min, int max) {
        // Inclusive range, and max must be at least min. Example: min 1, max 6 takes a value
        // modulo 6, giving 0..5, plus 1, giving 1..6.
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    public static int nextIndex(int index, int count, boolean wrap) {
        // Example with count 3: index 2 steps to 3, then becomes 0 if wrapping, or stays 2
        // otherwise.
        if (++index >= count) {
            index = wrap ? 0 : count - 1;
        }
        return index;
    }

    public static int previousIndex(int index, int count, boolean wrap) {
        // Example with count 3: index 0 steps to -1, then becomes 2 if wrapping, or stays 0
        // otherwise.
        if (--index < 0) {
            index = wrap ? count - 1 : 0;
        }
        return index;
    }

    /**
     * Allocated only by loadRecords, and readBits, writeBits and saveRecords all use it.
     */
    private static byte[] saveData;

    public static void saveRecords() {
        GameLog.logMessage("RMS ---- SaveFile ");
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("tuolaji_dan_ly", true);
            if (store == null) {
                return;
            }
            // Overwrites record 1 with the whole buffer; loadRecords created that record as the
            // first one in the store.
            store.setRecord(1, saveData, 0, saveData.length);
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception exception) {
            GameLog.logError(exception);
            closeStore(store);
        }
        store = null;
        GameLog.logMessage("RMS ---- SaveFile END");
    }

    /** Closes a store left open when reading or writing it failed. */
    private static void closeStore(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception exception) {
        }
    }

    public static void loadRecords() {
        GameLog.logMessage("RMS ---- LoadData");
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("tuolaji_dan_ly", true);
            if (store == null) {
                return;
            }
            if (store.getNumRecords() == 0) {
                GameLog.logMessage("RMS ---- LoadData: FirstRun");

                saveData = null;
                saveData = new byte[71];
                // A new store gets this zeroed record as record 1, which saveRecords later
                // overwrites.
                store.addRecord(saveData, 0, 71);
            } else {
                saveData = null;
                // The buffer takes the stored record's length.
                saveData = store.getRecord(1);
            }
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception exception) {
            GameLog.logError(exception);
            closeStore(store);
        }
        store = null;
        GameLog.logMessage("RMS ---- LoadData END");
    }

    // The low 4 bits of packed give the field width in bytes, the rest the base offset.
    public static int readBits(int packed, int index) {
        int result = 0;
        int byteCount = packed & 0xf;
        // Example: packed 0x52 means width 2 at base 5, so index 3 gives offset 5 + 6 = 11, and
        // the result is byte 11 plus byte 12 shifted left by 8.
        int offset = (packed >> 4) + index * byteCount;
        if (offset >= 71) {
            return 0;
        }
        int pos = offset;
        // Stops at the buffer end, so a field crossing byte 70 is read only partly; offsets past
        // the end give 0.
        for (int i = 0; pos < 71 && i < byteCount; i++, ++pos) {
            result |= (0xff & saveData[pos]) << (i << 3);
        }
        return result;
    }

    /**
     * Stores the low byteCount bytes of value, least significant first, and drops higher bytes.
     * Example: 0x1234 with width 2 writes 0x34 then 0x12. The change stays in memory until
     * saveRecords runs.
     */
    public static void writeBits(int value, int packed, int index) {
        int byteCount = packed & 0xf;
        int offset = (packed >> 4) + index * byteCount;
        if (offset >= 71) {
            return;
        }
        int pos = offset;
        for (int i = 0; pos < 71 && i < byteCount; i++, ++pos) {
            saveData[pos] = (byte) (0xff & value);
            value >>= 8;
        }
    }
}
