import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Splash, sound prompt and logo animation, then the title screen. */
public class StartTest {
    @Test
    public void introEndsOnTheTitleAndAKeyOpensTheMenu() throws Exception {
        Phone.start(-6);
        assertTrue(TitleScreen.introDone);
        assertEquals(255, GameCanvas2.soundVolume);
        Phone.press(53);
        Phone.waitState(1);
    }
}
