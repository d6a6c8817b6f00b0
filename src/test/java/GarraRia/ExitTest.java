package GarraRia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 5: 退出游戏 ends the MIDlet. MicroEmulator's headless host (run without --quit) then starts
 *  its launcher instead of exiting the JVM, so the test sees the destroyed MIDlet replaced. */
public class ExitTest extends GameHarness {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        boot();
        MIDlet game = MIDletBridge.getCurrentMIDlet();
        key(-1);
        key(-1);
        assertEquals(3, num(screen(), "menuIndex"));
        key(-6);
        assertEquals(Boolean.TRUE, field(MIDlet.class, "destroyed").get(game));
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }
}
