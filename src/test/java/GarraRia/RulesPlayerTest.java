/*
 * Tests the rules classes directly through reflection, with no screen involved. Each test builds
 * fresh Player2 fighters, takes Item objects from GameHost's table by id, calls attack, addItem,
 * useItem, levelUp and Item.use, and checks the fields they change. GameUtil's static helpers come
 * last.
 */
package GarraRia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules beneath battle, items, equipment and level-up (jobs 8, 11, 13): Player2, Item.use, GameUtil. */
public class RulesPlayerTest extends GameHarness {
    /**
     * boot must run first, because cls and stat load game classes through the MIDlet's class
     * loader, and boot is what sets that loader.
     */
    @BeforeClass
    public static void start() throws Exception {
        boot();
    }

    /**
     * Builds a Player2 with the five-argument constructor and overwrites its type byte. The tests
     * show that such a fighter starts with hp 200, curDamage 2 and curArmor 2, and that types 0, 1
     * and 2 level up differently.
     */
    static Object fighter(int type) throws Exception {
        Object p = cls("Player2").getConstructor(int.class, String.class, int.class, int.class, int.class)
                .newInstance(0, "p", 1, 0, 0);
        set(p, "type", (byte) type);
        return p;
    }

    /**
     * Hashtable.get returns null when no item has that id.
     */
    static Object item(int key) throws Exception {
        return ((java.util.Hashtable<?, ?>) stat("GameHost", "itemsById")).get(key);
    }

    static int i(Object o) {
        return ((Number) o).intValue();
    }

    /**
     * Method.invoke wraps whatever the game method throws in InvocationTargetException; this
     * unwraps it, and returns null on a normal return.
     */
    static Throwable thrown(Object target, String method, Object... args) throws Exception {
        try {
            call(target, method, args);
            return null;
        } catch (InvocationTargetException e) {
            return e.getCause();
        }
    }

    @Test
    public void attackNeedsALivingAttackerAndArmorLeavesAFactorOfOne() throws Exception {
        Object a = fighter(0), t = fighter(0);
        set(a, "hp", 0);
        // A dead attacker returns -1 and leaves the target's hp untouched.
        assertEquals(-1, i(call(a, "attack", t)));
        assertEquals(200, num(t, "hp"));
        set(a, "hp", 50);
        // unarmed power 3, curDamage 10, armor 2: factor 9, roll 90..109 gives 1 + 27*roll/256 = 10..12
        int dealt = i(call(a, "attack", t));
        // Integer division traced: roll 90 gives 27*90/256 = 9, so 10; roll 109 gives 2943/256 =
        // 11, so 12.
        assertTrue(dealt + "", dealt >= 10 && dealt <= 12);
        assertEquals(200 - dealt, num(t, "hp"));
        // armor 200 drives the factor below 1: it is raised to 1, so 1 + 3*roll/256 = 2
        set(t, "curArmor", 200);
        // Both ends give 2, since 3*90/256 and 3*109/256 are each 1.
        assertEquals(2, i(call(a, "attack", t)));
        // a weapon's value is the power: 8 * 9 * roll/256 + 1 = 26..31
        set(a, "weaponItem", 513);
        set(t, "curArmor", 2);
        dealt = i(call(a, "attack", t));
        // 72*90/256 = 25 and 72*109/256 = 30, plus one each.
        assertTrue(dealt + "", dealt >= 26 && dealt <= 31);
        set(t, "hp", 5);
        // A hit of at least 26 against 5 hp leaves hp at 0, not below it.
        call(a, "attack", t);
        assertEquals(0, num(t, "hp"));
    }

    @Test
    public void skillsHitEvenFromADeadCaster() throws Exception {
        Object a = fighter(0), t = fighter(0);
        set(a, "hp", 0);
        // 火球术 value 20, level 1, armor 2: factor 3, 10 + 60*roll/256 = 31..35
        int dealt = i(call(a, "attackWithSkill", t, item(2049)));
        // 60*90/256 = 21 and 60*109/256 = 25, plus 10 each.
        assertTrue(dealt + "", dealt >= 31 && dealt <= 35);
        assertEquals(200 - dealt, num(t, "hp"));
        set(t, "curArmor", 100);
        dealt = i(call(a, "attackWithSkill", t, item(2049)));
        assertTrue(dealt + "", dealt >= 17 && dealt <= 18);
    }

