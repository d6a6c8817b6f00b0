package GarraRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: 继续游戏 lists the saved games in save1..save4, refuses an empty slot, goes back to the
 *  title, and loads a chosen game onto its map at its saved cell. */
public class ContinueTest extends GameHarness {
    /** Makes a save the way the game does: the save record, the map loaded, ResourceManager.saveGame. */
    static void save(String slot, int place, int col, int row, int level) throws Exception {
        Object rm = cls("ResourceManager");
        call(rm, "loadSave", "new");
        Object p = player();
        set(p, "place", place);
        set(p, "mapX", col);
        set(p, "mapY", row);
        set(p, "level", (byte) level);
        call(stat("GameHost", "gameScene"), "loadMap", true);
        assertEquals(Boolean.TRUE, call(rm, "saveGame", slot));
    }

    static String slot(Object slots, String key) throws Exception {
        return (String) ((Object[]) call(slots, "getText", key))[0];
    }

    static String list() throws Exception {
        return get(screen(), "tag") + " " + call(screen(), "getSelected");
    }

    @Test
    public void continueListsLoadsAndGoesBack() throws Exception {
        boot();
        save("save1", 1, 6, 5, 1);
        save("save2", 4, 7, 10, 2);
        Object title = screen();
        Object music = stat("GameHost", "music");
        key(-2);
        key(-2);
        key(-6);
        waitScreen("ItemList");
        assertEquals("list 0", list());
        Object slots = get(get(screen(), "listener"), "saveSlots");
        assertEquals("菲利克 1", slot(slots, "save1a"));
        assertEquals("千帆镇", slot(slots, "save1b"));
        assertEquals("菲利克 2", slot(slots, "save2a"));
        assertEquals("圣山", slot(slots, "save2b"));
        assertEquals("", slot(slots, "save3a"));
        // slot 3 is empty: confirm does nothing
        key(-2);
        key(-2);
        key(-6);
        assertEquals("list 2", list());
        // back: the title menu again, animating, with its music
        key(-7);
        assertTrue(screen() == title);
        assertEquals(1, num(title, "state"));
        assertEquals(Boolean.TRUE, get(music, "enabled"));
        int x = num(title, "groundX");
        Thread.sleep(300);
        assertTrue(num(title, "groundX") != x);
        // again, slot 2, yes/no box (right = no, left = yes), yes loads map 4 at (7,10)
        key(-6);
        waitScreen("ItemList");
        key(-2);
        key(-6);
        assertEquals("confirm 0", list());
        key(-4);
        assertEquals("confirm 1", list());
        key(-3);
        key(-6);
        waitScreen("MapScreen");
        assertEquals(4, num(player(), "place"));
        assertEquals(2, num(player(), "level"));
        assertEquals(7, ((Number) call(screen(), "getTileX")).intValue());
        assertEquals(10, ((Number) call(screen(), "getTileY")).intValue());
    }
}
