/*
 * Moves a player sprite over a 16-pixel tile map in response to directional key presses, with the
 * camera following it. The constructor centres the map on the player's tile, then initSprite
 * creates the Sprite, adds it to the shared GameHost layer manager, sets the view window and
 * builds the per-direction walk animations. initSprite must have run with a non-null image before
 * onResultCode, findTileAhead or the move methods, which all use sprite. onResultCode turns and
 * animates the sprite, checks the map edge, any object ahead (via findTileAhead) and blocking cell
 * attributes, then calls a move method that shifts the sprite by a signed pixel delta and scrolls
 * the map near a view edge. All painting goes to the canvas back-buffer Graphics; only the slide
 * loops and repaint flush it to the screen.
 */
package GarraRia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * After initSprite, movement reads and changes only the sprite's pixel position; objectData.mapX
 * and mapY are read only during setup, and objectData.status holds the facing direction.
 */
public class PlayerMover extends Panel {

    public static final int TILE_WIDTH = 16;
    public static final int TILE_HEIGHT = 16;
    /**
     * The DIR_ values 0 to 3 index the rows of frameTable and are what objectData.status holds.
     */
    public static final byte DIR_DOWN = 1;
    public static final byte DIR_LEFT = 2;
    /**
     * 4 divides the 16-pixel tile evenly, so four steps cross one tile and the slide loops land
     * exactly on the grid when offsets are multiples of 4.
     */
    public static final int MOVE_STEP = 4;
    public static final byte DIR_UP = 0;
    public static final byte DIR_RIGHT = 3;
    public static final byte DEFAULT_DIRECTION = 0;
    /**
     * Back-buffer Graphics from the game canvas; every paint in this class draws here, and nothing
     * shows until flushGraphics runs.
     */
    private Graphics graphics = null;
    private Image shadowImage = null;
    public TileMap map = null;
    public Player2 objectData = null;
    public Image image = null;
    public Sprite sprite = null;
    /**
     * Added to the sprite's y to get the foot position. Because the sprite sits one tile above the
     * player's row, (y + 16) / 16 gives that row back.
     */
    public int offsetY = 16;
    private int[][] frameTable = null;
    /**
     * When this is null, objects ahead never stop movement.
     */
    public Selector npcSelector = null;

    public PlayerMover(int x, int y, int width, int height, TileMap map, Player2 objectData, Image image) {
        super(x, y, width, height);
        this.graphics = GameHost.gameCanvas.backGraphics;
        this.shadowImage = GameHost.gameCanvas.backBuffer;
        this.map = map;
        this.objectData = objectData;
        // Centring must come first because initSprite reads map.viewX and viewY to place the view
        // window.
        map.centerView(this.objectData.mapX, this.objectData.mapY);

        initSprite(image);
    }

