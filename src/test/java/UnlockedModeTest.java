/*
 * Buys fan 7 in the unlocked mode and checks the price. It then removes each card of the fan's
 * pattern string from slot 1's bits and expects nothing left.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The unlocked mode: a fan bought with points is dealt to the player (49). */
public class UnlockedModeTest {
    @Test
    public void aBoughtFanIsDealt() throws Exception {
        Phone.menu();
        GameCanvas2.writeByte((byte) 1, 1);
        Phone.press(-2, 3);
        Phone.press(-5);
        Phone.waitState(49);
        Phone.press(-2, 7);
        Phone.press(-5);
        Phone.waitState(33);
        assertEquals(7, Phone.game.dealtFan);
        // Three times 64 taken from 999 leaves 807.
        assertEquals(999 - 64 * 3, Phone.view.points);
        Phone.waitState(32);
        String pattern = Phone.game.stageText.getString(7 * 4 + 3);
        long[] dealt = Phone.game.gameState.slots[1].bits;
        for (int i = 0; i < pattern.length(); i++) {
            // Card t sits in word t >> 4: character 'A' gives card 1, which is in word 0.
            int t = pattern.charAt(i) - 64;
            dealt[t >> 4] = CardLogic.removeCard(dealt[t >> 4], t);
        }
        assertEquals(13, pattern.length());
        assertEquals(0, dealt[0] | dealt[1] | dealt[2] | dealt[3]);
    }
}