    @Test
    public void inventoryCountsAndMoney() throws Exception {
        Object p = fighter(0);
        Vector<?> items = (Vector<?>) get(p, "items");
        // An id with no item is ignored rather than added.
        call(p, "addItem", 999, 1);
        assertEquals(0, items.size());
        call(p, "addItem", 1025, 3);
        call(p, "addItem", 513, 1);
        call(p, "addItem", 1025, 2);
        // Each entry holds the id in the high 16 bits and the count in the low bits; adding the
        // same id again sums into its first entry (3 + 2 = 5).
        assertEquals(1025 << 16 | 5, items.get(0));
        assertEquals(513 << 16 | 1, items.get(1));
        // useItem refuses, changing nothing, when asked for more than is held, for an id not held,
        // or for an unknown id.
        assertFalse((Boolean) call(p, "useItem", 1025, 6));
        assertFalse((Boolean) call(p, "useItem", 257, 1));
        assertFalse((Boolean) call(p, "useItem", 999, 1));
        assertTrue((Boolean) call(p, "useItem", 1025, 4));
        assertEquals(1025 << 16 | 1, items.get(0));
        // Using the last one removes the entry, so the sword moves to index 0.
        assertTrue((Boolean) call(p, "useItem", 1025, 1));
        assertEquals(1, items.size());
        assertEquals(513 << 16 | 1, items.get(0));
        set(p, "money", 30);
        assertTrue((Boolean) call(p, "useItem", -1, 20));
        assertEquals(10, num(p, "money"));
        // With only 10 left, spending 20 still succeeds and money stops at 0.
        assertTrue((Boolean) call(p, "useItem", -1, 20));
        assertEquals(0, num(p, "money"));
        // id -1 given is money received
        call(p, "addItem", -1, 25);
        assertEquals(25, num(p, "money"));
    }

    @Test
    public void givingUpTheLastEquippedPieceUnequipsIt() throws Exception {
        Object p = fighter(0);
        call(p, "addItem", 513, 2);
        call(item(513), "use", p, p);
        assertEquals(513, num(p, "weaponItem"));
        assertEquals(2 + 8, num(p, "curDamage"));
        // Giving up one of two swords leaves the sword worn; only giving up the last one unequips
        // it and restores curDamage.
        call(p, "useItem", 513, 1);
        assertEquals(513, num(p, "weaponItem"));
        call(p, "useItem", 513, 1);
        assertEquals(-1, num(p, "weaponItem"));
        assertEquals(2, num(p, "curDamage"));
        assertEquals(0, ((Vector<?>) get(p, "items")).size());
    }

    @Test
    public void levelUpThresholdAndStatsPerType() throws Exception {
        Object p = fighter(0);
        set(p, "experience", 299);
        // 299 is refused; 300 is enough for the mage and the type-2 fighter below.
        assertFalse((Boolean) call(p, "levelUp"));
        assertEquals(1, num(p, "level"));
        set(p, "experience", 1000);
        set(p, "weaponItem", 513);
        set(p, "armorItem", 257);
        assertTrue((Boolean) call(p, "levelUp"));
        // one level per call, experience kept
        assertEquals(2, num(p, "level"));
        assertEquals(1000, num(p, "experience"));
        int hp = num(p, "hp");
        assertTrue(hp + "", hp >= 137 && hp <= 142);
        assertEquals(hp, num(p, "maxHp"));
        assertEquals(13, num(p, "damage"));
        assertEquals(9, num(p, "baseArmor"));
        // curDamage and curArmor are recomputed from the new base plus the worn sword's 8 and the
        // armor's 5.
        assertEquals(13 + 8, num(p, "curDamage"));
        assertEquals(9 + 5, num(p, "curArmor"));

        Object mage = fighter(1);
        set(mage, "experience", 300);
        assertTrue((Boolean) call(mage, "levelUp"));
        hp = num(mage, "hp");
        assertTrue(hp + "", hp >= 107 && hp <= 111);
        assertEquals(4, num(mage, "damage"));
        assertEquals(7, num(mage, "baseArmor"));

        Object npc = fighter(2);
        set(npc, "experience", 300);
        set(npc, "hp", 40);
        // Type 2 gains the level but keeps its hp as maxHp and its damage at 2.
        assertTrue((Boolean) call(npc, "levelUp"));
        assertEquals(40, num(npc, "maxHp"));
        assertEquals(2, num(npc, "damage"));
    }

