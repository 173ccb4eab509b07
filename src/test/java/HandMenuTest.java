/*
 * On the player's turn, -6 opens the in-hand menu (45), and fire on its first item returns to
 * play. One press up puts the cursor on item 5, where fire asks (97): -7 goes back to 45, and -6
 * goes to the main menu (1).
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The in-hand menu (45) and the back-to-main-menu question (97). */
public class HandMenuTest {
    @Test
    public void menuContinuesOrLeavesForTheMainMenu() throws Exception {
        Phone.freeMode();
        Phone.myTurn();
        Phone.press(-6);
        Phone.waitState(45);
        Phone.press(-5);
        Phone.waitState(32);
        Phone.press(-6);
        Phone.waitState(45);
        Phone.press(-1);
        assertEquals(5, Phone.game.cursor);
        Phone.press(-5);
        Phone.waitState(97);
        Phone.press(-7);
        Phone.waitState(45);
        Phone.press(-1);
        Phone.press(-5);
        Phone.waitState(97);
        Phone.press(-6);
        Phone.waitState(1);
    }
}
