import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExitIT {
    /** J24: Exit from the main menu asks first (No goes back), then Yes saves and ends the MIDlet. */
    @Test
    public void exitAsksThenSavesAndEnds() throws Exception {
        Game.toMainMenu();
        Game.press(Game.UP); // wraps to the last item, Exit
        Game.press(Game.FIRE);
        Game.waitFor("menuScreen", 10, 2000);
        assertEquals(2, Game.getInt("menuCursor")); // the question opens on No
        Game.answerExitNoThenYes(2); // the cursor comes back on Exit
    }
}
