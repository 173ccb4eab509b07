/**
 * One seat at the table: its concealed tiles, its melds, its discard and its character, and the
 * computer players' choices.
 */
public final class BattleCalc {
    /** The seat's concealed tiles, a long per suit as CardLogic packs them. */
    long[] bits = new long[4];
    /** Melds from index 1: 0x100 chow (its first tile), 0x200 pong, 0x300 kong, 0xB00 concealed. */
    int[] codes = new int[5];
    int count;
    /** The discard shown, -1 none. */
    byte tile = -1;
    /** Declared ready. */
    boolean done;
    /** Negative: ready armed; positive: frames left of the ready sign (Board.draw). */
    int timer;
    byte state;
    byte pos;
    int wait;
    /** The character: its sprite strip and portrait. */
    byte column;
    int drawnCount;
    int col;
    int row;
    int boxX;
    int boxY;

    /** The meld code the last choice declared, 0 none. */
    static int lastMeld;

    /** Tile counts by code of the hand weighed. */
    private static final int[] n = new int[64];
    /** Sets the weighed hand still needs. */
    private static int need;
    /** The best value search found. */
    private static int top;
    /**
     * The shapes the lowest tile can go into, as offsets from it: pong, run, the pair, a partial
     * pong, two partial runs, alone.
     */
    private static final int[][] SHAPES = {{0, 0, 0}, {0, 1, 2}, {0, 0}, {0, 0}, {0, 1}, {0, 2}, {0}};
    /** The last discard choice's score: 64 times the distance it leaves plus the tile's keep value. */
    private static int score;

    public BattleCalc(int seat) {
    }

    /**
     * A computer seat's choice. Mode 2, it drew card: declares a kong of card (concealed, or added
     * to its pong) that keeps its hand as near complete, returning -1; else takes card in and
     * returns its discard. Mode 33, another seat discarded card: an exposed kong (-1) or a pong
     * and its discard; mode 49, it is next: a chow and its discard. A kong must leave the hand no
     * further from complete, a pong or chow must bring it nearer; no claim returns -1 with the
     * hand unchanged. lastMeld is the meld declared, 0 none.
     */
    static byte chooseTile(BattleCalc slot, byte card, int mode) {
        long[] b = slot.bits;
        int s = card >> 4;
        int r = card & 15;
        long old = b[s];
        lastMeld = 0;
        if (mode == 2) {
            b[s] = CardLogic.addCard(old, card);
            byte d = discard(b);
            int best = score >> 6;
            long kongs = CardLogic.evaluate(slot);
            int adds = CardLogic.evaluateWith(slot, card);
            for (int i = 1; i <= slot.count; i++) {
                if ((adds >> i & 1) != 0) {
                    kongs |= 1L << (slot.codes[i] & 0x3F);
                }
            }
            // Only a kong of the tile drawn: GameCanvas shows that tile and offers it to be robbed.
            if ((kongs >> card & 1) != 0) {
                boolean four = CardLogic.field(b, card) == 15;
                b[s] = CardLogic.removeTiles(b[s], (four ? 15L : 1L) << (r << 2));
                if (weigh(b) <= best) {
                    return meld(slot, (four ? 0xB00 : 0x300) | card, (byte) -1);
                }
                b[s] = CardLogic.addCard(old, card);
            }
            b[d >> 4] = CardLogic.removeCard(b[d >> 4], d);
            return d;
        }
        int base = weigh(b);
        if (mode == 33) {
            int f = CardLogic.field(b, card);
            if (f == 7) {
                b[s] = CardLogic.removeTiles(old, 7L << (r << 2));
                if (weigh(b) <= base) {
                    return meld(slot, 0x300 | card, (byte) -1);
                }
            }
            if (f > 2) {
                b[s] = CardLogic.removeTiles(old, 3L << (r << 2));
                byte d = discard(b);
                if (score >> 6 < base) {
                    return meld(slot, 0x200 | card, d);
                }
            }
        } else if (s < 3) {
            // The run that leaves the best discard, if it brings the hand nearer to complete
            int v = CardLogic.chowStarts(old, r);
            int best = base << 6;
            int start = 0;
            for (int i = 1; i < 8; i++) {
                if ((v >> i & 1) != 0) {
                    b[s] = CardLogic.removeTiles(old, 273L << (i << 2) & ~(15L << (r << 2)));
                    discard(b);
                    if (score < best) {
                        best = score;
                        start = i;
                    }
                }
            }
            if (start > 0) {
                b[s] = CardLogic.removeTiles(old, 273L << (start << 2) & ~(15L << (r << 2)));
                return meld(slot, 0x100 | s << 4 | start, discard(b));
            }
        }
        b[s] = old;
        return -1;
    }

