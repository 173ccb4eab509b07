import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 18: the exit screen (96), its way back, and the "more games" page. */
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
        Thread.sleep(300);
        assertEquals(1, GameCanvas2.logic.exitStep);
    }
}
