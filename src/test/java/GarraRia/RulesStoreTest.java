/*
 * Checks ResourceManager against the shipped game data: the flag table, a save and load round trip
 * through a named record store, the default new-game record, pruning of record stores, and the
 * item, map, NPC and string tables loaded at start. start runs newGame once and looks up the two
 * classes every helper goes through, so it must come first. All tests share that one game, so
 * flags and the player changed in one test stay changed for the next; each test uses its own flag
 * ids, and the save test puts the original hero back when it ends.
 */
package GarraRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules beneath saving, loading and map loading (jobs 2, 3, 7, 15): ResourceManager on the shipped data. */
public class RulesStoreTest extends GameHarness {
    /**
     * The game's ResourceManager class, from the harness class loader; its static methods are
     * called with no instance.
     */
    static Class<?> rm;
    /**
     * RecordStore loaded and initialised through the same loader as the game, so the stores listed
     * and deleted here are the ones the game itself writes.
     */
    static Class<?> rs;

    @BeforeClass
    public static void start() throws Exception {
        // Must run before the lookups and any test, so the player, map scene and flag table exist.
        newGame();
        rm = cls("ResourceManager");
        rs = Class.forName("javax.microedition.rms.RecordStore", true, loader);
    }

    static boolean flag(int id) throws Exception {
        // The id is cast to short to match the game method's short parameter.
        return (Boolean) call(rm, "isFlagSet", (short) id);
    }

    static void setFlag(int id, boolean on) throws Exception {
        call(rm, "setFlag", (short) id, on);
    }

    static List<String> stores() throws Exception {
        String[] names = (String[]) call(rs, "listRecordStores");
        // listRecordStores returns null when no store exists at all, so null becomes an empty list
        // and contains checks still work.
        return names == null ? Arrays.<String>asList() : Arrays.asList(names);
    }

    static void makeStore(String name) throws Exception {
        // Opening with create set to true makes the store exist; closing it at once leaves an
        // empty store that still shows in the listing.
        call(call(rs, "openRecordStore", name, true), "closeRecordStore");
    }

    @Test
    public void flagsSetClearAndUnknown() throws Exception {
        // 700 is never set earlier in this class, so an unknown flag reads as clear.
        assertFalse(flag(700));
        setFlag(700, true);
        // Clearing a flag that was never set must leave it clear, not create it set.
        setFlag(0x123, false);
        assertTrue(flag(700));
        assertFalse(flag(0x123));
        setFlag(0x123, true);
        assertTrue(flag(0x123));
        // Clearing 700 leaves 0x123 set, so flags are stored independently of each other.
        setFlag(700, false);
        assertFalse(flag(700));
        assertTrue(flag(0x123));
        // The neighbour 701 stays clear, showing that setting 700 does not spill into the next id.
        assertFalse(flag(701));
    }