    public void initSprite(Image image) {
        if (image == null || this.map == null) {
            return;
        }

        // Frames are frameWidth wide and frameHeight high. Frame indices in frameTable count from
        // these cells in the image.
        sprite = new Sprite(image, objectData.frameWidth, objectData.frameHeight);
        // Placed one tile above the player's row, so the foot row mapY is y / 16 + 1. For example,
        // mapY 5 gives y = 64.
        sprite.move(objectData.mapX * TILE_WIDTH, (objectData.mapY - 1) * TILE_HEIGHT);

        // LayerManager paints lower indices on top, so the sprite at index 1 is drawn behind
        // whatever layer sits at index 0.
        GameHost.gameScene.layerManager.insert(sprite, 1);

        // The window starts at the tile view origin, pulled back by the pixels left over when the
        // panel size is not a multiple of 16. For example, viewX 3 and width 180 give 48 - 4 = 44.
        int windowX = map.viewX * TILE_WIDTH - this.width % TILE_WIDTH;
        int windowY = map.viewY * TILE_HEIGHT - this.height % TILE_HEIGHT;

        // Clamped so the window never starts before the map origin.
        if (windowX < 0) {
            windowX = 0;
        }
        if (windowY < 0) {
            windowY = 0;
        }

        GameHost.gameScene.layerManager.setViewWindow(windowX, windowY, this.width, this.height);

        // scrollX records that pull-back as a negative sub-tile offset; the move methods add it to
        // viewX * 16 to find the visible left edge.
        this.map.scrollX = -(this.width % TILE_WIDTH);
        this.map.scrollY = -(this.height % TILE_HEIGHT);

        // At view origin 0 the window was clamped to 0, so no offset applies.
        if (this.map.scrollX < 0 && this.map.viewX == 0) {
            this.map.scrollX = 0;
        }
        if (this.map.scrollY < 0 && this.map.viewY == 0) {
            this.map.scrollY = 0;
        }

        // Each row runs stand, step, stand, other step, so repeated nextFrame calls cycle a walk.
        // The image cells are down 0-2, up 3-5, right 6-8 and left 9-11.
        this.frameTable = new int[4][4];

        this.frameTable[DIR_UP][0] = 3;
        this.frameTable[DIR_UP][1] = 4;
        this.frameTable[DIR_UP][2] = 3;
        this.frameTable[DIR_UP][3] = 5;

        this.frameTable[DIR_DOWN][0] = 0;
        this.frameTable[DIR_DOWN][1] = 1;
        this.frameTable[DIR_DOWN][2] = 0;
        this.frameTable[DIR_DOWN][3] = 2;

        this.frameTable[DIR_LEFT][0] = 9;
        this.frameTable[DIR_LEFT][1] = 10;
        this.frameTable[DIR_LEFT][2] = 9;
        this.frameTable[DIR_LEFT][3] = 11;

        this.frameTable[DIR_RIGHT][0] = 6;
        this.frameTable[DIR_RIGHT][1] = 7;
        this.frameTable[DIR_RIGHT][2] = 6;
        this.frameTable[DIR_RIGHT][3] = 8;

        // Starts facing down, matching the sequence set below.
        this.objectData.status = DIR_DOWN;

        sprite.setFrameSequence(this.frameTable[DIR_DOWN]);
    }

