import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A game saved from the in-day menu is continued from the main menu. */
public class ContinueTest {
    @Test
    public void continueRestoresTheSavedDay() throws Exception {
        Phone.saveDay();
        Phone.view.hour = 7;
        Phone.view.location = 3;
        Phone.press(-2, 5);
        Phone.press(-5);
        Phone.waitState(97);
        Phone.press(-6);
        Phone.waitState(1);
        assertEquals(1, Phone.game.cursor);
        Phone.press(-5);
        Phone.waitState(16);
        assertEquals(1, Phone.view.hour);
        assertEquals(9, Phone.view.location);
        assertEquals(100, Phone.view.points);
    }
}