    @Test
    public void saveAndLoadKeepStatsItemsAndFlags() throws Exception {
        // Every stat gets a value unlike the new-game one (damage 12, armour 8, hp 91), so a load
        // that fell back to defaults would be caught.
        Object hero = player();
        set(hero, "damage", 12);
        set(hero, "curDamage", 20);
        set(hero, "baseArmor", 8);
        set(hero, "curArmor", 13);
        set(hero, "weaponItem", 513);
        set(hero, "armorItem", 257);
        set(hero, "hp", 50);
        set(hero, "money", 777);
        set(hero, "experience", 345);
        set(hero, "level", (byte) 2);
        // Items are kept as id in the high 16 bits and count in the low 16: 1025 with 3 becomes
        // 1025 << 16 | 3, the first entry checked below.
        call(hero, "addItem", 1025, 3);
        call(hero, "addItem", 513, 1);
        setFlag(710, true);
        // Saving to the same slot twice must succeed both times; the second write replaces the
        // first.
        assertTrue((Boolean) call(rm, "saveGame", "save3"));
        assertTrue((Boolean) call(rm, "saveGame", "save3"));
        // The flags change after the save, so the load has to bring back 710 set and 711 clear
        // from the store.
        setFlag(710, false);
        setFlag(711, true);
        // loadSave installs a new player in GameHost; the identity check below tells it apart from
        // the hero edited here.
        call(rm, "loadSave", "save3");
        Object back = player();
        assertTrue(back != hero);
        assertEquals(12, num(back, "damage"));
        assertEquals(20, num(back, "curDamage"));
        assertEquals(8, num(back, "baseArmor"));
        assertEquals(13, num(back, "curArmor"));
        assertEquals(513, num(back, "weaponItem"));
        assertEquals(257, num(back, "armorItem"));
        assertEquals(50, num(back, "hp"));
        // maxHp was never set here, yet comes back as 91, the same as the new-game default checked
        // in the next test.
        assertEquals(91, num(back, "maxHp"));
        assertEquals(777, num(back, "money"));
        assertEquals(345, num(back, "experience"));
        assertEquals(2, num(back, "level"));
        // Name, title, place and position were not touched, so they come back as the starting
        // values from the new game.
        assertEquals("菲利克", get(back, "name"));
        assertEquals("见习剑士", get(back, "title"));
        assertEquals("千帆镇", get(back, "placeName"));
        assertEquals(1, num(back, "place"));
        assertEquals(4, num(back, "mapX"));
        assertEquals(9, num(back, "mapY"));
        // Both items survive in the order added, each packed as id << 16 | count.
        assertEquals(Arrays.asList(1025 << 16 | 3, 513 << 16 | 1), get(back, "items"));
        assertTrue(flag(710));
        assertFalse(flag(711));
        // loading without flags leaves the table alone
        setFlag(711, true);
        // With false, loadGame returns the loaded player but leaves the flag table as it is, so
        // 711 stays set.
        Object copy = call(rm, "loadGame", "save3", false);
        assertEquals(777, num(copy, "money"));
        assertTrue(flag(711));
        // Puts the original hero back as GameHost.player, so later tests do not run on the copy
        // made by loadSave.
        setStat("GameHost", "player", hero);
    }

    @Test
    public void newGameStartsFromDefaultSaveWithNoFlags() throws Exception {
        setFlag(720, true);
        // The name "new" reads the default save, and true resets the flag table, which is why 720
        // reads clear right after.
        Object p = call(rm, "loadGame", "new", true);
        assertFalse(flag(720));
        assertEquals(1, num(p, "playerId"));
        assertEquals("菲利克", get(p, "name"));
        assertEquals(91, num(p, "hp"));
        assertEquals(91, num(p, "maxHp"));
        assertEquals(12, num(p, "damage"));
        assertEquals(12, num(p, "curDamage"));
        assertEquals(8, num(p, "baseArmor"));
        assertEquals(8, num(p, "curArmor"));
        // A new player has weaponItem -1 and an empty item vector, unlike the equipped, stocked
        // hero saved above.
        assertEquals(-1, num(p, "weaponItem"));
        assertEquals(0, ((Vector<?>) get(p, "items")).size());
        assertEquals("player1.png", get(p, "imageFile"));
        assertEquals("fight.png", get(p, "battleImageFile"));
    }

    @Test
    public void clearingStoresKeepsTheSlots() throws Exception {
        // Two stores the game keeps and one it does not; the last is the one pruning has to
        // remove.
        makeStore("save2");
        makeStore("gamestatus");
        makeStore("scratch");
        // With false, save2 and gamestatus survive and scratch goes; with true, gamestatus goes
        // too while the save2 slot stays.
        call(rm, "clearSaveStores", false);
        assertTrue(stores().containsAll(Arrays.asList("save2", "gamestatus")));
        assertFalse(stores().contains("scratch"));
        call(rm, "clearSaveStores", true);
        assertTrue(stores().contains("save2"));
        assertFalse(stores().contains("gamestatus"));
        // Deletes the empty save2 made here, so an empty slot does not stay behind for later
        // tests.
        call(rs, "deleteRecordStore", "save2");
    }

