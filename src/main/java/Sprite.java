import javax.microedition.lcdui.Graphics;

public final class Sprite {
    public int type;

    public int frameCount;

    public int x;

    public int y;

    public int width;

    public int height;

    public int dx;

    public int dy;

    private int halfWidth;

    private int halfHeight;

    private int boxX;

    private int boxY;

    private int boxWidth;

    private int boxHeight;

    public int transform;

    public byte state = 0;

    /**
     * Image column to draw for each animation step.
     */
    private byte[] frames;

    /**
     * Index of the current animation step.
     */
    public int frame;
    private int[] slots;

    /**
     * Velocity per direction (0 = up, clockwise in 12 steps), as x/y pairs scaled by 256.
     */
    private static final short[] directionVelocities;

    static {
        directionVelocities = new short[] {
                0, -256, 128, -221, 221, -128, 256, 0,
                221, 128, 128, 221, 0, 256, -128, 221,
                -221, 128, -256, 0, -221, -128, -128, -221 };
    }

    public Sprite(int[] slots) {
        this.slots = slots;
    }

    /**
     * Sets up the sprite from the first set of sprite tables, centered on the given position.
     */
    public final void init(int type, int x, int y, int dx, int dy, int frameCount) {
        this.dx = dx;
        this.dy = dy;
        this.frameCount = frameCount;

        width = GameScreen.frameWidths[type];
        height = GameScreen.frameHeights[type];

        this.type = type;
        if (this.type < GameScreen.sceneryBase) {
            boxX = GameScreen.hitBoxes[(type * 4) + 0];
            boxY = GameScreen.hitBoxes[(type * 4) + 1];
            boxWidth = GameScreen.hitBoxes[(type * 4) + 2];
            boxHeight = GameScreen.hitBoxes[(type * 4) + 3];
        } else {
            boxX = 0;
            boxY = 0;
            boxWidth = width;
            boxHeight = height;
        }
        halfWidth = (width / 2);
        halfHeight = (height / 2);
        setCenter(x, y);
        initFrames();

        frame = 0;
    }

    /**
     * Sets up the sprite from the second set of sprite tables, centered on the given position.
     *
     * @param type
     *            the type of the animation
     * @param x
     *            the x position
     * @param y
     *            the y position
     * @param dx
     *            the horizontal speed
     * @param dy
     *            the vertical speed
     * @param frameCount
     *            the total number of frames in the animation
     */

    public final void setUp(int type, int x, int y, int dx, int dy,
            int frameCount) {

        this.dx = (byte) dx;
        this.dy = (byte) dy;
        this.frameCount = (short) frameCount;

        width = GameScreen.overlayFrameWidths[type];
        height = GameScreen.overlayFrameHeights[type];

        this.type = (short) (type);
        if (this.type < 9) {
            boxX = GameScreen.overlayHitBoxes[(type * 4) + 0];
            boxY = GameScreen.overlayHitBoxes[(type * 4) + 1];
            boxWidth = GameScreen.overlayHitBoxes[(type * 4) + 2];
            boxHeight = GameScreen.overlayHitBoxes[(type * 4) + 3];
        } else {
            boxX = 0;
            boxY = 0;
            boxWidth = width;
            boxHeight = height;
        }
        halfWidth = (byte) (width / 2);
        halfHeight = (byte) (height / 2);
        setCenter(x, y);
        initFramesByLength();

        frame = 0;
    }

    /**
     * Builds the frame list from the number of frames in the sprite image.
     */
    private final void initFrames() {
        int count = GameScreen.images[type].getWidth() / width;
        if (count <= 0) {
            count = 1;
        }
        frames = new byte[count];
        byte column = 0;
        for (byte i = 0; i < frames.length; i++) {
            frames[i] = column++;
        }
    }

    /**
     * Builds the frame list from the stored image length of the type.
     */
    private final void initFramesByLength() {
        int count = GameScreen.overlayImageWidths[type] / width;
        if (count <= 0) {
            count = 1;
        }
        frames = new byte[count];
        byte column = 0;
        for (byte i = 0; i < frames.length; i++) {
            frames[i] = column++;
        }
    }

    public final int getSlot(int index) {
        return slots[index];
    }

    /**
     * Stores a new value in a slot and returns the previous one.
     */
    public final int exchangeSlot(int index, int value) {
        int previous = slots[index];
        slots[index] = value;
        return previous;
    }

    /**
     * Returns the current slot value and increments it.
     */
    public final int nextSlot(int index) {
        int previous = slots[index];
        slots[index]++;
        return previous;
    }

    /**
     * Sets the hit box relative to the sprite's top-left corner.
     *
     * @param  x
     *                 x offset of the box
     * @param  y
     *                 y offset of the box
     * @param  width
     *                 width of the box
     * @param  height
     *                 height of the box
     */

