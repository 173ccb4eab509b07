import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 17: sound off at the prompt and on from the menu; pause and resume. */
public class SoundAndPauseTest {
    @Test
    public void soundTogglesAndPauseHoldsTheGame() throws Exception {
        Phone.start(-7);
        assertEquals(0, GameCanvas2.soundVolume);
        Phone.canvas.hideNotify();
        Phone.press(53);
        Thread.sleep(300);
        assertEquals(0, Phone.state());
        Phone.press(-6);
        Phone.canvas.showNotify();
        Phone.press(53);
        Phone.waitState(1);
        Phone.press(-2, 7);
        Phone.press(-5);
        assertEquals(255, GameCanvas2.soundVolume);
    }
}
