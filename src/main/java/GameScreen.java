import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameCanvasBase {
    public static GameResources currentScene;
    public static boolean isPaused = false;
    public static int keyHoldTicks = 0;

    public final void initGame() {
        GameResources.loadAssets();
        GameResources.nextScene = 0;
        GameResources.width = getWidth();
    }

    public final void switchScene() {
        GameResources.keyAction = 0;
        GameResources.pendingAction = 0;
        GameResources.frameCount = 0;
        // Scene 7 ends the application instead of loading a scene, and the current scene keeps its
        // assets.
        if (GameResources.nextScene == 7) {
            LineRider.exiting = true;
            return;
        }
        if (currentScene != null) {
            currentScene.releaseAssets();
        }
        GameResources.prevScene = GameResources.nextScene;
        // Reset to -1 so tick does not switch again, and keyPressed stops ignoring input.
        GameResources.nextScene = -1;
        // Scene 1 reuses the shared game state so play resumes; every other scene gets a fresh
        // GameManager.
        if (GameResources.prevScene == 1) {
            currentScene = GameResources.gameState;
        } else {
            currentScene = new GameManager();
        }
        currentScene.init();
    }

    public final void tick() {
        GameResources.frameCount++;
        if (GameResources.keyAction != 0) {
            keyHoldTicks++;
        }
        // Auto-repeat held keys, except fire and the soft/special keys
        if (GameResources.keyAction != 0 && GameResources.pendingAction == 0 &&
            GameResources.keyAction != 8 &&
            GameResources.keyAction != -7 && GameResources.keyAction != 12345 && keyHoldTicks > 5) {
            GameResources.pendingAction = GameResources.keyAction;
        }
        currentScene.update();
        // Each action is delivered to exactly one update; clearing here keeps a single press from
        // firing twice.
        GameResources.pendingAction = 0;
        // The scene changes only between update and repaint, so a frame never renders a
        // half-initialised scene.
        if (GameResources.nextScene >= 0 && GameResources.switchRequested) {
            switchScene();
        }
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics g) {
        // Exceptions are swallowed so a drawing failure only loses that frame.
        try {
            render(g);
        } catch (Exception e) {
        }
    }

    public final void render(Graphics g) {
        try {
            // Screen size is read lazily on first paint, since the canvas may not be sized during
            // initGame.
            if (GameResources.bottomY <= 0) {
                GameResources.width = getWidth();
                GameResources.height = getHeight();
                GameResources.bottomY = getHeight() - (GameResources.hudHeight + 2);
            }
            g.setClip(0, 0, GameResources.width, GameResources.height);
            g.setColor(0);
            if (currentScene != null) {
                currentScene.render(g);
            }
            g.setClip(0, 0, GameResources.width, GameResources.height);
            int y = GameResources.bottomY;
            g.setColor(255);
            if (GameResources.softKeys[0] != null) {
                GameResources.drawImage(g, GameResources.softKeys[0], 1, y + 1, 20, 0);
            }
            if (GameResources.softKeys[1] != null) {
                GameResources.drawImage(g, GameResources.softKeys[1], GameResources.width - 1, y + 1, 24, 0);
            }
        } catch (Exception e) {
        }
    }

    public final void keyPressed(int keyCode) {
        // Presses are dropped while a scene switch is pending.
        if (GameResources.nextScene >= 0) {
            return;
        }
        GameResources.lastKey = keyCode;
        GameResources.keyAction = mapKey(keyCode);
        GameResources.pendingAction = GameResources.keyAction;
        keyHoldTicks = 0;
    }

    public final int mapKey(int keyCode) {
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        // Digits, star, hash and the listed soft keys keep their raw code rather than a game
        // action.
        if ((keyCode >= 48 && keyCode <= 57) || keyCode == 35 || keyCode == 42 || keyCode == -7 || keyCode == 12345 || keyCode == -8) {
            action = keyCode;
        }
        if (keyCode == '2') {
            action = 1;
        }
        if (keyCode == '8') {
            action = 6;
        }
        if (keyCode == '4') {
            action = 2;
        }
        if (keyCode == '6') {
            action = 5;
        }
        // Key 5 and soft key -6 both map to fire (8), which is never auto-repeated.
        if (keyCode == '5' || keyCode == -6) {
            action = 8;
        }
        // Unmapped keys fall back to their raw code, so the result is zero only for key code zero.
        return action != 0 ? action : keyCode;
    }

    public final void keyReleased(int keyCode) {
        GameResources.keyAction = 0;
    }

    public final void showNotify() {
        GameResources.keyAction = 0;
        GameResources.lastKey = 0;
        LineRider.paused = false;
    }

    public final void hideNotify() {
        GameResources.keyAction = 0;
        GameResources.lastKey = 0;
        LineRider.paused = true;
        // Level data is saved only when leaving during scene 1.
        if (GameResources.prevScene == 1) {
            LevelLoader.save(true);
        }
        GameResources.saveState();
    }
}
