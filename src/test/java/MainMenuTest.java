import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The main menu's nine items; continue and the unlocked mode are disabled at first. */
public class MainMenuTest {
    @Test
    public void nineItemsInMenuOrderAndTheDisabledOnesStay() throws Exception {
        Phone.menu();
        int[] order = {1, 2, 3, 8, 4, 5, 6, 7, 0};
        for (int i = 0; i < order.length; i++) {
            Phone.press(-2);
            assertEquals(order[i], Phone.game.cursor);
        }
        Phone.press(-2);
        Phone.press(-5);
        Phone.press(-2, 2);
        Phone.press(-5);
        assertEquals(1, Phone.state());
        assertEquals(3, Phone.game.cursor);
    }
}
