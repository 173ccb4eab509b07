import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the game as the phone would, in MicroEmulator's headless mode inside the test JVM, and
 * drives it with Nokia key codes while its own frame loop runs. Each test class gets a fresh JVM.
 */
final class Phone {
    static GameCanvas2 canvas;
    static GameCanvas game;
    static GameScreen view;

    /** Starts the MIDlet, answers the sound prompt with soundKey and waits for the title (0). */
    static void start(int soundKey) throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "Gamelet"});
        while (Gamelet.instance == null || Display.getDisplay(Gamelet.instance).getCurrent() == null) {
            Thread.sleep(50);
        }
        canvas = (GameCanvas2) Display.getDisplay(Gamelet.instance).getCurrent();
        // The sound prompt reads the last key pressed, so one press answers it whenever it comes.
        press(soundKey);
        waitState(0);
        game = GameCanvas2.renderer;
        view = game.saveData;
    }

    /** Start, then any key: the main menu (1). */
    static void menu() throws Exception {
        start(-6);
        press(53);
        waitState(1);
    }

    /** A new story game from the menu, its first scene skipped: the map (16) at hour 0. */
    static void map() throws Exception {
        menu();
        press(-5);
        waitState(17);
        press(-7);
        waitState(16);
    }

    /**
     * On a new game's map, one place visited (9, an hour) and the day saved from the in-day menu,
     * whose cursor then stays on the save item (1).
     */
    static void saveDay() throws Exception {
        map();
        visit(9);
        waitState(17);
        press(-7);
        waitState(16);
        press(-6);
        waitState(22);
        press(-2);
        press(-5);
        // the save message holds the menu's keys for twenty frames
        Thread.sleep(1800);
    }

    /** One press: the key shows in previousKey for one frame, and stays pressed until released. */
    static void press(int key) throws InterruptedException {
        canvas.keyPressed(key);
        Thread.sleep(160);
        canvas.keyReleased(key);
        Thread.sleep(90);
    }

    static void press(int key, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** On the map, moves the marker to place (row * 4 + column) and picks it. */
    static void visit(int place) throws Exception {
        while (view.location >> 2 != place >> 2) {
            press(-2);
        }
        while (view.location != place) {
            press(-3);
        }
        press(-5);
    }

    /** Free mode from the main menu (item 2), hints marked shown, until the deal ends (32). */
    static void freeMode() throws Exception {
        menu();
        GameCanvas2.writeBits(63, 0x274, 0);
        press(-2, 2);
        press(-5);
        waitState(32);
    }

    /** The unlocked mode (item 3, open once an ending is seen) with a random deal, hints shown. */
    static void unlockedMode() throws Exception {
        menu();
        GameCanvas2.writeByte((byte) 1, 1);
        GameCanvas2.writeBits(63, 0x274, 0);
        press(-2, 3);
        press(-5);
        waitState(49);
        press(-7);
        waitState(32);
    }

    /** Plays on (passing every offer) until the player has drawn and may discard. */
    static void myTurn() throws Exception {
        for (int i = 0; i < 600 && (state() != 32 || CardLogic.turn != 1 || CardLogic.drawnCard <= 0); i++) {
            if (state() == 34 || state() == 39) {
                press(-7);
            }
            Thread.sleep(50);
        }
    }

    static int state() throws Exception {
        Field f = GameCanvas.class.getDeclaredField("currentState");
        f.setAccessible(true);
        return f.getInt(null);
    }

    /** Waits up to 30 seconds for the state machine to reach state. */
    static void waitState(int state) throws Exception {
        for (int i = 0; i < 600 && state() != state; i++) {
            Thread.sleep(50);
        }
        if (state() != state) {
            throw new AssertionError("state " + state() + ", expected " + state);
        }
    }
}
