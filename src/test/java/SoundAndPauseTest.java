import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Sound off at the prompt and on from the menu; pause and resume. */
public class SoundAndPauseTest {
    /** A key pressed while paused: the pause screen takes it in its next frame. */
    private static void pressPaused(int key) throws Exception {
        Phone.canvas.keyPressed(key);
        Phone.waitFor("the key taken", () -> Phone.field("heldKey") != key);
        Phone.canvas.keyReleased(key);
    }

    @Test
    public void soundTogglesAndPauseHoldsTheGame() throws Exception {
        Phone.start(-7);
        assertEquals(0, GameCanvas2.soundVolume);
        Phone.canvas.hideNotify();
        pressPaused(53);
        pressPaused(-6);
        Phone.canvas.showNotify();
        Phone.waitFrames(3);
        assertEquals(0, Phone.state());
        Phone.press(53);
        Phone.waitState(1);
        Phone.press(-2, 7);
        Phone.press(-5);
        assertEquals(255, GameCanvas2.soundVolume);
        // the key that resumes does not reach the exit screen beneath
        Phone.press(-2);
        Phone.press(-5);
        Phone.waitState(96);
        Phone.canvas.hideNotify();
        pressPaused(-6);
        Phone.waitFrames(3);
        assertEquals(0, GameCanvas2.titleScreen.exitStep);
        Phone.press(-7);
        Phone.waitState(1);
    }
}
