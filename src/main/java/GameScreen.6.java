import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private int stage = 0;
    private boolean paused = false;
    private int level = 0;
    private int actionCode = 0;
    private final int[] stepSizes = {1};
    private boolean[] keyHeld = new boolean[4];
    private int cellState;
    private byte[] rowBuffer = new byte[14];
    private int stateTimer;
    private int levelIndex;
    private Random random;
    private int frameCounter;
    public static short[] kickTableA;
    public static short[] wallKickTable;
    private int tickCount;
    private int difficulty;
    public static Image[] images;
    public static int[] frameIndexes;
    public static int hudX;
    public static int spriteBase;
    public static int boardWidth;
    public static int boardHeight;
    public static int ammoCount;
    public static int baseFrameCount;
    public static Image[] overlayImages;
    public static short[] kickTableB;
    private boolean hasBackground;
    private Sprite[][] spriteGroups;
    private int[] groupCounts;
    private Sprite player;
    private Sprite boss;
    private boolean flipped;
    private int fireTimer;
    private int introTimer;
    private short[] durations;
    private final int[] comboCounts2;
    private int comboLevel;
    private final int[][] levelLayouts;
    private final int[][] bandWidths;
    private int startLevel;
    private int clearColor;
    private int bossFacing;
    private int cursorY;
    private final int[] enemyPattern;
    private int bossVelocity;
    private boolean bossMoved;
    private int flashTimer;
    private boolean attackActive;
    private Sprite[] linkedSprites;
    private Sprite[] coins;
    private int linkedCount;
    private final int[] directions;
    private boolean endOfScroll;
    private int fallDelay;
    private int mapHeight;
    private int scrollOffset;
    private int cameraY;
    private int scrollSpeed;
    private Sprite[] attachedSprites;
    private boolean[] collected;

    private void updateSprites() {
        for (int m = groupCounts[1] - 1; m >= 0; m--) {
            Sprite npc = spriteGroups[1][m];
            if (fireTimer <= 0 && player.frameCount > 0 && introTimer <= 0) {
                if (npc.collidesWith(player)) {
                    if (npc.imageIndex == spriteBase && (npc.frameIndex == 0 || npc.frameIndex == 1)) {
                        steerSprite(npc);
                        continue;
                    }
                    else if (npc.imageIndex == spriteBase + 3 && npc.frameIndex == 2 && npc.x >= 127) {
                        npc.x -= scrollSpeed;
                        continue;
                    }
                    else if (npc.imageIndex == spriteBase + 4 && (npc.frameIndex == 2 || npc.frameIndex == 3) && npc.x >= 127) {
                        npc.x -= scrollSpeed;
                        continue;
                    }
                    else if (npc.imageIndex == spriteBase + 5 && npc.frameIndex == 3 && npc.x >= 127) {
                        npc.x -= scrollSpeed;
                        continue;
                    }
                    else if (npc.imageIndex == spriteBase + 6 && npc.frameIndex == 2 && npc.x >= 127) {
                        npc.x -= scrollSpeed;
                        continue;
                    }
                    else if (npc.imageIndex == spriteBase + 11 && npc.frameIndex < 2 && npc.x >= 127) {
                        npc.x -= scrollSpeed;
                        continue;
                    }
                    else {
                        player.frameCount--;
                        spawnEffect(2, player.getCenterX(), player.getCenterY(), 0, 0);
                        if (npc.frameCount > 0 && (npc.imageIndex == spriteBase + 3 || npc.imageIndex == spriteBase + 4)) {
                            for (int j = 0; j < linkedCount; j++) {
                                if (linkedSprites[j] == npc) {
                                    coins[j].frameCount--;
                                }
                            }
                        }
                        else {
                            npc.frameCount--;
                        }
                        paused = true;
                    }
                }
            }
            try {
                if (npc.frameCount <= 0) {
                    if (collected[m]) {
                        for (int j = 0; j < groupCounts[8]; j++) {
                            if (attachedSprites[j] == npc) {
                                attachedSprites[j] = player;
                            }
                        }
                    }
                    collected[m] = false;
                    if (npc.imageIndex == spriteBase + 6 || npc.imageIndex == spriteBase + 5) {
                        for (int j = 0; j < linkedCount; j++) {
                            if (coins[j] == npc) {
                                coins[j] = null;
                                linkedSprites[j].frameCount = 0;
                                break;
                            }
                        }
                    }
                    else if (npc.imageIndex == spriteBase + 3 || npc.imageIndex == spriteBase + 4) {
                        for (int j = 0; j < linkedCount; j++) {
                            if (linkedSprites[j] == npc) {
                                linkedCount--;
                                linkedSprites[j] = linkedSprites[linkedCount];
                                coins[j] = coins[linkedCount];
                                break;
                            }
                        }
                    }
                    addScore(durations[npc.imageIndex - spriteBase]);
                    spawnEffect(0, npc.getCenterX(), npc.getCenterY(), 0, 0);
                    int n;
                    if ((n = npc.getSlot(4)) > 1 && nextRandomByte() < (3 - difficulty) * 90) {
                        spawnTreasure(comboCounts2[n - 2], npc.getCenterX(), npc.getCenterY(), 0, 0);
                    }
                    removeSprite(1, m);
                    continue;
                }
            }
            catch (Exception e) {}
            int n2;
            // Bit 15 of slot 1 marks a sprite that has not yet entered the screen
            if (((n2 = npc.getSlot(1)) & 0x8000) != 0x0) {
                npc.move();
                if (npc.x < 176 && npc.x >= -npc.width && npc.y < mapHeight << 4 && npc.y >= -npc.height) {
                    npc.exchangeSlot(1, n2 & 0xFFFF7FFF);
                }
                else if (npc.getSlot(2) >= 64) {
                    removeSprite(1, m);
                    continue;
                }
            }
            else {
                if (npc.isOffScreen(mapHeight << 4)) {
                    if (npc.imageIndex == spriteBase + 3 || npc.imageIndex == spriteBase + 4) {
                        for (int j = 0; j < linkedCount; j++) {
                            if (npc == linkedSprites[j]) {
                                if (coins[j] != null) {
                                    coins[j].frameCount = 0;
                                }
                                linkedCount--;
                                linkedSprites[j] = linkedSprites[linkedCount];
                                coins[j] = coins[linkedCount];
                                break;
                            }
                        }
                    }
                    removeSprite(1, m);
                    continue;
                }
                switch (npc.imageIndex - spriteBase) {
                    case 0: {
                        updateFlags(npc);
                        break;
                    }
                    case 1: {
                        updateHoming(npc);
                        break;
                    }
                    case 2: {
                        updateWanderer(npc);
                        break;
                    }
                    case 3: {
                        updateLinkedLeft(npc);
                        break;
                    }
                    case 4: {
                        updateLinkedRight(npc);
                        break;
                    }
                    case 7: {
                        updateFlyer(npc);
                        break;
                    }
                    case 8: {
                        updateBurst(npc);
                        break;
                    }
                    case 9: {
                        randomizeDirection(npc);
                        break;
                    }
                    case 10: {
                        updateItem(npc);
                        break;
                    }
                    case 11: {
                        updatePlatform(npc);
                        break;
                    }
                }
            }
            npc.nextSlot(2);
        }
    }

    private Sprite findNearestTarget(final Sprite sprite) {
        int x = 65535;
        int m = 22;
        Sprite sprite2 = null;
        for (int i = 0; i < groupCounts[1]; i++) {
            Sprite sprite3;
            if (((sprite3 = spriteGroups[1][i]).imageIndex != spriteBase || (sprite3.frameIndex != 0 && sprite3.frameIndex != 1)) && (sprite3.imageIndex != spriteBase + 3 || sprite3.frameIndex != 2) && (sprite3.imageIndex != spriteBase + 4 || (sprite3.frameIndex != 2 && sprite3.frameIndex != 3)) && (sprite3.imageIndex != spriteBase + 5 || sprite3.frameIndex != 3) && (sprite3.imageIndex != spriteBase + 6 || sprite3.frameIndex != 2) && !sprite3.isOffScreen(mapHeight << 4)) {
                int distanceSquaredTo;
                if ((distanceSquaredTo = sprite.distanceSquaredTo(sprite3)) < x) {
                    x = distanceSquaredTo;
                    sprite2 = sprite3;
                    m = i;
                }
            }
        }
        if (sprite2 == null) {
            sprite2 = player;
        }
        else {
            collected[m] = true;
        }
        return sprite2;
    }

    private void initWave(int comboLevel) {
        this.comboLevel = comboLevel;
        groupCounts[7] = 0;
        for (int i = 0; i < this.levelLayouts[this.directions[this.levelIndex]].length; i++) {
            this.addWaveSprite(this.levelLayouts[this.directions[this.levelIndex]][i], this.bandWidths[this.directions[this.levelIndex]][i]);
        }
        if (this.directions[this.levelIndex] != 0) {
            if (this.directions[this.levelIndex] == 1) {
                spriteGroups[7][1].colorIndex = 2;
                this.placePlayerStart();
            }
            else if (this.directions[this.levelIndex] == 2) {
                spriteGroups[7][1].colorIndex = 2;
                spriteGroups[7][2].colorIndex = 2;
                spriteGroups[7][4].frameIndex = 1;
            }
        }
        if (this.directions[this.levelIndex] != 1) {
            boss.setCenter(240, cameraY + 88);
        }
        startLevel = 0;
    }

    private void addWaveSprite(int n, int n2) {
        spriteGroups[7][groupCounts[7]].setUp(n, 0, 0, 0, 0, (n2 <= 0) ? n2 : (n2 + difficulty * 5));
        spriteGroups[7][groupCounts[7]].colorIndex = 0;
        groupCounts[7]++;
    }

    private void damageBodySlot(final int n, final int n2) {
        Sprite[] spriteGroup;
        final Sprite sprite = (spriteGroup = spriteGroups[7])[n];
        if (sprite.frameCount == -1) {
            return;
        }
        if (sprite.frameCount >= 0) {
            sprite.frameCount -= n2;
            if (sprite.frameCount <= 0) {
                spawnEffect(0, sprite.getCenterX(), sprite.getCenterY(), 0, 0);
                sprite.frameCount = -1;
                if (n > 0 && n < 4) {
                    sprite.setUp(sprite.imageIndex + 4, sprite.getCenterX(), sprite.getCenterY(), 0, 0, -1);
                    sprite.frameIndex = 0;
                }
                // Once every part is destroyed the boss is defeated
                for (int i = 0; i < groupCounts[7] && spriteGroup[i].frameCount == -1; i++) {
                    if (i == groupCounts[7] - 1) {
                        this.comboLevel = 5;
                    }
                }
            }
        }
    }

    private void damageArmSlot(int n, final int n2) {
        final Sprite[] spriteGroup = spriteGroups[7];
        if (n == 4 && spriteGroup[3].frameCount > 0) {
            n = 3;
        }
        final Sprite sprite = spriteGroup[n];
        if (sprite.frameCount == -1) {
            return;
        }
        if (sprite.frameCount >= 0) {
            sprite.frameCount -= n2;
            if (sprite.frameCount <= 0) {
                spawnEffect(0, sprite.getCenterX(), sprite.getCenterY(), 0, 0);
                if (sprite.frameCount < 0) {
                    sprite.frameCount = 0;
                }
                if (n == 3) {
                    spriteGroup[4].frameCount = 0;
                    spawnEffect(0, spriteGroup[4].getCenterX(), spriteGroup[4].getCenterY(), 0, 0);
                }
                for (int i = 3; i < groupCounts[7] && spriteGroup[i].frameCount == 0; i++) {
                    if (i == groupCounts[7] - 1) {
                        this.comboLevel = 5;
                    }
                }
            }
        }
    }

    private void damageHeadSlot(int n, final int n2) {
        final Sprite[] spriteGroup = spriteGroups[7];
        // The core cannot be hit while a shielding part is still alive
        if (n == 0 && (spriteGroup[4].frameCount > 0 || spriteGroup[5].frameCount > 0 || spriteGroup[6].frameCount > 0)) {
            if (spriteGroup[5].frameCount > 0) {
                n = 5;
            }
            else if (spriteGroup[6].frameCount > 0) {
                n = 6;
            }
            else {
                n = 4;
            }
        }
        final Sprite sprite2 = spriteGroup[n];
        if (sprite2.frameCount == -1) {
            return;
        }
        if (sprite2.frameCount >= 0) {
            sprite2.frameCount -= n2;
            if (sprite2.frameCount <= 0) {
                spawnEffect(0, sprite2.getCenterX(), sprite2.getCenterY(), 0, 0);
                if (sprite2.frameCount < 0) {
                    sprite2.frameCount = 0;
                }
                if (n == 1) {
                    spriteGroup[7].frameCount = 0;
                    spawnEffect(0, spriteGroup[7].getCenterX(), spriteGroup[7].getCenterY(), 0, 0);
                }
                else if (n == 0) {
                    spriteGroup[0].frameCount = -1;
                    this.comboLevel = 5;
                }
                if (this.comboLevel == 1) {
                    if (sprite2 == spriteGroup[1] || sprite2 == spriteGroup[2]) {
                        this.attackActive = false;
                    }
                    if (spriteGroup[1].frameCount == 0 && spriteGroup[2].frameCount == 0) {
                        this.comboLevel = 2;
                    }
                }
            }
        }
    }

    private void damageSlot(final int n, final int n2) {
        if (this.directions[this.levelIndex] == 0) {
            this.damageBodySlot(n, n2);
        }
        else if (this.directions[this.levelIndex] == 1) {
            this.damageArmSlot(n, n2);
        }
        else if (this.directions[this.levelIndex] == 2) {
            this.damageHeadSlot(n, n2);
        }
    }

    private void updateWaveOne() {
        if (this.comboLevel == 1) {
            this.boss.move();
            if (this.boss.frameCount == -1) {
                int n;
                if ((n = this.nextRandomByte()) < 6) {
                    this.boss.dx = -2;
                }
                else if (n < 12) {
                    this.boss.dx = 2;
                }
                else if (n < 20) {
                    this.boss.dx = 0;
                    this.boss.dy = 3;
                }
                else if (n < 28) {
                    this.boss.dx = 0;
                    this.boss.dy = -3;
                }
                else if (n < 120) {
                    this.boss.dx = 0;
                    this.boss.dy = 0;
                }
                if (this.boss.y < this.player.y && n < 16) {
                    this.boss.dy = 3;
                }
                else if (this.boss.y + this.boss.height >= mapHeight << 4 || this.boss.getCenterY() - this.boss.height > this.player.getCenterY()) {
                    this.boss.dy = -2;
                }
            }
            if (this.startLevel >= 200) {
                if (this.bossFacing == 0) {
                    if (this.boss.x + this.boss.width < -5) {
                        this.bossFacing = 1;
                        for (int i = 0; i < 5; i++) {
                            spriteGroups[7][i].colorIndex = 1;
                        }
                    }
                    else {
                        this.boss.dx = -3;
                    }
                }
                else if (this.boss.x < 10) {
                    this.boss.dx = 3;
                }
            }
            this.updateAnimation();
            if (this.boss.getCenterX() > 176) {
                this.boss.x = 176 - (this.boss.width >> 1);
            }
            else if (this.bossFacing == 1 && this.boss.getCenterX() > 88) {
                this.boss.x = 88 - (this.boss.width >> 1);
            }
            if (this.boss.y < 0) {
                this.boss.y = 0;
            }
            else if (this.boss.getCenterY() > mapHeight << 4) {
                this.boss.y = (mapHeight << 4) - (this.boss.height >> 1);
            }
        }
        else if (this.comboLevel == 5) {
            this.endOfScroll = false;
            if (this.level == 1) {
                this.actionCode = 0;
                this.level = 0;
                this.player.init(this.stage << 1, this.player.getCenterX(), this.player.getCenterY(), this.player.dx, this.player.dy, this.player.frameCount);
                this.player.colorIndex = 0;
                this.spawnEffect(1, this.player.getCenterX(), this.player.getCenterY(), this.player.dx, this.player.dy);
            }
            groupCounts[2] = 0;
            this.clearColor = -1;
            this.boss.dy = 6;
            this.boss.dx = 0;
            this.boss.move();
            this.updateAnimation();
            if (this.boss.isOffScreen(mapHeight << 4)) {
                this.clearColor = 0;
                this.comboLevel = 8;
                this.stateTimer = 0;
            }
            else {
                this.spawnEffect(0, this.boss.getCenterX() + this.random.nextInt() % 12, this.boss.getCenterY() + this.random.nextInt() % 12, 0, 6);
            }
        }
        ++this.startLevel;
    }

    private void updateMover() {
        final Sprite[] spriteGroup = spriteGroups[7];
        if (this.cursorY == 0) {
            for (int i = 0; i < groupCounts[7] - 1; i++) {
                spriteGroup[i + 1].x = this.boss.x + this.enemyPattern[i << 1];
                spriteGroup[i + 1].y = this.boss.y + this.enemyPattern[(i << 1) + 1];
            }
        }
        else {
            for (int j = 0; j < groupCounts[7] - 1; j++) {
                spriteGroup[j + 1].x = this.boss.x + this.enemyPattern[(j << 1) + 16];
                spriteGroup[j + 1].y = this.boss.y + this.enemyPattern[(j << 1) + 17];
            }
        }
        if (this.comboLevel == 1) {
            int n = 0;
            switch (this.frameCounter & 0x3F) {
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14: {
                    n = ((this.cursorY == 0) ? ((this.frameCounter & 0x3F) - 8) : (8 - (this.frameCounter & 0x3F)));
                    spriteGroup[3].x += n;
                    spriteGroup[4].x += n;
                    break;
                }
                case 15: {
                    this.flipped = true;
                    spriteGroup[3].x += ((this.cursorY == 0) ? 6 : -6);
                    spriteGroup[4].x += ((this.cursorY == 0) ? 6 : -6);
                    break;
                }
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21: {
                    n = ((this.cursorY == 0) ? (22 - (this.frameCounter & 0x3F)) : ((this.frameCounter & 0x3F) - 22));
                    spriteGroup[3].x += n;
                    spriteGroup[4].x += n;
                    break;
                }
                case 24: {
                    spriteGroup[3].frameIndex = 1;
                    break;
                }
                case 37: {
                    spriteGroup[3].frameIndex = 0;
                    break;
                }
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46: {
                    n = ((this.cursorY == 0) ? ((this.frameCounter & 0x3F) - 40) : (40 - (this.frameCounter & 0x3F)));
                    spriteGroup[3].x += n;
                    spriteGroup[4].x += n;
                    break;
                }
                case 47: {
                    this.flipped = false;
                    spriteGroup[3].x += ((this.cursorY == 0) ? 6 : -6);
                    spriteGroup[4].x += ((this.cursorY == 0) ? 6 : -6);
                    break;
                }
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53: {
                    n = ((this.cursorY == 0) ? (54 - (this.frameCounter & 0x3F)) : ((this.frameCounter & 0x3F) - 54));
                    spriteGroup[3].x += n;
                    spriteGroup[4].x += n;
                    break;
                }
            }
            if (spriteGroup[3].frameCount > 0 && (this.frameCounter & 0x3F) > 25 && (this.frameCounter & 0x3F) < 36) {
                if (this.nextRandomByte() < 50) {
                    final Sprite spawnBullet;
                    if ((spawnBullet = this.spawnBullet(((this.boss.x & 0x1) == 0x0) ? 16 : 17, spriteGroup[3].x + ((this.cursorY == 0) ? 0 : spriteGroup[3].width), spriteGroup[3].getCenterY(), 0, 0)) != null) {
                        spawnBullet.setSpeedTowards(this.player, 4);
                    }
                }
            }
            // Turrets re-aim at the player every fourth frame
            if ((this.frameCounter & 0x3) == 0x0) {
                for (int j = 5; j < 9; j++) {
                    if (spriteGroup[j].frameCount > 0) {
                        int directionTo;
                        switch (directionTo = spriteGroup[j].directionTo(this.player)) {
                            case 0: {
                                spriteGroup[j].frameIndex = 0;
                                spriteGroup[j].colorIndex = 4;
                                if (this.nextRandomByte() < 35) {
                                    this.spawnBullet(3, spriteGroup[j].getCenterX(), spriteGroup[j].getCenterY(), 0, -4);
                                    break;
                                }
                                break;
                            }
                            case 1:
                            case 2: {
                                spriteGroup[j].frameIndex = 1;
                                spriteGroup[j].colorIndex = 1;
                                if (this.nextRandomByte() < 35) {
                                    this.spawnBullet(3, spriteGroup[j].getCenterX(), spriteGroup[j].getCenterY(), 3, -3);
                                    break;
                                }
                                break;
                            }
                            case 3: {
                                spriteGroup[j].frameIndex = 0;
                                spriteGroup[j].colorIndex = 1;
                                if (this.nextRandomByte() < 35) {
                                    this.spawnBullet(3, spriteGroup[j].getCenterX(), spriteGroup[j].getCenterY(), 4, 0);
                                    break;
                                }
                                break;
                            }
                            case 4:
                            case 5: {
                                spriteGroup[j].frameIndex = 1;
                                spriteGroup[j].colorIndex = 3;
                                if (this.nextRandomByte() < 35) {
                                    this.spawnBullet(3, spriteGroup[j].getCenterX(), spriteGroup[j].getCenterY(), 3, 3);
                                    break;
                                }
                                break;
                            }
                            case 6: {
                                spriteGroup[j].frameIndex = 0;
                                spriteGroup[j].colorIndex = 6;
                                if (this.nextRandomByte() < 35) {
                                    this.spawnBullet(3, spriteGroup[j].getCenterX(), spriteGroup[j].getCenterY(), 0, 4);
                                    break;
                                }
                                break;
                            }
                            case 7:
                            case 8: {
                                spriteGroup[j].frameIndex = 1;
                                spriteGroup[j].colorIndex = 2;
                                if (this.nextRandomByte() < 35) {
                                    this.spawnBullet(3, spriteGroup[j].getCenterX(), spriteGroup[j].getCenterY(), -3, 3);
                                    break;
                                }
                                break;
                            }
                            case 9: {
                                spriteGroup[j].frameIndex = 0;
                                spriteGroup[j].colorIndex = 0;
                                if (this.nextRandomByte() < 35) {
                                    this.spawnBullet(3, spriteGroup[j].getCenterX(), spriteGroup[j].getCenterY(), -4, 0);
                                    break;
                                }
                                break;
                            }
                            case 10:
                            case 11: {
                                spriteGroup[j].frameIndex = 1;
                                spriteGroup[j].colorIndex = 0;
                                if (this.nextRandomByte() < 35) {
                                    this.spawnBullet(3, spriteGroup[j].getCenterX(), spriteGroup[j].getCenterY(), -3, -3);
                                    break;
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    private void updateChase() {
        final Sprite[] spriteGroup = spriteGroups[7];
        if (this.comboLevel == 1) {
            this.nextRandomByte();
            if (Math.abs(this.boss.getCenterX() - this.player.getCenterX()) < this.boss.width + this.player.width) {
                if (this.player.getCenterY() > this.boss.y + this.boss.height + 12) {
                    if (this.canMoveTo(3, this.boss.x, this.boss.y)) {
                        if (this.flashTimer == 2 || this.flashTimer == 3) {
                            this.bossVelocity = 0;
                        }
                        if (this.bossVelocity < 3) {
                            this.bossVelocity++;
                        }
                        this.boss.y += this.bossVelocity;
                        this.flashTimer = 1;
                        this.bossMoved = true;
                        if (this.boss.y + (this.boss.height << 1) > mapHeight << 4) {
                            this.boss.y = (mapHeight << 4) - (this.boss.height << 1);
                        }
                    }
                }
                else if (this.player.getCenterY() < this.boss.y + this.boss.height - 12 && this.canMoveTo(2, this.boss.x, this.boss.y)) {
                    if (this.flashTimer == 2 || this.flashTimer == 3) {
                        this.bossVelocity = 0;
                    }
                    if (this.bossVelocity > -3) {
                        --this.bossVelocity;
                    }
                    this.boss.y += this.bossVelocity;
                    this.flashTimer = 0;
                    this.bossMoved = true;
                }
            }
            if (this.boss.getCenterX() > this.player.getCenterX() + 12) {
                if (this.canMoveTo(0, this.boss.x, this.boss.y)) {
                    if (this.bossVelocity > -3) {
                        --this.bossVelocity;
                    }
                    this.boss.x += this.bossVelocity;
                    this.flashTimer = 2;
                    this.bossMoved = true;
                }
                else if (this.boss.x > this.player.getCenterX() + (this.player.width << 1)) {
                    if (this.canMoveTo(3, this.boss.x, this.boss.y) && this.hasClearPath(3, 0)) {
                        if (this.bossVelocity < 3) {
                            this.bossVelocity++;
                        }
                        this.boss.y += this.bossVelocity;
                        this.flashTimer = 1;
                        this.bossMoved = true;
                    }
                    else if (this.canMoveTo(2, this.boss.x, this.boss.y) && this.hasClearPath(2, 0)) {
                        if (this.bossVelocity > -3) {
                            --this.bossVelocity;
                        }
                        this.boss.y += this.bossVelocity;
                        this.flashTimer = 0;
                        this.bossMoved = true;
                    }
                }
            }
            else if (this.boss.getCenterX() < this.player.getCenterX() - 12) {
                if (this.canMoveTo(1, this.boss.x, this.boss.y)) {
                    if (this.bossVelocity < 3) {
                        ++this.bossVelocity;
                    }
                    this.boss.x += this.bossVelocity;
                    this.flashTimer = 3;
                    this.bossMoved = true;
                }
                else if (this.boss.x + this.boss.width + (this.player.width << 1) < this.player.x) {
                    if (this.canMoveTo(3, this.boss.x, this.boss.y) && this.hasClearPath(3, 1)) {
                        if (this.bossVelocity < 3) {
                            this.bossVelocity++;
                        }
                        this.boss.y += this.bossVelocity;
                        this.flashTimer = 1;
                        this.bossMoved = true;
                    }
                    else if (this.canMoveTo(2, this.boss.x, this.boss.y) && this.hasClearPath(2, 1)) {
                        if (this.bossVelocity > -3) {
                            --this.bossVelocity;
                        }
                        this.boss.y += this.bossVelocity;
                        this.flashTimer = 0;
                        this.bossMoved = true;
                    }
                }
            }
            // Without a new move the boss drifts on and slowly loses speed
            if (!this.bossMoved && this.bossVelocity != 0) {
                switch (this.flashTimer) {
                    case 0:
                    case 1: {
                        this.boss.y += this.bossVelocity;
                        break;
                    }
                    case 2:
                    case 3: {
                        this.boss.x += this.bossVelocity;
                        break;
                    }
                }
                if (this.nextRandomByte() < 100) {
                    if (this.bossVelocity > 0) {
                        --this.bossVelocity;
                    }
                    else {
                        this.bossVelocity++;
                    }
                }
            }
            this.bossMoved = false;
            this.boss.x -= this.scrollSpeed;
            if (this.endOfScroll) {
                if ((176 - this.boss.width >> 1) - 1 > this.boss.x && this.scrollOffset > 0) {
                    --this.scrollOffset;
                    ++this.boss.x;
                }
                else if ((176 - this.boss.width >> 1) + 1 < this.boss.x && this.scrollOffset < (this.fallDelay << 4) - 352) {
                    ++this.scrollOffset;
                    --this.boss.x;
                }
            }
        }
        else if (this.comboLevel == 5) {
            this.endOfScroll = false;
            if (this.level == 1) {
                this.actionCode = 0;
                this.level = 0;
                this.player.init(this.stage << 1, this.player.getCenterX(), this.player.getCenterY(), this.player.dx, this.player.dy, this.player.frameCount);
                this.player.colorIndex = 0;
                this.spawnEffect(1, this.player.getCenterX(), this.player.getCenterY(), this.player.dx, this.player.dy);
            }
            groupCounts[2] = 0;
            this.clearColor = -1;
            this.boss.dy = 6;
            this.boss.dx = 0;
            this.boss.move();
            if (this.boss.isOffScreen(mapHeight << 4)) {
                this.clearColor = 0;
                this.comboLevel = 8;
                this.stateTimer = 0;
            }
            else {
                this.spawnEffect(0, this.boss.getCenterX() + this.random.nextInt() % 12, this.boss.getCenterY() + this.random.nextInt() % 12, 0, 6);
            }
        }
        if (this.cursorY == 1 && this.player.getCenterX() + 4 < this.boss.getCenterX()) {
            this.cursorY = 0;
            for (int n11 = 0; n11 < groupCounts[7]; n11++) {
                spriteGroup[n11].colorIndex = 0;
            }
            spriteGroup[1].colorIndex = 2;
        }
        else if (this.cursorY == 0 && this.player.getCenterX() - 4 > this.boss.getCenterX()) {
            this.cursorY = 1;
            for (int n12 = 0; n12 < groupCounts[7]; n12++) {
                spriteGroup[n12].colorIndex = 1;
            }
            spriteGroup[1].colorIndex = 3;
        }
        this.updateMover();
        ++this.startLevel;
    }

}
