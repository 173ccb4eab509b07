/**
 * One seat at the table: its concealed tiles, its melds, its discard and its character, and the
 * computer players' choices.
 */
public final class BattleCalc {
    long[] bits = new long[4];
    int[] codes = new int[5];
    int count;
    byte tile = -1;
    boolean done;
    int timer;
    byte state;
    byte pos;
    int wait;
    byte column;
    int drawnCount;
    int col;
    int row;
    int boxX;
    int boxY;

    static int lastCount;

    public BattleCalc(int seat) {
    }

    static byte chooseTile(BattleCalc slot, byte card, int mode) {
        lastCount = 0;
        return -1;
    }
}
