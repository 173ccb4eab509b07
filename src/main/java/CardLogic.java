import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static table logic for one hand. Tiles are codes suit << 4 | rank: suits 0 to 2 ranks 1 to 9,
 * suit 3 ranks 1 to 7 (winds, then dragons). A seat's concealed tiles are a long per suit, one
 * 4-bit field per rank holding the count as that many low bits (two tiles: 3L << (rank << 2)).
 */
public final class CardLogic {

    // ---- PLAY: wall, deal, draw, hands, claims ----

    static int turn;
    static int dealer;
    static int windDir;
    static int claimant;
    /** The next tile drawn is wall[wallStart]; a kong's replacement is wall[wallEnd]. */
    static int wallStart;
    static int wallEnd;
    /** Set by each draw: 0x10 a kong's replacement tile, 8 the wall's last tile. */
    static int drawFlags;
    /**
     * checkMatch's complete shapes: 1 sets and a pair, 2 seven pairs, 4 thirteen orphans, 8
     * knitted singles and honours, 16 a knitted straight with a set and a pair.
     */
    static int matchFlags;
    static byte drawnCard;
    static int drawnSuit;
    static int drawnRank;
    static byte[] handCards = new byte[14];
    static int handSize;
    /** 136 tiles from index 0; the rest stays 0 so state 55 can look 11 tiles past wallStart. */
    static byte[] wall = new byte[148];
    static byte[] discards = new byte[136];
    static byte[] discardInfo = new byte[136];
    static int discardCount;
    static long[] owned = new long[4];
    /** False from a kong until the next draw, which then takes the replacement tile. */
    static boolean drawFromFront;

    /** Tile counts by code of the hand checkMatch tests. */
    private static final int[] n = new int[64];

    /**
     * The field of tile t (a code; bits above 0x3F ignored) in a seat's bits: (1 << count) - 1.
     */
    static int field(long[] bits, int t) {
        return (int) (bits[t >> 4 & 3] >> ((t & 15) << 2)) & 15;
    }

    /**
     * Puts the tile counts of bits into counts by code and returns the number of tiles.
     */
    static int fill(long[] bits, int[] counts) {
        int total = 0;
        for (int t = 0; t < 64; t++) {
            counts[t] = 0;
            for (int f = field(bits, t); f != 0; f >>= 1) {
                counts[t]++;
            }
            total += counts[t];
        }
        return total;
    }

    /**
     * Adds one tile of rank card & 15 (a full code or a bare rank) to a suit's bits.
     */
    static long addCard(long bits, int card) {
        int s = (card & 15) << 2;
        return bits | (bits >> s & 15) + 1 << s;
    }

    /**
     * Takes one tile of rank card & 15 out of a suit's bits.
     */
    static long removeCard(long bits, int card) {
        int s = (card & 15) << 2;
        return bits - ((bits >> s & 15) + 1 >> 1 << s);
    }

    /**
     * Takes out of a suit's bits, rank by rank, as many tiles as mask's field has bits set: a
     * chow's 273L << (start << 2) takes the run out once the claimed tile is added, a pong's
     * 3L << (rank << 2) the two tiles held, an exposed kong's 7L the three held, a concealed
     * kong's 15L the four (the drawn tile added first) and an added kong's 1L the fourth tile.
     */
    static long removeTiles(long bits, long mask) {
        for (int i = 0; i < 64; i++) {
            if ((mask >> i & 1) != 0) {
                bits = removeCard(bits, i >> 2);
            }
        }
        return bits;
    }

    /**
     * Lists the tiles of bits in handCards, sorted by code, and their number in handSize.
     */
    static void unpack(long[] bits) {
        handSize = 0;
        for (int t = 0; t < 64; t++) {
            for (int f = field(bits, t); f != 0; f >>= 1) {
                handCards[handSize++] = (byte) t;
            }
        }
    }

    /**
     * A mask of tile codes: bit suit << 4 | rank set for each rank that a suit's bits hold.
     */
    static long packSuit(long bits, int suit) {
        long m = 0;
        for (int r = 0; r < 16; r++) {
            m |= (bits >> (r << 2) & 1) << (suit << 4 | r);
        }
        return m;
    }

