/*
 * Checks both routes into state 18, the long ending and game over, and that each returns to the
 * main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The ending after day 30, the unlocked mode it opens, and game over (18). */
public class EndingTest {
    @Test
    public void theEndingUnlocksTheModeAndGameOverReturnsToTheMenu() throws Exception {
        Phone.map();
        Phone.view.day = 31;
        Phone.visit(0);
        Phone.waitState(17);
        Phone.press(-7);
        Phone.waitState(17);
        Phone.press(-7);
        Phone.waitState(18);
        assertEquals(0, Phone.view.endingStep);
        // The last page is the first frame of step 4, where confirming is accepted.
        Phone.waitFor("the ending's last page", () -> Phone.view.endingStep == 4 && GameCanvas.frameTick == 1);
        Phone.press(-5);
        Phone.waitState(1);
        // The stored byte records the unlock, which opens the mode in state 49.
        assertEquals(1, GameCanvas2.readByte(1));
        Phone.press(-2, 3);
        Phone.press(-5);
        Phone.waitState(49);

        // Negative points take state 18 straight to step 2, skipping the earlier pages.
        Phone.view.points = -1;
        Phone.game.setPendingState(18);
        Phone.waitState(18);
        assertEquals(2, Phone.view.endingStep);
        Phone.press(-5);
        Phone.waitState(1);
    }
}
