import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftNTSR extends MIDlet {
	public GloftNTSR() {
		instance = this;
	}

	public final void startApp() {
		if (display == null)
			display = Display.getDisplay(this);
		// Only the first start builds the screen and starts its thread; later calls after a pause
		// just reshow it, so no second thread runs.
		if (screen == null) {
			screen = new RacingCanvas();
			display.setCurrent(screen);
			Thread thread = new Thread(screen);
			thread.start();
		} else {
			display.setCurrent(screen);
		}
	}

	public final void pauseApp() {
	}

	/**
	 * Releases the game screen, opens the pending exit URL if one is set,
	 * and then tells the platform the MIDlet is done.
	 */
	public final void destroyApp(boolean unconditional) {
		if (screen != null)
			RacingCanvas.releaseDisplay();

		if (GameState.url != null) {
			try {
				// Any failure is ignored so notifyDestroyed is still reached.
				platformRequest(GameState.url);
			} catch (Exception e) {
			}
		}

		notifyDestroyed();
	}

	// The display for this MIDlet
	static Display display = null;
	static RacingCanvas screen = null;

	static GloftNTSR instance;
}