    /**
     * The index of a random one of mask's set bits from index from to index to.
     */
    static int randomBit(long mask, int from, int to) {
        int k = 0;
        for (int i = from; i <= to; i++) {
            k += (int) (mask >> i) & 1;
        }
        k = GameCanvas2.randomInt() % k;
        while ((mask >> from & 1) == 0 || k-- > 0) {
            from++;
        }
        return from;
    }

    /**
     * The chows a suit's bits can make with a tile of rank: bit i (1 to 7) set when the run i,
     * i + 1, i + 2 holds rank and bits hold its other two tiles.
     */
    static int chowStarts(long bits, int rank) {
        int v = 0;
        for (int i = Math.max(1, rank - 2); i <= Math.min(7, rank); i++) {
            long need = 273L << (i << 2) & ~(15L << (rank << 2));
            if ((bits & need) == need) {
                v |= 1 << i;
            }
        }
        return v;
    }

    /**
     * Fills the wall with four of each tile in random order and starts a hand with nothing
     * drawn, discarded or seen.
     */
    static void shuffle() {
        for (int i = 0; i < 136; i++) {
            wall[i] = (byte) ((i >> 2) / 9 << 4 | (i >> 2) % 9 + 1);
        }
        for (int i = 135; i > 0; i--) {
            int j = GameCanvas2.randomInt() % (i + 1);
            byte t = wall[i];
            wall[i] = wall[j];
            wall[j] = t;
        }
        wallStart = 0;
        wallEnd = 135;
        drawnCard = 0;
        discardCount = 0;
        owned = new long[4];
        drawFlags = 0;
        drawFromFront = true;
    }

    /**
     * Deals 13 tiles from the shuffled wall to each seat's bits. A pattern (a tile code + 64 per
     * char) is dealt to seat first, its tiles swapped to the front of the wall. handCards then
     * holds seat 1's hand.
     */
    static void deal(BattleCalc[] slots, int dealer, String pattern, int seat) {
        for (int i = 0; pattern != null && i < pattern.length(); i++) {
            byte t = (byte) (pattern.charAt(i) - 64);
            int k = i;
            while (wall[k] != t) {
                k++;
            }
            wall[k] = wall[i];
            wall[i] = t;
        }
        // 13 tiles each to seat, seat + 1, ... (seat -1: 3, 0, 1, 2)
        for (int i = 0; i < 52; i++) {
            byte t = wall[wallStart++];
            long[] b = slots[seat + i / 13 & 3].bits;
            b[t >> 4] = addCard(b[t >> 4], t);
        }
        unpack(slots[1].bits);
    }

    /**
     * Draws the next tile into drawnCard, drawnSuit and drawnRank: from the wall's front, or its
     * end after a kong. card >= 0 (item 5) makes that tile the one drawn, taken out of the rest
     * of the wall when it is there.
     */
    static void drawNext(byte card) {
        int k = drawFromFront ? wallStart++ : wallEnd--;
        drawFlags = (drawFromFront ? 0 : 0x10) | (wallStart > wallEnd ? 8 : 0);
        drawFromFront = true;
        if (card >= 0) {
            for (int i = wallStart; i <= wallEnd; i++) {
                if (wall[i] == card) {
                    wall[i] = wall[k];
                    break;
                }
            }
            wall[k] = card;
        }
        drawnCard = wall[k];
        drawnSuit = drawnCard >> 4;
        drawnRank = drawnCard & 15;
    }

    /**
     * Sets matchFlags (see there) to the complete shapes of bits, a seat's concealed tiles, plus
     * card, masked by mask: sets and a pair as the melds leave room for, and with no melds the
     * shapes of 14 concealed tiles. None when bits already hold four of card.
     */
    static void checkMatch(long[] bits, int card, int mask) {
        int total = fill(bits, n) + 1;
        int f = 0;
        if (n[card]++ < 4) {
            f = split(0, true) ? 1 : 0;
            if (total == 14) {
                int pairs = 0;
                int orphans = 0;
                boolean single = true;
                for (int t = 0; t < 56; t++) {
                    pairs += n[t] >> 1;
                    single &= n[t] < 2;
                    if (n[t] > 0 && (t > 48 || (t & 15) % 8 == 1)) {
                        orphans++;
                    }
                }
                if (pairs == 7) {
                    f |= 2;
                }
                if (orphans == 13 && pairs == 1) {
                    f |= 4;
                }
                for (int q = 0; q < 6; q++) {
                    // Knitted tiles taken out: singles need no other number tile, the straight
                    // all nine and a set and a pair in the rest.
                    boolean loose = single;
                    boolean straight = true;
                    for (int t = 0; t < 48; t++) {
                        if (!knit(q, t)) {
                            loose &= n[t] == 0;
                        } else if (--n[t] < 0) {
                            straight = false;
                        }
                    }
                    if (loose) {
                        f |= 8;
                    }
                    if (straight && split(0, true)) {
                        f |= 16;
                    }
                    for (int t = 0; t < 48; t++) {
                        if (knit(q, t)) {
                            n[t]++;
                        }
                    }
                }
            }
        }
        matchFlags = f & mask;
    }

