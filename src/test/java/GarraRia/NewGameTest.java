package GarraRia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 2: a new game reaches map 1's info panel and then the map, at DEFAULT_SAVE's cell. */
public class NewGameTest extends GameHarness {
    @Test
    public void newGameReachesMapOne() throws Exception {
        Object map = newGame();
        Object hero = player();
        assertEquals(1, num(hero, "place"));
        assertEquals(4, ((Number) call(map, "getTileX")).intValue());
        assertEquals(9, ((Number) call(map, "getTileY")).intValue());
        assertEquals(1000, num(hero, "money"));
    }
}