    /**
     * Handles one key press. A new direction switches the animation, and the same direction
     * advances it. Either way at most one 4-pixel step follows. An object ahead that npcSelector
     * matches stops movement without painting.
     */
    public void onResultCode(int keyCode) {
        // Clips to the panel so layer painting stays inside it.
        graphics.setClip(0, 0, this.width, this.height);

        if (keyCode == GameCanvas.RIGHT_PRESSED) {
            // The first press in a new direction restarts the walk cycle at that row; repeated
            // presses advance it one frame.
            if (objectData.status != DIR_RIGHT) {
                objectData.status = DIR_RIGHT;
                sprite.setFrameSequence(frameTable[DIR_RIGHT]);
            } else {
                sprite.nextFrame();
            }

            // At the right map edge the sprite still turns and animates, but the scene is
            // repainted without moving.
            if (sprite.getX() >= map.mapCols * TILE_WIDTH) {
                GameHost.gameScene.layerManager.paint(graphics, 0, 0);
                return;
            }

            Player2 ahead = findTileAhead();
            if (ahead != null && npcSelector != null && npcSelector.matches(ahead)) {
                return;
            }

            int cell = -1;
            int nextCell = -1;
            // Column x / 16 + 1 is the one past the sprite's left column. Rows y / 16 + 1 and y /
            // 16 + 2 are the foot row and the row below it. For example, x 32 and y 40 give column
            // 3, rows 3 and 4. Bit 64 marks a blocked cell. A -1 in the first test counts as open,
            // but in the inner tests a -1 for the other cell counts as blocked.
            cell = map.getCellAttribute((sprite.getX() / TILE_WIDTH) + 1, (sprite.getY() / TILE_HEIGHT) + 1);
            nextCell = map.getCellAttribute((sprite.getX() / TILE_WIDTH) + 1, (sprite.getY() / TILE_HEIGHT) + 2);

            // when not aligned to the grid, slide around a blocked cell before stepping
            if (sprite.getY() % TILE_HEIGHT != 0) {
                // If the foot row is blocked and the row below is free, the sprite steps down (16
                // - y % 16) / 4 times onto it. For example, y 40 takes two steps to y 48, and each
                // step is flushed so the slide is visible.
                if (cell != -1 && (cell & 64) != 0) {
                    if (nextCell == -1 || (nextCell & 64) != 0) {
                        GameHost.gameScene.layerManager.paint(graphics, 0, 0);
                        return;
                    }
                    for (int steps = (TILE_HEIGHT - sprite.getY() % TILE_HEIGHT) / MOVE_STEP; steps > 0; steps--) {
                        moveDown(MOVE_STEP);
                        GameHost.gameCanvas.flushGraphics();
                    }
                } else if (nextCell != -1 && (nextCell & 64) != 0) {
                    if (cell == -1 || (cell & 64) != 0) {
                        GameHost.gameScene.layerManager.paint(graphics, 0, 0);
                        return;
                    }
                    for (int steps = sprite.getY() % TILE_HEIGHT / MOVE_STEP; steps > 0; steps--) {
                        moveUp(-MOVE_STEP);
                        GameHost.gameCanvas.flushGraphics();
                    }
                }
            } else if (cell != -1 && (cell & 64) != 0) {
                GameHost.gameScene.layerManager.paint(graphics, 0, 0);
                return;
            }
            // The step is painted into the back buffer but not flushed here.
            moveRight(MOVE_STEP);
        }

        if (keyCode == GameCanvas.LEFT_PRESSED) {
            if (objectData.status != DIR_LEFT) {
                objectData.status = DIR_LEFT;
                sprite.setFrameSequence(frameTable[DIR_LEFT]);
            } else {
                sprite.nextFrame();
            }

            if (sprite.getX() <= 0) {
                GameHost.gameScene.layerManager.paint(graphics, 0, 0);
                return;
            }

            Player2 ahead = findTileAhead();
            if (ahead != null && npcSelector != null && npcSelector.matches(ahead)) {
                return;
            }

            int cell = -1;
            int nextCell = -1;
            // (x - 4) / 16 is the column the next 4-pixel step enters. For example, x 32 gives
            // column 1 and x 36 gives column 2. The rows are the same as for the right side.
            cell = this.map.getCellAttribute((this.sprite.getX() - 4) / TILE_WIDTH, this.sprite.getY() / TILE_HEIGHT + 1);
            nextCell = this.map.getCellAttribute((this.sprite.getX() - 4) / TILE_WIDTH, this.sprite.getY() / TILE_HEIGHT + 2);

            if (this.sprite.getY() % TILE_HEIGHT != 0) {
                if (cell != -1 && (cell & 64) != 0) {
                    if (nextCell == -1 || (nextCell & 64) != 0) {
                        GameHost.gameScene.layerManager.paint(this.graphics, 0, 0);
                        return;
                    }
                    for (int steps = (TILE_HEIGHT - this.sprite.getY() % TILE_HEIGHT) / MOVE_STEP; steps > 0; steps--) {
                        this.moveDown(MOVE_STEP);
                        GameHost.gameCanvas.flushGraphics();
                    }
                } else if (nextCell != -1 && (nextCell & 64) != 0) {
                    if (cell == -1 || (cell & 64) != 0) {
                        GameHost.gameScene.layerManager.paint(this.graphics, 0, 0);
                        return;
                    }
                    for (int steps = this.sprite.getY() % TILE_HEIGHT / MOVE_STEP; steps > 0; steps--) {
                        this.moveUp(-MOVE_STEP);
                        GameHost.gameCanvas.flushGraphics();
                    }
                }
            } else if (cell != -1 && (cell & 64) != 0) {
                GameHost.gameScene.layerManager.paint(this.graphics, 0, 0);
                return;
            }
            // moveLeft and moveUp take a signed delta, so the step is passed as a negative value.
            this.moveLeft(-MOVE_STEP);
        }

        if (keyCode == GameCanvas.UP_PRESSED) {
            if (objectData.status != DIR_UP) {
                objectData.status = DIR_UP;
                sprite.setFrameSequence(frameTable[DIR_UP]);
            } else {
                sprite.nextFrame();
            }

            if (sprite.getY() <= 0) {
                GameHost.gameScene.layerManager.paint(graphics, 0, 0);
                return;
            }

            Player2 ahead = findTileAhead();
            if (ahead != null && npcSelector != null && npcSelector.matches(ahead)) {
                return;
            }

            int cell = -1;
            int nextCell = -1;
            // y + frameHeight is the sprite's bottom edge, since frameHeight is the height given to
            // the Sprite. With y = 48 and height 32 this checks row (80 - 4) / 16 - 1 = 3.
            cell = map.getCellAttribute(sprite.getX() / TILE_WIDTH, (sprite.getY() + objectData.frameHeight - 4) / TILE_HEIGHT - 1);
            // The column to the right, which the sprite also overlaps when x is off the grid.
            nextCell = map.getCellAttribute((sprite.getX() / TILE_WIDTH) + 1, (sprite.getY() + objectData.frameHeight - 4) / TILE_HEIGHT - 1);

            // Off the grid on x, the sprite slides sideways onto whichever column is open before
            // stepping up, mirroring the vertical slide used for left and right.
            if (sprite.getX() % TILE_WIDTH != 0) {
                if (cell != -1 && (cell & 64) != 0) {
                    if (nextCell == -1 || (nextCell & 64) != 0) {
                        GameHost.gameScene.layerManager.paint(this.graphics, 0, 0);
                        return;
                    }
                    for (int steps = (TILE_WIDTH - this.sprite.getX() % TILE_WIDTH) / MOVE_STEP; steps > 0; steps--) {
                        this.moveRight(MOVE_STEP);
                        GameHost.gameCanvas.flushGraphics();
                    }
                } else if (nextCell != -1 && (nextCell & 64) != 0) {
                    if (cell == -1 || (cell & 64) != 0) {
                        GameHost.gameScene.layerManager.paint(this.graphics, 0, 0);
                        return;
                    }
                    for (int steps = this.sprite.getX() % TILE_WIDTH / MOVE_STEP; steps > 0; steps--) {
                        this.moveLeft(-MOVE_STEP);
                        GameHost.gameCanvas.flushGraphics();
                    }
                }
            } else if (cell != -1 && (cell & 64) != 0) {
                GameHost.gameScene.layerManager.paint(this.graphics, 0, 0);
                return;
            }
            this.moveUp(-MOVE_STEP);
        }

        if (keyCode == GameCanvas.DOWN_PRESSED) {
            if (objectData.status != DIR_DOWN) {
                objectData.status = DIR_DOWN;
                sprite.setFrameSequence(frameTable[DIR_DOWN]);
            } else {
                sprite.nextFrame();
            }

            // The sprite's bottom edge is already at or past the last map row.
            if (sprite.getY() + objectData.frameHeight >= map.mapRows * TILE_HEIGHT) {
                GameHost.gameScene.layerManager.paint(graphics, 0, 0);
                return;
            }

            Player2 ahead = findTileAhead();
            if (ahead != null && npcSelector != null && npcSelector.matches(ahead)) {
                return;
            }

            int cell = -1;
            int nextCell = -1;
            // When aligned, (y + frameHeight) / 16 is the row just below the sprite's bottom edge.
            cell = map.getCellAttribute(sprite.getX() / TILE_WIDTH, (sprite.getY() + objectData.frameHeight) / TILE_HEIGHT);
            nextCell = map.getCellAttribute((sprite.getX() / TILE_WIDTH) + 1, (sprite.getY() + objectData.frameHeight) / TILE_HEIGHT);

            if (sprite.getX() % TILE_WIDTH != 0) {
                if (cell != -1 && (cell & 64) != 0) {
                    if (nextCell == -1 || (nextCell & 64) != 0) {
                        GameHost.gameScene.layerManager.paint(graphics, 0, 0);
                        return;
                    }
                    for (int steps = (TILE_WIDTH - sprite.getX() % TILE_WIDTH) / MOVE_STEP; steps > 0; steps--) {
                        moveRight(MOVE_STEP);
                        GameHost.gameCanvas.flushGraphics();
                    }
                } else if (nextCell != -1 && (nextCell & 64) != 0) {
                    if (cell == -1 || (cell & 64) != 0) {
                        GameHost.gameScene.layerManager.paint(graphics, 0, 0);
                        return;
                    }
                    for (int steps = sprite.getX() % TILE_WIDTH / MOVE_STEP; steps > 0; steps--) {
                        moveLeft(-MOVE_STEP);
                        GameHost.gameCanvas.flushGraphics();
                    }
                }
            } else if (cell != -1 && (cell & 64) != 0) {
                GameHost.gameScene.layerManager.paint(graphics, 0, 0);
                return;
            }
            // Like the other directions, this final step is painted but not flushed.
            moveDown(MOVE_STEP);
        }

    }