    /**
     * True when number tile t belongs to knitted straight q (0 to 5): 147, 258 and 369 in the
     * three suits, the suits in q's order.
     */
    private static boolean knit(int q, int t) {
        int r = t & 15;
        return r > 0 && r < 10 && (r - 1) % 3 == (q % 3 + (t >> 4) * (1 + q / 3)) % 3;
    }

    /**
     * True when the counts n from code i on split into sets, plus one pair when pair is true.
     */
    private static boolean split(int i, boolean pair) {
        while (i < 56 && n[i] == 0) {
            i++;
        }
        if (i == 56) {
            return !pair;
        }
        boolean ok = false;
        if (n[i] > 2) {
            n[i] -= 3;
            ok = split(i, pair);
            n[i] += 3;
        }
        if (!ok && pair && n[i] > 1) {
            n[i] -= 2;
            ok = split(i, false);
            n[i] += 2;
        }
        if (!ok && i < 48 && n[i + 1] > 0 && n[i + 2] > 0) {
            n[i]--;
            n[i + 1]--;
            n[i + 2]--;
            ok = split(i, pair);
            n[i]++;
            n[i + 1]++;
            n[i + 2]++;
        }
        return ok;
    }

    /**
     * True when some tile would complete bits; the shapes with no melds only when concealed.
     */
    static boolean isReady(long[] bits, boolean concealed) {
        for (int t = 1; t < 56; t++) {
            checkMatch(bits, t, concealed ? 31 : 1);
            if (matchFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The concealed kongs slot can declare: bit t set for each tile code t its bits hold four
     * of. None once the wall is empty, with no replacement tile left.
     */
    static long evaluate(BattleCalc slot) {
        long m = 0;
        for (int t = 0; t < 64; t++) {
            if (field(slot.bits, t) == 15) {
                m |= 1L << t;
            }
        }
        return wallStart > wallEnd ? 0 : m;
    }

    /**
     * The pongs slot can add to: bit i (1 to count) set when codes[i] is a pong of a tile its
     * bits hold (the caller has put the drawn card in already). None once the wall is empty.
     */
    static int evaluateWith(BattleCalc slot, int card) {
        int m = 0;
        for (int i = 1; i <= slot.count; i++) {
            if (slot.codes[i] >> 8 == 2 && field(slot.bits, slot.codes[i]) != 0) {
                m |= 1 << i;
            }
        }
        return wallStart > wallEnd ? 0 : m;
    }

    /**
     * The number of runs a claimValue offers.
     */
    static int chowCount(int claimValue) {
        return kongCount(claimValue);
    }

    /**
     * The start rank of claimValue's lowest run.
     */
    static int firstChow(int claimValue) {
        return firstKong(claimValue);
    }

    /**
     * The number of set bits of bitmask.
     */
    static int kongCount(long bitmask) {
        int c = 0;
        for (; bitmask != 0; bitmask &= bitmask - 1) {
            c++;
        }
        return c;
    }

    /**
     * The index of bitmask's lowest set bit (bitmask not 0).
     */
    static int firstKong(long bitmask) {
        int i = 0;
        while ((bitmask >> i & 1) == 0) {
            i++;
        }
        return i;
    }

    // ---- DRAWING ----

    private static Image glyphImage;
    private static Image tileImage;
    private static int glyphWidth;
    private static int glyphHeight;
    private static int tileWidth;
    private static int tileHeight;
    private static int glyphLeft;
    private static int glyphTop;

    /**
     * Sets the images the drawing uses: tiles, a strip of three tileW x tileH cells (face up,
     * highlighted, face down), and glyphs, glyphW x glyphH cells (column rank - 1, row suit)
     * drawn at (glyphX, glyphY) on a tile.
     */
    static void setTileImages(Image glyphs, Image tiles, int glyphW, int glyphH, int tileW, int tileH, int glyphX, int glyphY) {
        glyphImage = glyphs;
        tileImage = tiles;
        glyphWidth = glyphW;
        glyphHeight = glyphH;
        tileWidth = tileW;
        tileHeight = tileH;
        glyphLeft = glyphX;
        glyphTop = glyphY;
    }

    /**
     * Draws tile card at (x, y), face down when card <= 0.
     */
    static void drawTile(int card, int x, int y, boolean highlight) {
        GameCanvas2.drawSprite(tileImage, x, y, (card <= 0 ? 2 : highlight ? 1 : 0) * tileWidth, 0,
                tileWidth, tileHeight);
        if (card > 0) {
            GameCanvas2.drawSprite(glyphImage, x + glyphLeft, y + glyphTop, ((card & 15) - 1) * glyphWidth,
                    (card >> 4) * glyphHeight, glyphWidth, glyphHeight);
        }
    }

    /**
     * Draws a meld code from (x, y): three tiles side by side (a chow's run, a pong), a kong's
     * fourth raised over the middle one, two tiles for a won hand's pair (0x400). A concealed
     * kong shows face down unless reveal.
     */
    static void drawMeld(Graphics g, int code, int x, int y, boolean reveal) {
        int t = code >> 8 == 0xB && !reveal ? 0 : code & 0xFF;
        for (int i = 0; i < (code >> 8 == 4 ? 2 : 3); i++) {
            drawTile(code >> 8 == 1 ? t + i : t, x + i * tileWidth, y, false);
        }
        if ((code & 0x300) == 0x300) {
            drawTile(t, x + tileWidth, y - tileHeight / 4, false);
        }
    }

    /**
     * Draws count cards as state 58 lays them out: 0 to 6 in the lower row, 7 on in the upper
     * one, each row moved right by the tiles it lacks; the one at cursor highlighted.
     */
    static void drawHand(Graphics g, byte[] cards, int count, int cursor, int upperX, int lowerX, int upperY, int lowerY) {
        for (int i = 0; i < count; i++) {
            int x = i < 7 ? lowerX + (i + Math.max(0, 7 - count)) * tileWidth
                    : upperX + (i - 7 + Math.max(0, 13 - count)) * tileWidth;
            drawTile(cards[i], x, i < 7 ? lowerY : upperY, i == cursor);
        }
    }

    // ---- SCORING: scoreHand and the 80 fans ----

    static byte[] fanTable;
    static int discarder;
    static int winTile;
    static int layoutMode;
    static int[] melds = new int[5];
    static long[] handTiles = new long[4];
    static int[] fanCounts = new int[81];
    static int fanLines;
    static int totalFan;

    /**
     * Reads CardLogic's frame of /r: fanTable, 80 rows of 81 bytes.
     */
    static void load(DataInputStream in) throws IOException {
        fanTable = new byte[80 * 81];
        in.readFully(fanTable);
    }

    /** The winning seat and its mode bits while scoreHand runs. */
    private static BattleCalc seat;
    private static int how;
    /** The concealed tiles and the tile tried, a count per code. */
    private static int[] held = new int[64];
    /**
     * The arrangement being tried: sets[0..3] meld codes (the seat's melds first; 0 for the three
     * sets a knitted straight stands for) and the pair's tile.
     */
    private static int[] sets = new int[4];
    private static int pair;
    /** Per suit, the ranks of the knitted straight being tried: 0x92 (1 4 7), 0x124, 0x248. */
    private static int[] knitted = new int[4];
    /** Per suit (3: winds and dragons), a bit per rank found anywhere in the hand. */
    private static int[] ranks = new int[4];
    /** The fans that hold in every arrangement, and those of the arrangement being scored. */
    private static int[] baseFans = new int[81];
    private static int[] fans = new int[81];
    private static int best;
    /** True while other tiles are tried, to learn whether the hand waited on one tile only. */
    private static boolean probing;
    private static boolean oneWait;

    /**
     * Scores a won hand: card, the winning tile, is not in slot.bits; mode bits 1 won on a discard,
     * 2 self-drawn, 4 robbing a kong, 8 the wall's last tile, 0x10 drawn after a kong. Of every
     * arrangement the best total is kept. The dealer is East and play runs seat, seat - 1, ..., so
     * the seat wind is (dealer - claimant) & 3 (0 East .. 3 North); the round wind is windDir.
     * Suit 1 is dots and suit 2 bamboo (for 推不倒 and 绿一色).
     */
    static void scoreHand(BattleCalc slot, int card, int mode) {
        discarder = (mode & 2) != 0 ? claimant : turn;
        winTile = card;
        seat = slot;
        how = mode;
        fill(slot.bits, held);
        int meldCount = slot.count;
        int opened = 0;
        int[] all = new int[64];
        int[] shown = new int[64];
        for (int i = 0; i < meldCount; i++) {
            int c = sets[i] = slot.codes[i + 1];
            addMeld(all, c);
            if (c >> 8 != 0xB) {
                addMeld(shown, c);
                opened++;
            }
        }
        probing = oneWait = true;
        for (int t = 1; t < 0x38; t++) {
            if (t != card && (t & 15) != 0 && (t & 15) < (t < 0x30 ? 10 : 8) && held[t] < 4) {
                held[t]++;
                best = -1;
                arrange();
                oneWait &= best < 0;
                held[t]--;
            }
        }
        probing = false;
        held[card]++;
        // 和绝张: the other three in sight, in unclaimed discards (less the winning one) or melds.
        int seen = shown[card] - ((mode & 6) == 0 ? 1 : 0);
        for (int i = 0; i < discardCount; i++) {
            if (discards[i] == card && (discardInfo[i] & 0x40) == 0) {
                seen++;
            }
        }
        for (int f = 0; f < 81; f++) {
            fans[f] = 0;
        }
        for (int s = 0; s < 4; s++) {
            ranks[s] = 0;
            handTiles[s] = 0;
        }
        // the whole hand, a kong as three tiles (handCards holds 14), and 四归一 (not a kong)
        for (int t = 1; t < 0x38; t++) {
            all[t] += held[t];
            if (all[t] > 0) {
                ranks[t >> 4] |= 1 << (t & 15);
            }
            on(64, all[t] == 4);
            handTiles[t >> 4] |= (long) ((1 << all[t]) - 1) << ((t & 15) << 2);
        }
        int num = ranks[0] | ranks[1] | ranks[2];
        int h = ranks[3];
        int suits = (ranks[0] != 0 ? 1 : 0) + (ranks[1] != 0 ? 1 : 0) + (ranks[2] != 0 ? 1 : 0);
        boolean self = (mode & 2) != 0;
        // bamboo 2 3 4 6 8 and green
        on(3, (ranks[0] | ranks[1] | ranks[2] & ~0x15C | h & ~0x40) == 0);
        on(4, meldCount == 0 && card < 0x30 && slot.bits[card >> 4] == 0x7111111170L);
        on(8, h == 0 && (num & ~0x202) == 0);
        on(11, num == 0);
        on(18, (num & ~0x202) == 0);
        on(22, suits == 1 && h == 0);
        on(25, h == 0 && (num & ~0x380) == 0);
        on(26, h == 0 && (num & ~0x70) == 0);
        on(27, h == 0 && (num & ~0xE) == 0);
        on(36, h == 0 && (num & ~0x3C0) == 0);
        on(37, h == 0 && (num & ~0x1E) == 0);
        // dots 1 2 3 4 5 8 9, bamboo 2 4 5 6 8 9 and white
        on(40, (ranks[0] | ranks[1] & ~0x33E | ranks[2] & ~0x374 | h & ~0x80) == 0);
        on(44, self && (mode & 8) != 0);
        on(45, !self && (mode & 8) != 0);
        on(46, (mode & 0x10) != 0);
        on(47, (mode & 4) != 0);
        on(49, suits == 1 && h != 0);
        on(51, suits == 3 && (h & 0x1E) != 0 && (h & 0xE0) != 0);
        on(52, opened == 4 && !self);
        on(56, opened == 0 && self);
        on(58, seen > 2);
        on(62, opened == 0 && !self);
        on(68, h == 0 && (num & 0x202) == 0);
        on(75, suits == 2);
        on(76, h == 0);
        on(80, self);
        System.arraycopy(fans, 0, baseFans, 0, 81);
        best = -1;
        arrange();
        fanLines = 0;
        for (int f = 1; f <= 80; f++) {
            if (fanCounts[f] > 0) {
                fanLines++;
            }
        }
    }

    /**
     * Scores every arrangement of held with the seat's melds: four sets and a pair and, with at
     * most one meld, a knitted straight with a set and a pair, knitted singles and honours (form
     * 4), seven pairs (2) and thirteen orphans (3).
     */
    private static void arrange() {
        int meldCount = seat.count;
        tryPairs(meldCount, 0);
        if (meldCount < 2) {
            for (int a = 0; a < 3; a++) {
                for (int b = 0; b < 3; b++) {
                    if (a != b) {
                        knitted[a] = 0x92;
                        knitted[b] = 0x124;
                        knitted[3 - a - b] = 0x248;
                        int in = 0;
                        int out = 0;
                        for (int t = 1; t < 0x38; t++) {
                            if (held[t] > 0) {
                                if ((knitted[t >> 4] >> (t & 15) & 1) != 0) {
                                    in++;
                                } else if (t < 0x30) {
                                    out++;
                                }
                                out += held[t] - 1;
                            }
                        }
                        if (meldCount + out == 0) {
                            score(4);
                        }
                        if (in == 9) {
                            takeKnit(-1);
                            sets[meldCount] = sets[meldCount + 1] = sets[meldCount + 2] = 0;
                            tryPairs(meldCount + 3, 1);
                            takeKnit(1);
                        }
                    }
                }
            }
        }
        if (meldCount == 0) {
            int odd = 0;
            int orphans = 0;
            for (int t = 1; t < 0x38; t++) {
                odd |= held[t] & 1;
                // 1 for each terminal or honour held, too many for any other tile
                if (held[t] > 0) {
                    orphans += t > 0x30 || (t & 15) % 8 == 1 ? 1 : 14;
                }
            }
            if (odd == 0) {
                score(2);
            }
            if (orphans == 13) {
                score(3);
            }
        }
    }

    /** Takes the knitted straight's nine tiles out of held (d = -1) or puts them back (1). */
    private static void takeKnit(int d) {
        for (int t = 1; t < 0x30; t++) {
            held[t] += (knitted[t >> 4] >> (t & 15) & 1) * d;
        }
    }

    /** Tries each pair, then sets[k..3] from the tiles left. */
    private static void tryPairs(int k, int form) {
        for (int t = 1; t < 0x38; t++) {
            if (held[t] > 1) {
                held[t] -= 2;
                pair = t;
                trySets(k, form);
                held[t] += 2;
            }
        }
    }

    /** Makes sets[k] a pong and then a chow of the lowest tile left, scoring each full hand. */
    private static void trySets(int k, int form) {
        if (k == 4) {
            score(form);
            return;
        }
        int t = 1;
        while (held[t] == 0) {
            t++;
        }
        if (held[t] > 2) {
            held[t] -= 3;
            sets[k] = 0x200 | t;
            trySets(k + 1, form);
            held[t] += 3;
        }
        if (t < 0x30 && held[t + 1] > 0 && held[t + 2] > 0) {
            held[t]--;
            held[t + 1]--;
            held[t + 2]--;
            sets[k] = 0x100 | t;
            trySets(k + 1, form);
            held[t]++;
            held[t + 1]++;
            held[t + 2]++;
        }
    }

    /**
     * Scores the arrangement once for each group the winning tile can have completed (w: sets[w],
     * 4 the pair, 5 none of them, in the forms without sets or within the knitted straight) and
     * keeps the best. While probing it only records that the hand is complete.
     */
    private static void score(int form) {
        if (probing) {
            best = 0;
            return;
        }
        for (int w = seat.count; w < 6; w++) {
            int d = w < 4 ? winTile - (sets[w] & 0xFF) : 0;
            if (w < 4 ? form < 2 && sets[w] != 0 && (d == 0 || sets[w] >> 8 == 1 && d > 0 && d < 3)
                    : w == 4 ? form < 2 && pair == winTile
                    : form > 1 || form == 1 && (knitted[winTile >> 4] >> (winTile & 15) & 1) != 0) {
                int total = count(form, w);
                if (total > best) {
                    best = totalFan = total;
                    System.arraycopy(fans, 0, fanCounts, 0, 81);
                    layoutMode = form == 0 ? 1 : 0;
                    melds[0] = 0x400 | pair;
                    System.arraycopy(sets, 0, melds, 1, 4);
                }
            }
        }
    }

    /**
     * Fills fans for the arrangement (form as in arrange, 0 four sets and a pair, 1 a knitted
     * straight with a set and a pair) with the winning tile in group w, drops the fans excluded
     * by a counted one and returns the total; no fan at all gives 无番和.
     */
    private static int count(int form, int w) {
        System.arraycopy(baseFans, 0, fans, 0, 81);
        int num = ranks[0] | ranks[1] | ranks[2];
        on(6, form == 2 && fans[22] > 0 && num == (num & -num) * 0x7F);
        on(7, form == 3);
        on(19, form == 2);
        on(20, form == 4 && ranks[3] == 0xFE);
        on(34, form == 4);
        on(35, form == 1 || form == 4 && num == 0x3FE);
        if (form < 2) {
            int wind = dealer - claimant & 3;
            int[] chows = new int[4];
            int[] pongs = new int[3];
            int nc = 0;
            int np = 0;
            int hidden = 0;
            int dragons = 0;
            int winds = 0;
            int ends = 0;
            int fives = 0;
            for (int i = 0; i < 4; i++) {
                int c = sets[i];
                int t = c & 0xFF;
                int r = t & 15;
                if (c >> 8 == 1) {
                    chows[nc++] = t;
                    ends += r == 1 || r == 7 ? 1 : 0;
                    fives += r > 2 && r < 6 ? 1 : 0;
                } else if (c != 0) {
                    np++;
                    fans[67] += c >> 8 == 0xB ? 1 : 0;
                    fans[74] += c >> 8 == 3 ? 1 : 0;
                    // a pong from the hand is concealed unless a discard completed it
                    hidden += c >> 8 == 0xB || i >= seat.count && (i != w || (how & 2) != 0) ? 1 : 0;
                    ends += t > 0x30 || r % 8 == 1 ? 1 : 0;
                    fives += t < 0x30 && r == 5 ? 1 : 0;
                    if (t > 0x34) {
                        dragons++;
                    } else if (t > 0x30) {
                        winds++;
                        on(60, r == windDir + 1);
                        on(61, r == wind + 1);
                        on(73, r != windDir + 1 && r != wind + 1);
                    } else {
                        pongs[t >> 4] |= 1 << r;
                        on(73, r % 8 == 1);
                    }
                }
            }
            int kongs = fans[67] + fans[74];
            on(1, winds == 4);
            on(2, dragons == 3);
            on(5, kongs == 4);
            on(9, winds == 3 && pair > 0x30 && pair < 0x35);
            on(10, dragons == 2 && pair > 0x34);
            on(12, hidden == 4);
            on(17, kongs > 2);
            on(21, np == 4 && ranks[3] == 0 && (num & ~0x154) == 0);
            on(31, form == 0 && fives == 4 && pair < 0x30 && (pair & 15) == 5);
            on(33, hidden > 2);
            on(38, winds > 2);
            on(48, np == 4);
            on(53, fans[67] > 1);
            on(54, dragons > 1);
            on(55, form == 0 && ends == 4 && (pair > 0x30 || (pair & 15) % 8 == 1));
            on(57, fans[74] > 1);
            on(59, dragons > 0);
            on(63, np == 0 && pair < 0x30);
            on(66, hidden > 1);
            int three = 0;
            int four = 0;
            int mixed = 0;
            for (int s = 0; s < 3; s++) {
                int p = pongs[s];
                int a = pongs[(s + 1) % 3];
                int b = pongs[(s + 2) % 3];
                three |= p & p >> 1 & p >> 2;
                four |= p & p >> 1 & p >> 2 & p >> 3;
                mixed |= p & (a >> 1 & b >> 2 | b >> 1 & a >> 2);
            }
            on(15, four != 0);
            on(24, three != 0);
            on(32, (pongs[0] & pongs[1] & pongs[2]) != 0);
            on(42, mixed != 0);
            on(65, (pongs[0] & pongs[1] | pongs[0] & pongs[2] | pongs[1] & pongs[2]) != 0);
            for (int i = 1; i < nc; i++) {
                for (int j = i; j > 0 && chows[j - 1] > chows[j]; j--) {
                    int c = chows[j];
                    chows[j] = chows[j - 1];
                    chows[j - 1] = c;
                }
            }
            if (nc == 4) {
                int a = chows[0];
                int b = chows[1];
                int c = chows[2];
                int e = chows[3];
                on(13, a == b && c == e && c - a == 6 && (a & 15) == 1 && pair == a + 4);
                on(14, a == e);
                on(16, a >> 4 == e >> 4 && b - a > 0 && b - a < 3 && c - b == b - a && e - c == b - a);
                on(29, (a & 15) == 1 && b - a == 6 && (c & 15) == 1 && e - c == 6
                        && pair == ((3 - (a >> 4) - (c >> 4)) << 4 | 5));
            }
            // Chows combined into a fan share a group; a pair fan only joins two groups, so each
            // chow combines once more at most (一般高 喜相逢 连六 老少副).
            int[] group = {0, 1, 2, 3};
            for (int i = 0; i < nc; i++) {
                for (int j = i + 1; j < nc; j++) {
                    for (int k = j + 1; k < nc; k++) {
                        int a = chows[i];
                        int b = chows[j];
                        int c = chows[k];
                        int m = 1 << (a & 15) | 1 << (b & 15) | 1 << (c & 15);
                        int f = a >> 4 == c >> 4
                                ? a == c ? 23 : b > a && b - a < 3 && c - b == b - a ? 30 : m == 0x92 ? 28 : 0
                                : a >> 4 == b >> 4 || b >> 4 == c >> 4 ? 0
                                : m == 0x92 ? 39 : (m & m - 1) == 0 ? 41 : m == (m & -m) * 7 ? 50 : 0;
                        if (f > 0) {
                            fans[f] = 1;
                            join(group, i, j);
                            join(group, i, k);
                        }
                    }
                }
            }
            for (int f = 69; f < 73; f++) {
                for (int i = 0; i < nc; i++) {
                    for (int j = i + 1; j < nc; j++) {
                        int a = chows[i];
                        int b = chows[j];
                        if (group[i] != group[j] && f == (a == b ? 69 : (a & 15) == (b & 15) ? 70
                                : a >> 4 != b >> 4 ? 0 : b - a == 3 ? 71 : b - a == 6 && (a & 15) == 1 ? 72 : 0)) {
                            fans[f]++;
                            join(group, i, j);
                        }
                    }
                }
            }
            // 边张 嵌张 单钓将 only when no other tile would have completed the hand
            if (oneWait && w < 5) {
                int t = w < 4 ? sets[w] & 0xFF : 0;
                boolean chow = w < 4 && sets[w] >> 8 == 1;
                on(77, chow && (winTile - t == 2 && (t & 15) == 1 || winTile == t && (t & 15) == 7));
                on(78, chow && winTile - t == 1);
                on(79, w == 4);
            }
        }
        for (int f = 1; f <= 80; f++) {
            for (int j = 1; fans[f] > 0 && j <= 80; j++) {
                if (fanTable[(f - 1) * 81 + j] != 0) {
                    fans[j] = 0;
                }
            }
        }
        int total = 0;
        for (int f = 1; f <= 80; f++) {
            total += fanTable[(f - 1) * 81] * fans[f];
        }
        if (total == 0) {
            fans[43] = 1;
            total = fanTable[42 * 81];
        }
        return total;
    }

    /** Counts fan once more when it holds. */
    private static void on(int fan, boolean holds) {
        if (holds) {
            fans[fan]++;
        }
    }

    /** Adds a meld's tiles to counts by code, a kong as three. */
    private static void addMeld(int[] counts, int code) {
        int t = code & 0xFF;
        int step = code >> 8 == 1 ? 1 : 0;
        counts[t]++;
        counts[t + step]++;
        counts[t + step * 2]++;
    }

    /** Puts chow j's group into chow i's. */
    private static void join(int[] group, int i, int j) {
        int from = group[j];
        int to = group[i];
        for (int k = 0; k < 4; k++) {
            if (group[k] == from) {
                group[k] = to;
            }
        }
    }
}
