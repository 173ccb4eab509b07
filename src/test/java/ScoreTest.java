/*
 * Visits place 0 on a new game's map and passes three scenes to the round (21), then deals and
 * wins on 5 of bamboo. The score pages (44) lead to 23, where points, progress, dealer and saved
 * wind are checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A won hand scored, points paid, the round cleared, the wind rotated (44, then 23). */
public class ScoreTest {
    @Test
    public void aWonRoundIsScoredPaidAndCleared() throws Exception {
        Phone.map();
        Phone.visit(0);
        for (int scene = 0; scene < 3; scene++) {
            Phone.waitState(17);
            Phone.press(-7);
        }
        Phone.waitState(21);
        Phone.press(-5);
        Phone.waitState(33);
        int dealer = CardLogic.dealer;
        Phone.winOnFiveOfBamboo();
        assertEquals(1, CardLogic.claimant);
        assertEquals(1, CardLogic.fanCounts[28]);
        assertTrue(CardLogic.fanLines > 1);
        // Triples totalFan when fan 80 or 56 was counted, then adds 24: totalFan 10 gives 34
        // without them and 54 with either.
        int gain = (CardLogic.fanCounts[80] + CardLogic.fanCounts[56] > 0 ? 3 : 1) * CardLogic.totalFan + 24;
        Phone.pressUntil(-5, "the last page", () -> GameCanvas.idleTick == 2);
        Phone.press(-7);
        Phone.waitState(23);
        assertEquals(100 + gain + 100, Phone.view.points);
        assertEquals(2, Phone.view.progress[0]);
        // The dealer moves one seat on, wrapping 3 to 0, and readByte(209) holds the same value.
        assertEquals(dealer + 1 & 3, CardLogic.dealer);
        assertEquals(CardLogic.dealer, GameCanvas2.readByte(209));
        Phone.press(-5);
        Phone.waitState(16);
        assertEquals(Phone.game.cursor, Phone.view.meetPlaces[0]);
    }
}