    /**
     * Looks up the object one tile ahead in the facing direction in GameHost.npcsByCell, keyed by
     * (column << 16) + row, so column 3, row 7 gives 196608 + 7 = 196615. It returns null unless
     * the sprite is grid-aligned on the axis it faces.
     */
    public Player2 findTileAhead() {
        Player2 found = null;
        int mapMainX = this.sprite.getX() / TILE_WIDTH;
        // mapMainY is the foot row. For example, with offsetY 16, y 64 gives row 5.
        int mapMainY = (this.sprite.getY() + offsetY) / TILE_HEIGHT;

        switch (objectData.status) {
            case DIR_UP:
                if (this.sprite.getY() % TILE_HEIGHT == 0) {
                    found = (Player2) GameHost.npcsByCell.get(new Integer((mapMainX << 16) + mapMainY - 1));
                }
                break;
            case DIR_LEFT:
                if (this.sprite.getX() % TILE_WIDTH == 0) {
                    found = (Player2) GameHost.npcsByCell.get(new Integer(((mapMainX - 1) << 16) + mapMainY));
                }
                break;
            case DIR_DOWN:
                if (this.sprite.getY() % TILE_HEIGHT == 0) {
                    found = (Player2) GameHost.npcsByCell.get(new Integer((mapMainX << 16) + mapMainY + 1));
                }
                break;
            case DIR_RIGHT:
                if (this.sprite.getX() % TILE_WIDTH == 0) {
                    found = (Player2) GameHost.npcsByCell.get(new Integer(((mapMainX + 1) << 16) + mapMainY));
                }
                break;
            default:
                break;
        }

        return found;
    }

