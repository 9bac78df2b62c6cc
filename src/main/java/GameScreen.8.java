import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// 屏幕
public final class GameScreen extends GameCanvas implements Runnable
{

    private int stage = 0;
    
    private final int[] laneMaxHealth = new int[] {15, 14, 13};
    
    private int transformState = 0;
    
    private int actionCode = 0;
    private boolean[] keyHeld = new boolean[4];
    
    private int cellState;
    
    private int phase;
    
    private int cursor;

    private Graphics graphics;

    private final Font font = Font.getFont(32, 0, 8);
    private final int fontHeight = font.getHeight();
    
    private int boardX;
    
    private int boardY;
    
        
    private boolean inputPending;
    
    private int stateTimer;
    
    private int levelIndex;
    
    private byte[] pixelData;
    
    private int dataOffset;
    
    private boolean gameOver;
    
    private Random random;
    
    private int frameCounter;
    
    private static int[] palette;
    public static short[] frameAnchorX;
    public static short[] frameAnchorY;
    
    private Image[] glyphImages;
    
    private int tickCount;
    
    private boolean dirty;
    
    public static Image[] images;
    
    public static int[] frameIndexes;
    
    public static int hudX;
    
    public static int spriteBase;
    
    public static int boardWidth;
    
    public static int boardHeight;
    
    public static int ammoCount;
    
    public static int baseFrameCount;
    
    private int imageBase;
    public static Image[] overlayImages;
    public static short[] animData;
    public static short[] kickTableB;
    public static short[] animTable;
    public static int[] animIndexes;
    private int backgroundType;
    private Image background;
    private boolean hasBackground;
    
    private final int[] hitBoxOffsets;
    
    private Sprite[][] spriteGroups;
    
    private Sprite player;
    
    private Sprite boss;
    
    private boolean flashing;
    
    private int fireTimer;
    
    private int introTimer;
    
    private int comboLevel;
    
    private int clearColor;
    
    private int bombCount;
    
    private char[] textBuffer;
    private int scriptPos;
    
    private int frameTicks;
    
    private int scriptTime;
    
    public int pendingCount;
    private Image[] hudImages;
    private Image[] buttonImages;
    private Image[] digitImages;
    private int digitCount;
    private int digitWidth;
    private int digitHeight;
    
    private InputStream midiStream;
    
    private Player midiPlayer;
    
    private final boolean[] flags;
    
    private final int[] directions;
    
    private boolean endOfScroll;
    
    private int tileSize;
    
    private byte[] byteTable;
    
    private short[] pieceDataShort;
    
    private boolean[] columnFlags;
    
    private boolean[] cellFlags;
    
    private int fallDelay;
    
    private int mapHeight;
    
    private int scrollOffset;
    
    private int cameraY;
    
    private int scrollSpeed;
    
    private int cameraSpeedY;
    
    private int dropDelay;
    
    private int comboCount;
    
    private final byte[] bufferBytes;
    
    private short[] bufferShorts;
    
    private final int[] bufferInts;
    
    private int bufferPos;
    
    private int bufferLimit;
    
    private int bufferMark;
    
    public static int[] scoreTable;
    
    private int finalMissionFlag;
    
   
    private void loadImages(int label) throws Exception
    {
        int i = 0;
        switch (label)
        {
            default:
                break;
            case 0: // '\0'
                hudImages = new Image[7];
                i = 7;
                break;

            case 1: // '\001'
                buttonImages = new Image[11];
                i = 11;
                break;

            case 2: // '\002'
                digitImages = new Image[21];
                i = 21;
                break;
        }
        InputStream inputStream = getClass().getResourceAsStream((new StringBuffer("/u")).append(label).toString());
        byte[] abyte0 = (byte[]) null;
        for (int j = 0; j < i; j++)
        {
            int k = readShort(inputStream);
            if (abyte0 == null || abyte0.length < k)
                abyte0 = new byte[k];
            inputStream.read(abyte0, 0, k);
            switch (label)
            {
                case 0: // '\0'
                    hudImages[j] = Image.createImage(abyte0, 0, k);
                    break;

                case 1: // '\001'
                    buttonImages[j] = Image.createImage(abyte0, 0, k);
                    break;

                case 2: // '\002'
                    digitImages[j] = Image.createImage(abyte0, 0, k);
                    break;
            }
        }

        inputStream.close();
    }

