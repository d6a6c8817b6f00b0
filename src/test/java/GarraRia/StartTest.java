/*
 * Boots the game and checks the title screen: state 0 until a key is pressed, then state 1 with
 * menuIndex 0.
 */
package GarraRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Job 1: the splash, then the title screen; a key opens its four-entry menu. */
public class StartTest extends GameHarness {
    @Test
    public void titleMenuOpensAndWraps() throws Exception {
        boot();
        Object title = screen();
        assertNotNull(get(canvas(), "backBuffer"));
        assertEquals(0, num(title, "state"));
        key(-2);
        assertEquals(1, num(title, "state"));
        assertEquals(0, num(title, "menuIndex"));
        // -1 from entry 0 wraps to 3, the last of four; -2 wraps back to 0 and -4 also steps
        // forward, to 1.
        key(-1);
        assertEquals(3, num(title, "menuIndex"));
        key(-2);
        assertEquals(0, num(title, "menuIndex"));
        key(-4);
        assertEquals(1, num(title, "menuIndex"));
    }
}
