import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The pause menu of a race (items: Resume, Sound, Help, Quit race, Exit). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseIT {
    @BeforeClass
    public static void startQuickRace() throws Exception {
        Game.toMainMenu();
        quickRace();
    }

    private static void quickRace() throws Exception {
        Game.press(Game.FIRE); // main menu item 1, Quick race
        Game.waitFor("gameState", 14, 60000);
    }

    private static void pause() throws Exception {
        Game.press(Game.SOFT_LEFT);
        Game.waitFor("menuScreen", 12, 2000);
        assertEquals(4, Game.getInt("gameState"));
    }

    /** J17: the left soft key pauses the race; Resume returns to it. */
    @Test
    public void a_leftSoftPausesAndResumeReturns() throws Exception {
        int depth = Game.getInt("menuStackPtr");
        pause();
        Game.press(Game.FIRE); // Resume
        Game.waitFor("gameState", 14, 2000);
        assertEquals(depth, Game.getInt("menuStackPtr"));
    }

    /** J17: coming back into view (another screen had the display) pauses the race. */
    @Test
    public void b_returnToViewPauses() throws Exception {
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        midlet.getDisplayAccess().setCurrent(new Form("call"));
        midlet.pauseApp();
        midlet.startApp(); // the MIDlet shows its canvas again
        Game.waitFor("menuScreen", 12, 2000);
        assertEquals(4, Game.getInt("gameState"));
        Game.press(Game.FIRE);
        Game.waitFor("gameState", 14, 2000);
    }

    /** J18: Quit race asks first (No goes back to the pause menu); Yes drops the race and its cash. */
    @Test
    public void c_quitRaceAbandonsIt() throws Exception {
        Game.set("raceEarnings", 5000);
        pause();
        Game.press(Game.UP);
        Game.press(Game.UP); // Quit race
        Game.press(Game.FIRE);
        Game.waitFor("menuScreen", 11, 2000);
        Game.press(Game.FIRE); // No, highlighted
        Game.waitFor("menuScreen", 12, 2000);
        Game.press(Game.FIRE);
        Game.waitFor("menuScreen", 11, 2000);
        Game.press(Game.UP); // Yes
        Game.press(Game.FIRE);
        Game.waitFor("menuScreen", 2, 30000);
        assertEquals(4, Game.getInt("gameState"));
        assertEquals(-1, Game.getInt("menuStackPtr"));
        assertEquals(0, Game.getInt("money"));
    }

    /** J24: Exit from the pause menu asks first (No goes back), then Yes saves and ends the MIDlet. */
    @Test
    public void d_exitFromThePauseMenu() throws Exception {
        quickRace();
        pause();
        Game.press(Game.UP); // Exit
        Game.press(Game.FIRE);
        Game.waitFor("menuScreen", 10, 2000);
        Game.answerExitNoThenYes(12);
    }
}
