/*
 * Checks the rules beneath the widgets: TextPanel paging and colour tags, ItemList selection
 * modes, scrolling and removal, the cursor image the menu screens load for their lists, TileMap
 * attribute lookup through overrides, and how the hero's mover stops at walls or slides round
 * them. Widgets are built directly by reflection with an off-screen Image for graphics, and the
 * listener interfaces are stood in for by dynamic proxies that record each call. The two tests
 * that change the shared screen or scene restore them in finally blocks, so later tests start from
 * the same screen and view.
 */
package GarraRia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules beneath the dialogs, menus and the walk (jobs 6, 7, 10-16): TextPanel paging and colour tags,
 * ItemList selection and scrolling, TileMap cell attributes with overrides, PlayerMover blocking,
 * and the menu screens' own load of menus.png.
 */
public class RulesWidgetTest extends GameHarness {
    @BeforeClass
    public static void start() throws Exception {
        // Loads a game first, so the map scene, canvas and resources used by the later tests
        // exist.
        newGame();
    }

    static Object make(String name, int x, int y, int w, int h) throws Exception {
        // Each widget class here takes x, y, width and height as four ints.
        return cls(name).getConstructor(int.class, int.class, int.class, int.class).newInstance(x, y, w, h);
    }

    /** A listener of the game's interface that records each call's last argument. */
    static Object recorder(String iface, final List<Object> calls) throws Exception {
        // The proxy implements the named interface from the game's loader and records each call as
        // "name:lastArgument"; it returns null, which suits listener methods with a void result.
        return Proxy.newProxyInstance(loader, new Class<?>[] {cls(iface)}, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) {
                calls.add(m.getName() + ":" + args[args.length - 1]);
                return null;
            }
        });
    }

    static int i(Object o) {
        // Reflective calls hand back boxed numbers, so this unwraps them to int.
        return ((Number) o).intValue();
    }

    @Test
    public void textPanelPagesForwardBackAndHandsBackAtTheEnd() throws Exception {
        Object panel = make("TextPanel", 0, 0, 176, 64);
        set(panel, "graphics", call(call(Class.forName("javax.microedition.lcdui.Image", true, loader),
                "createImage", 176, 64), "getGraphics"));
        List<Object> calls = new ArrayList<Object>();
        set(panel, "listener", recorder("ResponseListener", calls));
        // 64 px high, margins 5 and lines of 18: three lines a page
        call(panel, "setText", "A\nB\nC\nD\nE\nF\nG");
        // Each line is one letter plus a newline, so three lines a page put the page starts at
        // offsets 0, 6 and 12; at the last page nextPage stays at 12.
        assertEquals(6, i(call(panel, "nextPage")));
        assertEquals(12, i(call(panel, "nextPage")));
        assertEquals(12, i(call(panel, "nextPage")));
        assertEquals(6, i(call(panel, "previousPage")));
        // previousPage goes back one page at a time and stays at 0 on the first page.
        assertEquals(0, i(call(panel, "previousPage")));
        assertEquals(0, i(call(panel, "previousPage")));
        // From page 0, -6 and -2 each move one page forward, to 6 and then 12, with no callback
        // while a later page exists.
        call(panel, "onResultCode", -6);
        call(panel, "onResultCode", -2);
        assertEquals(12, num(panel, "pageStart"));
        assertTrue(calls.isEmpty());
        // -6 on the last page hands control back: the listener gets onResult with the panel itself
        // as its argument.
        call(panel, "onResultCode", -6);
        assertEquals(Arrays.asList((Object) ("onResult:" + panel)), calls);
        call(panel, "setText", "X\nY\nZ\nW");
        // setText starts the new text at offset 0, whatever page was shown before.
        assertEquals(0, num(panel, "pageStart"));
        // a line also ends where the next character would reach the right edge (160 px inside)
        int cw = i(call(get(panel, "font"), "charWidth", 'W'));
        // perLine is the number of Ws that end before x 160: with cw 8, (160 + 7) / 8 - 1 = 19,
        // taking 152 px, since a 20th would reach 160.
        int perLine = (160 + cw - 1) / cw - 1;
        StringBuilder text = new StringBuilder();
        for (int k = 0; k <= perLine; k++) {
            text.append('W');
        }
        call(panel, "setText", text + "\nA\nB");
        // perLine + 1 Ws wrap into a full line and one W, then "A" makes the third line, so page
        // two starts at "B", at offset perLine + 4.
        assertEquals(perLine + 4, i(call(panel, "nextPage")));
    }

    @Test
    public void colourTagsColourTheirTextAndTakeNoRoom() throws Exception {
        Object panel = make("TextPanel", 0, 0, 176, 64);
        Object image = call(Class.forName("javax.microedition.lcdui.Image", true, loader), "createImage", 176, 64);
        Object g = call(image, "getGraphics");
        call(g, "setFont", get(panel, "font"));
        set(panel, "graphics", g);
        set(panel, "textColor", 0x0000FF);
        // Tags are written <#rrggbb> and closed </#RRGGBB>; the hex case differs between the two,
        // and the text outside them keeps textColor blue.
        call(panel, "setText", "<#ff0000>WW</#FF0000>WW");
        call(panel, "paint");
        int cw = i(call(get(panel, "font"), "charWidth", 'W'));
        int[] rgb = new int[176 * 64];
        call(image, "getRGB", rgb, 0, 176, 0, 0, 176, 64);
        // Columns left of 8 + 2 * cw should hold the two red Ws and the next 2 * cw the two blue
        // ones; if a tag took room, the blue Ws would shift right into the after range.
        List<Integer> tagged = new ArrayList<Integer>(), plain = new ArrayList<Integer>(), after = new ArrayList<Integer>();
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 176; x++) {
                int c = rgb[y * 176 + x] & 0xFFFFFF;
                (x < 8 + 2 * cw ? tagged : x < 8 + 4 * cw ? plain : after).add(c);
            }
        }
        assertTrue(tagged.contains(0xFF0000));
        assertFalse(tagged.contains(0x0000FF));
        assertTrue(plain.contains(0x0000FF));
        assertFalse(plain.contains(0xFF0000));
        // Nothing is coloured past the fourth W, so the tags draw no characters of their own.
        assertFalse(after.contains(0x0000FF) || after.contains(0xFF0000));
    }

    @Test
    public void itemListSelectsScrollsAndForwardsKeys() throws Exception {
        Object list = make("ItemList", 0, 0, 100, 100);
        for (int k = 0; k < 10; k++) {
            call(list, "addItem", "i" + k, "v" + k);
        }
        // Each row is {target, selected, scrollTop}: 10 entries in 100 px show 7 rows, so
        // selecting 9 puts 3 on top; 20 clamps to 9 and -3 to 0; 4 and 6 stay in view, while 1 and
        // 8 scroll the top to 1 and 2.
        int[][] moves = {{9, 9, 3}, {20, 9, 3}, {4, 4, 3}, {1, 1, 1}, {-3, 0, 0}, {6, 6, 0}, {8, 8, 2}};
        for (int[] m : moves) {
            call(list, "moveSelection", m[0]);
            assertEquals("to " + m[0], m[1], i(call(list, "getSelected")));
            assertEquals("to " + m[0], m[2], num(list, "scrollTop"));
        }
        // mode 2: one choice, the current entry is always the one checked
        call(list, "moveSelection", 1);
        call(list, "toggleSelection");
        call(list, "moveSelection", 3);
        call(list, "toggleSelection");
        call(list, "toggleSelection");
        assertArrayEquals(new String[] {"v3"}, (String[]) call(list, "getCheckedValues"));
        // mode 3: toggles, several at once, in the order checked
        set(list, "selectMode", (byte) 3);
        // The selection is still 3, so this toggle unchecks v3; 5 and then 2 are checked after,
        // and both lists report them in that order.
        call(list, "toggleSelection");
        call(list, "moveSelection", 5);
        call(list, "toggleSelection");
        call(list, "moveSelection", 2);
        call(list, "toggleSelection");
        assertArrayEquals(new String[] {"v5", "v2"}, (String[]) call(list, "getCheckedValues"));
        assertArrayEquals(new String[] {"i5", "i2"}, (String[]) call(list, "getCheckedLabels"));
        set(list, "selectMode", (byte) 1);
        // In mode 1 a toggle leaves the two checks as they were.
        call(list, "toggleSelection");
        assertEquals(2, ((String[]) call(list, "getCheckedValues")).length);
        // removing an entry unchecks it; removing below the selection keeps the index clamped
        call(list, "removeItem", 5);
        assertArrayEquals(new String[] {"v2"}, (String[]) call(list, "getCheckedValues"));
        assertEquals(9, i(call(list, "getCount")));
        call(list, "moveSelection", 8);
        // Removing the last entry while it is selected moves the selection down to the new last
        // index, 7.
        call(list, "removeItem", 8);
        assertEquals(7, i(call(list, "getSelected")));
        List<Object> calls = new ArrayList<Object>();
        set(list, "listener", recorder("ResultListener", calls));
        // The list forwards the key code itself to its ResultListener, here -6.
        call(list, "onResultCode", -6);
        assertEquals(Arrays.asList((Object) "onResult:-6"), calls);
        // clear empties the entries and checks and sets the selection back to 0.
        call(list, "clear");
        assertEquals(0, i(call(list, "getCount")));
        assertEquals(0, ((String[]) call(list, "getCheckedValues")).length);
        assertEquals(0, i(call(list, "getSelected")));
    }

    /** A menu screen built before anyone hands it menus.png loads it before its lists take it as their cursor. */
    @Test
    public void menuScreensBuiltWithoutAnImageLoadItBeforeTheirLists() throws Exception {
        // Kept so the finally block can put the shown screen back, leaving later tests on the same
        // screen.
        Object shown = screen();
        // Each row is a screen class, the method that builds its layout, and the fields holding
        // the lists that must end up with a cursor image.
        String[][] screens = {
            {"EquipMenu", "buildUi", "equipSlots", "itemList", "effectColumn"},
            {"ShopScreen", "buildLayout", "mainMenu", "itemList", "useItemMenu"},
            {"SaveLoadScreen", "init", "mainMenu", "saveList"},
            {"ItemShop", "buildLayout", "categoryMenu", "itemList", "useItemPopup"},
            {"SaveLoadMenu", "initLayout", "mainMenu", "slotList"},
        };
        try {
            for (String[] s : screens) {
                // Built by the no-argument constructor, so no image is handed in and the build
                // method must load its own.
                Object built = cls(s[0]).newInstance();
                call(built, s[1]);
                for (int k = 2; k < s.length; k++) {
                    assertNotNull(s[0] + "." + s[k], get(get(built, s[k]), "cursorImage"));
                }
            }
        } finally {
            set(canvas(), "currentScreen", shown);
        }
    }

    @Test
    public void cellAttributesFollowOverridesOnOverlayTiles() throws Exception {
        // Both String arguments are null, and the test then sets the map data, size and tables by
        // hand.
        Object map = cls("TileMap").getConstructor(int.class, int.class, int.class, int.class, String.class, String.class)
                .newInstance(0, 0, 176, 208, null, null);
        set(map, "mapData", new short[][] {{0, 1, 10}, {10, 10, 3}});
        set(map, "mapRows", 2);
        set(map, "mapCols", 3);
        Hashtable<Object, Object> attr = new Hashtable<Object, Object>();
        attr.put(0, 0);
        attr.put(1, 0x40);
        attr.put(10, 0x80);
        set(map, "tileAttributes", attr);
        Hashtable<Object, Object> over = new Hashtable<Object, Object>();
        // Override keys are column << 8 plus row, and the value is the tile id used in place of
        // the map's: cell (2, 0) becomes tile 0 and cell (0, 1) becomes tile 1.
        over.put((2 << 8) + 0, 0);
        over.put((0 << 8) + 1, 1);
        set(map, "cellOverrides", over);
        // Traced: (0, 1) holds tile 10 but its override makes it tile 1, giving 0x40; (1, 1) keeps
        // tile 10, giving 0x80; (2, 1) holds tile 3, which has no attribute, giving -1, as do
        // cells outside the 3 by 2 grid.
        int[][] cells = {{0, 0, 0}, {1, 0, 0x40}, {2, 0, 0}, {0, 1, 0x40}, {1, 1, 0x80}, {2, 1, -1},
            {3, 0, -1}, {0, 2, -1}, {-1, 0, -1}, {0, -1, -1}};
        for (int[] c : cells) {
            assertEquals(c[0] + "," + c[1], c[2], i(call(map, "getCellAttribute", c[0], c[1])));
        }
    }

    @Test
    public void walkingStopsAtBlockingCellsAndSlidesAroundCorners() throws Exception {
        Object scene = stat("GameHost", "gameScene");
        set(canvas(), "currentScreen", null);
        Object mover = get(scene, "heroSprite");
        Object sprite = get(mover, "sprite");
        // 32 and 2 are the GameCanvas key-state bits RIGHT_PRESSED and UP_PRESSED.
        int right = 32, up = 2;
        // {x, y, key, x after, y after}; the foot is one row below the sprite top (map 1).
        // WalkTest takes the left-hand paths and the map edges; these are the right-hand and upward ones.
        int[][] cases = {
            {64, 64, up, 64, 64},       // house wall (4,4) above the foot cell (4,5)
            {16, 36, right, 16, 36},    // between rows: house (2,3) and (2,4) both block
            {16, 52, right, 20, 64},    // house (2,4) blocks, (2,5) free: slide down onto row 5 first
            {16, 12, right, 20, 0},     // (2,1) free, house (2,2) blocks: slide up onto row 1 first
            {20, 64, up, 16, 60},       // (1,4) free, house (2,4) blocks: slide left onto column 1 first
        };
        try {
            for (int[] c : cases) {
                // Each case places the sprite, sends one key through the mover's onResultCode and
                // reads the position after that single step.
                call(sprite, "setPosition", c[0], c[1]);
                call(mover, "onResultCode", c[2]);
                String at = Arrays.toString(c);
                assertEquals(at, c[3], i(call(sprite, "getX")));
                assertEquals(at, c[4], i(call(sprite, "getY")));
            }
        } finally {
            // Afterwards the view is centred on (4, 8) again and the scene's onResult is called
            // with null, whatever the cases did.
            call(scene, "centerView", 4, 8);
            call(scene, "onResult", (Object) null);
        }
    }
}
