/*
 * Serves as the MIDlet entry point: the constructor builds and initialises the game screen, and
 * the first startApp starts one game-loop thread. That thread picks the first scene, shows the
 * screen and ticks it about every 100 ms while not paused, until exiting is set; it then saves
 * through destroyApp and calls notifyDestroyed.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDletStateChangeException;

public class LineRider extends AppMidlet implements Runnable, CommandListener {
	public static LineRider currentApp;
	public static GameScreen screen;

	public static volatile boolean paused;
	public static boolean started;
	public static volatile boolean exiting;

	public LineRider() {
		System.gc();
		Thread.yield();
		try {
			Thread.sleep(10L);
		} catch (Exception e) {
		}
		currentApp = this;
		exiting = false;
		paused = false;
		started = false;

		screen = new GameScreen();
		screen.initGame();
	}

	public final void startApp() throws MIDletStateChangeException {
		// The started flag keeps a resume after pauseApp from starting a second loop thread.
		if (!started) {
			started = true;
			(new Thread(this)).start();
		}
		if (GameScreen.isRunning)
			screen.showNotify();
	}

	public final void chooseFirstScene() {
		// A zero first record byte (no language chosen yet) opens the language menu, menu 11 of scene
		// 2; any other value leads to scene 12.
		if (GameResources.recordBuffer[0] == 0) {
			GameManager.menuIndex = 11;
			GameManager.itemIndex = 0;

			GameResources.nextSceneId = 2;

		} else {
			GameResources.nextSceneId = 12;
		}
	}

	public final void pauseApp() {
		if (GameScreen.isRunning) {
			screen.hideNotify();
		}
	}

	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		if (GameScreen.isRunning) {
			// Track 12 is saved only after a menu visit and when the level is no longer untouched.
			if (GameManager.menuVisited && !LevelLoader.isUntouched)
				GameManager.saveTrack(12);
			GameResources.saveRecord();
		}

		exiting = true;
	}

	public final void run() {
		chooseFirstScene();
		screen.switchScene();
		GameScreen.isRunning = true;
		Display.getDisplay(this).setCurrent(screen);
		paused = false;
		long elapsed = 0L;
		int skip = 0;

		long then = System.currentTimeMillis();
		while (!exiting) {
			if (!paused && GameScreen.isRunning) {
				try {
					// A failing tick is ignored so one bad frame does not end the loop.
					screen.tick();
				} catch (Exception e) {
				}

				if (!exiting) {
					// wait until at least 100 ms have passed since the last frame
					while(then <= System.currentTimeMillis() && then + 100L > System.currentTimeMillis()) {
						Thread.yield();
					}
				}

				then = System.currentTimeMillis();
			}
			Thread.yield();
			try {
				// Sleeping on every pass, paused too, keeps the loop from spinning.
				Thread.sleep(10L);
			} catch (Exception e) {
			}
		}

		try {
			destroyApp(true);
		} catch (Exception e) {
		}
		notifyDestroyed();
	}

	public final void commandAction(Command com, Displayable dis) {
	}
}
