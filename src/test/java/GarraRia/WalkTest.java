package GarraRia;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Test;

/** Job 6: the hero walks in 4 px steps with player1.png's frames, tiles with attribute bit 0x40 block
 *  him (also while he slides round a corner), the view follows him and the map edges stop him. */
public class WalkTest extends GameHarness {
    static Object map, sprite;

    static int px(String axis) throws Exception {
        return num(sprite, axis);
    }

    /** player1.png frame now shown: the sprite's frame sequence at its current index. */
    static int rawFrame() throws Exception {
        return ((int[]) get(sprite, "sequence"))[num(sprite, "frame")];
    }

    /** Exactly one poll of the key state: what the canvas's poll thread hands the map per 20 ms. */
    static void step(int keyStates) throws Exception {
        call(map, "onResultCode", keyStates);
    }

    /** Top-left of the view on the map, in pixels. */
    static int view(String axis) throws Exception {
        Object tiles = get(map, "mapLayer");
        return num(tiles, "view" + axis) * 16 + num(tiles, "scroll" + axis);
    }

    @Test
    public void heroWalksIsBlockedAndTheViewFollows() throws Exception {
        map = newGame();
        sprite = get(get(map, "heroSprite"), "sprite");
        assertEquals(12, ((Number) call(sprite, "getRawFrameCount")).intValue());
        assertEquals(64, px("x"));
        assertEquals(128, px("y"));
        step(GameCanvas.LEFT_PRESSED);
        assertEquals(60, px("x"));
        assertEquals(9, rawFrame());
        step(GameCanvas.LEFT_PRESSED);
        assertEquals(56, px("x"));
        assertEquals(10, rawFrame());
        // the pillar (2,9) stops him on (3,9)
        hold(-3, 1000);
        assertEquals(48, px("x"));
        // half a tile down, then left: the pillar's corner slides him down onto row 10 before he steps
        step(GameCanvas.DOWN_PRESSED);
        step(GameCanvas.DOWN_PRESSED);
        assertEquals(136, px("y"));
        step(GameCanvas.LEFT_PRESSED);
        assertEquals(44, px("x"));
        assertEquals(144, px("y"));
        // the wall in column 0, the wall in row 0, then the right and bottom edges of the 20x18 map
        hold(-3, 1000);
        assertEquals(16, px("x"));
        hold(-1, 3000);
        assertEquals(0, px("y"));
        assertEquals(0, view("Y"));
        hold(-4, 4000);
        assertEquals(300, px("x"));
        assertEquals(20 * 16 - 176, view("X"));
        hold(-2, 4000);
        assertEquals(256, px("y"));
        assertEquals(18 * 16 - ((Number) call(canvas(), "getHeight")).intValue(), view("Y"));
        assertEquals(18, ((Number) call(map, "getTileX")).intValue());
        assertEquals(17, ((Number) call(map, "getTileY")).intValue());
    }
}
