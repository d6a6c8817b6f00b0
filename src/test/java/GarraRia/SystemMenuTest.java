/*
 * Drives the system entry of the main menu through the save/load screen: saves to slot 2, finds
 * slot 1 refused for loading because it is empty, views help and pages the walkthrough forward and
 * back. It then walks away from the saved spot, loads slot 2, and checks that the hero's tile is
 * back at (4, 9) before walking on.
 */
package GarraRia;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 15: 系统 saves to slot 2, refuses an empty slot, shows help and the paged walkthrough, loads slot 2. */
public class SystemMenuTest extends MenuHarness {
    @Test
    public void saveAndLoadSlotTwo() throws Exception {
        newGame();
        mainMenu();
        choose(4);
        assertEquals("menu", focus());
        // The save/load screen is the listener of the shown menu; its saveSlots and
        // backgroundPanel fields are read below.
        Object screen = get(screen(), "listener");
        key(-6);
        assertEquals("list", focus());
        key(-2);
        key(-6);
        assertEquals("confirm", focus());
        key(-6);
        assertEquals("list", focus());
        Object slots = get(screen, "saveSlots");
        // After the save, slot 2 shows the name with level 1 and the place, while slot 1 stays
        // blank.
        assertEquals("菲利克 1", text(slots, "save2a"));
        assertEquals("千帆镇", text(slots, "save2b"));
        assertEquals("", text(slots, "save1a"));

        key(-7);
        key(-2);
        key(-6);
        key(-1);
        key(-6);
        assertEquals("an empty slot is not loaded", "list", focus());
        key(-7);
        key(-2);
        key(-6);
        waitScreen("StorySceneF");
        key(-6);
        assertEquals("menu", focus());
        key(-2);
        key(-6);
        assertTrue(isScreen("SaveLoadScreen"));
        Object guide = get(screen, "backgroundPanel");
        assertEquals(0, num(guide, "pageStart"));
        key(-2);
        int second = num(guide, "pageStart");
        assertTrue(second > 0);
        key(-2);
        assertTrue(num(guide, "pageStart") > second);
        // -1 pages back from the third page to exactly the second page's start.
        key(-1);
        assertEquals(second, num(guide, "pageStart"));
        key(-7);
        assertEquals("menu", focus());
        key(-7);
        waitScreen("MainMenu");
        key(-7);
        waitScreen("MapScreen");

        go(true, 6);
        go(false, 10);
        mainMenu();
        choose(4);
        key(-2);
        key(-6);
        key(-2);
        key(-6);
        key(-6);
        waitScreen("MapScreen");
        // Loading slot 2 undoes the walk, putting the hero back on the tile saved earlier.
        assertEquals(4, tile("X"));
        assertEquals(9, tile("Y"));
        go(true, 5);
    }
}