    private static short readShort(InputStream inputstream) throws IOException
    {
        return (short)(0xff & inputstream.read() | 0xff00 & inputstream.read() << 8);
    }

    private static int readInt(InputStream inputstream) throws IOException
    {
        return 0xff & inputstream.read() | 0xff00 & inputstream.read() << 8 | 0xff0000 & inputstream.read() << 16 | -16777216 & inputstream.read() << 24;
    }

    private void loadLevel(int i)
    {
        digitImages = null;
        overlayImages = null;
        kickTableB = null;
        animTable = null;
        animData = null;
        animIndexes = null;
        columnFlags = null;
        byteTable = null;
        pieceDataShort = null;
        cellFlags = null;
        glyphImages = null;
        textBuffer = null;
        System.gc();
        if (flags[i])
        {
            try
            {
                java.io.InputStream b = getClass().getResourceAsStream("/b" + directions[i]);
                loadOverlayImages(b);
                b.close();
            }catch(Exception e)
            {
            }
            boss = spriteGroups[7][0];
        }
        levelIndex = i;
        InputStream inputStream = getClass().getResourceAsStream((new StringBuffer("/s").append(i)).toString());
        try
        {
            int j = 0xff & inputStream.read();
            int[] ai = new int[j];
            for (int k = 0; k < j; k++)
                ai[k] = inputStream.read() << 4 & 255;

            int[] ai1 = new int[ai.length];
            for (int l = 0; l < ai1.length; l++)
                ai1[l] = -1;

            System.gc();
            if (levelIndex == 0)
                try
                {
                    java.io.InputStream inputStream1 = getClass().getResourceAsStream("/bo" + String.valueOf(stage));
                    int i1 = imageBase;
                    int j2 = readShort(inputStream1);
                    for (int i3 = 0; i3 < j2; i3++)
                    {
                        int i4 = inputStream1.read() << 4;
                        int j4 = 0xff & inputStream1.read();
                        int k4 = 0xff & inputStream1.read();
                        int l4 = 0xff & inputStream1.read();
                        frameAnchorX[i1] = (short) j4;
                        frameAnchorY[i1] = (short) l4;
                        int[] ai7 = new int[k4 * l4];
                        decodeNibbleRow(inputStream1, ai7, i4, 0, palette);
                        images[i1] = Image.createRGBImage(ai7, k4, l4, true);
                        i1++;
                    }

                    inputStream1.close();
                }
                catch (Exception exception1) { }
            tickCount = 0xff000000 | readInt(inputStream);
            digitCount = readShort(inputStream);
            fallDelay = readShort(inputStream);
            mapHeight = readShort(inputStream);
            digitWidth = fallDelay - digitCount;
            digitHeight = fallDelay + 11;
            columnFlags = new boolean[digitHeight * mapHeight];
            byteTable = new byte[digitHeight * mapHeight];
            pieceDataShort = new short[digitHeight * mapHeight];
            if (levelIndex == 2)
                cellFlags = new boolean[digitHeight * mapHeight];
            for (int l1 = 0; l1 < mapHeight; l1++)
            {
                for (int k2 = 0; k2 < fallDelay; k2++)
                {
                    byteTable[l1 * digitHeight + k2] = (byte) inputStream.read();
                    if (byteTable[l1 * digitHeight + k2] == 7 || byteTable[l1 * digitHeight + k2] == 8 || byteTable[l1 * digitHeight + k2] == 9 || byteTable[l1 * digitHeight + k2] == 18 || byteTable[l1 * digitHeight + k2] == 19 || byteTable[l1 * digitHeight + k2] == 28 || byteTable[l1 * digitHeight + k2] == 29 || byteTable[l1 * digitHeight + k2] == 26 || byteTable[l1 * digitHeight + k2] == 27 || byteTable[l1 * digitHeight + k2] == 86 || byteTable[l1 * digitHeight + k2] == 87 || byteTable[l1 * digitHeight + k2] == 88)
                        columnFlags[l1 * digitHeight + k2] = true;
                    else
                        columnFlags[l1 * digitHeight + k2] = false;
                    if (levelIndex == 2)
                        if (byteTable[l1 * digitHeight + k2] == 75 || byteTable[l1 * digitHeight + k2] == 17)
                            cellFlags[l1 * digitHeight + k2] = true;
                        else
                            cellFlags[l1 * digitHeight + k2] = false;
                    ai1[byteTable[l1 * digitHeight + k2]] = ai[byteTable[l1 * digitHeight + k2]];
                }

                // repeat the first 11 columns past the end of the row so the map wraps when scrolling
                for (int j3 = 0; j3 < 11; j3++)
                {
                    byteTable[l1 * digitHeight + j3 + fallDelay] = byteTable[l1 * digitHeight + j3];
                    columnFlags[l1 * digitHeight + j3 + fallDelay] = columnFlags[l1 * digitHeight + j3];
                    if (levelIndex == 2)
                        cellFlags[l1 * digitHeight + j3 + fallDelay] = cellFlags[l1 * digitHeight + j3];
                }

            }

            for (int i2 = 0; i2 < mapHeight; i2++)
            {
                for (int l2 = 0; l2 < fallDelay; l2++)
                    pieceDataShort[i2 * digitHeight + l2] = (short)scoreTable[(byte) inputStream.read()];

                for (int k3 = 0; k3 < 11; k3++)
                    pieceDataShort[i2 * digitHeight + k3 + fallDelay] = pieceDataShort[i2 * digitHeight + k3];

            }

            fallDelay += 11;
            short word0 = readShort(inputStream);
            textBuffer = new char[word0];
            for (int j1 = 0; j1 < word0; j1++)
                textBuffer[j1] = (char) readShort(inputStream);

            inputStream.close();
            java.io.InputStream inputStream2 = getClass().getResourceAsStream("t");
            loadGlyphImages(inputStream2, ai1);
            inputStream2.close();
            scriptPos = 0;
            scriptTime = 0;
            scrollOffset = 0;
            cameraY = mapHeight << 2;
            frameTicks = 0;
            hasBackground = true;
            player.setCenter(8, cameraY + 88);
            player.frameCount = laneMaxHealth[stage];
            
            placePlayerStart();
            markDirty(-1);
            frameTicks = 0;
            introTimer = 30;
            if (directions[levelIndex] == 1)
            {
                phase = 12;
                initWave(0);
                if (endOfScroll)
                    endOfScroll = false;
            }
            System.gc();
            midiStream = getClass().getResourceAsStream((new StringBuffer("/")).append(levelIndex).append(".mid").toString());
            midiPlayer = Manager.createPlayer(midiStream, "audio/midi");
            midiPlayer.realize();
            midiPlayer.prefetch();
            midiPlayer.setLoopCount(-1);
            if (dirty)
                midiPlayer.start();
            if (levelIndex == 2)
                finalMissionFlag = -1;
        }
        catch (Exception exception) { }
    }

