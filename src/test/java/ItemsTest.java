import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The seven items in a hand (48) and their screens. */
public class ItemsTest {
    /** Opens the item list from the player's turn and picks item. */
    private static void use(int item) throws Exception {
        Phone.myTurn();
        Phone.press(-6);
        Phone.waitState(45);
        Phone.press(-2);
        Phone.press(-5);
        Phone.waitState(48);
        Phone.press(-2, item);
        Phone.press(-5);
    }

    @Test
    public void eachItemOpensItsScreenAndIsSpent() throws Exception {
        Phone.unlockedMode();
        use(3);
        Phone.waitState(32);
        Phone.canvas.keyPressed(55);
        Phone.waitState(52);
        Phone.canvas.keyReleased(55);
        Phone.waitState(32);
        use(6);
        Phone.canvas.keyPressed(57);
        Phone.waitState(55);
        Phone.canvas.keyReleased(57);
        Phone.waitState(32);
        use(4);
        Phone.waitState(54);
        Phone.press(-4);
        Phone.waitState(32);
        assertEquals(4, Phone.game.gameState.slots[0].state);
        use(0);
        Phone.waitState(51);
        Phone.press(-5);
        Phone.waitState(50);
        // a tile still in the wall, to swap for the one under the cursor
        Phone.game.cardValue = CardLogic.wall[CardLogic.wallEnd];
        Phone.press(-5);
        Phone.waitState(58);
        Phone.waitState(32);
        use(1);
        Phone.waitState(51);
        Phone.press(-5);
        Phone.waitState(53);
        Phone.press(-1);
        Phone.waitState(58);
        Phone.waitState(32);
        byte[] counts = Phone.view.itemCounts;
        assertEquals("8 8 9 8 8 9 8", counts[0] + " " + counts[1] + " " + counts[2] + " " + counts[3] + " " + counts[4] + " " + counts[5] + " " + counts[6]);
    }
}
