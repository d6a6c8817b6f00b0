package GarraRia;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 8: 强盗's battle step mid-script, then 史莱姆 from the grass: magic, potion, a win, a loss. */
public class BattleTest extends GameHarness {
    /** Walks to and fro in the grass (cols 11-15) until the monster attacks. */
    static Object meetMonster() throws Exception {
        Object s = get(get(stat("GameHost", "gameScene"), "heroSprite"), "sprite");
        for (int i = 0; i < 400 && isScreen("MapScreen"); i++) {
            tap(num(s, "x") >= 15 * 16 ? -3 : -4);
        }
        waitScreen("BattleScreen");
        Thread.sleep(450);
        return screen();
    }

    static int hp(Object p) throws Exception {
        return num(p, "hp");
    }

    @Test
    public void battlesWonAndLost() throws Exception {
        newGame();
        Object hero = player();
        go(false, 8);
        go(true, 7);
        push(-2); // 强盗 at (7,12): his first words, then his battle step
        key(-6);
        waitScreen("BattleScreen");
        call(hero, "setCurDamage", 255);
        key(-6); // 攻击
        waitScreen("TextPanel");
        assertEquals(100, num(hero, "experience"));
        assertEquals(1030, num(hero, "money"));
        confirmUntil("MapScreen"); // the result panel, then the rest of his script
        assertEquals(1230, num(hero, "money"));
        assertEquals(Boolean.TRUE, call(cls("ResourceManager"), "isFlagSet", (short) 12));

        Object slime = get(meetMonster(), "opponent"); // along row 11 into the grass
        call(hero, "addItem", 2049, 1);
        call(hero, "addItem", 1025, 1);
        call(hero, "setHp", 20);
        call(hero, "setCurDamage", 12);
        key(-2); // 魔法
        key(-6);
        key(-6); // 火球术, then the monster's turn
        until(15000, () -> hp(hero) < 20);
        Thread.sleep(1500); // the turn's last frames: keys sent meanwhile would come too close
        assertTrue(hp(slime) < 40);
        assertEquals(1, ((java.util.Vector<?>) get(hero, "items")).size()); // the 火球术 is used up
        int before = hp(hero);
        key(-2); // 道具
        key(-6);
        key(-6); // 草药
        until(15000, () -> hp(hero) > before);
        Thread.sleep(1500);
        assertEquals(0, ((java.util.Vector<?>) get(hero, "items")).size());
        key(-1);
        key(-1);
        key(-6); // 攻击 finishes the weakened monster
        waitScreen("TextPanel");
        assertEquals(400, num(hero, "experience"));
        assertEquals(1280, num(hero, "money"));
        assertEquals(2, num(hero, "level"));
        confirmUntil("MapScreen");

        meetMonster();
        call(hero, "setHp", 1);
        call(hero, "setCurDamage", 12);
        key(-6);
        waitScreen("StorySceneF"); // the bad end
        key(-6);
        waitScreen("TitleScreen");
        key(-2);
        assertEquals(1, num(screen(), "state"));
    }
}