    private void setMusicPlaying(boolean flag)
    {
        if (levelIndex < 0 || levelIndex >= 3)
            return;
        if (midiPlayer == null)
            return;
        try
        {
            if (flag)
            {
                if (midiPlayer.getState() == 300)
                    midiPlayer.start();
            }
            else
            if (midiPlayer.getState() == 400)
                midiPlayer.stop();
        }
        catch (Exception exception) { }
    }

    private void updateScroll()
    {
        scrollOffset += scrollSpeed;
        cameraY += cameraSpeedY;
        if (flags[levelIndex])
        {
            if (scrollOffset >= (fallDelay << 4) - 176)
                scrollOffset -= (fallDelay << 4) - 176;
            if (phase == 12)
            {
                if (directions[levelIndex] == 1)
                {
                    if (scrollOffset >= (fallDelay << 4) - 352)
                    {
                        scrollSpeed = 0;
                        endOfScroll = true;
                    }
                }
                else
                if (scrollOffset >= (fallDelay << 4) - 176)
                    scrollOffset = digitWidth << 4;
            }
            else
            if (scrollOffset >= digitWidth << 4)
            {
                phase = 12;
                initWave(0);
            }
        }
        else
        if (scrollOffset >= (fallDelay << 4) - 352)
        {
            scrollOffset = (fallDelay << 4) - 352;
            scrollSpeed = 0;
            phase = 12;
            comboLevel = 8;
            if (transformState == 1)
            {
                actionCode = 0;
                transformState = 0;
                player.init(stage << 1, player.getCenterX(), player.getCenterY(), player.dx, player.dy, player.frameCount);
                player.colorIndex = 0;
                spawnEffect(1, player.getCenterX(), player.getCenterY(), player.dx, player.dy);
            }
            stateTimer = 0;
        }
    }

