/*
 * Runs one headless game from boot through the sound question and title to the main menu. The four
 * tests share that single game and run in name order, so each one starts where the previous one
 * left off. Only the first test calls Game.start. The others press keys, read RacingCanvas statics
 * such as menuScreen, menuCursor and titleScreen, and sample pixels of the 128x128 screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.TreeSet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Boot (J1), the sound question answered No (J2), the title (J3) and the main menu (J4). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BootIT {
    @Test
    public void a_bootFillsTheLoadingBarLoadsTheSoundsAndAsksAboutSound() throws Exception {
        Game.start();
        // The boot bar is red on row 116 from x 39, growing with each of the six loading steps.
        TreeSet<Integer> widths = new TreeSet<>();
        // Samples until gameState reaches 4, with a 30 s cap so a stalled boot still reaches the
        // assertions.
        long end = System.currentTimeMillis() + 30000;
        while (Game.getInt("gameState") < 4 && System.currentTimeMillis() < end) {
            BufferedImage screen = Game.screen();
            int width = 0;
            // Counts consecutive red pixels, capped at 60; before the bar appears the width stays
            // 0.
            while (width < 60 && (screen.getRGB(39 + width, 116) & 0xffffff) == 0xff0000)
                width++;
            widths.add(width);
            Thread.sleep(10);
        }
        // subSet(1, 50) keeps only partial widths from 1 to 49, so at least two in-between bar
        // sizes must be seen; a bar that jumped from empty to full would fail.
        assertTrue("bar widths seen " + widths, widths.subSet(1, 50).size() >= 2);
        Game.waitFor("menuScreen", 3, 5000);
        assertEquals("cursor on No", 2, Game.getInt("menuCursor"));
        Object[] sounds = (Object[]) Game.get("sounds");
        assertEquals(9, sounds.length);
        for (Object sound : sounds)
            assertNotNull(sound);
    }

    @Test
    public void b_answeringNoLeavesSoundOffAndShowsTheTitle() throws Exception {
        Game.press(Game.FIRE);
        Game.waitFor("menuScreen", 2, 3000);
        assertFalse((Boolean) Game.get("soundOn"));
        assertTrue((Boolean) Game.get("titleScreen"));
        // Gives the canvas time to repaint before its pixel is read.
        Thread.sleep(300);
        assertEquals("title backdrop", 0xcc2222, Game.screen().getRGB(64, 20) & 0xffffff);
    }

    @Test
    public void c_anyKeyLeavesTheTitleWithoutActingOnTheMenu() throws Exception {
        Game.press(Game.DOWN);
        Game.waitFor("titleScreen", false, 3000);
        // DOWN only dismissed the title, so the cursor is still on item 1.
        assertEquals(1, Game.getInt("menuCursor"));
        Thread.sleep(300);
        assertEquals("menu backdrop", 0x222244, Game.screen().getRGB(64, 20) & 0xffffff);
    }

    @Test
    public void d_mainMenuCursorWrapsAndOpensCareerAndBack() throws Exception {
        Game.press(Game.UP);
        assertEquals("wraps to the last item", 6, Game.getInt("menuCursor"));
        // From item 6, two DOWNs wrap to 1 and then reach 2 (Career); FIRE opens screen 5.
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor("menuScreen", 5, 2000);
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor("menuScreen", 2, 2000);
        assertEquals("back on Career", 2, Game.getInt("menuCursor"));
        // -1 means the back key emptied the menu stack.
        assertEquals(-1, Game.getInt("menuStackPtr"));
    }
}
