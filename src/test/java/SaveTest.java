import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The record store "mjc2_ac" keeps the game, the wind and the hints shown. */
public class SaveTest {
    private static byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("mjc2_ac", false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    @Test
    public void savedGameAndHintsReachTheRecordStore() throws Exception {
        Phone.saveDay();
        byte[] saved = record();
        assertEquals("1 0 1 9 100", saved[1] + " " + saved[2] + " " + saved[3] + " " + saved[5] + " " + saved[7]);
        Phone.press(-2, 5);
        Phone.press(-5);
        Phone.waitState(97);
        Phone.press(-6);
        Phone.waitState(1);
        Phone.press(-2);
        Phone.press(-5);
        // the first hint, shown on the player's first turn, is marked in the store at once
        Phone.waitFor("the first hint stored", () -> {
            if (Phone.state() == 34 || Phone.state() == 39) {
                Phone.press(-7);
            }
            return (record()[39] & 1) == 1;
        });
    }
}