    private void drawTiles()
    {
        int i = 176;
        int j = 199;
        int k = -(scrollOffset & 15);
        int l = -(cameraY & 15);
        int i1 = scrollOffset >> 4;
        int j1 = cameraY >> 4;
        if (k != 0)
            i = 192 + k;
        if (l != 0)
            j = 192 + l + 23;
        l += 23;
        if (clearColor != 0 && (frameTicks & 3) == 0)
        {
            graphics.setColor(clearColor);
            graphics.fillRect(0, 23, 176, 176);
            return;
        }
        graphics.setColor(tickCount);
        for (int k1 = l; k1 < j; k1 += tileSize)
        {
            int l1 = j1 * fallDelay + i1;
            try
            {
                for (int i2 = k; i2 < i; i2 += tileSize)
                {
                    byte byte0 = byteTable[l1];
                    try
                    {
                        if (byte0 == 0)
                            graphics.fillRect(i2, k1, tileSize, tileSize);
                        else
                            graphics.drawRegion(glyphImages[byte0], 0, 0, tileSize, tileSize, pieceDataShort[l1], i2, k1, 0);
                    }
                    catch (Exception exception) { }
                    l1++;
                }

            }
            catch (Exception exception1) { }
            j1++;
        }

    }

    private void showLoadProgress(int i)
    {
        dropDelay = i;
        drawLoadingBar();
        flushGraphics();
    }

