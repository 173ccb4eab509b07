import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** After a won hand, continue (24) deals the next hand, whose dealer draws from its wall. */
public class NextHandTest {
    @Test
    public void theHandAfterAWinStartsWithNothingDrawn() throws Exception {
        Phone.freeMode();
        Phone.winOnFiveOfBamboo();
        Phone.pressUntil(-5, "the last page", () -> GameCanvas.idleTick == 1);
        Phone.press(-7);
        Phone.waitState(24);
        Phone.press(-5);
        Phone.waitState(33);
        // the new wall holds only east winds past the deal
        Phone.dealt(0x31);
        Phone.waitFor("the dealer's draw", () -> Phone.state() == 32 && CardLogic.drawnCard != 0);
        assertEquals(0x31, CardLogic.drawnCard);
    }
}
