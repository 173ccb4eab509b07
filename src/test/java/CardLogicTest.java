import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CardLogicTest {

    /** A seat's bits holding the tiles of a string, one char (tile code + 64) a tile. */
    static long[] hand(String tiles) {
        long[] bits = new long[4];
        for (int i = 0; i < tiles.length(); i++) {
            int t = tiles.charAt(i) - 64;
            bits[t >> 4] = CardLogic.addCard(bits[t >> 4], t);
        }
        return bits;
    }

    private static int match(String tiles, char card) {
        CardLogic.checkMatch(hand(tiles), card - 64, 31);
        return CardLogic.matchFlags;
    }

    @Test
    public void completeHands() {
        assertEquals(1, match("ABCEEEGHIq", 'q'));
        assertEquals(0, match("ABCEEEGHIq", 'r'));
        assertEquals(2, match("AADDGGQQTTqqw", 'w'));
        assertEquals(4, match("AIQYaiqrstuvw", 'A'));
        assertEquals(8, match("ADGRUXcfiqrst", 'u'));
        assertEquals(16, match("ADGRUXcfiqqqw", 'w'));
    }

    @Test
    public void readyHands() {
        assertTrue(CardLogic.isReady(hand("ABCDEFGHIqqqr"), true));
        assertTrue(CardLogic.isReady(hand("ADGRUXcfiqrst"), true));
        // the knitted shapes need a concealed hand
        assertFalse(CardLogic.isReady(hand("ADGRUXcfiqrst"), false));
        // only a fifth A would complete it
        assertFalse(CardLogic.isReady(hand("AAAA"), true));
    }

    @Test
    public void claimOffers() {
        long suit = hand("BCE")[0];
        int runs = CardLogic.chowStarts(suit, 4);
        assertEquals(1 << 2 | 1 << 3, runs);
        assertEquals(2, CardLogic.chowCount(runs));
        assertEquals(2, CardLogic.firstChow(runs));
        // Board.applyAction: a chow from 3 adds the claimed 4 and takes 3, 4 and 5 out; a pong
        // takes the two held
        assertEquals(hand("B")[0], CardLogic.removeTiles(CardLogic.addCard(suit, 4), 273L << 12));
        assertEquals(hand("C")[0], CardLogic.removeTiles(hand("CCC")[0], 3L << 12));

        BattleCalc slot = new BattleCalc(1);
        slot.bits = hand("DDDDq");
        slot.count = 2;
        slot.codes[1] = 0x231;
        slot.codes[2] = 0x211;
        CardLogic.wallStart = 0;
        CardLogic.wallEnd = 10;
        assertEquals(1L << 4, CardLogic.evaluate(slot));
        assertEquals(1 << 1, CardLogic.evaluateWith(slot, 0x31));
        // no kong without a replacement tile
        CardLogic.wallStart = 11;
        assertEquals(0L, CardLogic.evaluate(slot));
        assertEquals(0, CardLogic.evaluateWith(slot, 0x31));
    }

    @Test
    public void draws() {
        for (int i = 0; i < 4; i++) {
            CardLogic.wall[i] = (byte) (i + 1);
        }
        CardLogic.wallStart = 0;
        CardLogic.wallEnd = 3;
        CardLogic.drawFromFront = true;
        CardLogic.drawNext((byte) -1);
        assertEquals(1, CardLogic.drawnCard);
        assertEquals(0, CardLogic.drawFlags);
        // after a kong, from the wall's end
        CardLogic.drawFromFront = false;
        CardLogic.drawNext((byte) -1);
        assertEquals(4, CardLogic.drawnCard);
        assertEquals(0x10, CardLogic.drawFlags);
        assertTrue(CardLogic.drawFromFront);
        // item 5 draws tile 3, the tile it displaces stays in the wall
        CardLogic.drawNext((byte) 3);
        assertEquals(3, CardLogic.drawnCard);
        assertEquals(2, CardLogic.wall[2]);
        CardLogic.drawNext((byte) -1);
        assertEquals(2, CardLogic.drawnCard);
        assertEquals(8, CardLogic.drawFlags);
    }

    @Test
    public void patternDeal() {
        // a wall in code order, so the pattern's honours come from its far end
        for (int i = 0; i < 136; i++) {
            CardLogic.wall[i] = (byte) ((i >> 2) / 9 << 4 | (i >> 2) % 9 + 1);
        }
        CardLogic.wallStart = 0;
        BattleCalc[] slots = {new BattleCalc(0), new BattleCalc(1), new BattleCalc(2), new BattleCalc(3)};
        CardLogic.deal(slots, 0, "ABCqqq", 1);
        assertEquals(13, CardLogic.handSize);
        long[] pattern = hand("ABCqqq");
        for (int s = 0; s < 4; s++) {
            assertEquals(pattern[s], slots[1].bits[s] & pattern[s]);
        }
        // every tile four times over the hands and the rest of the wall
        int[] seen = new int[64];
        int[] counts = new int[64];
        for (int i = 0; i < 4; i++) {
            assertEquals(13, CardLogic.fill(slots[i].bits, counts));
            for (int t = 0; t < 64; t++) {
                seen[t] += counts[t];
            }
        }
        assertEquals(52, CardLogic.wallStart);
        for (int i = 52; i < 136; i++) {
            seen[CardLogic.wall[i]]++;
        }
        for (int t = 0; t < 64; t++) {
            int r = t & 15;
            assertEquals(r > 0 && r < (t < 48 ? 10 : 8) ? 4 : 0, seen[t]);
        }
    }
}