    private final void drawLoadingBar()
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        graphics.setColor(0xffffff);
        graphics.drawRoundRect(36, 83, 104, 6, 5, 5);
        int i = (dropDelay * 100) /  100;
        graphics.setColor(0xff0000);
        graphics.fillRect(38, 85, i, 4);
        graphics.setColor(0xffffff);
        drawText("loading...", 88, 93, 4);
    }

    private void drawWaves()
    {
        bufferPos -= 2;
        if (bufferShorts == null)
        {
            bufferShorts = new short[44];
            for (int i = 0; i < 22; i++)
            {
                bufferShorts[i] = (short)(i * 8);
                bufferShorts[22 + i] = (short)((i - 11) * 16 + 88);
            }

        }
        int j = bufferPos & 7;
        if (bufferLimit > 0)
            graphics.setColor(bufferInts[bufferLimit + 8]);
        else
            graphics.setColor(bufferPos & 31);
        graphics.fillRect(0, 23, 176, 176);
        if (bufferLimit > 0)
            bufferLimit--;
        if (bufferLimit < 4)
        {
            graphics.setColor(bufferInts[j]);
            byte byte0 = bufferBytes[bufferBytes.length - 1];
            for (int k = 0; k < bufferBytes.length; k++)
            {
                graphics.drawLine(0, byte0 - bufferBytes[k] + 23, 176, byte0 - bufferBytes[k] + 23);
                graphics.drawLine(0, 176 - byte0 + bufferBytes[k] + 23, 176, 199 - byte0 + bufferBytes[k]);
            }

            for (int l = 0; l < 22; l++)
            {
                graphics.drawLine(bufferShorts[l] + j, byte0 + 23, bufferShorts[22 + l] + j * 2, 23);
                graphics.drawLine(bufferShorts[l] + j, 199 - byte0, bufferShorts[22 + l] + j * 2, 199);
            }

        }
    }

    private void renderScreen()
    {
        switch (cursor)
        {
            default:
                break;

            case 0: // '\0'
                graphics.setClip(0, 0, 176, 220);
                if (background != null)
                {
                    if (backgroundType == 2)
                        graphics.setColor(0);
                    else
                        graphics.setColor(0xffffff);
                    graphics.fillRect(0, 0, 176, 220);
                    graphics.drawImage(background, 176 - background.getWidth() >> 1, 220 - background.getHeight() >> 1, 0);
                }
                break;

            case 20: // '\024'
                drawOptionsMenu(true);
                break;

            case 19: // '\023'
                drawOptionsMenu(false);
                break;

            case 3: // '\003'
            case 7: // '\007'
            case 12: // '\f'
                int[] ai = saveClip();
                graphics.setClip(0, 23, 176, 176);
                if (fireTimer > 10 && stage == 1)
                {
                    if (fireTimer > 18 && (fireTimer & 1) == 0)
                        graphics.setColor(0xffffff);
                    else
                        graphics.setColor(0);
                    flashing = true;
                    graphics.fillRect(0, 23, 176, 176);
                } else
                if (fireTimer > 0 && (fireTimer & 3) < 3 && stage == 0)
                {
                    graphics.setColor(0);
                    flashing = true;
                    graphics.fillRect(0, 23, 176, 176);
                } else
                {
                    flashing = false;
                    drawTiles();
                }
                drawGroup(1);
                if (cursor == 12)
                    drawBullets();
                drawGroup(9);
                drawGroup(2);
                drawGroup(6);
                drawGroup(3);
                drawGroup(8);
                if (introTimer > 0)
                {
                    if (introTimer <= 24 && (introTimer & 1) == 0)
                        drawPlayer();
                } else
                {
                    drawPlayer();
                }
                drawGroup(5);
                drawGroup(4);
                restoreClip(ai);
                drawStatusBar();
                if (cursor == 7)
                {
                    int i = 176 - hudImages[6].getWidth() >> 1;
                    int j = (176 - hudImages[6].getHeight() + 18 >> 1) + 23;
                    graphics.drawRegion(hudImages[6], 0, 18, hudImages[6].getWidth(), hudImages[6].getHeight() - 36, 0, i, j + 18, 0);
                    graphics.drawRegion(hudImages[6], 0, 90, hudImages[6].getWidth(), 18, 0, i, j, 0);
                    graphics.setColor(0xaabbdd);
                    if ((frameCounter & 3) < 2)
                    {
                        graphics.drawLine(hitBoxOffsets[comboCount << 2] + i, hitBoxOffsets[(comboCount << 2) + 1] + j, hitBoxOffsets[comboCount << 2] + 8 + i, hitBoxOffsets[(comboCount << 2) + 1] + j);
                        graphics.drawLine(hitBoxOffsets[comboCount << 2] + i, hitBoxOffsets[(comboCount << 2) + 1] + j, hitBoxOffsets[comboCount << 2] + i, hitBoxOffsets[(comboCount << 2) + 1] + 4 + j);
                        graphics.drawLine(hitBoxOffsets[(comboCount << 2) + 2] + i, hitBoxOffsets[(comboCount << 2) + 3] + j, hitBoxOffsets[(comboCount << 2) + 2] - 8 + i, hitBoxOffsets[(comboCount << 2) + 3] + j);
                        graphics.drawLine(hitBoxOffsets[(comboCount << 2) + 2] + i, hitBoxOffsets[(comboCount << 2) + 3] + j, hitBoxOffsets[(comboCount << 2) + 2] + i, hitBoxOffsets[(comboCount << 2) + 3] - 4 + j);
                    } else
                    {
                        graphics.drawLine(hitBoxOffsets[comboCount << 2] - 1 + i, hitBoxOffsets[(comboCount << 2) + 1] - 1 + j, hitBoxOffsets[comboCount << 2] + 8 - 1 + i, hitBoxOffsets[(comboCount << 2) + 1] - 1 + j);
                        graphics.drawLine(hitBoxOffsets[comboCount << 2] - 1 + i, hitBoxOffsets[(comboCount << 2) + 1] - 1 + j, hitBoxOffsets[comboCount << 2] - 1 + i, hitBoxOffsets[(comboCount << 2) + 1] - 1 + 4 + j);
                        graphics.drawLine(hitBoxOffsets[(comboCount << 2) + 2] + 1 + i, hitBoxOffsets[(comboCount << 2) + 3] + 1 + j, hitBoxOffsets[(comboCount << 2) + 2] - 8 + 1 + i, hitBoxOffsets[(comboCount << 2) + 3] + 1 + j);
                        graphics.drawLine(hitBoxOffsets[(comboCount << 2) + 2] + 1 + i, hitBoxOffsets[(comboCount << 2) + 3] + 1 + j, hitBoxOffsets[(comboCount << 2) + 2] + 1 + i, hitBoxOffsets[(comboCount << 2) + 3] - 4 + 1 + j);
                    }
                }
                if (cursor == 3 && frameTicks <= 12)
                {
                    graphics.setClip(0, 0, 176, 220);
                    graphics.setColor(0);
                    int k = (12 - frameTicks) * 110 / 12;
                    graphics.fillRect(0, 0, 176, k);
                    graphics.fillRect(0, 220 - k, 176, k);
                    graphics.setColor(0xffffff);
                    String[] missionNumbers = {"1", "2", "3"};
                    String missionTitle;
                    if (levelIndex == 3)
                    {
                        missionTitle = "Final Mission";
                    } else
                    {
                        missionTitle = (new StringBuffer("Mission ")).append(missionNumbers[levelIndex]).toString();
                    }
                    drawText(missionTitle, 88, 80, 4);
                    markDirty(-1);
                } 
               
                break;

            case 2: // '\002'
                drawStageIntro(stateTimer);
                drawPauseMenu();
                break;

            case 1: // '\001'
                graphics.setClip(0, 0, 176, 220);
                drawStageIntro(stateTimer);
                break;

            case 14: // '\016'
                drawCongratulations();
                break;

            case 6: // '\006'
                drawGameScene();
                break;

            case 16: // '\020'
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                graphics.setColor(0xff0000);
                drawText("Mission Failed", 88, 220 - fontHeight >> 1, 4);
                graphics.drawImage(hudImages[1], 1, 220 - hudImages[1].getHeight(), 0);
                break;

            case 9: // '\t'
                drawTextPanel("Help","With the development on the earth, resources are running out. People have united and stared to looking for new energy sources in the universe. In the year UC 01, rare nuclear resources was found on Mars. People began to build base on Mars. Emigration to Mars has also begun from then. On 15th, Feb, UC 45, immigrants on Mars announced their independence from the earth community. On 17th, Feb, UC 47, earth alliance declared war to Mars, which was called the First Universe War. Immigrants on Mars has built a fortress on one of the secondary planet of Mars. Earth alliance deployed their elites troop to infiltrate the fortress, preparing to launch a sudden strike.\n\nControls\uff1a\nleft soft key\uff1aGame Menu\uff1b\nkey up/2\uff1aUP\uff1b\nkey down/8\uff1aDOWN\uff1b\nkey left/4\uff1aLEFT\uff1b\nkey right/6\uff1aRIGHT\uff1b\nkey 5\uff1a\nBOMB\uff1b\nkey 9\uff1aChange Body\uff1b\nkey 3\uff1aChange Direction\uff08Robot\uff09\u3002");
                break;
            case 8: // '\b'
                drawTextPanel("About", "CopyRight \nSample Mobile Games Inc. ");
                break;

            case 13: // '\r'
                if (stateTimer <= 16)
                {
                    int l = 110 * stateTimer / 16;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, l);
                    graphics.fillRect(0, 220 - l, 176, l);
                }
                break;
        }
        if (cellState != 0)
            animateBoard();
        flushGraphics();
    }

    private final void stopMusic()
    {
        if (midiPlayer == null)
            return;
        setMusicPlaying(false);
        try
        {
            midiPlayer.stop();
        }
        catch (Exception exception) { }
        midiPlayer.close();
        try
        {
            midiStream.close();
        }
        catch (Exception exception1) { }
        midiPlayer = null;
        midiStream = null;
    }

    private void drawTextPanel(String s, String s1)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        graphics.setColor(0xffffff);
        graphics.drawString(s, 176 - font.stringWidth(s) >> 1, 0, 0);
        graphics.drawRect(0, 23, 175, 175);
        drawWrappedText(s1, bufferMark, 4, 27, 168, 168);
        graphics.drawImage(hudImages[1], 1, 220 - hudImages[1].getHeight(), 0);
        graphics.drawImage(hudImages[2], 163, 220 - hudImages[1].getHeight(), 0);
    }

    public final void keyPressed(int i)
    {
        boardX = i;
        switch (boardX)
        {
            case -4:
            case 54: // '6'
                keyHeld[3] = true;
                break;

            case -3:
            case 52: // '4'
                keyHeld[2] = true;
                break;

            case -2:
            case 56: // '8'
                keyHeld[1] = true;
                break;

            case -1:
            case 50: // '2'
                keyHeld[0] = true;
                break;
        }
        boardY = i;
    }
}
