/*
 * Runs one pass through the shop, honour hall and slot machine, each reached through enter. Before
 * each place is left with -7, a stat is written straight into Phone.view, and the test then checks
 * that a progress entry still reads 0 once state 17 appears.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Shop (26), honour hall (28), slot machine (27) and the partners they bring. */
public class ShopHallSlotTest {
    /** Visits place, skips its scene and waits for the screen the scene opens. */
    private static void enter(int place, int screen) throws Exception {
        Phone.visit(place);
        Phone.waitState(17);
        Phone.press(-7);
        // Waiting here makes the next presses land on the opened screen rather than the scene.
        Phone.waitState(screen);
    }

    @Test
    public void buyingHonoursAndTheSlotMachineBringPartners() throws Exception {
        Phone.map();
        Phone.view.day = 1;
        enter(5, 26);
        Phone.press(-5);
        assertEquals(95, Phone.view.points);
        assertEquals(1, Phone.view.itemCounts[0]);
        // Set after the purchase but before the exit press, so only the leaving step sees it.
        Phone.view.stats[6] = 250;
        Phone.press(-7);
        Phone.waitState(17);
        assertEquals(0, Phone.view.progress[3]);
        Phone.press(-7);
        Phone.waitState(16);

        Phone.view.stats[4] = 10;
        enter(12, 28);
        Phone.press(-7);
        Phone.waitState(17);
        assertEquals(0, Phone.view.progress[1]);
        Phone.press(-7);
        Phone.waitState(16);

        enter(13, 27);
        Phone.press(-5);
        assertEquals(94, Phone.view.points);
        Phone.pressUntil(-5, "the reels on 15", () -> Phone.game.cursor == 15);
        Phone.view.stats[7] = 10;
        Phone.press(-7);
        Phone.waitState(17);
        assertEquals(0, Phone.view.progress[4]);
    }
}