    public void moveDown(int stepLength) {
        // viewTop is the map's pixel row at the top of the visible area, including the sub-tile
        // scroll offset.
        int viewTop = this.map.viewY * TILE_HEIGHT + this.map.scrollY;
        int footY = this.sprite.getY() + offsetY;
        // At the map's bottom edge the unchanged scene is repainted and nothing moves.
        if (this.sprite.getY() + objectData.frameHeight >= this.map.mapRows * TILE_HEIGHT) {
            GameHost.gameScene.layerManager.paint(this.graphics, 0, 0);
            return;
        }
        // While more map lies below the view, the camera scrolls with the sprite once its foot is
        // 96 px or more below viewTop. For example, with viewTop 0, footY 100 scrolls both by 4,
        // while footY 80 moves only the sprite.
        if (viewTop + this.map.height < this.map.mapRows * TILE_HEIGHT) {
            if (footY - viewTop < 6 * TILE_HEIGHT) {
                this.sprite.move(0, stepLength);
            } else {
                this.sprite.move(0, stepLength);
                this.map.scrollBy(0, stepLength);
            }
        } else {
            this.sprite.move(0, stepLength);
        }
        GameHost.gameScene.layerManager.paint(this.graphics, 0, 0);
    }

    public void moveLeft(int stepLength) {
        int viewLeft = this.map.viewX * TILE_WIDTH + this.map.scrollX;
        int spriteX = this.sprite.getX();
        // stepLength is negative here, so a step from x 0 by -4 is refused.
        if (spriteX + stepLength < 0) {
            GameHost.gameScene.layerManager.paint(this.graphics, 0, 0);
            return;
        }
        // Unless the view is at the map's left edge, it scrolls along once the sprite is within 80
        // px of the view's left edge.
        if (viewLeft > 0) {
            if (spriteX - viewLeft > 5 * TILE_WIDTH) {
                this.sprite.move(stepLength, 0);
            } else {
                this.sprite.move(stepLength, 0);
                this.map.scrollBy(stepLength, 0);
            }
        } else {
            this.sprite.move(stepLength, 0);
        }
        GameHost.gameScene.layerManager.paint(this.graphics, 0, 0);
    }

