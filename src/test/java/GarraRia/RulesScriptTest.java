package GarraRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules beneath NPC scripts (job 7) that the shipped scripts never take (NpcScriptTest takes the others):
 * a -1 jump from either side of CHECK_FLAG and BRANCH_ITEM, SET_FLAG clearing, SET_TARGET moving the script's
 * owner. Run through Player2.runScript on a crafted NPC, with a flag marking whether a later step ran.
 */
public class RulesScriptTest extends GameHarness {
    @BeforeClass
    public static void start() throws Exception {
        newGame();
    }

    static byte[] b(int... v) {
        byte[] out = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            out[i] = (byte) v[i];
        }
        return out;
    }

    static byte[] checkFlag(int f, int set, int unset) {
        return b(9, 0, f, f >> 8, set, unset);
    }

    static byte[] setFlag(int f, boolean on) {
        return b(10, 0, f, f >> 8, on ? 0 : 1);
    }

    static byte[] branch(int item, int n, int ok, int fail) {
        return b(2, 0, item, item >> 8, n, n >> 8, ok, fail);
    }

    static boolean flag(int id) throws Exception {
        return (Boolean) call(cls("ResourceManager"), "isFlagSet", (short) id);
    }

    static void flag(int id, boolean on) throws Exception {
        call(cls("ResourceManager"), "setFlag", (short) id, on);
    }

    /** Runs a crafted NPC's script from step 0 against the hero; it must end back on the map. */
    static Object run(byte[]... steps) throws Exception {
        Object npc = cls("Player2").getConstructor(int.class, String.class, int.class, int.class, int.class)
                .newInstance(9, "npc", 1, 0, 0);
        Vector<Object> scripts = new Vector<Object>();
        for (byte[] s : steps) {
            scripts.add(s);
        }
        set(npc, "scripts", scripts);
        call(npc, "runScript", player());
        assertEquals(0, num(npc, "scriptIndex"));
        assertTrue(isScreen("MapScreen"));
        return npc;
    }

    static int count(int id) throws Exception {
        for (Object e : (Vector<?>) get(player(), "items")) {
            if (((Integer) e) >> 16 == id) {
                return ((Integer) e) & 0xffff;
            }
        }
        return 0;
    }

    @Test
    public void minusOneEndsTheScriptFromEitherSideOfACheckOrBranch() throws Exception {
        run(checkFlag(803, 1, -1), setFlag(804, true));
        assertFalse(flag(804));
        flag(803, true);
        run(checkFlag(803, -1, 1), setFlag(804, true));
        assertFalse(flag(804));
        run(branch(4097, 1, 1, -1), setFlag(804, true));
        assertFalse(flag(804));
        call(player(), "addItem", 4097, 2);
        run(branch(4097, 1, -1, 1), setFlag(804, true));
        assertFalse(flag(804));
        assertEquals(1, count(4097));
        // the same steps with jumps to step 1 do run it
        run(branch(4097, 1, 1, -1), setFlag(804, true));
        assertTrue(flag(804));
        assertEquals(0, count(4097));
    }

    @Test
    public void setFlagClearsAndSetTargetMovesTheOwnerAlone() throws Exception {
        flag(801, true);
        Object hero = player();
        int x = num(hero, "mapX"), y = num(hero, "mapY");
        Object scene = stat("GameHost", "gameScene");
        Object tileX = call(scene, "getTileX"), tileY = call(scene, "getTileY");
        Object npc = run(setFlag(801, false), b(6, 0, 0, 0, 7, 0, 8, 0));
        assertFalse(flag(801));
        assertEquals(7, num(npc, "mapX"));
        assertEquals(8, num(npc, "mapY"));
        assertEquals(x, num(hero, "mapX"));
        assertEquals(y, num(hero, "mapY"));
        assertEquals(tileX, call(scene, "getTileX"));
        assertEquals(tileY, call(scene, "getTileY"));
    }
}
