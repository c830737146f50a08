import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundToggleIT {
    /** J19: the Sound item turns sound off and on, from the main menu and from the pause menu. */
    @Test
    public void soundTogglesInMainAndPauseMenus() throws Exception {
        Game.toMainMenu();
        Game.press(Game.DOWN);
        Game.press(Game.DOWN); // Sound
        toggle();
        toggle();
        Game.press(Game.UP);
        Game.press(Game.UP); // Quick race
        Game.press(Game.FIRE);
        Game.waitFor("gameState", 14, 60000);
        Game.press(Game.SOFT_LEFT);
        Game.waitFor("menuScreen", 12, 2000);
        Game.press(Game.DOWN); // Sound
        toggle();
    }

    private static void toggle() throws Exception {
        boolean before = (Boolean) Game.get("soundOn");
        Game.set("lastSound", 0);
        Game.press(Game.FIRE);
        Game.waitFor("soundOn", !before, 2000);
        assertEquals(before ? 0 : 7, Game.getInt("lastSound")); // switching on plays the select tone
    }
}
