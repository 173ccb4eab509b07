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

    // ---- PLAY: wall, deal, draw, hands, claims (issue 5) ----

    static int turn;
    static int dealer;
    static int windDir;
    static int claimant;
    static int wallStart;
    static int wallEnd;
    static int claimMask;
    static int matchFlags;
    static byte drawnCard;
    static int drawnSuit;
    static int drawnRank;
    static byte[] handCards = new byte[14];
    static int handSize;
    static byte[] wall = new byte[148];
    static byte[] discards = new byte[136];
    static byte[] discardInfo = new byte[136];
    static int discardCount;
    static long[] owned = new long[4];
    static boolean pendingFlag;

    static long addCard(long bits, int card) {
        return bits;
    }

    static long removeCard(long bits, int card) {
        return bits;
    }

    static long orBits(long bits, long mask) {
        return bits;
    }

    static void unpack(long[] bits) {
    }

    static long packSuit(long bits, int suit) {
        return 0L;
    }

    static int randomBit(long mask, int from, int to) {
        return from;
    }

    static int countTiles(long bits, int rank) {
        return 0;
    }

    static void shuffle() {
    }

    static void deal(BattleCalc[] slots, int dealer, String pattern, int seat) {
    }

    static void setTargetCard(byte card) {
    }

    static void checkMatch(long[] bits, int card, int mask) {
        matchFlags = 0;
    }

    static boolean isReady(long[] bits, boolean concealed) {
        return false;
    }

    static long evaluate(BattleCalc slot) {
        return 0L;
    }

    static int evaluateWith(BattleCalc slot, int card) {
        return 0;
    }

    static int chowCount(int claimValue) {
        return 0;
    }

    static int firstChow(int claimValue) {
        return 0;
    }

    static int kongCount(long bitmask) {
        return 0;
    }

    static int firstKong(long bitmask) {
        return 0;
    }

    // ---- DRAWING (issue 5) ----

    static void setTileImages(Image glyphs, Image tiles, int glyphW, int glyphH, int tileW, int tileH, int glyphX, int glyphY) {
    }

    static void drawTile(int card, int x, int y, boolean highlight) {
    }

    static void drawMeld(Graphics g, int code, int x, int y, boolean reveal) {
    }

    static void drawHand(Graphics g, byte[] cards, int count, int cursor, int upperX, int lowerX, int upperY, int lowerY) {
    }

    // ---- SCORING: prepareClaim and the 80 fans (issue 6) ----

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

    static void prepareClaim(BattleCalc slot, int card, int mode) {
    }
}
