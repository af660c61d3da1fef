import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameManager extends GameResources implements Runnable {

    public static final int headerHeight = 23;
    public static int startX = 0;
    public static int startY = 0;
    public static int menuIndex = 0;
    public static int itemIndex = 0;
    public static int pendingMenu = -1;
    public static int pendingItem = 0;
    public static boolean menuVisited = false;
    public static boolean httpEnabled = true;
    public static int clickCount = 0;
    public static boolean promptShown = false;
    public static String title = null;
    public static String[] textLines = null;
    public static int scrollOffset = 0;
    public static int okTarget = 0;
    public static int cancelTarget = 0;
    public static int requestToken = 0;
    public static int pendingLoad = 0;
    public static int listIndex = 0;
    public static int[] formFields = null;
    public static int lastInputTick = 0;
    public static boolean upperCase = false;
    public static int firstPage = 1;
    public static int page;
    public static int trackCount = 0;
    private static int[] ratingTotals;
    private static int[] ratingCounts;
    private static String[] trackAuthors;
    public static int chosenIndex = 0;
    public static boolean[] trackExists = null;
    public static String[] trackNames = null;
    public static int bytesRead = 0;

    // Menu tree: [menu][item] = {text id, action}. An action >= 0 opens that scene (100 goes back,
    // 105 is handled specially), below -50 it cycles the option list of menu (-50 - action),
    // any other negative action opens submenu -action.
    public static int[][][] menuTree = new int[][][] {
        {{32,105},{33,22},{53,-4},{34,-6},{35,-1},{1,-2}},   // 0: main
        {{0,-53},{0,-60},{0,-59},{0,-58},{44,10},{45,4},{46,5},{67,-11}},
        {{1,7},{6,100}},
        {{36,1},{37,1}},
        {{54,-5},{55,-7}},
        {{56,42},{58,54},{59,54},{60,43}},
        {{47,13},{48,14},{49,15},{50,16},{51,17},{52,18}},
        {{56,55},{57,57}},
        {{39,3},{38,3}},
        {{40,4},{41,4}},
        {{42,5},{43,5}},
        {{68,8},{69,8},{70,8},{71,8},{72,8}},
        null, null, null, null
    };

    public final void onInit() { update(); }
    public final void onTick() { handleInput(); }
    public final void onRender(Graphics g) { paint(g); }

    public final void update() {
        setupState();
        switch(sceneId) {
            case 0: goToIntro(); break;
            case 2: initMenu(); break;
            case 5: initAbout(); break;
            case 8: initCredits(); break;
            case 9: initLoadDialog(); break;
            case 10: case 26: case 42: case 27: case 43: initNameEntry(); break;
            case 19: case 20: initTrackSlots(); break;
            case 21: initSettings(); break;
            case 22: initLevelSelect(); break;
            case 40: case 51: case 52: case 53: case 54: initTextView(); break;
            case 48: initOptions(); break;
            case 50: initTrackList(); break;
        }
    }

    public final void handleInput() {
        switchAllowed = true;
        switch(sceneId) {
            case 0: initTrackLoad(); break;
            case 2: handleMenuInput(); break;
            case 3: handleResult(); break;
            case 5: scrollStep(); break;
            case 8: selectSlot(); break;
            case 9: loadSelectedTrack(); break;
            case 10: case 26: case 42: case 27: case 43: handleTextInput(); break;
            case 19: case 20: handleTrackSlots(); break;
            case 21: handleSettings(); break;
            case 22: handleLevelSelect(); break;
            case 40: case 51: case 52: case 53: case 54: startNetworkTask(); break;
            case 48: handleOptions(); break;
            case 50: handleTrackList(); break;
        }
    }

    public final void paint(Graphics g) {
        switch(sceneId) {
            case 0: drawSplash(g); break;
            case 2: drawMenuList(g); break;
            case 3: case 8: case 9: case 28: case 30: case 32: case 34: case 38: case 51: case 52: case 53: case 54:
                drawTextPage(g); break;
            case 5: drawScrollText(g); break;
            case 10: case 26: case 42: case 27: case 43: drawNameEntry(g); break;
            case 19: case 20: drawTrackSlots(g); break;
            case 21: drawSettings(g); break;
            case 22: drawLevelSelect(g); break;
            case 48: drawOptions(g); break;
            case 50: drawTrackList(g); break;
        }
    }

    // Scene 0: intro splash
    public final void goToIntro() {
        setLabelPair(8, 1);
    }

    public static final void drawSplash(Graphics g) {
        if (LevelLoader.lines.length > 0)
            gameState.paintScene(g);
        else {
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        g.setColor(0x66ff);
        drawImage(g, 45, screenWidth / 2, 2, 17);
        drawText(g, getString(73), screenWidth / 2, bottomY, 33, 1);
        g.setClip(0, 0, frameCounter * screenWidth / 40, bottomY);
        g.setColor(0xff0000);
        drawText(g, getString(73), screenWidth / 2, bottomY, 33, 1);
    }

    // Scene 0: intro animation
    public final void initTrackLoad() {
        switchAllowed = true;
        if (frameCounter == 1) {
            try {
                LevelLoader.loadLevelFromBytes(loadResource(7));
                LevelLoader.ensureBackBuffer();
                LevelLoader.initLevel();
                LevelLoader.zoomLevel = 32;
                LevelLoader.isUntouched = true;
                LevelLoader.screenState = 2;
                LevelLoader.centerCamera();
                startX = LevelLoader.toWorldX(screenWidth, 0);
                startY = LevelLoader.toWorldX(2 * screenWidth, 0);
            } catch (IOException e) { }
        }
        if (frameCounter > 1) {
            LevelLoader.stepPhysics();
            if (LevelLoader.toScreenX(startY, 0) + imageWidth(49) >= 0)
                LevelLoader.centerCamera();
        }
        if (pendingAction == 8 || (frameCounter > 0 && LevelLoader.toScreenX(LevelLoader.nodePositions[8] / 10, 0) > screenWidth + 20)) {
            loadTrackRecords();
            if (recordBuffer[2] > 0)
                pendingLoad = recordBuffer[2];
            else {
                LevelLoader.lines = new short[0];
                LevelLoader.ballX = 0;
                LevelLoader.ballY = 0;
                LevelLoader.setScrollX(0, screenWidth / 2, 0);
                LevelLoader.setScrollY(0, screenHeight / 2, 0);
            }
            stopCurrentSound();
            menuIndex = 0;
            if (pendingLoad != 0)
                nextSceneId = 9;
            else
                nextSceneId = 2;
        } else if (pendingAction == -7 || pendingAction == 12345)
            nextSceneId = 7;
    }

    public static final void clearScreen(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public static final void drawTitle(Graphics g) {
        g.setColor(0xff0000);
        String s;
        if (textWidth(s = title, 1) > screenWidth - 1) {
            int n;
            for (n = s.length() - 1; n > 0 && textWidth(new StringBuffer().append(title.substring(0, n)).append("...").toString(), 1) > screenWidth - 1; n--)
                ;
            s = new StringBuffer().append(title.substring(0, n)).append("...").toString();
        }
        drawText(g, s, screenWidth - 1, 0, 24, 1);
    }

    // Scene 2: menu
    public final void initMenu() {
        if (!menuVisited && menuIndex == 0) {
            menuVisited = true;
            itemIndex = 0;
            String s;
            if ((s = LineRider.currentApp.getAppProperty("HTTP")) != null && s.compareTo("OFF") == 0)
                httpEnabled = false;
            LevelLoader.screenState = 0;
            if (!httpEnabled) {
                int[][] ai = menuTree[0];
                menuTree[0] = new int[ai.length - 1][];
                System.arraycopy(ai, 0, menuTree[0], 0, 2);
                System.arraycopy(ai, 3, menuTree[0], 2, ai.length - 3);
            } else
                menuTree[0][2][1] = -5;
        }
        page = firstPage;
        buildLabels();
        setLabelPair(2, menuIndex != 0 && menuVisited ? 0 : 1);
    }

    private static int charOffsets[][];
    private static int cursorShift = 0;
    public static String itemLabels[] = null;

    public static final void buildLabels() {
        GameManager.scrollOffset = 0;
        charOffsets = (int[][]) null;
        itemLabels = new String[menuTree[menuIndex].length];
        for (int i = 0; i < itemLabels.length; i++) {
            if (menuTree[menuIndex][i][1] < -50) {
                int n = -50 - menuTree[menuIndex][i][1];
                itemLabels[i] = getString(menuTree[n][recordBuffer[menuTree[n][0][1]]][0]);
            } else
                itemLabels[i] = getString(menuTree[menuIndex][i][0]);
        }
        if (menuIndex == 0) {
            title = null;
            return;
        }
        // find the parent item that links to this menu
        int j = 0;
        int k = 0;
        while (j < menuTree.length && (menuTree[j] == null || k < menuTree[j].length && menuTree[j][k][1] != -menuIndex)) {
            k++;
            if (menuTree[j] != null && k < menuTree[j].length)
                continue;
            j++;
            k = 0;
        }
        if (j < menuTree.length && k < menuTree[j].length)
            title = getString(menuTree[j][k][0]);
    }

    public final void drawMenuList(Graphics g) {
        drawScrollList(g, itemLabels, itemIndex);
    }

    public final void handleMenuInput() {
        animateItems(itemLabels, itemIndex);
        if (nextSceneId < 0 && pendingMenu < 0) {
            boolean back = false;
            switch(pendingAction) {
                case -7: case 12345:
                    back = true;
                    break;

                case 1: // UP
                    itemIndex = (itemIndex + menuTree[menuIndex].length - 1) % menuTree[menuIndex].length;
                    break;

                case 6: // DOWN
                    itemIndex = (itemIndex + 1) % menuTree[menuIndex].length;
                    break;

                case 8: // FIRE
                    if (menuTree[menuIndex][itemIndex][1] == 105)
                        if (recordBuffer[5] == 0 && clickCount == 0)
                            nextSceneId = 23;
                        else
                            nextSceneId = 1;
                    else
                    if (menuTree[menuIndex][itemIndex][1] == 100)
                        back = true; // 100 acts as "back"
                    else
                    if (menuTree[menuIndex][itemIndex][1] >= 0)
                        nextSceneId = menuTree[menuIndex][itemIndex][1];
                    else
                    if (menuTree[menuIndex][itemIndex][1] < -50) {
                        int n = -50 - menuTree[menuIndex][itemIndex][1];
                        recordBuffer[menuTree[n][0][1]] = (byte)((recordBuffer[menuTree[n][0][1]] + 1) % menuTree[n].length);
                        if (charOffsets != null)
                            charOffsets[itemIndex] = null;
                        itemLabels[itemIndex] = getString(menuTree[n][recordBuffer[menuTree[n][0][1]]][0]);
                        if (menuTree[n][0][1] == 1)
                            stopCurrentSound();
                    } else {
                        frameCounter = 0;
                        pendingMenu = -menuTree[menuIndex][itemIndex][1];
                        pendingItem = 0;
                    }
                    break;
            }
            if (back) {
                if (menuIndex == 0) {
                    pendingMenu = -menuTree[0][menuTree[0].length - 1][1];
                    pendingItem = 0;
                } else if (!menuVisited)
                    nextSceneId = 7;
                else {
                    int target = -menuIndex;
                    int j = 0;
                    int k = 0;
                    while (j < menuTree.length && (menuTree[j] == null || k < menuTree[j].length && menuTree[j][k][1] != target)) {
                        k++;
                        if (menuTree[j] != null && k < menuTree[j].length)
                            continue;
                        j++;
                        k = 0;
                    }
                    if (j < menuTree.length && k < menuTree[j].length) {
                        pendingMenu = j;
                        pendingItem = k;
                    }
                }
            }
        }
        if (switchAllowed && pendingMenu >= 0) {
            menuIndex = pendingMenu;
            itemIndex = pendingItem;
            pendingMenu = -1;
            buildLabels();
            setLabelPair(2, menuIndex != 0 && menuVisited ? 0 : 1);
        }
    }

    public static final void drawScrollList(Graphics g, String as[], int fi) {
        if (as == null)
            return;
        clearScreen(g);
        if (title != null)
            drawTitle(g);
        else
            drawImage(g, 45, screenWidth / 2, 2, 17);
        if (charOffsets == null)
            charOffsets = new int[as.length][];
        if (charOffsets.length != as.length) {
            int ai[][] = charOffsets;
            charOffsets = new int[as.length][];
            System.arraycopy(ai, 0, charOffsets, 0, Math.min(ai.length, charOffsets.length));
        }
        for (int i = 0; i < as.length; i++)
            if (charOffsets[i] == null || charOffsets[i].length != as[i].length()) {
                charOffsets[i] = new int[as[i].length()];
                for (int k = 0; k < charOffsets[i].length; k++)
                    charOffsets[i][k] = -charWidth('W', 1);
            }

        int l = fontHeight[1] + 1;
        int i1 = as.length;
        int j1 = l * i1 + headerSpace(screenWidth);
        int k1 = title != null ? fontHeight[1] : imageHeight(45);
        boolean flag = false;
        if (k1 + j1 > bottomY) {
            flag = true;
            i1 = (bottomY - headerSpace(screenWidth) - k1) / l;
            l = (bottomY - headerSpace(screenWidth) - k1) / i1;
            j1 = l * i1 + headerSpace(screenWidth);
            if (fi < GameManager.scrollOffset)
                GameManager.scrollOffset = fi;
            if (fi >= GameManager.scrollOffset + i1)
                GameManager.scrollOffset = fi - i1 + 1;
        } else
            GameManager.scrollOffset = 0;
        int l1 = bottomY - j1 - k1;
        int i2 = k1 + (fontHeight[1] + l1 / 2);
        for (int j2 = GameManager.scrollOffset; j2 < GameManager.scrollOffset + i1; j2++) {
            if (j2 == fi)
                g.setColor(0xff0000);
            else
                g.setColor(0x66ff);
            String s;
            for (int k2 = (s = as[j2]).length() - 1; k2 >= 0; k2--)
                if (charOffsets[j2][k2] < screenWidth && (k2 >= s.length() - 1 || charOffsets[j2][k2 + 1] > 0)) {
                    int l2 = 0;
                    int i3 = 0;
                    if (j2 == fi && k2 + cursorShift >= s.length())
                        l2 = -3 + Math.abs(6 - (cursorShift - s.length() + k2 + 3) % 12);
                    drawText(g, s.substring(k2, k2 + 1), charOffsets[j2][k2], i2 + headerSpace(charOffsets[j2][k2]) + l2, 36, 1);
                }

            i2 += l;
        }

        if (flag) {
            int j3 = title != null ? fontHeight[1] : imageHeight(45);
            drawBar(g, screenWidth, j3, bottomY - j3, GameManager.scrollOffset, i1, as.length);
        }
    }

    private static final void animateItems(String as[], int fi) {
        if (charOffsets == null || charOffsets.length != as.length)
            return;
        for (int i = charOffsets.length - 1; i >= 0; i--) {
            if (charOffsets[i] == null || charOffsets[i].length != as[i].length())
                continue;
            String s = as[i];
            int ai[] = charOffsets[i];
            int k = screenWidth / 10;
            int l = screenWidth - 7 - 1;
            int i1 = 0;
            int j1 = charSpacing[1];
            if (charOffsets[i][0] < screenWidth)
                switchAllowed = false;
            if (nextSceneId >= 0 || pendingMenu >= 0)
                l = 3 * screenWidth;
            else if (i != fi) {
                l = 1 + textWidth(s, 1);
                if (ai[ai.length - 1] + charWidth(s.charAt(ai.length - 1), 1) > l) {
                    l = 1;
                    k = -2 * k;
                }
            }
            if (k < 0) {
                if (i == fi)
                    cursorShift = -1;
                for (int k1 = 0; k1 < ai.length; k1++) {
                    if (k1 == 0)
                        ai[0] = Math.max(ai[0] + k, l);
                    else
                        ai[k1] = Math.min(l + 3, Math.max(l, ai[k1] - 7));
                    l = ai[k1] + charWidth(s.charAt(k1), 1) + j1;
                }

            } else {
                for (int l1 = ai.length - 1; l1 >= 0; l1--) {
                    int i2 = l - charWidth(s.charAt(l1), 1);
                    if (l1 == ai.length - 1) {
                        ai[l1] = Math.min(ai[l1] + k, i2);
                        if (i == fi)
                            if (i2 == ai[l1])
                                cursorShift++;
                            else
                                cursorShift = -1;
                    } else {
                        ai[l1] = Math.max(Math.min(i2, ai[l1] + 7), i2 - 3);
                    }
                    l = ai[l1] - j1;

                }

            }
        }

    }

    private static final int headerSpace(int i) {
        return 3 * Math.min(12, 17) - 3 * Math.min(12, 17) * 40 / Math.max(1, i + 40);
    }

    // Builds the message dialogs (scene 3) for the current scene
    public static final void setupState() {
        if (sceneId == 13)
            showMessageById(47, 89, 3, 2, -1, -1);
        if (sceneId == 14)
            showMessageById(48, 90, 3, 2, -1, -1);
        if (sceneId == 15)
            showMessageById(49, 91, 3, 2, -1, -1);
        if (sceneId == 16)
            showMessageById(50, 92, 3, menuTree[menuIndex][itemIndex][1] == 16 ? 2 : 9, -1, -1);
        if (sceneId == 17)
            showMessageById(51, 93, 3, 2, -1, -1);
        if (sceneId == 18)
            showMessageById(52, 94, 3, 2, -1, -1);
        if (sceneId == 4) {
            String s0 = replace(getString(95), "<name>", LineRider.currentApp.getAppProperty("MIDlet-Name"));
            String s1;
            if ((s1 = LineRider.currentApp.getAppProperty("MIDlet-Version")) == null)
                s1 = "1.1.17";
            String s2 = replace(s0, "<num>", s1);
            showMessage(getString(45), s2, 3, 2, -1, -1);
        }
        if (sceneId == 12)
            showMessageById(102, 103, 9, 102, 10, 103);
        if (sceneId == 23)
            showMessageById(32, 134 + clickCount, 3, 105, -1, -1);
        if (sceneId == 11)
            showMessageById(98, 99, 3, 2, -1, -1);
        if (sceneId == 41)
            showMessageById(98, 101, 3, 19, -1, -1);
        if (sceneId == 45)
            showMessageById(98, 80, 3, 42, -1, -1);
        if (sceneId == 46)
            showMessageById(98, 81, 3, 10, -1, -1);
        if (sceneId == 47)
            showMessage(readRecordString(100), getString(77), 9, 48, 10, 1);
        if (sceneId == 44)
            showMessageById(56, 79, 3, 2, -1, -1);
        if (sceneId == 49)
            showMessage(readRecordString(100), getString(78), 3, 1, -1, -1);
        if (sceneId == 24)
            showMessageById(121, 122, 9, 104, 10, 1);
        if (sceneId == 25)
            showMessageById(121, 123, 3, 26, 6, 19);
    }

    public static final void showMessageById(int i, int j, int k, int l, int i1, int j1) {
        showMessage(getString(i), getString(j), k, l, i1, j1);
    }

    public static final void showMessage(String s, String s1, int i, int j, int k, int l) {
        title = s;
        textLines = wrapText(s1, screenWidth - 4 - 7, 0);
        GameManager.scrollOffset = 0;
        okTarget = j;
        cancelTarget = l;
        if (j < 0)
            i = -1;
        if (l < 0)
            k = -1;
        setLabelPair(i, k);
        sceneId = 3;
    }

    // Scene 3: text page drawing
    public static final void drawTextPage(Graphics g) {
        clearScreen(g);
        drawTitle(g);
        int i = headerHeight;
        int j = 1;
        int k = textLines.length;
        int ratio = fontHeight[0] + 2;
        int contentH = headerHeight + 1 + k * ratio;
        int kk = 0;
        if (contentH > bottomY) {
            kk = 1;
            k = (bottomY - headerHeight) / ratio;
            ratio = (bottomY - headerHeight) / k;
            if (GameManager.scrollOffset + k > textLines.length)
                GameManager.scrollOffset = textLines.length - k;
        } else
            GameManager.scrollOffset = 0;
        i = headerHeight + (bottomY - headerHeight - k * ratio) / 2;
        if (kk != 0)
            drawBar(g, screenWidth, i, k * ratio, GameManager.scrollOffset, k, textLines.length);
        g.setColor(0);
        i += j;
        for (int l = GameManager.scrollOffset; l < GameManager.scrollOffset + k; l++) {
            drawText(g, textLines[l], (kk != 0 ? screenWidth - 7 : screenWidth) / 2, i, 17, 0);
            i += ratio;
        }
    }

    // Scene 3 result handler
    public final void handleResult() {
        if (nextSceneId < 0) {
            int j = -1;
            switch(pendingAction) {
                case -7: // BACK
                    j = cancelTarget;
                    break;

                case 1: // UP
                    if (GameManager.scrollOffset > 0)
                        GameManager.scrollOffset--;
                    break;

                case 6: // DOWN
                    GameManager.scrollOffset++;
                    break;

                case 12345:
                    if (cancelTarget >= 0) { j = cancelTarget; break; }
                case 8: // FIRE
                    j = okTarget;
                    break;
            }
            if (j >= 0)
                switch(j) {
                    case 102:
                        recordBuffer[1] = 0;
                        nextSceneId = 0;
                        break;

                    case 103:
                        recordBuffer[1] = 1;
                        nextSceneId = 0;
                        break;

                    case 104:
                        LevelLoader.clearDrawing();
                        break;

                    case 105:
                        clickCount++;
                        if (clickCount >= 4)
                            nextSceneId = 1;
                        else
                            nextSceneId = 23;
                        break;

                    default:
                        nextSceneId = j;
                        break;
                }
        }
    }

    // Scene 5: scrolling text
    public final void initAbout() {
        title = getString(46);
        textLines = wrapText(getString(96), screenWidth - 7 - 4, 0);
        GameManager.scrollOffset = -bottomY + headerHeight;
        setLabelPair(3, -1);
    }

    public final void drawScrollText(Graphics g) {
        clearScreen(g);
        drawTitle(g);
        int j = fontHeight[0] + 2;
        g.setColor(0);
        g.fillRect(0, headerHeight, screenWidth, 1);
        g.fillRect(0, bottomY, screenWidth, 1);
        int k = bottomY - headerHeight;
        int l = k - 1;
        int i1 = k + GameManager.scrollOffset;
        int j1 = 2 * k + j * textLines.length;
        drawBar(g, screenWidth, headerHeight + 1, l, i1, k - 1, j1);
        g.setClip(0, headerHeight + 1, screenWidth, bottomY - headerHeight - 1);
        int k1 = Math.max(0, GameManager.scrollOffset / j);
        for (int l1 = headerHeight - GameManager.scrollOffset + j * k1; k1 < textLines.length && l1 < bottomY; l1 += j) {
            int i2 = 0;
            int j2 = 0;
            int k2 = -1;
            // a line ending in ':' marks a heading; lines around it are aligned to either side
            for (k2 = k1 - 1; k2 > 0 && textLines[k2].length() > 1; k2--)
                if (textLines[k2].charAt(textLines[k2].length() - 1) == ':')
                    j2 = -1;

            for (k2 = k1; k2 < textLines.length && textLines[k2].length() > 0; k2++)
                if (textLines[k2].charAt(textLines[k2].length() - 1) == ':')
                    j2 = 1;

            int l2 = 0xff0000;
            int i3 = 17;
            int j3 = (screenWidth - 7) / 2;
            if (j2 < 0) {
                l2 = 0;
                i3 = 24;
                j3 = screenWidth - 7 - 2;
            } else
            if (j2 > 0) {
                l2 = 0xff;
                i3 = 20;
                j3 = 2;
            }
            g.setColor(l2);
            drawText(g, textLines[k1], j3, l1, i3, 0);
            k1++;
        }

    }

    public final void scrollStep() {
        GameManager.scrollOffset += 2;
        if (pendingAction == 8 || pendingAction == 12345 || GameManager.scrollOffset > (fontHeight[0] + 2) * textLines.length)
            nextSceneId = 2;
        if (heldAction == 1)
            GameManager.scrollOffset = Math.max(-bottomY + headerHeight, GameManager.scrollOffset - 6);
        if (heldAction == 6)
            GameManager.scrollOffset += 2;
    }

    // Word-wrap utility
    public static final String[] wrapText(String s, int i, int j) {
        String as[] = null;
        int k;
        for (int l = 0; l < s.length(); l = k + 1) {
            if ((k = s.indexOf(10, l)) < 0)
                k = s.length() - 1;
            if (textWidth(s.substring(l, k + 1), j) > i) {
                int i1;
                for (i1 = l; i1 >= 0 && textWidth(s.substring(l, i1 + 1), j) <= i; i1 = s.indexOf(32, i1 + 1))
                    ;
                if (i1 < 0)
                    k = s.lastIndexOf(32);
                else
                    k = s.lastIndexOf(32, i1 - 1);
                if (k <= l) {
                    for (k = l + 1; s.charAt(k) != '-' && textWidth(s.substring(l, k + 2), j) <= i; k++)
                        ;
                }
            }
            String s2;
            if (s.charAt(k) == '\n')
                s2 = s.substring(l, k);
            else
                s2 = s.substring(l, k + 1);
            as = appendString(as, s2.replace('\r', ' ').trim());
        }

        return as;
    }

    // Scene 40/51-54: text view
    public final void initTextView() {
        title = getString(104);
        int i = 105;
        switch(sceneId) {
            case 51: i = 130; break;
            case 54: i = 131 + (itemIndex - 1); break;
        }
        textLines = wrapText(getString(i), screenWidth - 4, 0);
        GameManager.scrollOffset = 0;
        setLabelPair(-1, 6);
    }

    // Network task (scenes 51-54):
    // Scene 51: upload track
    // Scene 52: download track
    // Scene 53: rate track
    // Scene 54: fetch track list
    public final void startNetworkTask() {
        if (pendingAction == -7 || pendingAction == 12345) {
            requestToken++;
            nextSceneId = 2;
        } else if (frameCounter == 1)
            new Thread(this).start();
    }

    // Scene 8
    public final void initCredits() {
        title = getString(67);
        textLines = wrapText(getString(132), screenWidth - 4, 0);
        GameManager.scrollOffset = 0;
        setLabelPair(-1, -1);
    }

    public final void selectSlot() {
        if (frameCounter == 1) {
            byte byte0;
            if ((byte0 = recordBuffer[0]) != itemIndex + 1) {
                recordBuffer[0] = (byte)(itemIndex + 1);
                loadStrings();
                if (trackNames != null)
                    loadTrackRecords();
            }
            menuIndex = 0;
            itemIndex = 0;
            if (byte0 != 0)
                nextSceneId = 2;
            else
                nextSceneId = 12;
        }
    }

    // Scene 9: load dialog
    public final void initLoadDialog() {
        title = getString(120);
        textLines = wrapText(getString(132), screenWidth - 4, 0);
        GameManager.scrollOffset = 0;
        setLabelPair(-1, -1);
    }

    public final void loadSelectedTrack() {
        if (frameCounter == 1) {
            try {
                if (pendingLoad > 0) {
                    loadTrack(pendingLoad - 1);
                    recordBuffer[2] = (byte)pendingLoad;
                } else
                if (pendingLoad < 0) {
                    LevelLoader.levelIndex = -pendingLoad - 1;
                    LevelLoader.loadLevelFromBytes(loadResource(18 + LevelLoader.levelIndex));
                    LevelLoader.savedLines = LevelLoader.lines;
                    LevelLoader.userLineCount = LevelLoader.lines.length;
                    LevelLoader.isUntouched = true;
                    int i = LevelLoader.toWorldX(screenWidth / 2, 0);
                    int j = LevelLoader.toWorldY(bottomY / 2, 0);
                    LevelLoader.zoomLevel = 16;
                    LevelLoader.setScrollX(i, screenWidth / 2, 0);
                    LevelLoader.setScrollY(j, bottomY / 2, 0);
                }
            }
            catch(IOException _ex) { }
            if (menuVisited)
                nextSceneId = 1;
            else
                nextSceneId = 2;
        }
    }

    // Scenes 10, 26, 27, 42, 43: text entry forms
    public final void initNameEntry() {
        if (sceneId == 42 && readRecordString(147).length() == 0)
            sceneId = 10;
        if (sceneId == 26 && LevelLoader.userLineCount > 0)
            writeRecordString(getString(147 + LevelLoader.levelIndex), 53);
        typedKey = 0;
        listIndex = 0;
        title = getString(74);
        if (sceneId == 10)
            if (menuTree[menuIndex][itemIndex][1] == 10)
                formFields = new int[] {
                    44, 2, -1, 97, 147, 15, 0
                };
            else
                formFields = new int[] {
                    44, 42, 2, 97, 147, 15, 0
                };
        if (sceneId == 43) {
            formFields = new int[] {
                60, 54, 2, 75, 194, 15, 0, 76, 241, 15, 0
            };
            textLines = wrapText(getString(129), screenWidth - 2 - 7, 0);
        }
        if (sceneId == 42) {
            formFields = new int[] {
                56, 51, 2, 74, 53, 15, 0
            };
            textLines = wrapText(getString(128), screenWidth - 2 - 7, 0);
        }
        if (sceneId == 26)
            formFields = new int[] {
                119, 106, 19, 74, 53, 15, 0
            };
        title = getString(formFields[0]);
        GameManager.scrollOffset = readRecordString(formFields[4]).length();
        if (sceneId == 43 || sceneId == 42) {
            String s = readRecordString(formFields[4]);
            for (int i = 0; i < s.length(); i++)
                if (s.charAt(i) != ' ' && (s.charAt(i) < '0' || s.charAt(i) > 'z'))
                    s = s.replace(s.charAt(i), '_');

            writeRecordString(s, formFields[4]);
        }
        lastInputTick = frameCounter;
        int j;
        for (j = 4; j < formFields.length && readRecordString(formFields[j]).trim().length() > 0; j += 4)
            ;
        if (sceneId == 43)
            j = formFields.length;
        setLabelPair(j >= formFields.length || formFields[2] < 0 ? 3 : -1, formFields[2] >= 0 ? 0 : -1);
    }

    public final void drawNameEntry(Graphics g) {
        clearScreen(g);
        drawTitle(g);
        int j = headerHeight;
        int k = 0;
        int l = (formFields.length - 3) / 4;
        int i1 = 3 * fontHeight[1] + 8;
        int j1 = 5 + (i1 + 5) * l;
        int k1 = 0;
        if (j1 > bottomY - j) {
            k1 = 1;
            l = 1;
            j1 = 5 + (i1 + 5) * 1;
        }
        int l1 = (bottomY - j1 - headerHeight) / 2 + headerHeight;
        int i2 = 0;
        for (int k2 = k1 != 0 ? listIndex : 0; k2 <= (k1 != 0 ? listIndex + 1 : l); k2++) {
            int l2 = 0;
            l1 += 5;
            if (k2 < (k1 != 0 ? listIndex + 1 : l)) {
                String s = getString(formFields[3 + k2 * 4]);
                int i = 0;
                g.setColor(0x66ff);
                drawText(g, s, 2, l1 + 2, 20, 1);
                String s1 = readRecordString(formFields[4 + k2 * 4]);
                int k3 = screenWidth - 4 - 5;
                if (k1 != 0)
                    k3 -= 7;
                String as[] = null;
                for (int l3 = 0; l3 == 0 || l3 < s1.length();) {
                    int i4;
                    if (textWidth(s1.substring(l3), 1) < k3)
                        i4 = s1.length();
                    else {
                        for (i4 = l3 + 1; textWidth(s1.substring(l3, i4), 1) < k3; i4++)
                            ;
                        i4--;
                    }
                    as = appendString(as, s1.substring(l3, i4));
                    l3 = i4;
                    if (i4 == 0)
                        l3++;
                }

                int j4 = as.length * (fontHeight[1] + 1) - 1;
                int k4 = l1 + (i1 - fontHeight[1] - 3 - j4) / 2 + fontHeight[1] + 3;
                g.setColor(0);
                g.drawRect(2, k4 - 2, k3 + 3, j4 + 3);
                for (int l4 = 0; l4 < as.length; l4++) {
                    if (k2 == listIndex)
                        g.setColor(0xff0000);
                    else
                        g.setColor(0x66ff);
                    drawText(g, as[l4], 4, k4 + l4 * (fontHeight[1] + 1), 20, 1);
                }

                if (k2 == listIndex && (frameCounter - lastInputTick) / 10 % 2 == 0 && lastInputTick <= frameCounter) {
                    int i5 = 0;
                    int j5;
                    for (j5 = 0; j5 + as[i5].length() < GameManager.scrollOffset; i5++)
                        j5 += as[i5].length();

                    g.setColor(0);
                    g.fillRect(4 + textWidth(as[i5].substring(0, GameManager.scrollOffset - j5), 1), k4 + i5 * (fontHeight[1] + 1), 1, fontHeight[1]);
                }
                l1 += i1;
            }
        }

        if ((sceneId == 42 || sceneId == 43) && l1 + fontHeight[0] * textLines.length <= bottomY) {
            g.setColor(0);
            for (int j3 = 0; j3 < textLines.length; j3++) {
                drawText(g, textLines[j3], (screenWidth - (k1 != 0 ? 7 : 0)) / 2, l1, 17, 0);
                l1 += fontHeight[0];
            }

        }
        if (k1 != 0)
            drawBar(g, screenWidth, headerHeight, bottomY - headerHeight, listIndex, l, 2);
    }

    // Text entry with multi-tap keypad input
    public final void handleTextInput() {
        int i = GameResources.typedKey;
        GameResources.typedKey = 0;
        if (i != 0) {
            String s = readRecordString(formFields[4 + listIndex * 4]);
            boolean flag = i >= 48 && i <= 57 || i == 48;
            boolean flag1 = false;
            if (flag) {
                String as[] = {
                    " 0", "1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9",
                    " "
                };
                flag1 = false;
                int i1 = i - 48;
                if (i < 48 || i > 57)
                    i1 = 10;
                int k1;
                if (lastInputTick > frameCounter && GameManager.scrollOffset > 0 && (k1 = as[i1].indexOf(Character.toLowerCase(s.charAt(GameManager.scrollOffset - 1)))) >= 0) {
                    flag1 = true;
                    if (++k1 + 1 > as[i1].length()) {
                        k1 = 0;
                        upperCase = !upperCase;
                    }
                    char c0 = as[i1].charAt(k1);
                    if (upperCase)
                        c0 = Character.toUpperCase(c0);
                    s = new StringBuffer().append(s.substring(0, GameManager.scrollOffset - 1)).append(c0).append(s.substring(GameManager.scrollOffset)).toString();
                }
                if (!flag1) {
                    upperCase = GameManager.scrollOffset == 0;
                    char c1 = as[i1].charAt(0);
                    if (upperCase)
                        c1 = Character.toUpperCase(c1);
                    if (formFields[6 + listIndex * 4] == 1)
                        if (i >= 48 && i <= 57)
                            c1 = (char)(48 + (i - 48));
                        else
                            return;
                    s = new StringBuffer().append(s.substring(0, GameManager.scrollOffset)).append(c1).append(s.substring(GameManager.scrollOffset)).toString();
                    GameManager.scrollOffset++;
                }
                if (s.length() > formFields[5 + listIndex * 4])
                    s = s.substring(0, formFields[5 + listIndex * 4]);
                if (formFields[6 + listIndex * 4] != 1 && as[i1].length() > 1)
                    lastInputTick = frameCounter + 10;
                else
                    lastInputTick = frameCounter;
                if (GameManager.scrollOffset > formFields[5 + listIndex * 4]) {
                    lastInputTick = frameCounter;
                    GameManager.scrollOffset = formFields[5 + listIndex * 4];
                }
            } else {
                lastInputTick = frameCounter;
                if (i == -8 && GameManager.scrollOffset > 0) {
                    s = new StringBuffer().append(s.substring(0, GameManager.scrollOffset - 1)).append(s.substring(GameManager.scrollOffset)).toString();
                    GameManager.scrollOffset--;
                } else if (pendingAction == 2 && GameManager.scrollOffset > 0)
                    GameManager.scrollOffset--;
                else if (pendingAction == 5 && GameManager.scrollOffset < s.length())
                    GameManager.scrollOffset++;
                else if (pendingAction == 1 || pendingAction == 6) {
                    listIndex = (listIndex + 1) % ((formFields.length - 3) / 4);
                    s = readRecordString(formFields[4 + listIndex * 4]);
                    GameManager.scrollOffset = s.length();
                } else if (pendingAction == 8 && labelPair[0] != null) {
                    if (formFields[1] == 106) {
                        saveTrack(chosenIndex);
                        if (nextSceneId < 0)
                            nextSceneId = 1;
                    } else {
                        nextSceneId = formFields[1];
                    }
                } else if ((pendingAction == -7 || pendingAction == 12345) && i != -8)
                    nextSceneId = formFields[2];
            }
            writeRecordString(s, formFields[4 + listIndex * 4]);
            int l1;
            for (l1 = 4; l1 < formFields.length && readRecordString(formFields[l1]).trim().length() > 0; l1 += 4)
                ;
            if (sceneId == 43)
                l1 = formFields.length;
            setLabelPair(l1 >= formFields.length || formFields[2] < 0 ? 3 : -1, formFields[2] >= 0 ? 0 : -1);
        }
    }

    // Scene 50: track list
    public final void initTrackList() {
        title = replaceAll(getString(84), "<num>", page);
        title = replaceAll(title, "<total>", (trackCount + 20 - 1) / 20);
        listIndex = 0;
        GameManager.scrollOffset = 0;
        if (itemLabels == null) {
            title = getString(98);
            textLines = wrapText(getString(83), screenWidth - 4, 0);
            setLabelPair(3, -1);
        } else {
            setLabelPair(2, 0);
        }
    }

    public final void drawTrackList(Graphics g) {
        if (itemLabels == null) {
            drawTextPage(g);
        } else {
            drawScrollList(g, itemLabels, GameManager.listIndex);
            int j = GameManager.listIndex;
            if (page > firstPage) {
                if (j == 0)
                    return;
                j--;
            }
            if (j >= 20)
                return;
            String as[] = wrapText(replace(getString(88), "<name>", trackAuthors[GameManager.listIndex]), screenWidth - 4, 0);
            int k = (fontHeight[0] + 1) * as.length + 3;
            int l = 0;
            for (int j1 = 0; j1 < as.length; j1++)
                l = Math.max(l, textWidth(as[j1], 0));

            String s = replaceAll(getString(87), "<num>", ratingCounts[GameManager.listIndex]);
            boolean flag = true;
            if (ratingCounts[GameManager.listIndex] > 0) {
                if (!(flag = 6 + 5 * imageWidth(47) + textWidth(s, 0) < screenWidth)) {
                    k += 2 + imageHeight(47) + fontHeight[0];
                    l = Math.max(l, Math.max(5 * imageWidth(47), textWidth(s, 0)));
                } else {
                    k += 1 + Math.max(imageHeight(47), fontHeight[0]);
                    l = Math.max(l, 4 + 5 * imageWidth(47) + textWidth(s, 0));
                }
            }
            int k1 = Math.min(screenWidth, 4 + l + 4);
            boolean flag1 = false;
            int j3 = itemLabels.length;
            int k3 = fontHeight[1] + 1;
            int l3 = k3 * j3 + headerSpace(screenWidth);
            if (fontHeight[1] + l3 > bottomY) {
                flag1 = true;
                int i4 = (bottomY - headerSpace(screenWidth) - fontHeight[1]) / k3;
                k3 = (bottomY - headerSpace(screenWidth) - fontHeight[1]) / i4;
                l3 = k3 * i4 + headerSpace(screenWidth);
                if (GameManager.listIndex < GameManager.scrollOffset)
                    GameManager.scrollOffset = GameManager.listIndex;
                if (GameManager.listIndex >= GameManager.scrollOffset + i4)
                    GameManager.scrollOffset = GameManager.listIndex - i4 + 1;
            } else {
                GameManager.scrollOffset = 0;
            }
            int j4 = bottomY - l3 - fontHeight[1];
            int k4 = (screenWidth - k1) / 2;
            int i = fontHeight[1] + (fontHeight[1] + j4 / 2 + ((GameManager.listIndex - GameManager.scrollOffset) * k3));
            int k2 = i + headerSpace(k4 + k1);
            int l2 = i - k - 24;
            int l4 = l2 + headerSpace(Math.max(k4, screenWidth - 1 - 7 - textWidth(itemLabels[GameManager.listIndex], 1)));
            // show the info box below the selected item, or above it when there is no room
            if (k2 + k > bottomY && k2 + k - bottomY >= -l4)
                l4 = Math.max(l4, 0);
            else
                l4 = Math.min(k2, bottomY - k);
            g.setColor(0x66ff);
            g.drawRect(k4, l4, k1 - 1, k - 1);
            g.setColor(0xffffff);
            g.fillRect(k4 + 1, l4 + 1, k1 - 2, k - 2);
            l4 += 2;
            g.setColor(0x66ff);
            for (int j5 = 0; j5 < as.length; j5++) {
                drawText(g, as[j5], screenWidth / 2, l4, 17, 0);
                l4 += fontHeight[0] + 1;
            }

            if (ratingCounts[GameManager.listIndex] > 0) {
                int k5 = 5 * imageWidth(47);
                int l5 = imageHeight(47);
                int i6 = (screenWidth - 5 * imageWidth(47) - (flag ? textWidth(s, 0) - 2 : 0)) / 2;
                g.setColor(0xff0000);
                g.fillRect(i6, l4, k5 * ratingTotals[GameManager.listIndex] / (5 * ratingCounts[GameManager.listIndex]), l5);
                for (int j6 = 0; j6 < 5; j6++)
                    drawImage(g, 47, i6 + j6 * imageWidth(47), l4, 20);

                int k6;
                int l6;
                if (flag) {
                    k6 = i6 + (k5 + 2);
                    l6 = l4 + (l5 - fontHeight[0]) / 2;
                } else {
                    k6 = (screenWidth - textWidth(s, 0)) / 2;
                    l6 = l4 + (l5 + 1);
                }
                g.setColor(0x66ff);
                drawText(g, s, k6, l6, 20, 0);
            }
        }
    }

    public final void handleTrackList() {
        if (itemLabels != null)
            animateItems(itemLabels, GameManager.listIndex);
        if (nextSceneId < 0)
            switch(pendingAction) {
                case -7: case 12345:
                    if (itemLabels != null) {
                        nextSceneId = 2;
                        page = firstPage;
                    }
                    break;

                case 1: // UP
                    if (itemLabels != null)
                        GameManager.listIndex = (GameManager.listIndex + itemLabels.length - 1) % itemLabels.length;
                    break;

                case 6: // DOWN
                    if (itemLabels != null)
                        GameManager.listIndex = (GameManager.listIndex + 1) % itemLabels.length;
                    break;

                case 8: // FIRE
                    if (itemLabels == null) {
                        nextSceneId = 2;
                        return;
                    }
                    int j = GameManager.listIndex;
                    if (page > firstPage) {
                        if (j == 0) {
                            nextSceneId = 54;
                            break;
                        }
                        j--;
                    }
                    if (j >= 20) {
                        nextSceneId = 54;
                        break;
                    }
                    writeRecordString(itemLabels[GameManager.listIndex], 53);
                    nextSceneId = 52;
                    break;
            }
        if (switchAllowed && nextSceneId == 54)
            if (GameManager.listIndex == 0)
                page--;
            else
                page++;
    }

    // Scene 48: rating choice
    public final void initOptions() {
        charOffsets = (int[][]) null;
        title = readRecordString(100);
        listIndex = 0;
        GameManager.scrollOffset = 0;
        itemLabels = new String[6];
        for (int i = 0; i < 6; i++) {
            itemLabels[i] = getString(61 + i);
            itemLabels[i] = itemLabels[i].replace('*', '\u010C');
        }

        setLabelPair(2, 6);
    }

    public final void drawOptions(Graphics g) {
        drawScrollList(g, itemLabels, listIndex);
    }

    public final void handleOptions() {
        animateItems(itemLabels, listIndex);
        if (nextSceneId < 0)
            switch(pendingAction) {
                case -7: case 12345: // BACK
                    nextSceneId = 1;
                    break;

                case 1: // UP
                    if (itemLabels != null)
                        listIndex = (listIndex + itemLabels.length - 1) % itemLabels.length;
                    break;

                case 6: // DOWN
                    if (itemLabels != null)
                        listIndex = (listIndex + 1) % itemLabels.length;
                    break;

                case 8: // FIRE / OK
                    nextSceneId = 53;
                    break;
            }
    }

    // Scene 19/20: track slots (save / load)
    public static final void loadTrackRecords() {
        trackExists = new boolean[12];
        trackNames = new String[12];
        byte abyte0[] = null;
        String[] s = RecordStore.listRecordStores();
        for (int k = 0; k < 12; k++) {
            int l = 0;
            if (s != null)
                for (; l < s.length && s[l].compareTo(new StringBuffer().append("LineRiderTrack").append(k).toString()) != 0; l++);
            if (s != null && l < s.length)
                try {
                    RecordStore recordstore;
                    byte abyte1[] = (recordstore = RecordStore.openRecordStore(new StringBuffer().append("LineRiderTrack").append(k).toString(), false)).getRecord(recordstore.getNextRecordID() - 1);
                    recordstore.closeRecordStore();
                    trackNames[k] = new DataInputStream(new ByteArrayInputStream(abyte1)).readUTF();
                }
                catch(Exception _ex) { }
            trackExists[k] = trackNames[k] != null;
            if (trackNames[k] == null)
                if (k < 2)
                    trackNames[k] = getString(124);
                else
                    trackNames[k] = getString(171 + k - 2);
        }

    }

    public static final void saveTrack(int i) {
        RecordStore recordstore = null;
        try {
            ByteArrayOutputStream bytearrayoutputstream;
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream = new ByteArrayOutputStream());
            dataoutputstream.writeUTF(readRecordString(53));
            LevelLoader.writeLevel(dataoutputstream);
            byte abyte0[] = bytearrayoutputstream.toByteArray();
            if ((recordstore = RecordStore.openRecordStore(new StringBuffer().append("LineRiderTrack").append(i).toString(), true)).getNumRecords() > 0)
                recordstore.setRecord(recordstore.getNextRecordID() - 1, abyte0, 0, abyte0.length);
            else
                recordstore.addRecord(abyte0, 0, abyte0.length);
            recordstore.closeRecordStore();
            LevelLoader.isUntouched = true;
            recordBuffer[2] = (byte)(i + 1);
            if (i < 12) {
                trackNames[i] = readRecordString(53);
                trackExists[i] = true;
            }
        }
        catch(Exception _ex) {
            closeFailedStore(recordstore, new StringBuffer().append("LineRiderTrack").append(i).toString());
            if (i < 12)
                nextSceneId = 41;
        }
    }

    public static final void loadTrack(int i) {
        LevelLoader.isPreviewing = false;
        LevelLoader.isDragging = false;
        try {
            RecordStore recordstore;
            byte abyte0[] = (recordstore = RecordStore.openRecordStore(new StringBuffer().append("LineRiderTrack").append(i).toString(), false)).getRecord(recordstore.getNextRecordID() - 1);
            recordstore.closeRecordStore();
            if (abyte0 != null && abyte0.length > 0) {
                DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(abyte0));
                if (i < 12)
                    writeRecordString(datainputstream.readUTF(), 53);
                else
                    datainputstream.readUTF();
                LevelLoader.readLevel(datainputstream);
                LevelLoader.isUntouched = true;
            }
        }
        catch(Exception _ex) {
            if (i >= 2 && i - 2 < 12) {
                writeRecordString(getString(171 + i - 2), 53);
                try {
                    LevelLoader.readLevel(new DataInputStream(new ByteArrayInputStream(loadResource(6 + i))));
                }
                catch(Exception _ex1) { }
            }
            LevelLoader.isUntouched = true;
        }
    }

    public final void initTrackSlots() {
        if (sceneId == 19)
            title = getString(119);
        else
            title = getString(120);
        listIndex = 0;
        GameManager.scrollOffset = 0;
        charOffsets = (int[][]) null;
        if (sceneId == 19)
            setLabelPair(4, 0);
        else
            setLabelPair(listIndex >= 2 || trackExists[listIndex] ? 5 : -1, 0);
    }

    public final void drawTrackSlots(Graphics g) {
        drawScrollList(g, trackNames, listIndex);
    }

    public final void handleTrackSlots() {
        animateItems(trackNames, listIndex);
        if (nextSceneId < 0)
            switch(pendingAction) {
                case -7: case 12345: // BACK
                    nextSceneId = 1;
                    break;

                case 1: // UP
                    listIndex = (listIndex + 12 - 1) % 12;
                    if (sceneId == 20)
                        setLabelPair(listIndex >= 2 || trackExists[listIndex] ? 5 : -1, 0);
                    break;

                case 6: // DOWN
                    listIndex = (listIndex + 1) % 12;
                    if (sceneId == 20)
                        setLabelPair(listIndex >= 2 || trackExists[listIndex] ? 5 : -1, 0);
                    break;

                case 8: // FIRE - select
                    chosenIndex = listIndex;
                    if (sceneId == 19)
                        if (listIndex >= 2 || trackExists[listIndex])
                            nextSceneId = 25;
                        else
                            nextSceneId = 26;
                    else
                    if (listIndex >= 2 || trackExists[listIndex]) {
                        pendingLoad = 1 + listIndex;
                        nextSceneId = 9;
                    }
                    break;
            }
    }

    // Scene 21: settings
    public final void initSettings() {
        title = getString(102);
        listIndex = LevelLoader.bonusLevel + 1;
        if (recordBuffer[1] == 1)
            listIndex = 0;
        itemLabels = new String[5];
        itemLabels[0] = getString(125);
        itemLabels[1] = getString(126);
        for (int i = 0; i < 3; i++)
            itemLabels[i + 2] = replaceAll(getString(127), "<num>", i + 1);

        GameManager.scrollOffset = 0;
        charOffsets = (int[][]) null;
        setLabelPair(2, 0);
    }

    public final void drawSettings(Graphics g) {
        drawScrollList(g, itemLabels, listIndex);
    }

    public final void handleSettings() {
        animateItems(itemLabels, listIndex);
        if (nextSceneId < 0) {
            switch(pendingAction) {
                case -7: case 12345: // BACK
                    break;

                case 1: // UP
                    listIndex = (listIndex + 5 - 1) % 5;
                    return;

                case 6: // DOWN
                    listIndex = (listIndex + 1) % 5;
                    return;

                case 8: // FIRE
                    recordBuffer[1] = (byte)(listIndex > 0 ? 0 : 1);
                    if (listIndex > 0)
                        LevelLoader.bonusLevel = listIndex - 1;
                    break;

                default:
                    return;
            }
            nextSceneId = 1;
        }
    }

    // Scene 22: level select
    public final void initLevelSelect() {
        title = getString(33);
        listIndex = LevelLoader.levelIndex;
        while (listIndex < 24 && recordBuffer[335 + listIndex] != 0)
            listIndex++;
        if (listIndex >= 24)
            listIndex = 0;
        itemLabels = new String[24];
        for (int i = 0; i < 24; i++)
            itemLabels[i] = getString(147 + i);

        GameManager.scrollOffset = 0;
        charOffsets = (int[][]) null;
        setLabelPair(2, 0);
    }

    public final void drawLevelSelect(Graphics g) {
        drawScrollList(g, itemLabels, listIndex);
        int j = itemLabels.length;
        int l = fontHeight[1] + 1;
        int i1 = l * j + headerSpace(screenWidth);
        boolean flag = false;
        if (fontHeight[1] + i1 > bottomY) {
            flag = true;
            j = (bottomY - headerSpace(screenWidth) - fontHeight[1]) / l;
            l = (bottomY - headerSpace(screenWidth) - fontHeight[1]) / j;
            i1 = j * l + headerSpace(screenWidth);
        }
        int j1 = (bottomY - i1 - fontHeight[1]) / 2;
        int k1 = fontHeight[1] + (j1 + fontHeight[1]);
        for (int l1 = GameManager.scrollOffset; l1 < GameManager.scrollOffset + j; l1++) {
            if (recordBuffer[335 + l1] != 0) {
                int i2 = charOffsets[l1][charOffsets[l1].length - 1] + charWidth(itemLabels[l1].charAt(itemLabels[l1].length() - 1), 1);
                if (i2 + imageWidth(46) > screenWidth - (flag ? 7 : 0))
                    i2 = (charOffsets[l1][0] - imageWidth(46)) - 1;
                drawImage(g, 46, i2, k1 + headerSpace(i2) - fontHeight[1], 20);
            }
            k1 += l;
        }

    }

    public final void handleLevelSelect() {
        animateItems(itemLabels, listIndex);
        if (nextSceneId < 0)
            switch(pendingAction) {
                case -7: case 12345: // BACK
                    LevelLoader.levelIndex = listIndex;
                    nextSceneId = 2;
                    break;

                case 1: // UP
                    listIndex = (listIndex + 24 - 1) % 24;
                    return;

                case 6: // DOWN
                    listIndex = (listIndex + 1) % 24;
                    return;

                case 8: // FIRE
                    pendingLoad = -1 - listIndex;
                    if (recordBuffer[5] == 0 && !promptShown) {
                        nextSceneId = 16;
                        promptShown = true;
                    } else {
                        nextSceneId = 9;
                    }
                    break;

            }
    }

    // Runs the network task of the current scene
    public final void run() {
        if (sceneId == 51) {
            uploadTrack();
        } else if (sceneId == 52) {
            downloadTrack();
        } else if (sceneId == 53) {
            rateTrack();
        } else if (sceneId == 54)
            fetchTrackList();
    }

    public static final void downloadTrack() {
        int k = requestToken;
        String s = readRecordString(53);
        byte abyte0[] = httpGet(new StringBuffer().append("www.trackserver.example/linerider/track.aspx?name=").append(s).toString(), k);
        if (k == requestToken)
            if (abyte0 == null || abyte0.length <= 2 || abyte0[0] != 79 || abyte0[1] != 75) {
                nextSceneId = 11;
            } else {
                writeRecordString(readRecordString(53), 100);
                byte abyte1[] = new byte[abyte0.length - 3];
                System.arraycopy(abyte0, 3, abyte1, 0, abyte1.length);
                try {
                    LevelLoader.loadLevelFromBytes(abyte1);
                    LevelLoader.isRetrying = true;
                    menuIndex = 0;
                    itemIndex = 0;
                    LevelLoader.screenState = 2;
                    nextSceneId = 1;
                }
                catch(Exception _ex) {
                    nextSceneId = 11;
                }
            }
    }

    public static final void rateTrack() {
        int k = requestToken;
        int l = 5 - listIndex;
        String s = new StringBuffer().append("www.trackserver.example/linerider/rate.aspx?rt=").append(l).append("&name=").append(readRecordString(100)).toString();
        if (readRecordString(6).length() > 0)
            s = new StringBuffer().append(s).append("&id=").append(readRecordString(6)).toString();
        byte abyte0[] = httpGet(s, k);
        if (k == requestToken)
            if (abyte0 == null || abyte0.length < 2 || abyte0[0] != 79 || abyte0[1] != 75) {
                nextSceneId = 11;
            } else {
                if (readRecordString(6).length() <= 0 && abyte0.length >= 3) {
                    String s1 = "";
                    for (int i1 = 0; i1 < abyte0.length; i1++)
                        s1 = new StringBuffer().append(s1).append((char)abyte0[i1]).toString();

                    writeRecordString(s1.substring(3), 6);
                }
                nextSceneId = 49;
            }
    }

    public static final void fetchTrackList() {
        int k = requestToken;
        String s = new StringBuffer().append("www.trackserver.example/linerider/tracks.aspx?sort=").append(itemIndex - 1).toString();
        if (menuTree[menuIndex][itemIndex][1] == 43)
            s = new StringBuffer().append(s).append("&name=").append(readRecordString(194)).append("&nick=").append(readRecordString(241)).toString();
        byte abyte0[] = httpGet(s = new StringBuffer().append(s).append("&p=").append(page).append("&c=").append(20).toString(), k);
        if (k == requestToken)
            if (abyte0 == null || abyte0.length < 2 || abyte0[0] != 79 || abyte0[1] != 75) {
                nextSceneId = 11;
            } else {
                try {
                    String s1 = "";
                    for (int i1 = 0; i1 < abyte0.length; i1++)
                        s1 = new StringBuffer().append(s1).append((char)abyte0[i1]).toString();

                    trackCount = Integer.parseInt(s1.substring(3, s1.indexOf('|', 3)));
                    if (trackCount <= 0) {
                        itemLabels = null;
                    } else {
                        charOffsets = (int[][]) null;
                        int j1 = Math.min(20, trackCount - (page - firstPage) * 20);
                        if (page > firstPage)
                            j1++;
                        if ((page - firstPage + 1) * 20 < trackCount)
                            j1++;
                        itemLabels = new String[j1];
                        trackAuthors = new String[j1];
                        ratingTotals = new int[j1];
                        ratingCounts = new int[j1];
                        int k1 = 0;
                        int l1;
                        for (l1 = s1.indexOf('\n', 0) + 1; k1 < j1; k1++)
                            if (k1 == 0 && page > firstPage) {
                                itemLabels[0] = getString(85);
                                ratingCounts[0] = 0;
                            } else
                            if (k1 == j1 - 1 && (page - firstPage + 1) * 20 < trackCount) {
                                itemLabels[k1] = getString(86);
                                ratingCounts[k1] = 0;
                            } else {
                                int i2 = s1.indexOf('|', l1);
                                itemLabels[k1] = s1.substring(l1, i2);
                                int j2 = s1.indexOf('|', i2 + 1);
                                trackAuthors[k1] = s1.substring(i2 + 1, j2);
                                int k2 = s1.indexOf('|', j2 + 1);
                                ratingCounts[k1] = Integer.parseInt(s1.substring(j2 + 1, k2));
                                if (ratingCounts[k1] > 0) {
                                    int l2 = s1.indexOf('|', k2 + 1);
                                    ratingTotals[k1] = Integer.parseInt(s1.substring(k2 + 1, l2));
                                    k2 = l2;
                                }
                                l1 = s1.indexOf('\n', k2) + 1;
                            }
                    }
                    nextSceneId = 50;
                }
                catch(RuntimeException _ex) {
                    itemLabels = null;
                    nextSceneId = 11;
                }
            }
    }

    public static final byte[] httpGet(String s, int k) {
        byte[] abyte0 = null;

        HttpConnection httpconnection = null;
        InputStream httpconnInputStream = null;
        int i1 = 0;
        bytesRead = 0;
        for (int j1 = s.indexOf(' '); j1 >= 0; j1 = s.indexOf(' ')) {
            s = new StringBuffer().append(s.substring(0, j1)).append("%20").append(s.substring(j1 + 1)).toString();
        }

        try {
            httpconnection = (HttpConnection) Connector.open(new StringBuffer().append("http://").append(s).toString(), Connector.READ, true);
            i1 = (int) httpconnection.getLength();

            if (k != requestToken) {
                try {
                    httpconnection.close();
                } catch (Exception _e) {
                }
                return null;
            }

            httpconnInputStream = httpconnection.openInputStream();
            byte abyte1[] = new byte[1024];
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            int l1 = 1;
            while (l1 > 0) {
                if (k != requestToken) {
                    break;
                }

                l1 = httpconnInputStream.read(abyte1);
                if (l1 > 0 && k == requestToken) {
                    bytesRead += l1;
                    bytearrayoutputstream.write(abyte1, 0, l1);
                }
                Thread.yield();
            }
            abyte0 = bytearrayoutputstream.toByteArray();
        } catch (Exception exception) {
            abyte0 = null;
        }
        try {
            httpconnInputStream.close();
        } catch (Exception _e) {
        }
        try {
            httpconnection.close();
        } catch (Exception _e) {
        }
        if (bytesRead < i1) {
            abyte0 = null;
        }

        return abyte0;
    }

    public static final void uploadTrack() {
        int k = requestToken;
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        LevelLoader.writeLevel(dataoutputstream);
        byte abyte0[] = bytearrayoutputstream.toByteArray();
        try {
            bytearrayoutputstream.close();
        } catch (Exception _ex) {
        }
        try {
            dataoutputstream.close();
        } catch (Exception _ex) {
        }
        HttpConnection httpconnection = null;
        OutputStream outputstream = null;
        try {
            String s = new StringBuffer().append("http://www.trackserver.example/linerider/upload.aspx?name=").append(readRecordString(53)).append("&nick=").append(readRecordString(147)).append(readRecordString(6).length() > 0 ? new StringBuffer().append("&id=").append(readRecordString(6)).toString() : "").toString();
            String s1;
            for (int l1 = s.indexOf(' '); l1 >= 0; l1 = s1.indexOf(' '))
                s1 = s = new StringBuffer().append(s.substring(0, l1)).append("%20").append(s.substring(l1 + 1)).toString();

            httpconnection = (HttpConnection)Connector.open(s, Connector.READ_WRITE, true);
            httpconnection.setRequestMethod("POST");
            httpconnection.setRequestProperty("Content-Type", "application/octet-stream");
            outputstream = httpconnection.openOutputStream();
            outputstream.write(abyte0);
        }
        catch(Exception _ex) { }
        try {
            outputstream.close();
        }
        catch(Exception _ex) { }
        boolean flag = false;
        InputStream inputstream = null;
        try {
            if (k != requestToken) {
                try {
                    httpconnection.close();
                }
                catch(Exception _ex) { }
                return;
            }
            inputstream = httpconnection.openInputStream();
            byte abyte1[] = new byte[2048];
            int i1 = 1;
            int j1;
            long long0 = System.currentTimeMillis();
            for (j1 = 0; i1 > 0 && j1 < abyte1.length && k == requestToken && long0 + 10000L > System.currentTimeMillis();) {
                if ((i1 = inputstream.read(abyte1, j1, abyte1.length - j1)) > 0)
                    j1 += i1;
                Thread.yield();
            }

            System.out.println(new StringBuffer().append("Response").append(new String(abyte1, 0, j1)).toString());
            String s2 = "";
            for (int k2 = 0; k2 < j1; k2++)
                s2 = new StringBuffer().append(s2).append((char)abyte1[k2]).toString();

            int l2;
            if ((l2 = s2.indexOf("OK|")) >= 0) {
                flag = true;
                if (readRecordString(6).length() <= 0) {
                    int i3 = l2 + 3;
                    writeRecordString(s2.substring(i3, s2.indexOf('|', i3)), 6);
                }
            } else
            if ((l2 = s2.indexOf("ER|")) >= 0) {
                int j3 = l2 + 3;
                int k3 = s2.indexOf('|', j3);
                if (j3 + 7 < k3) {
                    if (readRecordString(6).length() <= 0)
                        writeRecordString(s2.substring(j3, k3), 6);
                    j3 = k3 + 1;
                }
                if (s2.charAt(j3) == '1')
                    nextSceneId = 45;
                if (s2.charAt(j3) == '2')
                    nextSceneId = 46;
            }
        }
        catch(Exception _ex) { }
        try {
            inputstream.close();
        }
        catch(Exception _ex) { }
        try {
            httpconnection.close();
        }
        catch(Exception _ex) { }
        if (k == requestToken)
            if (flag)
                nextSceneId = 44;
            else
            if (nextSceneId < 0 && sceneId == 51)
                nextSceneId = 11;
    }

}
