/*
 * Sets an appointment at place 6, hour 0 on day 1 through the save's arrays, then visits it to
 * reach the meeting (19) and the round's requirement (21).
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Meeting a partner by appointment (19), the round's requirements (21), their rules. */
public class PartnerTest {
    @Test
    public void anAppointmentLeadsToTheRoundAndItsRulesPage() throws Exception {
        Phone.map();
        Phone.view.day = 1;
        Phone.view.progress[1] = 1;
        Phone.view.meetPlaces[1] = 6;
        Phone.view.meetHours[1] = 0;
        Phone.visit(6);
        Phone.waitState(19);
        assertEquals(2, Phone.view.partner);
        Phone.press(-5);
        Phone.waitState(21);
        assertEquals(49, Phone.view.requiredPattern);
        Phone.press(-7);
        Phone.waitState(8);
        // The fan list opens on requiredPattern minus one, 49 giving cursor 48, and -7 returns to
        // 21.
        assertEquals(48, Phone.game.cursor);
        Phone.press(-7);
        Phone.waitState(21);
    }
}
