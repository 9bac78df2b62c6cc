/*
 * Tests run in name order on one shared emulated game. Each one steps the screen with keys, then
 * checks GameScreen fields and phases by reflection, sometimes setting fields to skip long play.
 * Most begin with toMainMenu or startMission so that state left by the test before does not
 * matter, and most end back at phase 2. Under ASCII order, job11BestScore runs before job11bWorse
 * and job12Codes before job12bCode.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Plays each job of the game from CApp, in MicroEmulator, one short test a job, with the rules
 * that the job rests on beside it. Exit ends the MIDlet, so it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest extends GameDriver {

    @Test
    public void job01StartLoadsTheGameOnItsOwnThread() throws Exception {
        start();
        waitFor(new Check() { public boolean ok() throws Exception {
            // The loop is running on its own thread once the canvas is the current displayable and
            // its frame counter has moved past 2 while the test thread only polls.
            return Display.getDisplay(CApp.app).getCurrent() == game && getInt("frameCounter") > 2; } }, 20000);
        assertNotNull(GameScreen.images);
        assertNotNull(get("hudImages"));
        assertEquals(1, ((int[]) get("groupCounts"))[0]);
    }

    @Test
    public void job02LogosThenTitle() throws Exception {
        start();
        waitFor(new Check() { public boolean ok() throws Exception { return phase() >= 1; } }, 60000);
        // By the time phase 1 is reached the logo index stands at 3, and the title images are
        // present once phase 2 is reached.
        assertEquals(3, getInt("logoIndex"));
        waitPhase(2, 20000);
        assertNotNull(get("titleImages"));
    }

    @Test
    public void job03MenuMovesAndWraps() throws Exception {
        toMainMenu();
        assertEquals(0, getInt("menuIndex"));
        press(UP);
        // The main menu has five entries and wraps: UP from entry 0 goes to 4, and DOWN from 4
        // back to 0.
        assertEquals(4, getInt("menuIndex"));
        press(DOWN);
        assertEquals(0, getInt("menuIndex"));
        press(DOWN);
        press(SOFT_LEFT);
        // Entry 1 opens the options (phase 20); SOFT_RIGHT returns to the menu.
        assertEquals(20, phase());
        press(SOFT_RIGHT);
        assertEquals(2, phase());
    }

    @Test
    public void job04OptionsSoundAndMode() throws Exception {
        toMainMenu();
        press(DOWN);
        press(SOFT_LEFT);
        assertEquals(20, phase());
        boolean sound = (Boolean) get("soundEnabled");
        press(RIGHT);
        assertEquals(!sound, get("soundEnabled"));
        press(LEFT);
        assertEquals(sound, get("soundEnabled"));
        press(DOWN);
        int mode = getInt("difficulty");
        press(RIGHT);
        // Difficulty cycles through three values in both directions: from 0, RIGHT gives 1 and two
        // LEFTs give 2. The last RIGHT restores the starting value before SOFT_LEFT leaves.
        assertEquals((mode + 1) % 3, getInt("difficulty"));
        press(LEFT);
        press(LEFT);
        assertEquals((mode + 2) % 3, getInt("difficulty"));
        press(RIGHT);
        press(SOFT_LEFT);
        assertEquals(2, phase());
    }

    @Test
    public void job05HelpScrollsAndAboutShows() throws Exception {
        toMainMenu();
        press(DOWN);
        press(DOWN);
        press(SOFT_LEFT);
        // Entry 2 opens the help (phase 9), whose scroll line does not go below 0: two UPs from 1
        // leave 0. The key '5' leaves the help.
        assertEquals(9, phase());
        press(DOWN);
        assertEquals(1, getInt("scrollLine"));
        press(UP);
        press(UP);
        assertEquals(0, getInt("scrollLine"));
        press('5');
        assertEquals(2, phase());
        press(DOWN);
        press(SOFT_LEFT);
        // Entry 3 shows the about screen (phase 8).
        assertEquals(8, phase());
        press(SOFT_RIGHT);
        assertEquals(2, phase());
    }

    @Test
    public void job06ChoosingABodyStartsMissionOne() throws Exception {
        toMainMenu();
        press(SOFT_LEFT);
        assertEquals(6, phase());
        press(LEFT);
        // The three bodies wrap: LEFT gives 2, and two RIGHTs then give 0 and 1.
        assertEquals(2, getInt("body"));
        press(RIGHT);
        press(RIGHT);
        assertEquals(1, getInt("body"));
        press(SOFT_RIGHT);
        waitPhase(2, 20000);
        startMission(1);
        assertEquals(3, phase());
        assertEquals(0, getInt("levelIndex"));
        assertEquals(1, getInt("body"));
    }

    @Test
    public void job07PlayingMovesBombsChangesBodyAndSpawns() throws Exception {
        startMission(0);
        final Sprite player = (Sprite) get("player");
        int x = player.x;
        game.keyPressed(RIGHT);
        frames(3);
        game.keyReleased(RIGHT);
        // Holding RIGHT for three frames moves the player right; '5' uses one bomb and '9' sets
        // fireMode to 1.
        assertTrue(player.x > x);
        int bombs = getInt("bombs");
        press('5');
        assertEquals(bombs - 1, getInt("bombs"));
        press('9');
        frames(2);
        assertEquals(1, getInt("fireMode"));
        int scrolled = getInt("scrollOffset");
        // The scroll offset keeps growing while the test waits for group 1's count to become
        // nonzero.
        waitFor(new Check() { public boolean ok() throws Exception { return ((int[]) get("groupCounts"))[1] > 0; } }, 30000);
        assertTrue(getInt("scrollOffset") > scrolled);
        int energy = player.frameCount;
        // The player's frameCount is read as energy here; the test passes once it drops below 15
        // or some score is made.
        waitFor(new Check() { public boolean ok() throws Exception { return player.frameCount < 15 || getInt("score") > 0; } }, 60000);
        assertTrue(player.frameCount < energy || getInt("score") > 0);
    }

    @Test
    public void job08BossEndsEachMissionThenCongratulations() throws Exception {
        startMission(0);
        for (int mission = 0; mission < 4; mission++) {
            assertEquals(mission, getInt("levelIndex"));
            while (phase() != 12) {
                // STAR is pressed until phase 12. When the mission's boss type is not negative,
                // group 7 must hold something, and setting bossPhase to 5 moves the game on to
                // phase 13 or 14.
                press(STAR);
            }
            if (((int[]) get("bossTypes"))[mission] >= 0) {
                assertTrue(((int[]) get("groupCounts"))[7] > 0);
                set("bossPhase", 5);
            }
            waitFor(new Check() { public boolean ok() throws Exception { return phase() == 13 || phase() == 14; } }, 60000);
            set("lives", 9);
            waitFor(new Check() { public boolean ok() throws Exception { return phase() != 13; } }, 30000);
        }
        assertEquals(14, phase());
        waitFor(new Check() { public boolean ok() throws Exception { return getInt("endingStep") > 2; } }, 30000);
        press(SOFT_LEFT);
        waitPhase(2, 20000);
    }

    @Test
    public void job09InGameMenuPausesAndResumes() throws Exception {
        startMission(0);
        press(SOFT_LEFT);
        assertEquals(7, phase());
        int scrolled = getInt("scrollOffset");
        frames(5);
        // The in-game menu (phase 7) holds the scroll offset still for five frames, and SOFT_RIGHT
        // resumes play.
        assertEquals(scrolled, getInt("scrollOffset"));
        press(SOFT_RIGHT);
        assertEquals(3, phase());
        press(SOFT_LEFT);
        // UP wraps to the in-game menu's last entry, which returns to the main menu.
        press(UP);
        press(SOFT_LEFT);
        waitPhase(2, 20000);
    }

    @Test
    public void job10LosingAllLivesFailsTheMission() throws Exception {
        startMission(0);
        int lives = getInt("lives");
        ((Sprite) get("player")).frameCount = 0;
        frames(2);
        // A frameCount of 0 costs one life within two frames; with lives at 0 it leads to phase
        // 16.
        assertEquals(lives - 1, getInt("lives"));
        set("lives", 0);
        ((Sprite) get("player")).frameCount = 0;
        waitPhase(16, 30000);
        press(SOFT_LEFT);
        waitPhase(2, 20000);
    }

    @Test
    public void job11BestScoreIsSavedLittleEndian() throws Exception {
        startMission(0);
        set("bestScore", 0);
        set("score", 0x010203);
        set("lives", 0);
        ((Sprite) get("player")).frameCount = 0;
        waitPhase(16, 30000);
        RecordStore store = RecordStore.openRecordStore("hs_stg", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        // The record holds the score low byte first: 0x010203 would be stored as bytes 03 02 01
        // 00. The saved value is above the score that was set and equals the score field.
        int saved = record[0] & 255 | (record[1] & 255) << 8 | (record[2] & 255) << 16 | (record[3] & 255) << 24;
        assertTrue(saved > 0x010203);
        assertEquals(getInt("score"), saved);
        press(SOFT_LEFT);
        waitPhase(2, 20000);
    }

    @Test
    public void job11bWorseScoreOrACodeKeepsTheRecord() throws Exception {
        startMission(0);
        set("bestScore", 500);
        set("score", 100);
        call("saveHighScore");
        set("score", 900);
        set("infiniteBombs", true);
        call("saveHighScore");
        // A lower score (100 under 500) is not saved, nor is a higher one (900) while
        // infiniteBombs is set.
        assertEquals(500, getInt("bestScore"));
        press(SOFT_LEFT);
        press(UP);
        press(SOFT_LEFT);
        waitPhase(2, 20000);
    }

    @Test
    public void job12bCodeThatMatchesNothingOrIsCleared() throws Exception {
        toMainMenu();
        press(STAR);
        type("1111");
        type("12");
        press(STAR);
        type("19");
        frames(2);
        assertFalse((Boolean) get("infiniteLives"));
        assertEquals(0, getInt("startMission"));
        // Neither "1111" nor the digits after the second STAR complete a code: progress reads 2
        // and no code took effect.
        assertEquals(2, getInt("cheatProgress"));
    }

    @Test
    public void job12CodesOnTheMainMenu() throws Exception {
        toMainMenu();
        press(STAR);
        type("1219");
        // After STAR, "1219" turns on infinite lives and "0723" sets the start mission to 2.
        assertTrue((Boolean) get("infiniteLives"));
        type("0723");
        assertEquals(2, getInt("startMission"));
        press(SOFT_LEFT);
        press(SOFT_LEFT);
        waitFor(new Check() { public boolean ok() throws Exception { return phase() == 3 || phase() == 12; } }, 20000);
        // Start and then the body choice begin at level 2 with infinite lives kept; returnToTitle
        // clears them.
        assertEquals(2, getInt("levelIndex"));
        assertTrue((Boolean) get("infiniteLives"));
        call("returnToTitle");
        waitPhase(2, 20000);
        assertFalse((Boolean) get("infiniteLives"));
    }

    @Test
    public void job13MissionMusicPlaysWhileSoundIsOn() throws Exception {
        toMainMenu();
        press(DOWN);
        press(SOFT_LEFT);
        if (!(Boolean) get("soundEnabled")) {
            // Sound is turned on if it is off, so the mission music is at least prefetched.
            press(RIGHT);
        }
        press(SOFT_RIGHT);
        startMission(0);
        Player music = (Player) get("midiPlayer");
        assertNotNull(music);
        assertTrue(music.getState() >= Player.PREFETCHED);
        press(SOFT_LEFT);
        press(DOWN);
        press(SOFT_LEFT);
        // The in-game menu's second entry opens its options (phase 19); RIGHT turns sound off, and
        // after quitting the player is gone.
        assertEquals(19, phase());
        press(RIGHT);
        assertFalse((Boolean) get("soundEnabled"));
        press(SOFT_RIGHT);
        assertEquals(7, phase());
        press(UP);
        press(SOFT_LEFT);
        waitPhase(2, 20000);
        assertNull(get("midiPlayer"));
    }

    @Test
    public void job14ExitEndsTheLoopAndTheMidlet() throws Exception {
        toMainMenu();
        press(UP);
        // keyPressed alone, without press's frame waits, since choosing Exit stops the loop; the
        // test then waits for CApp.app to become null and checks running is false.
        game.keyPressed(SOFT_LEFT);
        waitFor(new Check() { public boolean ok() { return CApp.app == null; } }, 10000);
        assertFalse((Boolean) get("running"));
    }
}
