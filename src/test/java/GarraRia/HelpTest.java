/*
 * Opens the help entry from the title menu and reads the canvas's back buffer twice to prove the
 * picture moves. It then looks for a colour sampled from about.png among the pixels, and checks
 * that a key brings back the same title object, animating again.
 */
package GarraRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;

/** Job 4: 帮助说明 scrolls the help and credits over about.png; a key gives the title menu back. */
public class HelpTest extends GameHarness {
    /**
     * Reads the back buffer as ARGB through the seven-argument getRGB: 176 pixels per row and the
     * canvas's height in rows, so that two reads compare pixel for pixel.
     */
    static int[] shot() throws Exception {
        int h = ((Number) call(canvas(), "getHeight")).intValue();
        int[] argb = new int[176 * h];
        call(get(canvas(), "backBuffer"), "getRGB", argb, 0, 176, 0, 0, 176, h);
        return argb;
    }

    @Test
    public void helpScrollsAndReturnsToTheTitle() throws Exception {
        boot();
        Object title = screen();
        key(-1);
        key(-1);
        key(-1);
        assertEquals(2, num(title, "menuIndex"));
        key(-6);
        waitScreen("StorySceneF");
        assertEquals(3, num(screen(), "mode"));
        Thread.sleep(2500);
        int[] before = shot();
        Thread.sleep(800);
        int[] after = shot();
        assertFalse(Arrays.equals(before, after));
        // the logo colour of about.png (rows 39-91) is on the screen
        int logo = ImageIO.read(HelpTest.class.getResource("/res/about.png")).getRGB(88, 60) & 0xFFFFFF;
        boolean seen = false;
        for (int p : after) {
            seen |= (p & 0xFFFFFF) == logo;
        }
        assertTrue(seen);
        key(-4);
        assertTrue(screen() == title);
        assertEquals(1, num(title, "state"));
        assertEquals(Boolean.TRUE, get(stat("GameHost", "music"), "enabled"));
        int x = num(title, "groundX");
        Thread.sleep(300);
        assertTrue(num(title, "groundX") != x);
    }
}
