/*
 * Full-screen canvas that runs the game loop through shared GameResources state. tick() advances
 * the frame count, auto-repeats a held key, lets the current scene handle one frame, clears the
 * pending action, applies any requested scene switch and repaints synchronously. Key events are
 * mapped to actions stored for the scene to read, and render draws the scene, then two labels
 * along the bottom.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameCanvasBase {
    public static GameResources currentScene;
    public static boolean isRunning = false;
    /**
     * Ticks counted while a key stays held; keyPressed resets it.
     */
    public static int keyHoldTicks = 0;

    /**
     * switchScene must run before the first tick, because tick calls onTick on currentScene
     * without a null check.
     */
    public final void initGame() {
        GameResources.init();
        GameResources.nextSceneId = 0;
        GameResources.screenWidth = getWidth();
    }

    public final void switchScene() {
        GameResources.heldAction = 0;
        GameResources.pendingAction = 0;
        GameResources.frameCounter = 0;
        // Id 7 ends the app without changing sceneId or clearing nextSceneId.
        if (GameResources.nextSceneId == 7) {
            LineRider.exiting = true;
            return;
        }
        if (currentScene != null) {
            currentScene.clearCache();
        }
        GameResources.sceneId = GameResources.nextSceneId;
        // -1 means no switch is pending; keyPressed ignores keys while a switch is pending.
        GameResources.nextSceneId = -1;
        if (GameResources.sceneId == 1) {
            // Scene 1 reuses the single stored gameState object, while every other id gets a fresh
            // GameManager.
            currentScene = GameResources.gameState;
        } else {
            currentScene = new GameManager();
        }
        currentScene.onInit();
    }

    public final void tick() {
        GameResources.frameCounter++;
        if (GameResources.heldAction != 0) {
            keyHoldTicks++;
        }
        // Auto-repeat held keys, except fire and the soft/special keys
        if (GameResources.heldAction != 0 && GameResources.pendingAction == 0 &&
            GameResources.heldAction != FIRE &&
            GameResources.heldAction != -7 && GameResources.heldAction != 12345 && keyHoldTicks > 5) {
            // A key held from a press has keyHoldTicks 6 on the sixth tick, passes the > 5 test,
            // and is then reloaded on every later tick because pendingAction is cleared after each
            // onTick.
            GameResources.pendingAction = GameResources.heldAction;
        }
        currentScene.onTick();
        // Each press or repeat is seen by exactly one onTick.
        GameResources.pendingAction = 0;
        // The switch waits until the scene has finished its tick and switchAllowed permits it.
        if (GameResources.nextSceneId >= 0 && GameResources.switchAllowed) {
            switchScene();
        }
        repaint();
        // serviceRepaints blocks until paint finishes, so each tick's frame is drawn before tick
        // returns.
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        try {
            render(g);
        } catch (Exception e) {
        }
    }

    public final void render(Graphics g) {
        try {
            if (GameResources.bottomY <= 0) {
                GameResources.screenWidth = getWidth();
                GameResources.screenHeight = getHeight();
                // Screen size is read lazily, reserving LABEL_HEIGHT + 2 pixels at the bottom for
                // the labels.
                GameResources.bottomY = getHeight() - (GameResources.LABEL_HEIGHT + 2);
            }
            g.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
            g.setColor(0);
            if (currentScene != null) {
                currentScene.onRender(g);
            }
            // The clip is reset because onRender may have narrowed it.
            g.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
            int y = GameResources.bottomY;
            g.setColor(255);
            if (GameResources.labelPair[0] != null) {
                GameResources.drawText(g, GameResources.labelPair[0], 1, y + 1, Graphics.TOP | Graphics.LEFT, 0);
            }
            if (GameResources.labelPair[1] != null) {
                // The second label is right-aligned against the right edge.
                GameResources.drawText(g, GameResources.labelPair[1], GameResources.screenWidth - 1, y + 1, Graphics.TOP | Graphics.RIGHT, 0);
            }
        } catch (Exception e) {
        }
    }

    public final void keyPressed(int keyCode) {
        if (GameResources.nextSceneId >= 0) {
            return;
        }
        GameResources.typedKey = keyCode;
        GameResources.heldAction = mapKey(keyCode);
        GameResources.pendingAction = GameResources.heldAction;
        keyHoldTicks = 0;
    }

    public final int mapKey(int keyCode) {
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        // Digit, pound, star and the listed special codes keep their raw code, after which 2, 4,
        // 6, 8 and 5 are overridden with directions and FIRE.
        if ((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || keyCode == KEY_POUND || keyCode == KEY_STAR || keyCode == -7 || keyCode == 12345 || keyCode == -8) {
            action = keyCode;
        }
        if (keyCode == KEY_NUM2) {
            action = UP;
        }
        if (keyCode == KEY_NUM8) {
            action = DOWN;
        }
        if (keyCode == KEY_NUM4) {
            action = LEFT;
        }
        if (keyCode == KEY_NUM6) {
            action = RIGHT;
        }
        // Key 5 and soft key -6 both map to FIRE, which is never auto-repeated.
        if (keyCode == KEY_NUM5 || keyCode == -6) {
            action = FIRE;
        }
        // Codes with no game action fall back to the raw key code.
        return action != 0 ? action : keyCode;
    }

    public final void keyReleased(int keyCode) {
        // Releasing any key clears heldAction, which stops auto-repeat.
        GameResources.heldAction = 0;
    }

    public final void showNotify() {
        GameResources.heldAction = 0;
        GameResources.typedKey = 0;
        LineRider.paused = false;
    }

    public final void hideNotify() {
        GameResources.heldAction = 0;
        GameResources.typedKey = 0;
        LineRider.paused = true;
        // A ride is paused only when the game is hidden during scene 1.
        if (GameResources.sceneId == 1) {
            LevelLoader.pauseRide(true);
        }
        // Saving runs on every hide, whatever the scene.
        GameResources.saveRecord();
    }
}