    public void moveRight(int stepLength) {
        int viewLeft = this.map.viewX * TILE_WIDTH + this.map.scrollX;
        int spriteX = this.sprite.getX();
        // Movement stops one tile short of the map's right edge. For example, with 20 columns, x +
        // 4 >= 304 refuses the step.
        if (spriteX + stepLength >= (this.map.mapCols - 1) * TILE_WIDTH) {
            GameHost.gameScene.layerManager.paint(this.graphics, 0, 0);
            return;
        }
        // While more map lies to the right, the view scrolls once the sprite is 80 px or more
        // right of the view's left edge.
        if (viewLeft + this.map.width < this.map.mapCols * TILE_WIDTH) {
            if (spriteX - viewLeft < 5 * TILE_WIDTH) {
                this.sprite.move(stepLength, 0);
            } else {
                this.sprite.move(stepLength, 0);
                this.map.scrollBy(stepLength, 0);
            }
        } else {
            this.sprite.move(stepLength, 0);
        }
        GameHost.gameScene.layerManager.paint(this.graphics, 0, 0);
    }

    public void moveUp(int stepLength) {
        int viewTop = this.map.viewY * TILE_HEIGHT + this.map.scrollY;
        int footY = this.sprite.getY() + offsetY;
        // This guard tests the current y, not y + stepLength.
        if (this.sprite.getY() <= 0) {
            GameHost.gameScene.layerManager.paint(this.graphics, 0, 0);
            return;
        }
        // Unless the view is at the map top, it scrolls once the foot is 96 px or less below the
        // view top.
        if (viewTop > 0) {
            if (footY - viewTop > 6 * TILE_HEIGHT) {
                this.sprite.move(0, stepLength);
            } else {
                this.sprite.move(0, stepLength);
                this.map.scrollBy(0, stepLength);
            }
        } else {
            this.sprite.move(0, stepLength);
        }
        GameHost.gameScene.layerManager.paint(this.graphics, 0, 0);
    }

    /**
     * Repaints the whole layer scene into the back buffer and, unlike the move methods, pushes it
     * to the screen.
     */
    public void repaint() {
        this.graphics.setClip(0, 0, this.width, this.height);

        GameHost.gameScene.layerManager.paint(this.graphics, 0, 0);

        GameHost.gameCanvas.flushGraphics();
    }
}
