import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class BootIT {
    @Test
    public void bootsThroughLoadingToTheMainMenu() throws Exception {
        Game.toMainMenu();
        assertEquals(4, Game.getInt("gameState"));
        assertEquals(2, Game.getInt("menuScreen"));
        assertNotNull(Game.get("sounds"));
        javax.imageio.ImageIO.write(Game.screen(), "png", new java.io.File("target/menu.png"));
    }
}
