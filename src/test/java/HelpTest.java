/*
 * Walks the help pages (menu item 5, state 4) and the fan list (item 6, state 8). In the list, up
 * wraps the cursor from 0 to 79, and right adds ten modulo 80, taking 79 to 9.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Help pages (4), the fan list of 80 entries (8) and a fan's detail page. */
public class HelpTest {
    @Test
    public void helpPagesAndTheFanList() throws Exception {
        Phone.menu();
        Phone.press(-2, 5);
        Phone.press(-5);
        Phone.waitState(4);
        Phone.press(-4, 9);
        Phone.press(-7);
        Phone.waitState(1);
        Phone.press(-2, 6);
        Phone.press(-5);
        Phone.waitState(8);
        Phone.press(-1);
        assertEquals(79, Phone.game.cursor);
        Phone.press(-4);
        assertEquals(9, Phone.game.cursor);
        // frameTick 1 marks the fan's detail page; -7 clears it back to 0.
        Phone.press(-5);
        assertEquals(1, GameCanvas.frameTick);
        Phone.press(-7);
        assertEquals(0, GameCanvas.frameTick);
        Phone.press(-7);
        Phone.waitState(1);
        assertEquals(320, Phone.game.stageText.count);
    }
}
