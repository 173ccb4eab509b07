/*
 * Walks the in-day menu from the map: -6 opens it as state 22, -2 moves the cursor, -5 opens the
 * chosen item's state and -7 returns to 22.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The in-day menu (22): schedule, fan list, sound, main menu, go home, continue. */
public class DayMenuTest {
    @Test
    public void itemsOpenTheirScreensAndComeBack() throws Exception {
        Phone.map();
        Phone.press(-6);
        Phone.waitState(22);
        Phone.press(-2, 2);
        Phone.press(-5);
        Phone.waitState(20);
        Phone.press(-5);
        Phone.waitState(22);
        Phone.press(-2, 4);
        Phone.press(-5);
        Phone.waitState(8);
        Phone.press(-7);
        Phone.waitState(22);
        Phone.press(-2, 5);
        Phone.press(-5);
        // Confirming the sound item changes the volume in place and stays in the menu.
        assertEquals(0, GameCanvas2.soundVolume);
        Phone.press(-2);
        Phone.press(-5);
        Phone.waitState(97);
        Phone.press(-7);
        Phone.waitState(22);
        Phone.press(-5);
        Phone.waitState(16);
        Phone.press(-6);
        Phone.waitState(22);
        Phone.press(-2, 3);
        // Going home leaves the menu in state 17 at location 0.
        Phone.press(-5);
        Phone.waitState(17);
        assertEquals(0, Phone.view.location);
    }
}
