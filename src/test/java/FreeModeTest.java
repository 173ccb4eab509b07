/*
 * Picks the third main-menu item and checks, once the deal (33) starts, the partner in slot 3, 999
 * points and nine of each of seven items, then a 13-tile hand once play (32) begins.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Free mode: a random partner, 999 points, nine of each item. */
public class FreeModeTest {
    @Test
    public void freeModeDealsWithARandomPartner() throws Exception {
        Phone.menu();
        Phone.press(-2, 2);
        Phone.press(-5);
        Phone.waitState(33);
        int partner = Phone.view.partner;
        assertTrue(partner >= 1 && partner <= 6);
        assertEquals(partner, Phone.game.gameState.slots[3].column);
        assertEquals(999, Phone.view.points);
        for (int i = 0; i < 7; i++) {
            assertEquals(9, Phone.view.itemCounts[i]);
        }
        Phone.waitState(32);
        assertEquals(13, CardLogic.handSize);
    }
}