    @Test
    public void useChecksLevelGenderAndClass() throws Exception {
        Object p = fighter(0);
        Object sword = cls("Item").getConstructor().newInstance();
        set(sword, "type", (byte) 2);
        set(sword, "subId", (byte) 1);
        set(sword, "name", "剑");
        set(sword, "requiredLevel", (byte) 3);
        assertEquals("等级不够", call(sword, "use", p, p));
        set(sword, "requiredLevel", (byte) 1);
        set(sword, "usableMask", (byte) 0x1F);
        // For this type-0 fighter, mask 0x1F gives the gender refusal and 0xF1 the class refusal,
        // and neither equips anything.
        assertEquals("无法用于此性别", call(sword, "use", p, p));
        set(sword, "usableMask", (byte) 0xF1);
        assertEquals("无法用于此职业", call(sword, "use", p, p));
        assertEquals(-1, num(p, "weaponItem"));
        set(sword, "usableMask", (byte) 0x00);
        // With mask 0, this hand-built item of type 2 and subId 1 equips as weaponItem 513, the
        // same id as item(513).
        assertEquals("剑装备成功", call(sword, "use", p, p));
        assertEquals(513, num(p, "weaponItem"));
        assertNull(call(sword, "use", null, p));
    }

    @Test
    public void equipmentTogglesAndReplaces() throws Exception {
        Object p = fighter(0);
        call(item(257), "use", p, p);
        assertEquals(257, num(p, "armorItem"));
        assertEquals(2 + 5, num(p, "curArmor"));
        // Using a different armor while one is worn replaces it: curArmor becomes 2 plus 12, not 2
        // plus 17.
        assertEquals("皮甲装备成功", call(item(258), "use", p, p));
        assertEquals(258, num(p, "armorItem"));
        assertEquals(2 + 12, num(p, "curArmor"));
        // Using the worn piece again takes it off, and 514 shows that weapons behave the same way.
        assertEquals("皮甲卸载成功", call(item(258), "use", p, p));
        assertEquals(-1, num(p, "armorItem"));
        assertEquals(2, num(p, "curArmor"));
        call(item(514), "use", p, p);
        assertEquals(2 + 15, num(p, "curDamage"));
        assertEquals("铁剑卸载成功", call(item(514), "use", p, p));
        assertEquals(-1, num(p, "weaponItem"));
        assertEquals(2, num(p, "curDamage"));
    }

    @Test
    public void healClampsAtMaxHpAndOtherTypesDoNothing() throws Exception {
        Object p = fighter(0);
        set(p, "maxHp", 100);
        set(p, "hp", 40);
        // The potion heals 40 to 90; a second use would reach 140 but stops at maxHp 100.
        assertEquals("回复HP50", call(item(1025), "use", p, p));
        assertEquals(90, num(p, "hp"));
        call(item(1025), "use", p, p);
        assertEquals(100, num(p, "hp"));
        assertEquals("特殊道具，无法使用", call(item(4097), "use", p, p));
        // A magic item's use returns null and leaves hp alone.
        assertNull(call(item(2049), "use", p, p));
        assertEquals(100, num(p, "hp"));
    }

    @Test
    public void formulasHexAndSaveFields() throws Exception {
        Class<?> u = cls("GameUtil");
        // computeStat chooses its formula by the first argument; formula 7 yields 0 for these
        // inputs.
        assertEquals(300, i(call(u, "computeStat", 1, new int[] {2})));
        assertEquals(1000, i(call(u, "computeStat", 1, new int[] {4})));
        assertEquals(13, i(call(u, "computeStat", 3, new int[] {11, 2, 13, 9})));
        assertEquals(9, i(call(u, "computeStat", 4, new int[] {7, 2, 7, 5})));
        assertEquals(0, i(call(u, "computeStat", 7, new int[] {1, 2, 3})));
        // hexToBytes reads two digits per byte, in either case, so "ff" is -1. An odd length, or a
        // non-hex digit in either position, throws.
        assertArrayEquals(new byte[] {(byte) 0xC1, 0x00, 0x23}, (byte[]) call(u, "hexToBytes", "C10023"));
        assertArrayEquals(new byte[] {-1}, (byte[]) call(u, "hexToBytes", "ff"));
        assertEquals(0, ((byte[]) call(u, "hexToBytes", "")).length);
        assertNotNull(thrown(u, "hexToBytes", "ABC"));
        assertNotNull(thrown(u, "hexToBytes", "G0"));
        assertNotNull(thrown(u, "hexToBytes", "0G"));
        String data = "damage=12;cur_damage=20;name=x;";
        // getFieldValue returns the text after name= up to its semicolon; without a closing
        // semicolon it throws.
        assertEquals("12", call(u, "getFieldValue", "damage", data));
        assertEquals("20", call(u, "getFieldValue", "cur_damage", data));
        assertNotNull(thrown(u, "getFieldValue", "name", "name=x"));
    }
}
