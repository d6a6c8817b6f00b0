/*
 * Walks to the shop NPC and works its shop from start to end: buys the first stock entry, fails to
 * buy the sword at row 5 and sees a message, then sells the one item the sell list offers and
 * leaves. It ends by checking that the NPC's script carries on in a TextPanel and walking back.
 */
package GarraRia;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 16: the shop NPC's script opens the shop: buy, refused when too poor, sell at half price, back to the script. */
public class ShopTest extends MenuHarness {
    @Test
    public void buyAndSellAtTheShop() throws Exception {
        newGame();
        Object h = player();
        // Item 4097 is given only to show that the sell list leaves it out: after selling, it is
        // still held once.
        call(h, "addItem", 4097, 1);
        go(false, 7);
        push(-4);
        confirmUntil("ItemList");
        assertEquals("menu", focus());
        key(-6);
        assertEquals("item", focus());
        assertEquals("草药", row("itemList", 0));
        key(-6);
        assertEquals("confirm", focus());
        key(-6);
        assertEquals(980, num(h, "money"));
        assertEquals(1, held(1025));

        // Five downward presses move to row 5, the sword, which is refused with money and holdings
        // unchanged.
        for (int i = 0; i < 5; i++) {
            key(-2);
        }
        assertEquals("铁剑", row("itemList", 5));
        key(-6);
        key(-6);
        message();
        assertEquals(980, num(h, "money"));
        assertEquals(0, held(514));

        // -7 backs out of the stock list, -2 moves to the second menu entry and -6 opens the sell
        // list, which holds just the herb.
        key(-7);
        key(-2);
        key(-6);
        assertEquals(1, count("itemList"));
        assertEquals("草药", row("itemList", 0));
        key(-6);
        key(-6);
        assertEquals(990, num(h, "money"));
        assertEquals(0, held(1025));
        assertEquals(1, held(4097));

        // Two backs leave the shop, and the script goes on to its next text.
        key(-7);
        key(-7);
        assertTrue("the NPC's script goes on", isScreen("TextPanel"));
        confirmUntil("MapScreen");
        go(false, 8);
    }
}
