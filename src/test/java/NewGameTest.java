/*
 * Marks a save, so fire raises the overwrite question (idleTick 2), which -7 cancels. Fire and -6
 * then open day 0's scenes at place 14, after which the map stands at hour 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A new story game, asked first over a save, starts day 0 with its scenes. */
public class NewGameTest {
    @Test
    public void overwriteQuestionThenDayZeroScenes() throws Exception {
        Phone.menu();
        GameCanvas2.writeByte((byte) 1, 0x11);
        Phone.press(-5);
        assertEquals(2, GameCanvas.idleTick);
        Phone.press(-7);
        assertEquals(0, GameCanvas.idleTick);
        Phone.press(-5);
        Phone.press(-6);
        Phone.waitState(17);
        assertEquals(0, Phone.view.day);
        assertEquals(14, Phone.view.location);
        Phone.pressUntil(-5, 16);
        assertEquals(0, Phone.view.hour);
        // Visiting place 9 shows a scene whose script holds two pages.
        Phone.visit(9);
        Phone.waitState(17);
        assertEquals(2, Phone.view.script.count);
    }
}
