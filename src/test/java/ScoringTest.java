import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CardLogic.scoreHand on whole hands. Tiles are written as in the deal patterns, code + 64:
 * 'A'-'I' characters 1-9 (suit 0), 'Q'-'Y' dots (suit 1), 'a'-'i' bamboo (suit 2), 'q'-'t' East
 * South West North, 'u'-'w' red green white.
 */
public class ScoringTest {

    @BeforeClass
    public static void loadFans() throws Exception {
        CardLogic.load(new FrameReader('r', 0, 0).seekFrame(12));
    }

    /**
     * Scores hand (13 - 3 * melds.length tiles) won on win with mode; seat 0 is dealer and winner
     * in an East round, seat 2 discards. Returns the counted fans ("fan" or "fan x count") and the
     * total.
     */
    private static String score(String hand, char win, int mode, int... melds) {
        CardLogic.claimant = 0;
        CardLogic.turn = 2;
        BattleCalc slot = new BattleCalc(0);
        slot.bits = new long[4];
        for (int i = 0; i < hand.length(); i++) {
            int t = hand.charAt(i) - 64;
            slot.bits[t >> 4] = CardLogic.addCard(slot.bits[t >> 4], t);
        }
        slot.count = melds.length;
        System.arraycopy(melds, 0, slot.codes, 1, melds.length);
        CardLogic.scoreHand(slot, win - 64, mode);
        assertEquals(win - 64, CardLogic.winTile);
        assertEquals((mode & 2) != 0 ? 0 : 2, CardLogic.discarder);
        String fans = "";
        int lines = 0;
        for (int f = 1; f <= 80; f++) {
            int n = CardLogic.fanCounts[f];
            if (n > 0) {
                fans += f + (n > 1 ? "x" + n : "") + " ";
                lines++;
            }
        }
        assertEquals(lines, CardLogic.fanLines);
        return fans + "= " + CardLogic.totalFan;
    }

    /** Chows: 清龙 in a pure hand laid out as sets, then pair fans counted more than once. */
    @Test
    public void chowHands() {
        CardLogic.discardCount = 0;
        // 123 234 456 789 55, 4 also waited on as 1: 清一色 平和 drop 无字
        assertEquals("22 28 62 63 = 44", score("ABCDEFGHIBCEE", 'D', 1));
        assertEquals(1, CardLogic.layoutMode);
        assertArrayEquals(new int[] {0x405, 0x101, 0x102, 0x104, 0x107}, CardLogic.melds);
        // 123 shown, 123 456 456 + 9 alone (no seven pairs): 一般高 twice, 单钓将 on the only wait
        assertEquals("63 69x2 79 = 5", score("ABCTUVTUVi", 'i', 1, 0x101));
    }

    /** The same concealed pongs: self-drawn 四暗刻 drops 碰碰和, on a discard one pong is open. */
    @Test
    public void selfDrawnAgainstDiscard() {
        CardLogic.discardCount = 0;
        // 不求人 drops 自摸 (the pay still doubles through fan 56)
        assertEquals("12 56 73 76 = 70", score("AAASSSeeeggRR", 'R', 2));
        assertEquals("33 48 62 73 76 = 26", score("AAASSSeeeggRR", 'R', 1));
    }

    /** Melds: wind pongs scored from the seat and the dealer, and a hand with no fan. */
    @Test
    public void meldsAndWinds() {
        CardLogic.discardCount = 0;
        // seat 0 of dealer 2 sits West: a West pong in a West round is 圈风刻 and 门风刻
        CardLogic.dealer = 2;
        CardLogic.windDir = 2;
        assertEquals("48 60 61 66 79 = 13", score("RRRfffi", 'i', 1, 0x233, 0x205));
        CardLogic.dealer = 0;
        CardLogic.windDir = 0;
        assertEquals("43 = 8", score("bcdfgss", 'h', 1, 0x101, 0x117));
    }

    /** Seven pairs, thirteen orphans, knitted shapes: laid out as a whole hand. */
    @Test
    public void specialForms() {
        CardLogic.discardCount = 0;
        // four 5s are two pairs and 四归一; 七对 drops 不求人 but keeps 自摸
        assertEquals("19 64 76 80 = 28", score("BBEEEEQQWWiia", 'a', 2));
        assertEquals(0, CardLogic.layoutMode);
        assertArrayEquals(new long[] {3L << 8 | 15L << 20, 3L << 4 | 3L << 28, 3L << 4 | 3L << 36, 0},
                CardLogic.handTiles);
        assertEquals("20 80 = 25", score("ADGRUcqrstuvw", 'X', 2));
        // 147 258 369 knitted, 789 and 55 (6 would win too)
        assertEquals("35 62 63 = 16", score("ADGRUXcfighEE", 'i', 1));
        // the last white: three discarded before the winning one
        CardLogic.discardCount = 4;
        System.arraycopy(new byte[] {0x37, 0x37, 0x37, 0x37}, 0, CardLogic.discards, 0, 4);
        assertEquals("7 58 = 92", score("AAIQYaiqrstuv", 'w', 1));
    }
}
