package GarraRia;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 10-13: the main menu from the map, and its 道具, 魔法 and 装备 screens. Each test starts and ends on the map. */
public class MainMenuTest extends MenuHarness {
    @BeforeClass
    public static void start() throws Exception {
        newGame();
    }

    /** Job 10: the status panel shows the hero's figures; back gives the map, which walks again. */
    @Test
    public void mainMenuShowsTheHeroAndGoesBack() throws Exception {
        Object h = player();
        set(h, "money", 1234);
        Object panel = get(mainMenu(), "panel");
        assertEquals("菲利克", text(panel, "name"));
        assertEquals("1", text(panel, "lv"));
        assertEquals("1234", text(panel, "money"));
        assertEquals(call(h, "getHp") + "/" + call(h, "getMaxHp"), text(panel, "hp"));
        assertEquals(String.valueOf(call(h, "getCurDamage")), text(panel, "dam"));
        assertEquals(String.valueOf(call(h, "getCurArmor")), text(panel, "arm"));
        key(-7);
        waitScreen("MapScreen");
        int row = tile("Y");
        go(false, row + 1);
        go(false, row);
    }

    /** Job 11: a potion heals and is used up; at full HP it is refused; a special item can't be used. */
    @Test
    public void potionHealsTheHero() throws Exception {
        Object h = player();
        call(h, "addItem", 1025, 2);
        call(h, "addItem", 4097, 1);
        call(h, "setHp", 40);
        int potions = held(1025);
        mainMenu();
        choose(0);
        assertEquals("menu", focus());
        key(-6);
        assertEquals("item", focus());
        assertEquals("草药", row("itemList", 0));
        key(-6);
        assertEquals("itemuse", focus());
        key(-6);
        assertEquals(90, call(h, "getHp"));
        assertEquals(potions - 1, held(1025));
        call(h, "setHp", call(h, "getMaxHp"));
        key(-6);
        message();
        assertEquals(potions - 1, held(1025));
        assertEquals("item", focus());
        key(-7);
        key(-2);
        key(-6);
        assertEquals("魔晶石", row("itemList", 0));
        key(-6);
        message();
        assertEquals(1, held(4097));
        key(-7);
        key(-7);
        waitScreen("MainMenu");
        key(-7);
        waitScreen("MapScreen");
    }

    /** Job 12: 魔法 lists the magic items only; back returns to the main menu. */
    @Test
    public void magicListsMagicItems() throws Exception {
        call(player(), "addItem", 2049, 1);
        call(player(), "addItem", 513, 1);
        mainMenu();
        choose(1);
        assertEquals("item", focus());
        assertEquals(1, count("itemList"));
        assertEquals("火球术", row("itemList", 0));
        key(-7);
        waitScreen("MainMenu");
        key(-7);
        waitScreen("MapScreen");
    }

    /** Job 13: equipping the sword raises attack (panel and main menu); choosing it again lowers it. */
    @Test
    public void swordEquipsAndUnequips() throws Exception {
        Object h = player();
        call(h, "addItem", 513, 1);
        int base = (Integer) call(h, "getCurDamage");
        Object menu = mainMenu();
        choose(2);
        assertEquals("curitem", focus());
        key(-6);
        assertEquals("木剑", row("itemList", 0));
        key(-6);
        assertEquals(513, num(h, "weaponItem"));
        assertEquals(base + 8, call(h, "getCurDamage"));
        key(-7);
        waitScreen("MainMenu");
        assertEquals(String.valueOf(base + 8), text(get(menu, "panel"), "dam"));
        assertEquals("木剑", text(get(menu, "panel"), "wq"));
        choose(2);
        key(-6);
        key(-6);
        assertEquals(-1, num(h, "weaponItem"));
        assertEquals(base, call(h, "getCurDamage"));
        key(-7);
        waitScreen("MainMenu");
        assertEquals(String.valueOf(base), text(get(menu, "panel"), "dam"));
        key(-7);
        waitScreen("MapScreen");
    }
}
