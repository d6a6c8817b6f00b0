/*
 * Drives the main menu's third entry to the teleport map and checks that it lists one stop at
 * first and two after the hero walks onto map 4. It then moves the marker to the other stop,
 * confirms twice and checks that the hero lands on map 1 at tile (4,10); on map 9 the entry only
 * shows a message.
 */
package GarraRia;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 14: 地图 walks the marker between the stops of visited maps and teleports; refused on map 9. */
public class TeleportTest extends MenuHarness {
    @Test
    public void teleportBetweenVisitedMaps() throws Exception {
        newGame();
        mainMenu();
        choose(3);
        waitScreen("TeleportMap");
        Object tm = screen();
        assertEquals(1, ((int[][]) get(tm, "points")).length);
        // With only one stop listed, these keys leave the teleport screen open while its message
        // shows.
        key(-4);
        key(-7);
        assertTrue("the one-stop message holds back", isScreen("TeleportMap"));
        waitScreen("MainMenu");
        Thread.sleep(450);
        key(-7);
        waitScreen("MapScreen");
        go(true, 7);
        push(-4);
        confirmUntil("MapScreen");
        assertEquals(4, num(player(), "place"));

        mainMenu();
        choose(3);
        waitScreen("TeleportMap");
        tm = screen();
        assertEquals(2, ((int[][]) get(tm, "points")).length);
        assertEquals(59, num(tm, "playerX"));
        key(-3);
        final Object marker = tm;
        // The marker walks from x 59 instead of jumping, so poll for up to 5000 ms until it
        // reaches the other stop at (37,73).
        until(5000, () -> num(marker, "playerX") == 37 && num(marker, "playerY") == 73);
        key(-6);
        assertEquals("confirm", focus());
        key(-6);
        waitScreen("MapScreen");
        assertEquals(1, num(player(), "place"));
        assertEquals(4, tile("X"));
        assertEquals(10, tile("Y"));
        go(true, 5);

        set(player(), "place", 9);
        // Place 9 refuses teleporting, so the main menu stays up after the message.
        mainMenu();
        choose(3);
        message();
        assertTrue(isScreen("MainMenu"));
    }
}
