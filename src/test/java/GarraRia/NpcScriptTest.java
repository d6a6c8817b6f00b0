package GarraRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/** Job 7: walking into the NPCs of maps 1 and 4 runs their scripts: face dialogs, flags, items,
 *  money, the item branch, set step, set target, refresh and the doors between the two maps. */
public class NpcScriptTest extends GameHarness {
    static Object sprite() throws Exception {
        return get(get(stat("GameHost", "gameScene"), "heroSprite"), "sprite");
    }

    static int cell(String axis) throws Exception {
        return axis.equals("x") ? num(sprite(), "x") / 16 : (num(sprite(), "y") + 16) / 16;
    }

    /** Holds the arrow until the hero's foot cell reaches n on that axis. */
    static void walkTo(int code, String axis, int n) throws Exception {
        display().keyPressed(code);
        long end = System.currentTimeMillis() + 5000;
        while (cell(axis) != n && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        display().keyReleased(code);
        Thread.sleep(450);
        assertEquals(n, cell(axis));
    }

    /** Pushes towards an NPC, then pages every panel until the map is back. Each page is recorded
     *  as "face width/frame text from the page start" ("" for no face, e.g. the map-info panel). */
    static List<String> talk(int code) throws Exception {
        hold(code, 600);
        waitScreen("TextPanel");
        List<String> pages = new ArrayList<String>();
        while (!isScreen("MapScreen")) {
            Object s = screen();
            if (s != null && name(s).equals("TextPanel")) {
                Vector<?> images = (Vector<?>) get(s, "images");
                Object[] face = images.isEmpty() ? null : (Object[]) images.elementAt(0);
                String page = (face == null ? "" : face[4] + "/" + face[3] + " ")
                    + ((String) get(s, "text")).substring(num(s, "pageStart"));
                if (pages.isEmpty() || !pages.get(pages.size() - 1).equals(page)) {
                    pages.add(page);
                }
            }
            key(-6);
        }
        return pages;
    }

    static void said(List<String> pages, String... starts) {
        int i = 0;
        for (String page : pages) {
            if (i < starts.length && page.startsWith(starts[i])) {
                i++;
            }
        }
        assertEquals(pages.toString(), starts.length, i);
    }

    static Vector<?> items() throws Exception {
        return (Vector<?>) get(player(), "items");
    }

    static final Integer SWORD = (513 << 16) | 1, HERBS = (1025 << 16) | 3, STONE = (4097 << 16) | 1;

    @Test
    public void npcScriptsOfMapsOneAndFour() throws Exception {
        newGame();
        Object hero = player();
        hold(-3, 400);
        // 警备队长 (3,7): flag 10 unset -> gift of 木剑 and 3 草药, flag set; then the other branch
        List<String> pages = talk(-1);
        said(pages, "60/1 你就是菲利克吧");
        assertTrue(pages.size() > 1);
        assertEquals("[" + SWORD + ", " + HERBS + "]", items().toString());
        said(talk(-1), "60/1 没有武器可打不过妖怪");
        assertEquals(2, items().size());
        // 少女 (7,7), face2.png: without 魔晶石 the branch fails
        walkTo(-4, "x", 7);
        said(talk(-1), "16/0 我丢了一块魔晶石", "60/0 好的，我去找找看");
        assertEquals(1000, num(hero, "money"));
        // 木桶 (10,8) gives 魔晶石
        said(talk(-4), "60/0 木桶里有一块发光的石头");
        assertTrue(items().contains(STONE));
        // 少女 again: the branch takes 魔晶石 and she pays 500 once
        walkTo(-3, "x", 7);
        said(talk(-1), "16/0 这正是我的魔晶石", "16/0 谢谢你帮我找回魔晶石");
        assertEquals(1500, num(hero, "money"));
        assertTrue(!items().contains(STONE));
        // 圣山之门 (8,9) -> map 4 and its info panel; 守门人 (1,12) -> back to map 1 and its panel
        walkTo(-2, "y", 9);
        said(talk(-4), "60/0 前面就是圣山", "圣山山顶");
        assertEquals(4, num(hero, "place"));
        assertEquals(3, cell("x"));
        assertEquals(12, cell("y"));
        said(talk(-3), "16/3 要回千帆镇吗", "海边的小镇");
        assertEquals(1, num(hero, "place"));
        assertEquals(4, cell("x"));
        assertEquals(9, cell("y"));
        // 旅行者 (4,11): set step 3 skips step 2, set target moves the hero to (10,12), refresh, hero's line
        pages = talk(-2);
        said(pages, "16/2 东边的草丛里常有妖怪出没", "60/0 这里就是草丛的西边");
        assertTrue(!pages.toString().contains("跳转步骤读错"));
        assertEquals(10, cell("x"));
        assertEquals(12, cell("y"));
    }
}
