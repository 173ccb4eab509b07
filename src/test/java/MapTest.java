/*
 * Moves the marker, where place is row * 4 + column: up to 10, right to 11, then left twice to 9.
 * Fire visits 9, whose scene (17) returns to the map an hour later.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The 4x4 map, a scene per place, hours passing, the day ending at home. */
public class MapTest {
    @Test
    public void placesCostAnHourAndHomeEndsTheDay() throws Exception {
        Phone.map();
        Phone.press(-1);
        assertEquals(10, Phone.view.location);
        Phone.press(-3);
        assertEquals(11, Phone.view.location);
        Phone.press(-4, 2);
        assertEquals(9, Phone.view.location);
        Phone.press(-5);
        Phone.waitState(17);
        Phone.press(-7);
        Phone.waitState(16);
        assertEquals(1, Phone.view.hour);
        Phone.visit(0);
        Phone.waitState(17);
        // At place 0 the day ends: leaving its scene opens another scene (17) with day 1 and hour
        // -1 instead of the map.
        Phone.press(-7);
        Phone.waitState(17);
        assertEquals(1, Phone.view.day);
        assertEquals(-1, Phone.view.hour);
    }
}
