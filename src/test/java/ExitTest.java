import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

/** The exit screen (96), its way back, and the "more games" link. */
public class ExitTest {
    @Test
    public void exitScreenGoesBackOrOnToTheLinks() throws Exception {
        Phone.menu();
        Phone.press(-1);
        Phone.press(-5);
        Phone.waitState(96);
        Phone.press(-7);
        Phone.waitState(1);
        Phone.press(-1);
        Phone.press(-5);
        Phone.waitState(96);
        Phone.press(-6);
        assertEquals(1, GameCanvas2.titleScreen.exitStep);
        // the link: platformRequest, then the frame loop stops and the MIDlet quits
        Phone.canvas.keyPressed(-6);
        Field stopped = GameCanvas2.class.getDeclaredField("stopped");
        stopped.setAccessible(true);
        Phone.waitFor("the loop stopped", () -> stopped.getBoolean(null));
    }
}
