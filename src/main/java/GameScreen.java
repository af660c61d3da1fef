import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameCanvasBase {
    public static GameResources currentScene;
    public static boolean isPaused = false;
    public static int keyHoldTicks = 0;

    public final void initGame() {
        GameResources.init();
        GameResources.scratchE = 0;
        GameResources.maxTextX = getWidth();
    }

    public final void switchScene() {
        GameResources.cameraY = 0;
        GameResources.cameraX = 0;
        GameResources.frameCounter = 0;
        // Scene 7 ends the application instead of loading a scene, and the current scene keeps its
        // assets.
        if (GameResources.scratchE == 7) {
            LineRider.exiting = true;
            return;
        }
        if (currentScene != null) {
            currentScene.clearCache();
        }
        GameResources.scratchD = GameResources.scratchE;
        // Reset to -1 so tick does not switch again, and keyPressed stops ignoring input.
        GameResources.scratchE = -1;
        // Scene 1 reuses the shared game state so play resumes; every other scene gets a fresh
        // GameManager.
        if (GameResources.scratchD == 1) {
            currentScene = GameResources.gameState;
        } else {
            currentScene = new GameManager();
        }
        currentScene.onInit();
    }

    public final void tick() {
        GameResources.frameCounter++;
        if (GameResources.cameraY != 0) {
            keyHoldTicks++;
        }
        // Auto-repeat held keys, except fire and the soft/special keys
        if (GameResources.cameraY != 0 && GameResources.cameraX == 0 &&
            GameResources.cameraY != 8 &&
            GameResources.cameraY != -7 && GameResources.cameraY != 12345 && keyHoldTicks > 5) {
            GameResources.cameraX = GameResources.cameraY;
        }
        currentScene.onTick();
        // Each action is delivered to exactly one update; clearing here keeps a single press from
        // firing twice.
        GameResources.cameraX = 0;
        // The scene changes only between update and repaint, so a frame never renders a
        // half-initialised scene.
        if (GameResources.scratchE >= 0 && GameResources.initialized) {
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
            if (GameResources.textBaseY <= 0) {
                GameResources.maxTextX = getWidth();
                GameResources.clipTop = getHeight();
                GameResources.textBaseY = getHeight() - (GameResources.TILE_H + 2);
            }
            g.setClip(0, 0, GameResources.maxTextX, GameResources.clipTop);
            g.setColor(0);
            if (currentScene != null) {
                currentScene.onRender(g);
            }
            g.setClip(0, 0, GameResources.maxTextX, GameResources.clipTop);
            int y = GameResources.textBaseY;
            g.setColor(255);
            if (GameResources.labelPair[0] != null) {
                GameResources.drawText(g, GameResources.labelPair[0], 1, y + 1, 20, 0);
            }
            if (GameResources.labelPair[1] != null) {
                GameResources.drawText(g, GameResources.labelPair[1], GameResources.maxTextX - 1, y + 1, 24, 0);
            }
        } catch (Exception e) {
        }
    }

    public final void keyPressed(int keyCode) {
        // Presses are dropped while a scene switch is pending.
        if (GameResources.scratchE >= 0) {
            return;
        }
        GameResources.typedKey = keyCode;
        GameResources.cameraY = mapKey(keyCode);
        GameResources.cameraX = GameResources.cameraY;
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
        GameResources.cameraY = 0;
    }

    public final void showNotify() {
        GameResources.cameraY = 0;
        GameResources.typedKey = 0;
        LineRider.paused = false;
    }

    public final void hideNotify() {
        GameResources.cameraY = 0;
        GameResources.typedKey = 0;
        LineRider.paused = true;
        // Level data is saved only when leaving during scene 1.
        if (GameResources.scratchD == 1) {
            LevelLoader.startRide(true);
        }
        GameResources.saveRecord();
    }
}
