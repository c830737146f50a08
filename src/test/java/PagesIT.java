import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The text pages: main menu item 4 is Help, item 5 About. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PagesIT {
    private static final int HELP = 4, ABOUT = 5;

    @BeforeClass
    public static void boot() throws Exception {
        Game.toMainMenu();
    }

    private static void open(int item) throws Exception {
        for (int i = 0; i < 6 && Game.getInt("menuCursor") != item; i++)
            Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor("menuScreen", 9, 2000);
        assertEquals(0, Game.getInt("textPage"));
    }

    /** Turns a page with the left soft key; true while the text stays open (page drawn), false once it closed. */
    private static boolean nextPage() throws Exception {
        final int page = Game.getInt("textPage") + 1;
        Game.press(Game.SOFT_LEFT);
        Game.waitUntil("page " + page + " or the menu", () -> Game.getInt("menuScreen") != 9
                || Game.getInt("textPage") == page && Game.getInt("stateTicks") >= 2, 3000);
        return Game.getInt("menuScreen") == 9;
    }

    /** J21: the left soft key turns the page, the right soft key goes back to the menu. */
    @Test
    public void a_leftSoftTurnsRightSoftGoesBack() throws Exception {
        open(HELP);
        assertTrue(nextPage());
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor("menuScreen", 2, 2000);
        assertEquals(-1, Game.getInt("menuStackPtr"));
    }

    /** J21: '~' in a page shows the MIDlet-Version from the jar manifest. */
    @Test
    public void b_aboutShowsTheVersion() throws Exception {
        open(ABOUT);
        assertTrue(shownText(), shownText().contains("Version 1.0.0"));
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor("menuScreen", 2, 2000);
    }

    /** Help has 8 pages and About 37; each closes after its last page, back to the main menu. */
    @Test
    public void c_pagesCloseAfterTheLast() throws Exception {
        open(HELP);
        assertEquals(8, countPages());
        open(ABOUT);
        assertEquals(37, countPages());
        assertEquals(2, Game.getInt("menuScreen"));
    }

    private static int countPages() throws Exception {
        int pages = 1;
        while (nextPage() && pages < 50)
            pages++;
        return pages;
    }

    /** The page on screen, through the game's own getString on the page text (TEXT.pak entry 1). */
    private static String shownText() throws Exception {
        Class<?> canvas = Game.gameClass("RacingCanvas");
        Object entry0 = Game.get("textData");
        try {
            call(canvas, "loadRSC", String.class, "/TEXT.pak");
            Game.set("textData", call(canvas, "readPakEntry", int.class, 1));
            return (String) call(canvas, "getString", int.class, Game.getInt("textBase") + Game.getInt("textPage"));
        } finally {
            Game.set("textData", entry0);
        }
    }

    private static Object call(Class<?> owner, String name, Class<?> type, Object arg) throws Exception {
        Method method = owner.getDeclaredMethod(name, type);
        method.setAccessible(true);
        return method.invoke(null, arg);
    }
}
