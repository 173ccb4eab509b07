import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A hand of mahjong, dealt and played with the three computer seats to its end. */
public class HandTest {
    @Test
    public void aHandIsDealtAndPlayedToItsEnd() throws Exception {
        Phone.freeMode();
        Phone.waitState(32);
        assertTrue(CardLogic.handSize == 13);
        // fire discards the tile under the cursor and takes every chow, pong, kong or win offered
        Phone.pressUntil(-5, 44);
        assertTrue(CardLogic.discardCount > 0);
        assertTrue(CardLogic.claimant < 0 ? CardLogic.wallStart > CardLogic.wallEnd : CardLogic.totalFan > 0);
    }
}
