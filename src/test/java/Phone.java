import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the game as the phone would, in MicroEmulator's headless mode inside the test JVM, and
 * drives it with Nokia key codes while its own frame loop runs. Each test class gets a fresh JVM.
 */
final class Phone {
    static GameCanvas2 canvas;

    /** Starts the MIDlet and presses through the intro to the title screen (state 0). */
    static void start() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "Gamelet"});
        while (Gamelet.instance == null || Display.getDisplay(Gamelet.instance).getCurrent() == null) {
            Thread.sleep(50);
        }
        canvas = (GameCanvas2) Display.getDisplay(Gamelet.instance).getCurrent();
        // The sound prompt reads the last key pressed, so one press answers it whenever it comes.
        press(-6);
        waitState(0);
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

    static int state() throws Exception {
        Field f = GameCanvas.class.getDeclaredField("currentState");
        f.setAccessible(true);
        return f.getInt(null);
    }

    /** Waits up to 20 seconds for the state machine to reach state. */
    static void waitState(int state) throws Exception {
        for (int i = 0; i < 400 && state() != state; i++) {
            Thread.sleep(50);
        }
        if (state() != state) {
            throw new AssertionError("state " + state() + ", expected " + state);
        }
    }
}
