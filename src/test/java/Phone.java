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
        canvas.keyPressed(soundKey);
        canvas.keyReleased(soundKey);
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
        waitFor("save message", () -> GameCanvas.idleTick == 0);
    }

    /**
     * One press: the key shows in previousKey for one frame, and stays pressed until released.
     * A key pressed during a frame is taken in by the next one and acted on by the one after, so
     * the press waits three frames, then two more for the release.
     */
    static void press(int key) throws Exception {
        canvas.keyPressed(key);
        waitFrames(3);
        canvas.keyReleased(key);
        waitFrames(field("idleFrames") + 2);
    }

    static void press(int key, int times) throws Exception {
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

    /** Free mode from the main menu (item 2), hints marked shown, until the deal starts (33). */
    static void freeMode() throws Exception {
        menu();
        GameCanvas2.writeBits(63, 0x274, 0);
        press(-2, 2);
        press(-5);
        waitState(33);
    }

    /** Waits until the deal (33) has dealt the hands, then fills the rest of the wall with tile. */
    static void dealt(int tile) throws Exception {
        waitFor("the deal", () -> game.cursor >= 0);
        for (int i = CardLogic.wallStart; i <= CardLogic.wallEnd; i++) {
            CardLogic.wall[i] = (byte) tile;
        }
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

    /**
     * In the deal (33): the player waits on 5 of bamboo and the wall holds nothing else; play goes
     * on until the hand is scored (44). Keys are pressed only where the game waits for one, in
     * states 34 and 39, so none can reach an offer as it opens: fire takes the win, -7 passes any
     * other offer.
     */
    static void winOnFiveOfBamboo() throws Exception {
        dealt(0x25);
        game.gameState.slots[1].bits = CardLogicTest.hand("ABCDEFGHIQRSe");
        waitFor("expected 44", () -> {
            if (state() == 34) {
                press((game.gameState.flags & 8) == 0 ? -7 : -5);
            } else if (state() == 39) {
                press(-5);
            }
            return state() == 44;
        });
    }

    /** Plays on (passing every offer) until the player has drawn and may discard. */
    static void myTurn() throws Exception {
        waitFor("the player's turn", () -> {
            if (state() == 34 || state() == 39) {
                press(-7);
            }
            return state() == 32 && CardLogic.turn == 1 && CardLogic.drawnCard > 0;
        });
    }

    /** Presses key until the state machine reaches state. */
    static void pressUntil(int key, int state) throws Exception {
        pressUntil(key, "expected " + state, () -> state() == state);
    }

    static void pressUntil(int key, String what, Check done) throws Exception {
        waitFor(what, () -> {
            if (done.holds()) {
                return true;
            }
            press(key);
            return false;
        });
    }

    static int state() throws Exception {
        Field f = GameCanvas.class.getDeclaredField("currentState");
        f.setAccessible(true);
        return f.getInt(null);
    }

    /** A static int of GameCanvas2: idleFrames counts the frames since the last key press. */
    static int field(String name) throws Exception {
        Field f = GameCanvas2.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(null);
    }

    /** Waits until the game has run count frames since the last key press. */
    static void waitFrames(int count) throws Exception {
        waitFor(count + " frames", () -> field("idleFrames") >= count);
    }

    /** Waits for the state machine to reach state. */
    static void waitState(int state) throws Exception {
        waitFor("expected " + state, () -> state() == state);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** Waits up to two minutes for check to hold, then fails with the state and what. */
    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 120000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + ", " + what);
            }
            Thread.sleep(10);
        }
    }
}