    public final void setBox(int x, int y, int width, int height) {
        this.boxX = x;
        this.boxY = y;
        this.boxWidth = width;
        this.boxHeight = height;
    }

    public final int getCenterX() {
        return x + halfWidth;
    }

    public final int getCenterY() {
        return y + halfHeight;
    }

    public final void setCenter(int centerX, int centerY) {
        x = centerX - halfWidth; // left
        y = centerY - halfHeight; // top
    }

    /**
     * Checks whether the hit boxes of both sprites overlap.
     */
    public final boolean collidesWith(Sprite other) {
        if (((x + boxX + boxWidth > other.x + other.boxX))
                && ((x + boxX <= other.x + other.boxX + other.boxWidth))
                && ((y + boxY + boxHeight > other.y + other.boxY))
                && ((y + boxY <= other.y + other.boxY + other.boxHeight))) {
            return true;
        }
        return false;
    }

    /**
     * Advances the animation, wrapping around at the end.
     */
    public final void nextFrame() {

        frame++;
        if (frame >= frames.length) {
            this.frame = 0;
        }
    }

    /**
     * Sets the velocity so that the sprite moves towards the target.
     */
    public final void setSpeedTowards(Sprite target, int speed) {
        setVelocityForDirection(directionTo(target), speed);
    }

    public final void setVelocityForDirection(int direction, int speed) {

        dx = ((speed * directionVelocities[(direction << 1)] >> 8));
        dy = ((speed * directionVelocities[(direction << 1) + 1] >> 8));
    }

    public final int directionTo(Sprite other) {
        return getDirection(x + halfWidth, y + halfHeight, other.x + other.halfWidth,
                other.y + other.halfHeight);
    }

    /**
     * Returns one of 12 directions (0 = up, clockwise) from the first point to the second,
     * or 9 when both points are equal.
     */
    private static int getDirection(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int direction;
        if (dx == 0) {
            if (dy > 0) {
                direction = 6;
            } else if (dy < 0) {
                direction = 0;
            } else {
                direction = 9;
            }
        } else {
            dy = (dy << 8) / dx;
            if (dx > 0) {
                if (dy >= 69) {
                    if (dy < 256) {
                        direction = 4;// down right
                    } else {
                        if (dy < 955) {
                            direction = 5;
                        } else {
                            direction = 6;// down
                        }
                    }
                } else if (dy <= -69) {
                    if (dy > -256) {
                        direction = 2;// top right
                    } else {
                        if (dy > -955) {
                            direction = 1;
                        } else {
                            direction = 0;// top
                        }
                    }
                } else {
                    direction = 3;// right
                }
            } else {
                if (dy >= 69) {
                    if (dy < 256) {
                        direction = 10;// top left
                    } else {
                        if (dy < 955) {
                            direction = 11;
                        } else {
                            direction = 0;// top
                        }
                    }
                } else if (dy <= -69) {
                    if (dy > -256) {
                        direction = 8;// down left
                    } else {
                        if (dy > -955) {
                            direction = 7;
                        } else {
                            direction = 6;// down
                        }
                    }
                } else {
                    direction = 9;// left
                }
            }
        }

        return direction;
    }

    public final void move() {

        x += dx;
        y += dy;
    }

    /**
     * Returns the squared distance between the top-left corners of both sprites.
     */
    public final int getDistanceSquaredTo(Sprite other) {
        return ((other.x - x) * (other.x - x) + (other.y - y)
                * (other.y - y));
    }

    /**
     * Draws the current frame, shifted by the vertical scroll offset.
     */
    public final void draw(Graphics g, int scrollY) {
        byte column;
        if ((column = frames[frame]) >= 0) {
            g.drawRegion(GameScreen.images[type], column * width, 0, width, height,
                    GameScreen.transforms[transform], x, y - scrollY + 23, 0);
        }
    }

    /**
     * Draws the current frame from the alternate image set.
     */
    public final void drawAlternate(Graphics g, int scrollY) {
        byte column;
        if ((column = frames[frame]) >= 0) {
            g.drawRegion(GameScreen.overlayImages[type], column * width, 0, width, height,
                    GameScreen.transforms[transform], x, y - scrollY + 23, 0);
        }
    }

    /**
     * Checks whether the sprite lies outside a 176 pixel wide area of the given height.
     */
    public final boolean isOffScreen(int areaHeight) {
        if ((x + width >= 0) && (y + height >= 0)
                && (x < 176) && (y < areaHeight)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Checks whether the sprite lies outside a 176 pixel wide area starting at the given top.
     */
    public final boolean isOffScreenWithOffset(int surfaceTop, int surfaceHeight) {
        if ((x + width >= 0)
                && (y + height >= surfaceTop)
                && (x < 176) && (y < surfaceTop + surfaceHeight)) {
            return false;
        } else {
            return true;
        }
    }

    public final void syncFrameCount() {
        frameCount = frames.length;
    }
}