    /**
     * Lays meld code (an added kong replaces its pong) and takes discard d out of the hand, or for
     * a kong (d -1) has the next draw take the replacement tile. Returns d.
     */
    private static byte meld(BattleCalc slot, int code, byte d) {
        int i = slot.count;
        // 0x300 | t ^ 0x100 is t's pong; no other code can match
        while (i > 0 && slot.codes[i] != (code ^ 0x100)) {
            i--;
        }
        slot.codes[i > 0 ? i : ++slot.count] = lastMeld = code;
        if (d < 0) {
            CardLogic.drawFromFront = false;
        } else {
            slot.bits[d >> 4] = CardLogic.removeCard(slot.bits[d >> 4], d);
        }
        return d;
    }

    /**
     * The least useful tile of b: the one whose discard leaves the hand nearest to complete, then
     * the one with the lowest keep value (isolated honours, then isolated terminals, first). Sets
     * score.
     */
    private static byte discard(long[] b) {
        byte d = 0;
        score = 1 << 30;
        for (int t = 1; t < 56; t++) {
            int f = CardLogic.field(b, t);
            if (f != 0) {
                int keep = f >> 1;
                if (t < 48) {
                    keep += (t & 15) % 8 == 1 ? 0 : 1;
                    for (int j = -2; j <= 2; j++) {
                        if (CardLogic.field(b, t + j) != 0) {
                            keep += 3 - Math.abs(j);
                        }
                    }
                }
                b[t >> 4] = CardLogic.removeCard(b[t >> 4], t);
                int v = weigh(b) << 6 | keep;
                b[t >> 4] = CardLogic.addCard(b[t >> 4], t);
                if (v < score) {
                    score = v;
                    d = (byte) t;
                }
            }
        }
        return d;
    }

    /**
     * How far concealed tiles b are from complete, a shanten count: twice the sets still needed,
     * less two a set, one a partial set and one for a pair; -1 complete, 0 ready. A full hand is
     * also weighed as seven pairs.
     */
    private static int weigh(long[] b) {
        int total = CardLogic.fill(b, n);
        need = total / 3;
        top = 0;
        search(0, 0, 0, 0, total);
        int v = 2 * need - top;
        if (total > 12) {
            int pairs = 0;
            for (int t = 0; t < 56; t++) {
                pairs += n[t] >> 1;
            }
            v = Math.min(v, 6 - pairs);
        }
        return v;
    }

    /**
     * Raises top to the best 2 * sets + partial sets (no more than need counted) + pair over the
     * ways the counts n from code i on (rem tiles) split: the lowest tile goes into each shape in
     * turn, a branch that cannot beat top (at most 2 a 3 tiles) is cut.
     */
    private static void search(int i, int sets, int parts, int pair, int rem) {
        while (i < 56 && n[i] == 0) {
            i++;
        }
        int v = 2 * sets + Math.min(parts, need - sets) + pair;
        top = Math.max(top, v);
        if (i == 56 || v + 2 * rem / 3 <= top) {
            return;
        }
        for (int k = 0; k < 7; k++) {
            int[] shape = SHAPES[k];
            // runs and partial runs in number suits only; partial sets only while they count
            boolean ok = (k != 2 || pair == 0) && (k < 3 || k > 5 || sets + parts < need)
                    && (i < 48 || shape[shape.length - 1] == 0);
            for (int j = 0; j < shape.length; j++) {
                ok &= --n[i + shape[j]] >= 0;
            }
            if (ok) {
                search(i, sets + (k < 2 ? 1 : 0), parts + (k > 2 && k < 6 ? 1 : 0), k == 2 ? 1 : pair,
                        rem - shape.length);
            }
            for (int j = 0; j < shape.length; j++) {
                n[i + shape[j]]++;
            }
        }
    }
}
