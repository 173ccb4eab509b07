/*
 * Drives BattleCalc.chooseTile on hands built from letter strings, checking the tile it returns,
 * the meld it records and the tiles left in bits. A seat starts with count 0, so its one meld
 * lands in codes[1]. The CardLogic wall statics are shared between tests, so they are reset before
 * each one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;

public class BattleCalcTest {

    /**
     * Each letter is a tile code + 64, so q is 0x31, r is 0x32 and w is 0x37.
     */
    private static BattleCalc seat(String tiles) {
        BattleCalc slot = new BattleCalc(0);
        slot.bits = CardLogicTest.hand(tiles);
        return slot;
    }

    /**
     * One meld means count is 1 and the same code sits in lastMeld and codes[1]; only the tiles
     * named in left stay in the hand.
     */
    private static void assertMeld(BattleCalc slot, int code, String left) {
        assertEquals(code, BattleCalc.lastMeld);
        assertEquals(code, slot.codes[slot.count]);
        assertEquals(1, slot.count);
        assertArrayEquals(CardLogicTest.hand(left), slot.bits);
    }

    /**
     * The kong test turns drawFromFront off, so it is restored here; wallEnd past wallStart leaves
     * a replacement tile for a kong.
     */
    @Before
    public void wall() {
        CardLogic.wallStart = 0;
        CardLogic.wallEnd = 100;
        CardLogic.drawFromFront = true;
    }

    @Test
    public void discardsIsolatedHonour() {
        BattleCalc slot = seat("ABCDEFGHQRSTw");
        // The drawn T (0x14) joins the hand and the lone w (0x37) is thrown, so T takes w's place.
        assertEquals(0x37, BattleCalc.chooseTile(slot, (byte) 0x14, 2));
        assertEquals(0, BattleCalc.lastMeld);
        assertArrayEquals(CardLogicTest.hand("ABCDEFGHQRSTT"), slot.bits);
    }

    @Test
    public void kongs() {
        BattleCalc slot = seat("ABCDEFGHIqqqr");
        // Three held q and the claimed q make a kong, so nothing is discarded and the next draw
        // comes from the wall's end.
        assertEquals(-1, BattleCalc.chooseTile(slot, (byte) 0x31, 33));
        assertMeld(slot, 0x331, "ABCDEFGHIr");
        assertFalse(CardLogic.drawFromFront);

        slot = seat("ABCDEFGHIqqqr");
        assertEquals(-1, BattleCalc.chooseTile(slot, (byte) 0x31, 2));
        assertMeld(slot, 0xB31, "ABCDEFGHIr");

        // added to its pong, which becomes the kong
        slot = seat("ABCDEFGHIr");
        slot.count = 1;
        slot.codes[1] = 0x231;
        // The pong in codes[1] becomes the kong in place, so count stays 1.
        assertEquals(-1, BattleCalc.chooseTile(slot, (byte) 0x31, 2));
        assertMeld(slot, 0x331, "ABCDEFGHIr");
    }

    @Test
    public void pongThatHelps() {
        BattleCalc slot = seat("ABCDEFGHIqqrs");
        // The two held q join the claimed one, and r (0x32) is discarded.
        assertEquals(0x32, BattleCalc.chooseTile(slot, (byte) 0x31, 33));
        assertMeld(slot, 0x231, "ABCDEFGHIs");
    }

    @Test
    public void chowOfTheBestRun() {
        // 4 makes 234, 345 or 456; only 234 leaves two sets, a pair and no partial set broken
        BattleCalc slot = seat("BCEFGQRSqqrst");
        assertEquals(0x32, BattleCalc.chooseTile(slot, (byte) 0x04, 49));
        assertMeld(slot, 0x102, "EFGQRSqqst");
    }

    @Test
    public void noClaim() {
        // ready already: a pong brings it no nearer
        BattleCalc slot = seat("ABCDEFGHIqqrr");
        assertEquals(-1, BattleCalc.chooseTile(slot, (byte) 0x31, 33));
        assertEquals(0, BattleCalc.lastMeld);
        assertArrayEquals(CardLogicTest.hand("ABCDEFGHIqqrr"), slot.bits);
        // honours make no chow
        slot = seat("ABCDEFGHIqqrt");
        assertEquals(-1, BattleCalc.chooseTile(slot, (byte) 0x33, 49));
        assertEquals(0, BattleCalc.lastMeld);
        assertEquals(0, slot.count);
        assertArrayEquals(CardLogicTest.hand("ABCDEFGHIqqrt"), slot.bits);
    }
}
