/*
 * Runs the game as a MIDlet: the first start builds one GameCanvas, shows it and starts its loop,
 * later starts only show it again, and pausing pauses the game first.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {

	private GameCanvas canvas = null;

	protected void init() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	protected void pauseApp() {
		try {
			if (this.canvas != null) {
				this.canvas.pauseGame();
			}
			notifyPaused();
		}
		catch (Exception e) {
		}
	}

	protected void startApp() {
		if (this.canvas == null) {
			this.canvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
			this.canvas.startGameLoop();
		}
		else {
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

}
