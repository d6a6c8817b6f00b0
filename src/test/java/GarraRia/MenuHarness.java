package GarraRia;

import static org.junit.Assert.assertTrue;

/** Moves for the main-menu jobs (10-16): walking to a cell, the main menu, messages, list rows. */
public abstract class MenuHarness extends GameHarness {
    static int tile(String axis) throws Exception {
        return ((Number) call(stat("GameHost", "gameScene"), "getTile" + axis)).intValue();
    }

    /** Left soft key on the map: the main menu. */
    static Object mainMenu() throws Exception {
        key(-6);
        waitScreen("MainMenu");
        return screen();
    }

    /** Moves the main menu's cursor to the entry (0 道具 .. 4 系统) and opens it. */
    static void choose(int entry) throws Exception {
        Object list = get(screen(), "menu");
        for (int i = (Integer) call(list, "getSelected"); i != entry; i += i < entry ? 1 : -1) {
            key(i < entry ? -2 : -1);
        }
        key(-6);
    }

    static String text(Object panel, String tag) throws Exception {
        return (String) ((Object[]) call(panel, "getText", tag))[0];
    }

    /** The label of a row of the list field of the screen's listener (ShopScreen, EquipMenu). */
    static String row(String list, int i) throws Exception {
        return (String) ((Object[]) call(get(get(screen(), "listener"), list), "getItem", i))[0];
    }

    static int count(String list) throws Exception {
        return (Integer) call(get(get(screen(), "listener"), list), "getCount");
    }

    /** How many of that item the hero holds. */
    static int held(int id) throws Exception {
        for (Object e : (java.util.Vector<?>) get(player(), "items")) {
            if ((Integer) e >> 16 == id) {
                return (Integer) e & 0xffff;
            }
        }
        return 0;
    }

    /** A GameUtil message box is up (it holds the key thread 2 s); waits until it is gone. */
    static void message() throws Exception {
        assertTrue("a message shows", ((Number) stat("GameUtil", "waitStartTime")).longValue() != 0);
        until(4000, () -> ((Number) stat("GameUtil", "waitStartTime")).longValue() == 0);
        Thread.sleep(100);
    }

    /** The tag of the list that takes the keys (ItemList), or the screen's class name. */
    static String focus() throws Exception {
        return isScreen("ItemList") ? (String) get(screen(), "tag") : name(screen());
    }
}
