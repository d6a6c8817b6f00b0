package GarraRia;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 9 (and job 8's refused flee): 大祭司's script fights, then CMD_OPEN_MENU plays the finale; a key gives the title. */
public class EndingTest extends GameHarness {
    @Test
    public void bossBattleLeadsToTheFinaleAndTitle() throws Exception {
        newGame();
        push(-4); // 圣山之门 at (8,9)
        key(-6);
        waitScreen("TextPanel");
        key(-6);
        waitScreen("MapScreen");
        Object hero = player();
        assertEquals(4, num(hero, "place"));
        go(false, 10);
        go(true, 7);
        push(-1); // 大祭司 at (7,9): two dialog pages, then the battle
        key(-6);
        key(-6);
        waitScreen("BattleScreen");
        Object battle = screen();
        key(-2);
        key(-2);
        key(-2);
        for (int i = 0; i < 3; i++) {
            key(-6); // 逃跑: refused, and the boss strikes each time
        }
        until(15000, () -> num(hero, "hp") <= 91 - 3 * 13);
        Thread.sleep(1500);
        assertFalse((Boolean) get(battle, "ended"));
        call(hero, "setCurDamage", 255);
        key(-1);
        key(-1);
        key(-1);
        key(-6);
        waitScreen("TextPanel");
        assertEquals(1000, num(hero, "experience"));
        assertEquals(1500, num(hero, "money"));
        while (isScreen("TextPanel")) {
            key(-6);
        }
        until(90000, () -> isScreen("StorySceneF")); // the finale blocks until WIN.png has shown
        key(-6);
        waitScreen("TitleScreen");
    }
}