    @Test
    public void shippedItemTable() throws Exception {
        Hashtable<Object, Object> items = new Hashtable<Object, Object>();
        // loadItemInfo fills the table passed in, keyed by item id; the shipped data gives 8
        // entries.
        call(rm, "loadItemInfo", items);
        assertEquals(8, items.size());
        Object sword = items.get(513);
        assertEquals("木剑", get(sword, "name"));
        assertEquals("练习用的木剑。攻+8", get(sword, "description"));
        assertEquals(8, num(sword, "value"));
        assertEquals(200, num(sword, "price"));
        assertEquals(2, num(sword, "type"));
        assertEquals(1, num(sword, "requiredLevel"));
        assertEquals(-1, num(sword, "usableMask"));
        // getKey gives back the id the entry is stored under in the table, here 4097.
        assertEquals(4097, ((Number) call(items.get(4097), "getKey")).intValue());
        assertEquals(50, num(items.get(1025), "value"));
    }

    @Test
    public void shippedMapsEntitiesAndStrings() throws Exception {
        // The map newGame loads is the first place; its focus cell (4, 9) is the same position the
        // save test expects for the hero.
        Object map = get(stat("GameHost", "gameScene"), "mapLayer");
        assertEquals("千帆镇", get(map, "placeName"));
        assertTrue(((String) get(map, "description")).startsWith("海边的小镇"));
        assertEquals(20, num(map, "mapCols"));
        assertEquals(18, num(map, "mapRows"));
        assertEquals(4, num(map, "focusCol"));
        assertEquals(9, num(map, "focusRow"));
        // The shipped map has 16 tile attribute entries and no cell overrides, so getCellAttribute
        // below comes from tile ids alone.
        assertEquals(16, ((Hashtable<?, ?>) get(map, "tileAttributes")).size());
        assertEquals(0, ((Hashtable<?, ?>) get(map, "cellOverrides")).size());
        // getCellAttribute takes column then row: cell (2, 9) has attribute 0x40, while its
        // neighbour (3, 9) has 0.
        assertEquals(0x40, ((Number) call(map, "getCellAttribute", 2, 9)).intValue());
        assertEquals(0, ((Number) call(map, "getCellAttribute", 3, 9)).intValue());

        // NPCs are keyed by one coordinate in the high 16 bits and the other in the low 16; (3 <<
        // 16) + 7 is 196615.
        Hashtable<?, ?> npcs = (Hashtable<?, ?>) stat("GameHost", "npcsByCell");
        Object captain = npcs.get((3 << 16) + 7);
        assertEquals("警备队长", get(captain, "name"));
        assertEquals(1001, num(captain, "playerId"));
        assertEquals(1, num(captain, "faceIndex"));
        assertEquals(2, num(captain, "type"));
        Vector<?> steps = (Vector<?>) get(captain, "scripts");
        assertEquals(7, steps.size());
        // The first step has the layout checkFlag in RulesScriptTest builds: opcode 9, flag 10
        // with its low byte first, then jump targets 6 and 1.
        assertEquals("[9, 0, 10, 0, 6, 1]", Arrays.toString((byte[]) steps.get(0)));
        Object bandit = npcs.get((7 << 16) + 12);
        assertEquals("enemy2.png", get(bandit, "battleImageFile"));
        assertEquals(60, num(bandit, "hp"));
        assertEquals(60, num(bandit, "maxHp"));
        assertEquals(12, num(bandit, "curDamage"));
        assertEquals(4, num(bandit, "curArmor"));
        assertEquals(100, num(bandit, "experience"));
        assertEquals(30, num(bandit, "money"));
        assertEquals(2, num(bandit, "level"));
        assertEquals(Arrays.asList(1025 << 16 | 1), get(bandit, "items"));
        // The NPC at (5 << 16) + 7 carries 7 item entries, against the single packed entry the
        // bandit drops.
        assertEquals(7, ((Vector<?>) get(npcs.get((5 << 16) + 7), "items")).size());
        // every grass cell holds the same slime
        assertTrue(npcs.get((11 << 16) + 10) == npcs.get((15 << 16) + 14));

        // lookupString takes a numeric id; 171 yields null, so that id has no string in the
        // shipped table.
        assertEquals("欢迎再来！", call(rm, "lookupString", 112));
        assertEquals("我再也不敢了……", call(rm, "lookupString", 163));
        assertNull(call(rm, "lookupString", 171));
    }
}
