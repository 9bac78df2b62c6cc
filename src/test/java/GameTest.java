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
            return Display.getDisplay(CApp.app).getCurrent() == game && getInt("frameCounter") > 2; } }, 20000);
        assertNotNull(GameScreen.images);
        assertNotNull(get("hudImages"));
        assertEquals(1, ((int[]) get("groupCounts"))[0]);
    }

    @Test
    public void job02LogosThenTitle() throws Exception {
        start();
        waitFor(new Check() { public boolean ok() throws Exception { return phase() >= 1; } }, 60000);
        assertEquals(3, getInt("backgroundType"));
        waitPhase(2, 20000);
        assertNotNull(get("buttonImages"));
    }

    @Test
    public void job03MenuMovesAndWraps() throws Exception {
        toMainMenu();
        assertEquals(0, getInt("comboCount"));
        press(UP);
        assertEquals(4, getInt("comboCount"));
        press(DOWN);
        assertEquals(0, getInt("comboCount"));
        press(DOWN);
        press(SOFT_LEFT);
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
        boolean sound = (Boolean) get("dirty");
        press(RIGHT);
        assertEquals(!sound, get("dirty"));
        press(LEFT);
        assertEquals(sound, get("dirty"));
        press(DOWN);
        int mode = getInt("difficulty");
        press(RIGHT);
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
        assertEquals(9, phase());
        press(DOWN);
        assertEquals(1, getInt("bufferMark"));
        press(UP);
        press(UP);
        assertEquals(0, getInt("bufferMark"));
        press('5');
        assertEquals(2, phase());
        press(DOWN);
        press(SOFT_LEFT);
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
        assertEquals(2, getInt("stage"));
        press(RIGHT);
        press(RIGHT);
        assertEquals(1, getInt("stage"));
        press(SOFT_RIGHT);
        waitPhase(2, 20000);
        startMission(1);
        assertEquals(3, phase());
        assertEquals(0, getInt("levelIndex"));
        assertEquals(1, getInt("stage"));
    }
}
