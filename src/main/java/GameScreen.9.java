import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private final Font font = Font.getFont(32, 0, 8);
    private final int fontHeight = font.getHeight();

    private static int[] animIndexes = null;

    public static short[] animTable = null;
    public static short[] kickTableB = null;

    public static short[] frameOffsetX;
    public static short[] frameOffsetY;
    public static short[] frameTable;
    public static int[] scoreTable = null;
    public static int[] stageValues;
    public static Image[] overlayImages = null;

    private final int[] pieceRotationSteps;
    private final int[] enemyOffsets;

    private final short[][] cheatCodes;
    private final short[] cheatBuffer;

    private final int[] bgColors;

    public static int boardWidth;
    private int mapHeight;
    private int digitHeight;
    public static int hudX;

    private boolean[] columnFlags;
    private boolean[] cellFlags;

    private Image[] glyphImages;
    private Image[] hudImages;
    private Image[] digitImages;
    private Image[] buttonImages;

    private final int[] laneMaxHealth = {15, 14, 13};
    private final int[] laneFrameBase = {3, 4, 5};

    private Sprite[][] spriteGroups;
    private Sprite[] downRow, cornerSprites, edgeSprites, leftFront, fireSprites, bombSprites;

    private int[] groupCounts;

    private Sprite player, boss;

    private int ammo, ammo2;

    private int counter;
    private int bonusScore;
    private int continues;
    private int cameraY;
    private int scrollOffset;

    private byte cheatProgress;

    private int frameCounter;
    private int difficulty;
    private int actionCooldown;

    private Graphics graphics;

    private boolean paused;
    private boolean[] keyHeld = new boolean[4];

    private boolean[] dirtyFlags;

    public int cachedTextLength;

    private Random random;
    private int tickCount;

    private int boardY;

    private int stage;

    private boolean inputPending;
    private int phase;

    public static int boardHeight;

    public static int baseFrameCount;

    public static int ammoCount;

    public final void keyReleased(int keyCode) {
        switch (keyCode) {
        default:
            break;
        case -1:
        case 50: // '2'
            keyHeld[0] = false;
            break;

        case -2:
        case 56: // '8'
            keyHeld[1] = false;
            break;

        case -3:
        case 52: // '4'
            keyHeld[2] = false;
            break;

        case -4:
        case 54: // '6'
            keyHeld[3] = false;
            break;
        }
        inputPending = true;
    }

    private void drawImageRegion(Image src, int x, int y, int w, int h, int dx, int dy)
    {
        graphics.drawRegion(src, x, y, w, h, 0, dx, dy, 0);
    }

    private void drawNumber(int number, int x, int y)
    {
        String digits = Integer.toString(number);
        for (int i = 0; i < digits.length(); i++) {

            int j = digits.charAt(i) - 48;
            drawImageRegion(hudImages[0], 8 * j, 0, 8, 10, x + 8 * i, y);
        }
    }

    private void setScore(int newScore)
    {
        if (newScore > 99999999)
            newScore = 99999999;
        if (newScore > bonusScore) {
            int k = bonusScore / 100000;
            if (k < newScore / 100000) {
                continues++;
                markDirty(2);
            }
        }
        bonusScore = newScore;
        markDirty(0);
    }

    private void addScore(int amount)
    {
        setScore(bonusScore + amount + 100 * difficulty);
    }

    private void markDirty(int i)
    {
        if (i < 0) {
            for (int j = 0; j < dirtyFlags.length; j++)
                dirtyFlags[j] = true;
        } else {
            dirtyFlags[i] = true;
        }
    }

    private void drawStatusBar()
    {
        boolean statusFullDraw = false;
        for (int i = 0; i < 6; i++) {

            if (!dirtyFlags[i])
                continue;
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(0xCE0002);
            graphics.fillRect(0, 0, 176, 23);
            graphics.fillRect(0, 199, 176, 21);
            graphics.drawRegion(hudImages[5], 35, 26, hudImages[5].getWidth() - 35, hudImages[5].getHeight() - 26, 3, 176 - hudImages[5].getWidth() + 35, 0, 0);
            graphics.drawRegion(hudImages[5], 35, 26, hudImages[5].getWidth() - 35, hudImages[5].getHeight() - 26, 0, 0, 200, 0);
            graphics.setColor(0);
            graphics.drawLine(0, 22, 176, 22);
            graphics.drawLine(0, 199, 176, 199);
            graphics.setColor(0xAAAAAA);
            graphics.fillRect(22, 0, 4, 11);
            graphics.fillRect(26, 6, 58, 7);
            graphics.fillRect(26, 2, 30, 3);
            graphics.fillRect(51, 0, 3, 2);
            graphics.drawRect(4, 3, 13, 13);
            graphics.drawRect(120, 4, 53, 13);
            graphics.drawRect(31, 207, 39, 7);
            graphics.drawLine(0, 21, 176, 21);
            graphics.drawLine(0, 200, 176, 200);
            graphics.fillRect(11, 205, 3, 19);
            graphics.fillRect(74, 205, 3, 19);
            graphics.fillRect(159, 201, 4, 19);
            graphics.setColor(0);
            graphics.fillRect(23, 0, 2, 10);
            graphics.drawLine(25, 9, 27, 9);
            graphics.drawLine(25, 3, 54, 3);
            graphics.drawLine(52, 0, 52, 2);
            graphics.fillRect(5, 4, 12, 12);
            graphics.fillRect(121, 5, 52, 12);
            graphics.fillRect(17, 206, 10, 10);
            graphics.fillRect(145, 206, 10, 10);
            graphics.fillRect(27, 210, 5, 2);
            graphics.fillRect(80, 206, 14, 10);
            graphics.fillRect(94, 210, 6, 2);
            graphics.fillRect(100, 207, 3, 7);
            graphics.fillTriangle(103, 207, 103, 213, 109, 213);
            graphics.drawLine(12, 200, 12, 220);
            graphics.drawLine(75, 201, 75, 220);
            graphics.fillRect(160, 201, 2, 20);
            statusFullDraw = true;
            break;
        }
        if (statusFullDraw || paused) {
            drawEnergyBar(27, 7, 55, 5);
            paused = false;
        }
        if (statusFullDraw || actionCooldown >= 0)
            drawTimerBar(32, 208, 38, 6);
        if (statusFullDraw || dirtyFlags[0])
            drawNumber(bonusScore, 122, 7);
        if (statusFullDraw || dirtyFlags[2])
            drawNumber(continues <= 9 ? continues : 9, 7, 5);
        if (statusFullDraw || dirtyFlags[1])
            drawNumber(ammo2, 146, 206);
        if (statusFullDraw || dirtyFlags[5]) {
            graphics.setColor(0xFFFF00);
            graphics.drawLine(101, 212, 107, 212);
            if (ammo > 0)
                graphics.drawLine(101, 210, 105, 210);
            if (ammo > 1)
                graphics.drawLine(101, 208, 103, 208);
        }
        if (statusFullDraw || dirtyFlags[4]) {
            graphics.drawImage(hudImages[1], 1, 220 - hudImages[1].getHeight(), 0);
            if (phase == 7)
                graphics.drawImage(hudImages[2], 163, 220 - hudImages[1].getHeight(), 0);
        }
        for (int k = 0; k < 6; k++)
            dirtyFlags[k] = false;
    }

    private final void drawGameScene() {

        if (buttonImages != null)
            buttonImages = null;

        if (digitImages == null)
            try {
                loadImages(2);
            } catch (Exception ignored) {
            }

        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        if ((frameCounter & 7) < 2)
            graphics.setColor(bgColors[stage * 3]);
        else if ((frameCounter & 7) < 4)
            graphics.setColor(bgColors[stage * 3 + 1]);
        else if ((frameCounter & 7) < 6)
            graphics.setColor(bgColors[stage * 3 + 2]);
        else
            graphics.setColor(bgColors[stage * 3 + 1]);

        for (int z = 0; z < 20; z++) {
            graphics.drawLine(0, z * 12, 176, z * 12);
            graphics.drawLine(z * 12, 0, z * 12, 220);
        }

        int h = 0;
        for (int s = 0; s < 23; s++) {
            graphics.drawImage(digitImages[0], 0, h, 0);
            drawFrame(digitImages[0], 176 - digitImages[0].getWidth(), h + 20, 1);
            h += digitImages[0].getHeight();
        }

        for (int k = 0; k < 3; k++)
            graphics.drawImage(stage == k ? digitImages[10] : digitImages[11], 25 + digitImages[10].getWidth() * k, 73, 0);
        graphics.drawImage(digitImages[18 + stage], 25 + digitImages[10].getWidth() * stage + (digitImages[10].getWidth() - digitImages[18 + stage].getWidth() >> 1), 73 + (digitImages[10].getHeight() - digitImages[18 + stage].getHeight() >> 1), 0);
        for (int k = 0; k < 3; k++)
            graphics.drawImage(digitImages[9], 25 + digitImages[9].getWidth() * k, 31, 0);

        for (int k = 0; k < 3; k++)
            graphics.drawImage(stage == k ? digitImages[12 + (k << 1)] : digitImages[13 + (k << 1)], 26 + (digitImages[12].getWidth() + 2) * k, 36, 0);

        graphics.drawImage(digitImages[8], 25, 68, 0);
        graphics.drawImage(digitImages[7], 9, 45, 0);
        drawFrame(digitImages[7], 151, 45, 1);
        graphics.drawImage(digitImages[2], 9, 84, 0);
        drawFrame(digitImages[2], 9, 84 + digitImages[2].getHeight(), 2);
        drawFrame(digitImages[2], 159, 84, 1);
        drawFrame(digitImages[2], 159, 84 + digitImages[2].getHeight(), 3);
        graphics.drawImage(digitImages[3], 17, 92, 0);
        drawFrame(digitImages[3], 17, 92 + digitImages[3].getHeight(), 2);
        graphics.drawImage(digitImages[5], 32, 93, 0);
        drawFrame(digitImages[5], 32, 154, 2);
        graphics.drawImage(digitImages[6], 25, 102, 0);
        drawFrame(digitImages[6], 25, 102 + digitImages[6].getHeight(), 2);
        drawFrame(digitImages[6], 25 + digitImages[6].getWidth(), 102, 1);
        drawFrame(digitImages[6], 25 + digitImages[6].getWidth(), 102 + digitImages[6].getHeight(), 3);
        graphics.drawImage(digitImages[4], 121, 92, 0);
        graphics.setColor(3323155);
        int health = laneMaxHealth[stage] - 8 << 1;
        for (int i = 0; i < health; i++)
            graphics.drawLine(134, 139 - (i << 1), 137, 139 - (i << 1));

        graphics.setColor(15358464);
        int ammo = laneFrameBase[stage] + 2 << 1;
        for (int j = 0; j < ammo; j++)
            graphics.drawLine(143, 139 - (j << 1), 146, 139 - (j << 1));

        graphics.setColor(2524107);
        int shield = laneFrameBase[stage] + 5;
        for (int j = 0; j < shield; j++)
            graphics.drawLine(151, 139 - (j << 1), 154, 139 - (j << 1));

        player.init((frameCounter & 0x1f) < 15 ? stage << 1 : (stage << 1) + 1, 88, 110, 0, 0, 1);
        player.setCenter(45, cameraY + 110);
        player.draw(graphics, cameraY);
        Sprite xSure;
        (xSure = spriteGroups[4][0]).init(boardWidth + 1, 45, cameraY, 0, 0, 0);
        xSure.setCenter(45, cameraY + 110);
        if ((frameCounter & 0x1f) >= 12 && (frameCounter & 0x1f) < 18) {
            xSure.frameIndex = (frameCounter & 0x1f) - 12;
            xSure.draw(graphics, cameraY);
        } else if ((frameCounter & 0x1f) >= 29 || (frameCounter & 0x1f) < 3) {
            if ((frameCounter & 0x1f) >= 29)
                xSure.frameIndex = (frameCounter & 0x1f) - 29;
            else
                xSure.frameIndex = (frameCounter & 0x1f) + 3;
            xSure.draw(graphics, cameraY);
        }

        Sprite[] sprites = spriteGroups[2];
        for (int k = 0; k < 6; k++) {
            sprites[k].init(boardHeight + enemyOffsets[stage * 6 + k], 0, 0, 0, 0, 1);
            sprites[k].setCenter(pieceRotationSteps[(k << 1) + stage * 12] + ((frameCounter & 1) << 3), pieceRotationSteps[(k << 1) + 1 + stage * 12]);
            if (stage == 1) {
                if (k == 5)
                    sprites[k].colorIndex = 2;
                else if (k == 3)
                    sprites[k].colorIndex = 0;
            } else if (stage == 2) {
                if (k == 0) {
                    sprites[k].frameIndex = 1;
                } else if (k == 3) {
                    sprites[k].frameIndex = 1;
                    sprites[k].colorIndex = 2;
                } else if (k == 4) {
                    sprites[k].frameIndex = 1;
                    sprites[k].colorIndex = 2;
                } else if (k == 5)
                    sprites[k].colorIndex = 4;
            } else if (stage == 0) {
                sprites[k].colorIndex = 0;
            }
            sprites[k].draw(graphics, cameraY);
        }

        graphics.drawImage(hudImages[5], 0, 220 - hudImages[5].getHeight(), 0);
        drawFrame(hudImages[5], 176 - hudImages[5].getWidth(), 0, 3);
        graphics.drawImage(hudImages[1], 1, 220 - hudImages[1].getHeight(), 0);
        graphics.drawImage(hudImages[2], 163, 220 - hudImages[2].getHeight(), 0);
    }

    // Collects key presses and, once enough are buffered, returns the index of the matching code or -1.
    private int checkCheatCode()
    {
        if (cheatProgress >= 4) {
            for (int i = 0; i < cheatCodes.length; i++) {
                int matched = 0;
                for (int k = 0; k < cheatCodes[i].length; k++) {

                    if (cheatCodes[i][k] == cheatBuffer[k])
                        matched++;
                }
                if (matched != cheatCodes[i].length)
                    continue;
                cheatProgress = 0;
                return i;
            }
            cheatProgress = 0;
        } else if (boardY != 0)
            if (boardY == 42) {
                cheatProgress = 0;
            } else {
                cheatBuffer[cheatProgress] = (short) boardY;
                cheatProgress++;
            }
        return -1;
    }

    private void resetCounter()
    {
        counter = 0;
    }

    private void drawTimerBar(int x, int y, int width, int height)
    {
        int eTimer = (15 - actionCooldown << 8) * (width - 2 << 8) / 3840 >> 8;
        graphics.setColor(0);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0xAA00FF);
        graphics.fillRect(x + 1, y + 1, eTimer, height - 2);
        graphics.setColor(0xFFFFFF);
        graphics.drawLine(x + 2, y + 2, x + eTimer, y + 2);
        graphics.setColor(0xFFAAFF);
        graphics.drawLine(x + 2, y + 3, x + eTimer, y + 3);
    }

    private void drawEnergyBar(int x, int y, int width, int height)
    {
        int eWidth = (player.frameCount << 4) * (width - 2 << 4) / (laneMaxHealth[stage] << 4) >> 4;
        graphics.setColor(0);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0xFFFF00);
        graphics.fillRect(x + 1, y + 1, eWidth, height - 2 >> 1);
        graphics.setColor(0xFF0000);
        graphics.fillRect(x + 1, y + 1 + (height - 2 >> 1), eWidth, height - 2 - (height - 2 >> 1));
    }

    private boolean isSolid(int x, int y) {
        if (y > 0 && y < mapHeight << 4 && columnFlags[(scrollOffset + x >> 4) + (y >> 4) * digitHeight])
            return true;
        return false;
    }

    // Moves the sprite down so its bottom edge sits on the next 16-pixel tile boundary.
    private static void alignToGrid(Sprite item) {
        item.y = (item.y + item.height >> 4 << 4) + 16 - item.height;
    }

    private void steerSprite(Sprite target) {
        if (target.getCenterX() < 88)
            target.x += nextRandomByte() >> 2;
        else
            target.x -= nextRandomByte() >> 2;
        if (target.getCenterY() < cameraY + 88)
            target.y += nextRandomByte() >> 2;
        else
            target.y -= nextRandomByte() >> 2;

        if (target.collidesWith(player) || target.isOffScreenWithOffset(cameraY, 176))
            steerSprite(target);
    }

    private boolean isBlocked(Sprite target) {
        if (target.dx > 0 && isSolid(target.x + target.width + 3, target.getCenterY()))
            return true;
        if (target.dx < 0 && isSolid(target.x - 3, target.getCenterY()))
            return true;
        if (target.dy > 0 && isSolid(target.getCenterX(), target.y + target.height + 3))
            return true;
        if (target.dy < 0 && isSolid(target.getCenterX(), target.y - 3))
            return true;
        return false;
    }

    private void reverseDirection(Sprite target)
    {
        if (target.dx > 0) {
            target.dx = 0;
            if (!isSolid(target.getCenterX(), target.y + target.height + 3) && (target.y + target.height + 19 > mapHeight || !isSolid(target.getCenterX(), target.y + target.height + 19) || !isSolid(target.x + target.width + 3, target.y + target.height + 19)) && (target.y + target.height + 35 > mapHeight || !isSolid(target.getCenterX(), target.y + target.height + 35) || !isSolid(target.x + target.width + 3, target.y + target.height + 35)) && (target.y < 3 || isSolid(target.getCenterX(), target.y - 3)))
                target.dy = 3;
            else
                target.dy = -3;
        } else if (target.dx < 0) {
            target.dx = 0;
            if (!isSolid(target.getCenterX(), target.y + target.height + 3) && (target.y + target.height + 19 > mapHeight || !isSolid(target.getCenterX(), target.y + target.height + 19) || !isSolid(target.x - 3, target.y + target.height + 19)) && (target.y + target.height + 19 > mapHeight || !isSolid(target.getCenterX(), target.y + target.height + 35) || !isSolid(target.x - 3, target.y + target.height + 35)) && (target.y < 3 || isSolid(target.getCenterX(), target.y - 3)))
                target.dy = 3;
            else
                target.dy = -3;
        } else if (target.dy > 0) {
            target.dy = 0;
            if (target.x >= 3 && isSolid(target.x - 3, target.getCenterY()) || target.x >= 19 && isSolid(target.x - 19, target.getCenterY()) && isSolid(target.x - 19, target.y + target.height + 3) || target.x >= 35 && isSolid(target.x - 35, target.getCenterY()) && isSolid(target.x - 35, target.y + target.height + 3) || !isSolid(target.x + target.width + 3, target.getCenterY()))
                target.dx = 3;
            else
                target.dx = -3;
        } else if (target.dy < 0) {
            target.dy = 0;
            if (target.x >= 3 && isSolid(target.x - 3, target.getCenterY()) || target.x >= 19 && isSolid(target.x - 19, target.getCenterY()) && isSolid(target.x - 19, target.y - 3) || target.x >= 35 && isSolid(target.x - 35, target.getCenterY()) && isSolid(target.x - 35, target.y - 3) || !isSolid(target.x + target.width + 3, target.getCenterY()))
                target.dx = 3;
            else
                target.dx = -3;
        }
        if (isBlocked(target))
            reverseDirection(target);
    }

    private void removeSprite(Sprite target) {
        for (int i = 0; i < 3; i++) {

            if (target == edgeSprites[i]) {
                edgeSprites[i] = null;
                return;
            }
            if (target == bombSprites[i]) {
                bombSprites[i] = null;
                return;
            }
            if (target == cornerSprites[i]) {
                cornerSprites[i] = null;
                return;
            }
            if (target == fireSprites[i]) {
                fireSprites[i] = null;
                return;
            }
            if (target == leftFront[i]) {
                leftFront[i] = null;
                return;
            }
            if (target == downRow[i]) {
                downRow[i] = null;
                return;
            }
        }
    }

    private void placePlayerStart()
    {
        boss.y = 10;
        boss.x = scrollOffset + 176 + 4;
        while (!canStandAt()) {
            boss.y += 16;
        }
    }

    private boolean canStandAt()
    {
        if (cellFlags[(scrollOffset + boss.x + 11 >> 4) + (boss.y + 8 >> 4) * digitHeight] && cellFlags[(scrollOffset + boss.x + 11 >> 4) + (boss.y + 36 >> 4) * digitHeight])
            return true;
        return false;
    }

    private boolean canMoveTo(int dir, int x, int y)
    {
        if (y > 5 && y + (boss.height << 1) + 4 < mapHeight << 4)
            switch (dir) {
                default:
                    break;
                case 0:
                    if (cellFlags[(scrollOffset + x >> 4) + (y + 10 >> 4) * digitHeight] && cellFlags[(scrollOffset + x >> 4) + (y + 32 >> 4) * digitHeight])
                        return true;
                    break;
                case 1:
                    if (cellFlags[(scrollOffset + x + boss.width >> 4) + (y + 10 >> 4) * digitHeight] && cellFlags[(scrollOffset + x + boss.width >> 4) + (y + 32 >> 4) * digitHeight])
                        return true;
                    break;
                case 2:
                    if (cellFlags[(scrollOffset + x + 11 >> 4) + (y >> 4) * digitHeight] && cellFlags[(scrollOffset + x + 42 >> 4) + (y >> 4) * digitHeight])
                        return true;
                    break;
                case 3:
                    if (cellFlags[(scrollOffset + x + 11 >> 4) + (y + (boss.height << 1) >> 4) * digitHeight] && cellFlags[(scrollOffset + x + 42 >> 4) + (y + (boss.height << 1) >> 4) * digitHeight])
                        return true;
                    break;
            }
        return false;
    }

    private boolean hasClearPath(int dir, int dist)
    {
        switch (dir) {
        default:
            break;
        case 2:
            if (dist == 1) {
                for (int j = 0; j < mapHeight - 1 << 2; j++)
                    if (canMoveTo(1, boss.x, boss.y - (j << 2)))
                        return true;
            } else {
                for (int j = 0; j < mapHeight - 1 << 2; j++)
                    if (canMoveTo(0, boss.x, boss.y - (j << 2)))
                        return true;
            }
            break;

        case 3:
            if (dist == 1) {
                for (int k = 0; k < mapHeight - 1 << 2; k++)
                    if (canMoveTo(1, boss.x, boss.y + (k << 2)))
                        return true;
            } else {
                for (int k = 0; k < mapHeight - 1 << 2; k++)
                    if (canMoveTo(0, boss.x, boss.y + (k << 2)))
                        return true;
            }
            break;
        }
        return false;
    }

    private int indexOfSprite(Sprite o)
    {
        Sprite group[] = spriteGroups[7];
        for (int i = 0; i < groupCounts[7]; i++)
            if (o == group[i])
                return i;
        return -1;
    }

    private void drawText(String text, int x, int y, int anchor)
    {
        int len = font.stringWidth(text);
        if ((anchor & 1) != 0)
            x -= len;
        else if ((anchor & 4) != 0)
            x -= len >> 1;
        if ((anchor & 2) != 0)
            y -= fontHeight - 1;
        else if ((anchor & 8) != 0)
            y -= (fontHeight >> 1) - 1;
        graphics.drawString(text, x, y, 0);
    }

}
