/*
 * Runs the menu, dialog, form, list and online scenes of the game: setupScene, handleInput and
 * paint each switch on sceneId and call one init, per-tick or draw method for that scene, and a
 * scene asks for the next one by setting nextSceneId. The scenes share public static state (title,
 * textLines, scrollOffset, listIndex, itemLabels, charOffsets), so each init method resets what
 * its draw and input methods will read. Menus are data in menuTree, every message dialog is scene
 * 3 set up by showMessage, and tracks are kept in one record store per slot. HTTP tasks run on a
 * separate thread started through run(), and they drop their results once requestToken has
 * changed.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so that startNetworkTask can hand this object to a new Thread; run() then
 * picks the HTTP task from the scene that is active when the thread starts.
 */
public final class GameManager extends GameResources implements Runnable {

    /**
     * Pixel height kept for the title row; text pages, the credits and the name form lay out their
     * content from this y downwards.
     */
    public static final int headerHeight = 23;
    /**
     * World x coordinates of one and two screen widths to the right, taken once the intro level is
     * centred; runIntro keeps re-centring the camera while image 49 at secondPictureX is still on
     * screen.
     */
    public static int firstPictureX = 0;
    public static int secondPictureX = 0;
    /**
     * Index into menuTree of the menu on screen; setupState, initNameEntry, initTextView and
     * fetchTrackList also read menuTree[menuIndex][itemIndex], so both indices must still point at
     * the item that opened those scenes.
     */
    public static int menuIndex = 0;
    public static int itemIndex = 0;
    /**
     * Menu to switch to once the label animation allows it (-1 means none), and the item to
     * highlight there; handleMenuInput applies the switch only on a tick where switchAllowed
     * stayed true.
     */
    public static int pendingMenu = -1;
    public static int pendingItem = 0;
    /**
     * Set by the first initMenu on the main menu; until then, back from a submenu goes to scene 7
     * and a finished load returns to scene 2 instead of scene 1.
     */
    public static boolean menuVisited = false;
    /**
     * Cleared when the application property HTTP is exactly "OFF"; initMenu then removes the third
     * main menu item.
     */
    public static boolean httpEnabled = true;
    /**
     * Number of hint pages already shown; scene 23 shows text 134 + hintPage, and after four pages
     * handleResult moves on to scene 1.
     */
    public static int hintPage = 0;
    /**
     * Makes the scene 16 prompt in handleLevelSelect appear at most once per run.
     */
    public static boolean promptShown = false;
    public static String title = null;
    public static String[] textLines = null;
    /**
     * Its meaning depends on the scene: first visible row in lists and text pages, a pixel offset
     * in the credits, and the cursor position inside the current field on the name form.
     */
    public static int scrollOffset = 0;
    /**
     * Scenes that scene 3 switches to on OK and on back; 102 to 105 are handled as special codes
     * by handleResult, and a negative value hides that soft key.
     */
    public static int okTarget = 0;
    public static int cancelTarget = 0;
    /**
     * Generation counter for network requests: each task copies it at the start and discards its
     * result if it has changed, which is how startNetworkTask cancels a running request.
     */
    public static int requestToken = 0;
    /**
     * Load request read by scene 9: a positive value is a save slot plus one, a negative value is
     * minus (built-in level index plus one), and 0 means nothing to load.
     */
    public static int pendingLoad = 0;
    public static int listIndex = 0;
    /**
     * Form layout: [title text id, OK scene, back scene], followed by four ints per field: label
     * text id, record string slot, maximum length, and mode, where mode 1 accepts only digits. For
     * example {44, 2, -1, 97, 147, 15, 0} is one field holding at most 15 characters in slot 147.
     */
    public static int[] formFields = null;
    /**
     * Frame of the last key press; handleTextInput sets it 10 frames ahead to open a multi-tap
     * window, and drawNameEntry hides the cursor while it lies in the future.
     */
    public static int lastInputTick = 0;
    public static boolean upperCase = false;
    /**
     * Page of the online track list; each page holds 20 tracks and firstPage is where browsing
     * starts and where it is reset.
     */
    public static int firstPage = 1;
    public static int page;
    /**
     * Total number of tracks reported by the server; initTrackList rounds it up to pages, and
     * fetchTrackList uses it to decide whether a next-page row is needed.
     */
    public static int trackCount = 0;
    /**
     * Per-row data of the online track list, filled in parallel with itemLabels by fetchTrackList;
     * navigation rows keep a vote count of 0.
     */
    private static int[] ratingTotals;
    private static int[] ratingCounts;
    private static String[] trackAuthors;
    /**
     * Slot picked on the save screen; handleTextInput saves into it when the name form confirms.
     */
    public static int chosenIndex = 0;
    /**
     * One entry per save slot (12 in total); both arrays stay null until loadTrackRecords runs.
     */
    public static boolean[] trackExists = null;
    public static String[] trackNames = null;
    /**
     * Bytes received by the running httpGet so far; reset at the start of every request.
     */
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

    /**
     * The three hooks forward to the scene dispatchers below.
     */
    public final void onInit() { setupScene(); }
    public final void onTick() { handleInput(); }
    public final void onRender(Graphics g) { paint(g); }

    public final void setupScene() {
        // setupState runs first because it turns several scene ids into the message dialog and
        // sets sceneId to 3, which the switch below does not handle since showMessage has already
        // built that page.
        setupState();
        switch(sceneId) {
            case 0: goToIntro(); break;
            case 2: initMenu(); break;
            case 5: initCredits(); break;
            case 8: initLanguage(); break;
            case 9: initLoadDialog(); break;
            case 10: case 26: case 42: case 27: case 43: initNameEntry(); break;
            case 19: case 20: initTrackSlots(); break;
            case 21: initSettings(); break;
            case 22: initLevelSelect(); break;
            case 40: case 51: case 52: case 53: case 54: initTextView(); break;
            case 48: initRating(); break;
            case 50: initTrackList(); break;
        }
    }

    public final void handleInput() {
        // Reset every tick; animateItems clears it while any label's first letter is still on
        // screen, which holds pending menu and page changes back until the letters have slid off.
        switchAllowed = true;
        switch(sceneId) {
            case 0: runIntro(); break;
            case 2: handleMenuInput(); break;
            case 3: handleResult(); break;
            case 5: scrollStep(); break;
            case 8: selectLanguage(); break;
            case 9: loadSelectedTrack(); break;
            case 10: case 26: case 42: case 27: case 43: handleTextInput(); break;
            case 19: case 20: handleTrackSlots(); break;
            case 21: handleSettings(); break;
            case 22: handleLevelSelect(); break;
            // Scenes 40 and 51 to 54 show a waiting text page while startNetworkTask runs the
            // request in the background.
            case 40: case 51: case 52: case 53: case 54: startNetworkTask(); break;
            case 48: handleRating(); break;
            case 50: handleTrackList(); break;
        }
    }

    public final void paint(Graphics g) {
        switch(sceneId) {
            case 0: drawSplash(g); break;
            case 2: drawMenuList(g); break;
            // All these scenes draw the shared title and textLines set up by their init method or
            // by showMessage.
            case 3: case 8: case 9: case 28: case 30: case 32: case 34: case 38: case 51: case 52: case 53: case 54:
                drawTextPage(g); break;
            case 5: drawScrollText(g); break;
            case 10: case 26: case 42: case 27: case 43: drawNameEntry(g); break;
            case 19: case 20: drawTrackSlots(g); break;
            case 21: drawSettings(g); break;
            case 22: drawLevelSelect(g); break;
            case 48: drawRating(g); break;
            case 50: drawTrackList(g); break;
        }
    }

    // Scene 0: intro splash
    public final void goToIntro() {
        setLabelPair(8, 1);
    }

    public static final void drawSplash(Graphics g) {
        // With a level loaded the demo ride is drawn behind the logo; with no lines the background
        // is plain white.
        if (LevelLoader.lines.length > 0)
            gameState.paintScene(g);
        else {
            g.setColor(0xffffff);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        g.setColor(0x66ff);
        drawImage(g, 45, screenWidth / 2, 2, Graphics.TOP | Graphics.HCENTER);
        drawText(g, getString(73), screenWidth / 2, bottomY, Graphics.BOTTOM | Graphics.HCENTER, 1);
        // The clip widens by screenWidth / 40 per frame, so the red copy of the same text covers
        // the blue one from left to right over 40 frames; at frame 20 on a 240-pixel screen the
        // left 120 pixels are red.
        g.setClip(0, 0, frameCounter * screenWidth / 40, bottomY);
        g.setColor(0xff0000);
        drawText(g, getString(73), screenWidth / 2, bottomY, Graphics.BOTTOM | Graphics.HCENTER, 1);
    }

    // Scene 0: intro animation
    public final void runIntro() {
        switchAllowed = true;
        // On frame 1 the intro level is loaded from resource 7 and framed at zoom 32; a load
        // failure is ignored and the intro simply shows no level.
        if (frameCounter == 1) {
            try {
                LevelLoader.loadLevelFromBytes(loadResource(7));
                LevelLoader.ensureBackBuffer();
                LevelLoader.initLevel();
                LevelLoader.zoomLevel = 32;
                LevelLoader.isUntouched = true;
                LevelLoader.screenState = 2;
                LevelLoader.centerCamera();
                firstPictureX = LevelLoader.toWorldX(screenWidth, 0);
                secondPictureX = LevelLoader.toWorldX(2 * screenWidth, 0);
            } catch (IOException e) { }
        }
        if (frameCounter > 1) {
            LevelLoader.stepPhysics();
            // Keeps the camera centred while image 49, placed at secondPictureX, is still at least
            // partly visible; after it leaves the screen the rider moves on by itself.
            if (LevelLoader.toScreenX(secondPictureX, 0) + imageWidth(49) >= 0)
                LevelLoader.centerCamera();
        }
        // The intro ends on FIRE, or once node 8's stored position, divided by 10 and converted to
        // screen x, is more than 20 pixels past the right edge.
        if (pendingAction == Canvas.FIRE || (frameCounter > 0 && LevelLoader.toScreenX(LevelLoader.nodePositions[8] / 10, 0) > screenWidth + 20)) {
            loadTrackRecords();
            // recordBuffer[2] holds the slot plus one of the track last saved or loaded; if there
            // is one it is reloaded through scene 9, otherwise the level is emptied and the view
            // is centred on the origin.
            if (recordBuffer[2] > 0)
                pendingLoad = recordBuffer[2];
            else {
                LevelLoader.lines = new short[0];
                LevelLoader.cursorX = 0;
                LevelLoader.cursorY = 0;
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
        String text;
        // Shortens the title one character at a time from the end and adds "..." until it fits in
        // screenWidth - 1; if nothing fits, the loop stops at length 0 and only "..." remains. The
        // result is right-aligned.
        if (textWidth(text = title, 1) > screenWidth - 1) {
            int len;
            for (len = text.length() - 1; len > 0 && textWidth(new StringBuffer().append(title.substring(0, len)).append("...").toString(), 1) > screenWidth - 1; len--)
                ;
            text = new StringBuffer().append(title.substring(0, len)).append("...").toString();
        }
        drawText(g, text, screenWidth - 1, 0, Graphics.TOP | Graphics.RIGHT, 1);
    }

    // Scene 2: menu
    public final void initMenu() {
        // Runs only on the first visit to the main menu, so the main menu array is changed at most
        // once.
        if (!menuVisited && menuIndex == 0) {
            menuVisited = true;
            itemIndex = 0;
            String httpProp;
            if ((httpProp = LineRider.currentApp.getAppProperty("HTTP")) != null && httpProp.compareTo("OFF") == 0)
                httpEnabled = false;
            LevelLoader.screenState = 0;
            // Without HTTP the third main item is removed by copying items 0 to 1 and 3 onwards
            // into an array one shorter; with HTTP that item is made to open submenu 5 directly.
            if (!httpEnabled) {
                int[][] mainItems = menuTree[0];
                menuTree[0] = new int[mainItems.length - 1][];
                System.arraycopy(mainItems, 0, menuTree[0], 0, 2);
                System.arraycopy(mainItems, 3, menuTree[0], 2, mainItems.length - 3);
            } else
                menuTree[0][2][1] = -5;
        }
        // Entering the menu always restarts the online list at the first page.
        page = firstPage;
        buildLabels();
        // The second soft key label differs between the main menu and a submenu that is reached
        // after the first visit.
        setLabelPair(2, menuIndex != 0 && menuVisited ? 0 : 1);
    }

    /**
     * Current x of every character of every label, [row][character]; rows left null are rebuilt by
     * drawScrollList just off the left edge, so setting the array to null makes a new list slide
     * in.
     */
    private static int charOffsets[][];
    /**
     * Frames since the selected label's last letter settled, or -1 while it is still moving;
     * drawScrollList uses it to send a bounce wave through that label.
     */
    private static int cursorShift = 0;
    /**
     * Labels of whichever list scene is active: menu, online tracks, rating, settings or level
     * select.
     */
    public static String itemLabels[] = null;

    public static final void buildLabels() {
        scrollOffset = 0;
        charOffsets = null;
        itemLabels = new String[menuTree[menuIndex].length];
        for (int i = 0; i < itemLabels.length; i++) {
            // An action below -50 shows the currently chosen option: option menu m = -50 - action,
            // item 0 of menu m gives the recordBuffer index, and the value stored there picks the
            // option whose text is shown. For -53, menu 3 uses recordBuffer[1], so the label is
            // text 36 or text 37.
            if (menuTree[menuIndex][i][1] < -50) {
                int optionMenu = -50 - menuTree[menuIndex][i][1];
                itemLabels[i] = getString(menuTree[optionMenu][recordBuffer[menuTree[optionMenu][0][1]]][0]);
            } else
                itemLabels[i] = getString(menuTree[menuIndex][i][0]);
        }
        // The main menu has no title; drawScrollList shows image 45 in its place.
        if (menuIndex == 0) {
            title = null;
            return;
        }
        // find the parent item that links to this menu
        int menu = 0;
        int item = 0;
        // Walks the menus in order, item by item, skipping null menus, and stops at the first item
        // whose action is -menuIndex; if none matches, menu ends at menuTree.length and the title
        // keeps its previous value.
        while (menu < menuTree.length && (menuTree[menu] == null || item < menuTree[menu].length && menuTree[menu][item][1] != -menuIndex)) {
            item++;
            if (menuTree[menu] != null && item < menuTree[menu].length)
                continue;
            menu++;
            item = 0;
        }
        if (menu < menuTree.length && item < menuTree[menu].length)
            title = getString(menuTree[menu][item][0]);
    }

    public final void drawMenuList(Graphics g) {
        drawScrollList(g, itemLabels, itemIndex);
    }

    public final void handleMenuInput() {
        // Animation runs every tick, before input, so it can clear switchAllowed before the switch
        // check at the end.
        animateItems(itemLabels, itemIndex);
        // Input is ignored while a scene change or menu change is still waiting for the labels to
        // slide away.
        if (nextSceneId < 0 && pendingMenu < 0) {
            boolean back = false;
            switch(pendingAction) {
                case -7: case 12345:
                    back = true;
                    break;

                case Canvas.UP:
                    // Adding length - 1 before the modulo keeps the index non-negative, so moving
                    // up from item 0 wraps to the last item.
                    itemIndex = (itemIndex + menuTree[menuIndex].length - 1) % menuTree[menuIndex].length;
                    break;

                case Canvas.DOWN:
                    itemIndex = (itemIndex + 1) % menuTree[menuIndex].length;
                    break;

                case Canvas.FIRE:
                    // Action 105 shows the hint dialog (scene 23) only when recordBuffer[5] is 0
                    // and no hint page has been shown yet; otherwise it goes straight to scene 1.
                    if (menuTree[menuIndex][itemIndex][1] == 105)
                        if (recordBuffer[5] == 0 && hintPage == 0)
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
                        int optionMenu = -50 - menuTree[menuIndex][itemIndex][1];
                        // Advances the stored option by one and wraps at the option count; menu 3
                        // has two options, so recordBuffer[1] toggles 0, 1, 0.
                        recordBuffer[menuTree[optionMenu][0][1]] = (byte)((recordBuffer[menuTree[optionMenu][0][1]] + 1) % menuTree[optionMenu].length);
                        if (charOffsets != null)
                            charOffsets[itemIndex] = null;
                        itemLabels[itemIndex] = getString(menuTree[optionMenu][recordBuffer[menuTree[optionMenu][0][1]]][0]);
                        if (menuTree[optionMenu][0][1] == 1)
                            stopCurrentSound();
                    } else {
                        // frameCounter restarts for the submenu, and pendingMenu makes the labels
                        // slide out before the switch.
                        frameCounter = 0;
                        pendingMenu = -menuTree[menuIndex][itemIndex][1];
                        pendingItem = 0;
                    }
                    break;
            }
            if (back) {
                if (menuIndex == 0) {
                    // Back on the main menu opens the submenu named by the main menu's last item,
                    // whatever the length of the array.
                    pendingMenu = -menuTree[0][menuTree[0].length - 1][1];
                    pendingItem = 0;
                } else if (!menuVisited)
                    nextSceneId = 7;
                else {
                    // Searches for the parent item that links to this submenu, so going back
                    // highlights the entry the user came from.
                    int target = -menuIndex;
                    int menu = 0;
                    int item = 0;
                    while (menu < menuTree.length && (menuTree[menu] == null || item < menuTree[menu].length && menuTree[menu][item][1] != target)) {
                        item++;
                        if (menuTree[menu] != null && item < menuTree[menu].length)
                            continue;
                        menu++;
                        item = 0;
                    }
                    if (menu < menuTree.length && item < menuTree[menu].length) {
                        pendingMenu = menu;
                        pendingItem = item;
                    }
                }
            }
        }
        // switchAllowed is still true only when animateItems found no first letter on screen.
        if (switchAllowed && pendingMenu >= 0) {
            menuIndex = pendingMenu;
            itemIndex = pendingItem;
            pendingMenu = -1;
            buildLabels();
            setLabelPair(2, menuIndex != 0 && menuVisited ? 0 : 1);
        }
    }

    public static final void drawScrollList(Graphics g, String labels[], int selected) {
        if (labels == null)
            return;
        clearScreen(g);
        if (title != null)
            drawTitle(g);
        else
            drawImage(g, 45, screenWidth / 2, 2, Graphics.TOP | Graphics.HCENTER);
        // Rows that are new or whose label length changed start one 'W' width left of the screen
        // edge, so they enter from the left.
        if (charOffsets == null)
            charOffsets = new int[labels.length][];
        if (charOffsets.length != labels.length) {
            int oldOffsets[][] = charOffsets;
            charOffsets = new int[labels.length][];
            System.arraycopy(oldOffsets, 0, charOffsets, 0, Math.min(oldOffsets.length, charOffsets.length));
        }
        for (int i = 0; i < labels.length; i++)
            if (charOffsets[i] == null || charOffsets[i].length != labels[i].length()) {
                charOffsets[i] = new int[labels[i].length()];
                for (int pos = 0; pos < charOffsets[i].length; pos++)
                    charOffsets[i][pos] = -charWidth('W', 1);
            }

        // If the rows do not fit between the title area and bottomY, the visible row count is
        // reduced and the row height stretched to fill that space exactly. With a 240-wide screen
        // headerSpace is 31; with top 20, bottomY 300 and row height 13 this gives 19 rows of 13
        // pixels.
        int rowHeight = fontHeight[1] + 1;
        int rows = labels.length;
        int listHeight = rowHeight * rows + headerSpace(screenWidth);
        int top = title != null ? fontHeight[1] : imageHeight(45);
        boolean scrolled = false;
        if (top + listHeight > bottomY) {
            scrolled = true;
            rows = (bottomY - headerSpace(screenWidth) - top) / rowHeight;
            rowHeight = (bottomY - headerSpace(screenWidth) - top) / rows;
            listHeight = rowHeight * rows + headerSpace(screenWidth);
            // Moves the window just enough to keep the selected row visible.
            if (selected < scrollOffset)
                scrollOffset = selected;
            if (selected >= scrollOffset + rows)
                scrollOffset = selected - rows + 1;
        } else
            scrollOffset = 0;
        int spare = bottomY - listHeight - top;
        int y = top + (fontHeight[1] + spare / 2);
        for (int row = scrollOffset; row < scrollOffset + rows; row++) {
            if (row == selected)
                g.setColor(0xff0000);
            else
                g.setColor(0x66ff);
            String label;
            // Characters are drawn one by one at their animated x, but only when on screen and
            // when the next character is already past x 0, so a label appears letter by letter
            // from its end.
            for (int pos = (label = labels[row]).length() - 1; pos >= 0; pos--)
                if (charOffsets[row][pos] < screenWidth && (pos >= label.length() - 1 || charOffsets[row][pos + 1] > 0)) {
                    int bounce = 0;
                    if (row == selected && pos + cursorShift >= label.length())
                        bounce = -3 + Math.abs(6 - (cursorShift - label.length() + pos + 3) % 12);
                    // headerSpace of the character's x lowers letters further to the right, so
                    // each row is drawn along a curve.
                    drawText(g, label.substring(pos, pos + 1), charOffsets[row][pos], y + headerSpace(charOffsets[row][pos]) + bounce, Graphics.BOTTOM | Graphics.LEFT, 1);
                }

            y += rowHeight;
        }

        if (scrolled) {
            int barTop = title != null ? fontHeight[1] : imageHeight(45);
            drawBar(g, screenWidth, barTop, bottomY - barTop, scrollOffset, rows, labels.length);
        }
    }

    private static final void animateItems(String labels[], int selected) {
        // Does nothing until drawScrollList has built offsets that match this list.
        if (charOffsets == null || charOffsets.length != labels.length)
            return;
        for (int i = charOffsets.length - 1; i >= 0; i--) {
            if (charOffsets[i] == null || charOffsets[i].length != labels[i].length())
                continue;
            String label = labels[i];
            int offsets[] = charOffsets[i];
            // Letters move screenWidth / 10 pixels per tick (24 on a 240-pixel screen); by default
            // they are right-aligned against screenWidth - 8.
            int speed = screenWidth / 10;
            int edge = screenWidth - 7 - 1;
            int spacing = charSpacing[1];
            if (charOffsets[i][0] < screenWidth)
                switchAllowed = false;
            // While a scene or menu change is pending, the target moves to three screen widths, so
            // all letters slide out to the right.
            if (nextSceneId >= 0 || pendingMenu >= 0)
                edge = 3 * screenWidth;
            else if (i != selected) {
                edge = 1 + textWidth(label, 1);
                if (offsets[offsets.length - 1] + charWidth(label.charAt(offsets.length - 1), 1) > edge) {
                    edge = 1;
                    speed = -2 * speed;
                }
            }
            if (speed < 0) {
                if (i == selected)
                    cursorShift = -1;
                // Moving left: the first letter leads, and each following letter moves at most 7
                // pixels per tick while staying 0 to 3 pixels after the end of the letter before
                // it.
                for (int pos = 0; pos < offsets.length; pos++) {
                    if (pos == 0)
                        offsets[0] = Math.max(offsets[0] + speed, edge);
                    else
                        offsets[pos] = Math.min(edge + 3, Math.max(edge, offsets[pos] - 7));
                    edge = offsets[pos] + charWidth(label.charAt(pos), 1) + spacing;
                }

            } else {
                // Moving right: the last letter leads toward its goal, and each earlier letter
                // moves at most 7 pixels per tick but never falls more than 3 pixels behind its
                // place next to the following letter.
                for (int pos = offsets.length - 1; pos >= 0; pos--) {
                    int goal = edge - charWidth(label.charAt(pos), 1);
                    if (pos == offsets.length - 1) {
                        offsets[pos] = Math.min(offsets[pos] + speed, goal);
                        // The selected label's bounce counter starts once its last letter has
                        // reached its goal and goes back to -1 whenever it moves again.
                        if (i == selected)
                            if (goal == offsets[pos])
                                cursorShift++;
                            else
                                cursorShift = -1;
                    } else {
                        offsets[pos] = Math.max(Math.min(goal, offsets[pos] + 7), goal - 3);
                    }
                    edge = offsets[pos] - spacing;

                }

            }
        }

    }

    private static final int headerSpace(int x) {
        // Rises from 0 at x = 0 toward 36 as x grows: 18 at x = 40 and 30 at x = 200. Math.max
        // keeps the divisor at least 1 for x at or below -40.
        return 36 - 36 * 40 / Math.max(1, x + 40);
    }

    // Builds the message dialogs (scene 3) for the current scene
    public static final void setupState() {
        // Each dialog scene maps to heading, text, soft keys and targets; showMessage sets sceneId
        // to 3, so at most one of these branches applies per call.
        if (sceneId == 13)
            showMessageById(47, 89, 3, 2, -1, -1);
        if (sceneId == 14)
            showMessageById(48, 90, 3, 2, -1, -1);
        if (sceneId == 15)
            showMessageById(49, 91, 3, 2, -1, -1);
        // Scene 16 confirms with scene 2 when it was opened from a menu item whose action is 16;
        // otherwise, as from the level select, it continues to the load in scene 9.
        if (sceneId == 16)
            showMessageById(50, 92, 3, menuTree[menuIndex][itemIndex][1] == 16 ? 2 : 9, -1, -1);
        if (sceneId == 17)
            showMessageById(51, 93, 3, 2, -1, -1);
        if (sceneId == 18)
            showMessageById(52, 94, 3, 2, -1, -1);
        if (sceneId == 4) {
            // Placeholders in text 95 are filled from the MIDlet-Name and MIDlet-Version
            // application properties, with a built-in version string when the version is missing.
            String withName = replace(getString(95), "<name>", LineRider.currentApp.getAppProperty("MIDlet-Name"));
            String version;
            if ((version = LineRider.currentApp.getAppProperty("MIDlet-Version")) == null)
                version = "1.1.17";
            String text = replace(withName, "<num>", version);
            showMessage(getString(45), text, 3, 2, -1, -1);
        }
        if (sceneId == 12)
            showMessageById(102, 103, 9, 102, 10, 103);
        if (sceneId == 23)
            showMessageById(32, 134 + hintPage, 3, 105, -1, -1);
        if (sceneId == 11)
            showMessageById(98, 99, 3, 2, -1, -1);
        if (sceneId == 41)
            showMessageById(98, 101, 3, 19, -1, -1);
        if (sceneId == 45)
            showMessageById(98, 80, 3, 42, -1, -1);
        if (sceneId == 46)
            showMessageById(98, 81, 3, 10, -1, -1);
        // Scenes 47 and 49 use record string 100, the name of the last downloaded track, as their
        // heading.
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

    public static final void showMessageById(int headingId, int textId, int okLabel, int okScene, int cancelLabel, int cancelScene) {
        showMessage(getString(headingId), getString(textId), okLabel, okScene, cancelLabel, cancelScene);
    }

    public static final void showMessage(String heading, String text, int okLabel, int okScene, int cancelLabel, int cancelScene) {
        title = heading;
        // Text is wrapped 11 pixels narrower than the screen, leaving a margin and room for a
        // scroll bar.
        textLines = wrapText(text, screenWidth - 4 - 7, 0);
        scrollOffset = 0;
        okTarget = okScene;
        cancelTarget = cancelScene;
        // A negative target also hides its label, so a dialog with no cancel scene shows no back
        // key.
        if (okScene < 0)
            okLabel = -1;
        if (cancelScene < 0)
            cancelLabel = -1;
        setLabelPair(okLabel, cancelLabel);
        // Sets sceneId directly, so the dialog replaces the requested scene without another
        // transition.
        sceneId = 3;
    }

    // Scene 3: text page drawing
    public static final void drawTextPage(Graphics g) {
        clearScreen(g);
        drawTitle(g);
        int y = headerHeight;
        int padding = 1;
        int rows = textLines.length;
        int ratio = fontHeight[0] + 2;
        int contentH = headerHeight + 1 + rows * ratio;
        int scrolled = 0;
        // When the text is taller than the area below the header, the row count is reduced and the
        // row height stretched to fill; scrollOffset is clamped so the last page is full. With 20
        // lines and 12 rows it stops at 8, which is why handleResult can increment it freely.
        if (contentH > bottomY) {
            scrolled = 1;
            rows = (bottomY - headerHeight) / ratio;
            ratio = (bottomY - headerHeight) / rows;
            if (scrollOffset + rows > textLines.length)
                scrollOffset = textLines.length - rows;
        } else
            scrollOffset = 0;
        // Centres the block of rows vertically below the header.
        y = headerHeight + (bottomY - headerHeight - rows * ratio) / 2;
        if (scrolled != 0)
            drawBar(g, screenWidth, y, rows * ratio, scrollOffset, rows, textLines.length);
        g.setColor(0);
        y += padding;
        for (int line = scrollOffset; line < scrollOffset + rows; line++) {
            // With a scroll bar, lines are centred on the width left of the 7-pixel bar.
            drawText(g, textLines[line], (scrolled != 0 ? screenWidth - 7 : screenWidth) / 2, y, Graphics.TOP | Graphics.HCENTER, 0);
            y += ratio;
        }
    }

    // Scene 3 result handler
    public final void handleResult() {
        if (nextSceneId < 0) {
            int target = -1;
            switch(pendingAction) {
                case -7: // BACK
                    target = cancelTarget;
                    break;

                case Canvas.UP:
                    if (scrollOffset > 0)
                        scrollOffset--;
                    break;

                case Canvas.DOWN:
                    scrollOffset++;
                    break;

                // This action uses the cancel target when there is one and otherwise falls through
                // to behave like FIRE.
                case 12345:
                    if (cancelTarget >= 0) { target = cancelTarget; break; }
                case Canvas.FIRE:
                    target = okTarget;
                    break;
            }
            if (target >= 0)
                switch(target) {
                    // Codes 102 and 103 store 0 or 1 in recordBuffer[1], the same flag that the
                    // settings screen writes, and restart from scene 0.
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
                        // Each confirm shows the next hint page through scene 23, and after four
                        // pages play starts in scene 1.
                        hintPage++;
                        if (hintPage >= 4)
                            nextSceneId = 1;
                        else
                            nextSceneId = 23;
                        break;

                    default:
                        nextSceneId = target;
                        break;
                }
        }
    }

    // Scene 5: the credits, as scrolling text
    public final void initCredits() {
        title = getString(46);
        textLines = wrapText(getString(96), screenWidth - 7 - 4, 0);
        // Starts one view height before the text, so the first line enters from the bottom edge.
        scrollOffset = -bottomY + headerHeight;
        setLabelPair(3, -1);
    }

    public final void drawScrollText(Graphics g) {
        clearScreen(g);
        drawTitle(g);
        int rowHeight = fontHeight[0] + 2;
        g.setColor(0);
        g.fillRect(0, headerHeight, screenWidth, 1);
        g.fillRect(0, bottomY, screenWidth, 1);
        int viewHeight = bottomY - headerHeight;
        int barHeight = viewHeight - 1;
        // The scroll bar range covers the text plus one empty view before and after it; its
        // position is 0 when scrolling starts at -viewHeight.
        int barPos = viewHeight + scrollOffset;
        int totalHeight = 2 * viewHeight + rowHeight * textLines.length;
        drawBar(g, screenWidth, headerHeight + 1, barHeight, barPos, viewHeight - 1, totalHeight);
        // Clipping between the two rules keeps partly visible lines from being drawn over the
        // title or the soft key area.
        g.setClip(0, headerHeight + 1, screenWidth, bottomY - headerHeight - 1);
        // Starts at the first line that can be visible; each line's y is headerHeight -
        // scrollOffset + its index times the row height.
        int line = Math.max(0, scrollOffset / rowHeight);
        for (int y = headerHeight - scrollOffset + rowHeight * line; line < textLines.length && y < bottomY; y += rowHeight) {
            int side = 0;
            int scan = -1;
            // a line ending in ':' marks a heading; lines around it are aligned to either side
            for (scan = line - 1; scan > 0 && textLines[scan].length() > 1; scan--)
                if (textLines[scan].charAt(textLines[scan].length() - 1) == ':')
                    side = -1;

            for (scan = line; scan < textLines.length && textLines[scan].length() > 0; scan++)
                if (textLines[scan].charAt(textLines[scan].length() - 1) == ':')
                    side = 1;

            int color = 0xff0000;
            int anchor = Graphics.TOP | Graphics.HCENTER;
            int x = (screenWidth - 7) / 2;
            if (side < 0) {
                color = 0;
                anchor = Graphics.TOP | Graphics.RIGHT;
                x = screenWidth - 7 - 2;
            } else
            if (side > 0) {
                color = 0xff;
                anchor = Graphics.TOP | Graphics.LEFT;
                x = 2;
            }
            g.setColor(color);
            drawText(g, textLines[line], x, y, anchor, 0);
            line++;
        }

    }

    public final void scrollStep() {
        // Scrolls 2 pixels per tick; holding UP adds -6 for a net -4, bounded by the starting
        // offset, and holding DOWN adds 2 for 4 per tick.
        scrollOffset += 2;
        // Returns to the menu on confirm or once the offset passes the full text height.
        if (pendingAction == Canvas.FIRE || pendingAction == 12345 || scrollOffset > (fontHeight[0] + 2) * textLines.length)
            nextSceneId = 2;
        if (heldAction == Canvas.UP)
            scrollOffset = Math.max(-bottomY + headerHeight, scrollOffset - 6);
        if (heldAction == Canvas.DOWN)
            scrollOffset += 2;
    }

    // Word-wrap utility
    public static final String[] wrapText(String text, int maxWidth, int font) {
        String lines[] = null;
        int end;
        // Breaks first at each newline; a piece still too wide is cut after the last space whose
        // prefix fits. With a width that fits "hello wor", "hello world" becomes "hello" and
        // "world". Empty text returns null because no line is added.
        for (int start = 0; start < text.length(); start = end + 1) {
            if ((end = text.indexOf(10, start)) < 0)
                end = text.length() - 1;
            if (textWidth(text.substring(start, end + 1), font) > maxWidth) {
                int space;
                // Steps from space to space until the prefix up to that space no longer fits; the
                // cut then goes at the space before it.
                for (space = start; space >= 0 && textWidth(text.substring(start, space + 1), font) <= maxWidth; space = text.indexOf(32, space + 1))
                    ;
                if (space < 0)
                    end = text.lastIndexOf(32);
                else
                    end = text.lastIndexOf(32, space - 1);
                // A single word too wide for the line is cut by characters instead, at a '-' or
                // where the next character would no longer fit.
                if (end <= start) {
                    for (end = start + 1; text.charAt(end) != '-' && textWidth(text.substring(start, end + 2), font) <= maxWidth; end++)
                        ;
                }
            }
            String line;
            if (text.charAt(end) == '\n')
                line = text.substring(start, end);
            else
                line = text.substring(start, end + 1);
            // Carriage returns become spaces and each line is trimmed, so the spaces used as cut
            // points never show.
            lines = appendString(lines, line.replace('\r', ' ').trim());
        }

        return lines;
    }

    // Scene 40/51-54: text view
    public final void initTextView() {
        title = getString(104);
        int textId = 105;
        switch(sceneId) {
            case 51: textId = 130; break;
            // Scene 54 picks its text from the menu item that started it, text 131 for item 1 and
            // one id more per item after that.
            case 54: textId = 131 + (itemIndex - 1); break;
        }
        textLines = wrapText(getString(textId), screenWidth - 4, 0);
        scrollOffset = 0;
        setLabelPair(-1, 6);
    }

    // Network task (scenes 51-54):
    // Scene 51: upload track
    // Scene 52: download track
    // Scene 53: rate track
    // Scene 54: fetch track list
    public final void startNetworkTask() {
        if (pendingAction == -7 || pendingAction == 12345) {
            // Cancelling bumps the token, so the background task ignores whatever it later
            // receives and leaves nextSceneId alone.
            requestToken++;
            nextSceneId = 2;
        } else if (frameCounter == 1)
            new Thread(this).start();
    }

    // Scene 8: language change
    public final void initLanguage() {
        title = getString(67);
        textLines = wrapText(getString(132), screenWidth - 4, 0);
        scrollOffset = 0;
        setLabelPair(-1, -1);
    }

    public final void selectLanguage() {
        // The work runs on frame 1, after the scene's first draw, so the waiting page is on screen
        // while the strings reload.
        if (frameCounter == 1) {
            byte previous;
            // The language number is the chosen item plus one; strings, and track names when
            // already loaded, are reloaded only when it changes, because empty slots show names
            // from the string table.
            if ((previous = recordBuffer[0]) != itemIndex + 1) {
                recordBuffer[0] = (byte)(itemIndex + 1);
                loadStrings();
                if (trackNames != null)
                    loadTrackRecords();
            }
            menuIndex = 0;
            itemIndex = 0;
            // A previous value of 0 means no language was set yet, so the first choice continues
            // to the scene 12 dialog instead of the menu.
            if (previous != 0)
                nextSceneId = 2;
            else
                nextSceneId = 12;
        }
    }

    // Scene 9: load dialog
    public final void initLoadDialog() {
        title = getString(120);
        textLines = wrapText(getString(132), screenWidth - 4, 0);
        scrollOffset = 0;
        setLabelPair(-1, -1);
    }

    public final void loadSelectedTrack() {
        if (frameCounter == 1) {
            try {
                // A positive value loads a save slot and stores it in recordBuffer[2], so the
                // intro reloads this track on the next start.
                if (pendingLoad > 0) {
                    loadTrack(pendingLoad - 1);
                    recordBuffer[2] = (byte)pendingLoad;
                } else
                if (pendingLoad < 0) {
                    // A negative value loads built-in level -pendingLoad - 1 from resource 18 plus
                    // its index; its lines are also kept as the saved copy and counted as the
                    // user's lines.
                    LevelLoader.levelIndex = -pendingLoad - 1;
                    LevelLoader.loadLevelFromBytes(loadResource(18 + LevelLoader.levelIndex));
                    LevelLoader.savedLines = LevelLoader.lines;
                    LevelLoader.userLineCount = LevelLoader.lines.length;
                    LevelLoader.isUntouched = true;
                    // The world point at the old screen centre is taken before the zoom changes to
                    // 16 and is then placed back at the centre.
                    int centerX = LevelLoader.toWorldX(screenWidth / 2, 0);
                    int centerY = LevelLoader.toWorldY(bottomY / 2, 0);
                    LevelLoader.zoomLevel = 16;
                    LevelLoader.setScrollX(centerX, screenWidth / 2, 0);
                    LevelLoader.setScrollY(centerY, bottomY / 2, 0);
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
        // Scene 42 without a stored nickname (record string 147) falls back to the plain form of
        // scene 10.
        if (sceneId == 42 && readRecordString(147).length() == 0)
            sceneId = 10;
        // When saving a track that contains user lines, the name field is prefilled with the
        // current level's name.
        if (sceneId == 26 && LevelLoader.userLineCount > 0)
            writeRecordString(getString(147 + LevelLoader.levelIndex), 53);
        typedKey = 0;
        listIndex = 0;
        title = getString(74);
        // A scene 10 form opened from a menu item whose action is 10 confirms to scene 2 with no
        // back; otherwise it confirms to scene 42 and goes back to scene 2.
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
        // The cursor starts at the end of the first field's stored text.
        scrollOffset = readRecordString(formFields[4]).length();
        if (sceneId == 43 || sceneId == 42) {
            String value = readRecordString(formFields[4]);
            // For the online forms every character outside '0' to 'z', except space, becomes '_';
            // String.replace changes all copies of that character at once.
            for (int i = 0; i < value.length(); i++)
                if (value.charAt(i) != ' ' && (value.charAt(i) < '0' || value.charAt(i) > 'z'))
                    value = value.replace(value.charAt(i), '_');

            writeRecordString(value, formFields[4]);
        }
        lastInputTick = frameCounter;
        int field;
        // Finds the first empty field; the first soft key is shown only when every field has text,
        // when the form has no back scene, or always in scene 43.
        for (field = 4; field < formFields.length && readRecordString(formFields[field]).trim().length() > 0; field += 4)
            ;
        if (sceneId == 43)
            field = formFields.length;
        setLabelPair(field >= formFields.length || formFields[2] < 0 ? 3 : -1, formFields[2] >= 0 ? 0 : -1);
    }

    public final void drawNameEntry(Graphics g) {
        clearScreen(g);
        drawTitle(g);
        int top = headerHeight;
        // Each field takes four ints after the three header ints; fields are 3 rows of the label
        // font plus 8 pixels tall.
        int fieldCount = (formFields.length - 3) / 4;
        int fieldHeight = 3 * fontHeight[1] + 8;
        int totalHeight = 5 + (fieldHeight + 5) * fieldCount;
        int scrolled = 0;
        // If all fields do not fit, only the current field is shown and a scroll bar marks which
        // of the fields it is.
        if (totalHeight > bottomY - top) {
            scrolled = 1;
            fieldCount = 1;
            totalHeight = 5 + (fieldHeight + 5) * 1;
        }
        int y = (bottomY - totalHeight - headerHeight) / 2 + headerHeight;
        // The loop runs one step past the last field; that extra pass only adds the 5-pixel gap
        // before the help text.
        for (int field = scrolled != 0 ? listIndex : 0; field <= (scrolled != 0 ? listIndex + 1 : fieldCount); field++) {
            y += 5;
            if (field < (scrolled != 0 ? listIndex + 1 : fieldCount)) {
                String label = getString(formFields[3 + field * 4]);
                g.setColor(0x66ff);
                drawText(g, label, 2, y + 2, Graphics.TOP | Graphics.LEFT, 1);
                String value = readRecordString(formFields[4 + field * 4]);
                int boxWidth = screenWidth - 4 - 5;
                if (scrolled != 0)
                    boxWidth -= 7;
                String parts[] = null;
                // Splits the value into pieces that fit the box; start == 0 lets an empty value
                // produce one empty piece, and the end == 0 check then ends the loop.
                for (int start = 0; start == 0 || start < value.length();) {
                    int end;
                    if (textWidth(value.substring(start), 1) < boxWidth)
                        end = value.length();
                    else {
                        for (end = start + 1; textWidth(value.substring(start, end), 1) < boxWidth; end++)
                            ;
                        end--;
                    }
                    parts = appendString(parts, value.substring(start, end));
                    start = end;
                    if (end == 0)
                        start++;
                }

                int textHeight = parts.length * (fontHeight[1] + 1) - 1;
                int textY = y + (fieldHeight - fontHeight[1] - 3 - textHeight) / 2 + fontHeight[1] + 3;
                g.setColor(0);
                g.drawRect(2, textY - 2, boxWidth + 3, textHeight + 3);
                for (int part = 0; part < parts.length; part++) {
                    if (field == listIndex)
                        g.setColor(0xff0000);
                    else
                        g.setColor(0x66ff);
                    drawText(g, parts[part], 4, textY + part * (fontHeight[1] + 1), Graphics.TOP | Graphics.LEFT, 1);
                }

                // The cursor is drawn in the current field only, blinking with a 20-frame cycle
                // (shown 10, hidden 10) and hidden during a multi-tap window.
                if (field == listIndex && (frameCounter - lastInputTick) / 10 % 2 == 0 && lastInputTick <= frameCounter) {
                    int cursorRow = 0;
                    int rowStart;
                    // Adds piece lengths until the cursor position falls inside a piece, which
                    // gives its row and its x within that row.
                    for (rowStart = 0; rowStart + parts[cursorRow].length() < scrollOffset; cursorRow++)
                        rowStart += parts[cursorRow].length();

                    g.setColor(0);
                    g.fillRect(4 + textWidth(parts[cursorRow].substring(0, scrollOffset - rowStart), 1), textY + cursorRow * (fontHeight[1] + 1), 1, fontHeight[1]);
                }
                y += fieldHeight;
            }
        }

        // The help text of scenes 42 and 43 is drawn only when it fits completely below the
        // fields.
        if ((sceneId == 42 || sceneId == 43) && y + fontHeight[0] * textLines.length <= bottomY) {
            g.setColor(0);
            for (int line = 0; line < textLines.length; line++) {
                drawText(g, textLines[line], (screenWidth - (scrolled != 0 ? 7 : 0)) / 2, y, Graphics.TOP | Graphics.HCENTER, 0);
                y += fontHeight[0];
            }

        }
        if (scrolled != 0)
            drawBar(g, screenWidth, headerHeight, bottomY - headerHeight, listIndex, fieldCount, 2);
    }

    // Text entry with multi-tap keypad input
    public final void handleTextInput() {
        int key = GameResources.typedKey;
        // The key is consumed at once, and all work, including the navigation below, runs only on
        // a tick where a key code was typed.
        GameResources.typedKey = 0;
        if (key != 0) {
            String value = readRecordString(formFields[4 + listIndex * 4]);
            boolean digitKey = key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9;
            boolean cycled = false;
            if (digitKey) {
                String keyLetters[] = {
                    " 0", "1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9",
                    " "
                };
                cycled = false;
                int keyIndex = key - Canvas.KEY_NUM0;
                if (key < Canvas.KEY_NUM0 || key > Canvas.KEY_NUM9)
                    keyIndex = 10;
                int pos;
                // Pressing the same key while the multi-tap window is open, with the character
                // before the cursor among that key's letters, replaces that character with the
                // next one. For "abc2": 'a', 'b', 'c', '2', then wrapping to index 0 toggles case
                // and gives 'A'.
                if (lastInputTick > frameCounter && scrollOffset > 0 && (pos = keyLetters[keyIndex].indexOf(Character.toLowerCase(value.charAt(scrollOffset - 1)))) >= 0) {
                    cycled = true;
                    if (++pos + 1 > keyLetters[keyIndex].length()) {
                        pos = 0;
                        upperCase = !upperCase;
                    }
                    char ch = keyLetters[keyIndex].charAt(pos);
                    if (upperCase)
                        ch = Character.toUpperCase(ch);
                    value = new StringBuffer().append(value.substring(0, scrollOffset - 1)).append(ch).append(value.substring(scrollOffset)).toString();
                }
                if (!cycled) {
                    // A new character is upper case only at the start of the field.
                    upperCase = scrollOffset == 0;
                    char ch = keyLetters[keyIndex].charAt(0);
                    if (upperCase)
                        ch = Character.toUpperCase(ch);
                    // A mode 1 field inserts the digit itself and ignores any other key.
                    if (formFields[6 + listIndex * 4] == 1)
                        if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9)
                            ch = (char)key;
                        else
                            return;
                    value = new StringBuffer().append(value.substring(0, scrollOffset)).append(ch).append(value.substring(scrollOffset)).toString();
                    scrollOffset++;
                }
                // Text beyond the field's maximum length is cut off.
                if (value.length() > formFields[5 + listIndex * 4])
                    value = value.substring(0, formFields[5 + listIndex * 4]);
                // Keys with several letters open a 10-frame window for multi-tap; single-letter
                // keys and digit-only fields do not.
                if (formFields[6 + listIndex * 4] != 1 && keyLetters[keyIndex].length() > 1)
                    lastInputTick = frameCounter + 10;
                else
                    lastInputTick = frameCounter;
                if (scrollOffset > formFields[5 + listIndex * 4]) {
                    lastInputTick = frameCounter;
                    scrollOffset = formFields[5 + listIndex * 4];
                }
            } else {
                lastInputTick = frameCounter;
                // Key code -8 deletes the character before the cursor, which takes priority over
                // the navigation actions below.
                if (key == -8 && scrollOffset > 0) {
                    value = new StringBuffer().append(value.substring(0, scrollOffset - 1)).append(value.substring(scrollOffset)).toString();
                    scrollOffset--;
                } else if (pendingAction == Canvas.LEFT && scrollOffset > 0)
                    scrollOffset--;
                else if (pendingAction == Canvas.RIGHT && scrollOffset < value.length())
                    scrollOffset++;
                else if (pendingAction == Canvas.UP || pendingAction == Canvas.DOWN) {
                    // UP and DOWN both move to the next field, wrapping around, and put the cursor
                    // at the end of its text.
                    listIndex = (listIndex + 1) % ((formFields.length - 3) / 4);
                    value = readRecordString(formFields[4 + listIndex * 4]);
                    scrollOffset = value.length();
                } else if (pendingAction == Canvas.FIRE && labelPair[0] != null) {
                    // An OK scene of 106 means saving: the track goes into the chosen slot and
                    // play resumes in scene 1, unless saveTrack set scene 41 after a failure.
                    if (formFields[1] == 106) {
                        saveTrack(chosenIndex);
                        if (nextSceneId < 0)
                            nextSceneId = 1;
                    } else {
                        nextSceneId = formFields[1];
                    }
                } else if ((pendingAction == -7 || pendingAction == 12345) && key != -8)
                    nextSceneId = formFields[2];
            }
            writeRecordString(value, formFields[4 + listIndex * 4]);
            int field;
            // Refreshes the soft keys with the same rule as initNameEntry, so the OK key appears
            // as soon as the last empty field receives text.
            for (field = 4; field < formFields.length && readRecordString(formFields[field]).trim().length() > 0; field += 4)
                ;
            if (sceneId == 43)
                field = formFields.length;
            setLabelPair(field >= formFields.length || formFields[2] < 0 ? 3 : -1, formFields[2] >= 0 ? 0 : -1);
        }
    }

    // Scene 50: track list
    public final void initTrackList() {
        title = replaceAll(getString(84), "<num>", page);
        // Total pages are trackCount / 20 rounded up; 45 tracks give 3 pages.
        title = replaceAll(title, "<total>", (trackCount + 20 - 1) / 20);
        listIndex = 0;
        scrollOffset = 0;
        // A null list means the server reported no tracks, so a message page with a single confirm
        // key is shown instead.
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
            drawScrollList(g, itemLabels, listIndex);
            int entry = listIndex;
            // On a page after the first, row 0 is the previous-page row, and an entry index of 20
            // is the next-page row; navigation rows get no info box.
            if (page > firstPage) {
                if (entry == 0)
                    return;
                entry--;
            }
            if (entry >= 20)
                return;
            String infoLines[] = wrapText(replace(getString(88), "<name>", trackAuthors[listIndex]), screenWidth - 4, 0);
            int boxHeight = (fontHeight[0] + 1) * infoLines.length + 3;
            int innerWidth = 0;
            for (int line = 0; line < infoLines.length; line++)
                innerWidth = Math.max(innerWidth, textWidth(infoLines[line], 0));

            // The info box holds the author line and, for rated tracks, five stars and a vote
            // count, either side by side or stacked when they do not fit in one row.
            String votesText = replaceAll(getString(87), "<num>", ratingCounts[listIndex]);
            boolean sameRow = true;
            if (ratingCounts[listIndex] > 0) {
                if (!(sameRow = 6 + 5 * imageWidth(47) + textWidth(votesText, 0) < screenWidth)) {
                    boxHeight += 2 + imageHeight(47) + fontHeight[0];
                    innerWidth = Math.max(innerWidth, Math.max(5 * imageWidth(47), textWidth(votesText, 0)));
                } else {
                    boxHeight += 1 + Math.max(imageHeight(47), fontHeight[0]);
                    innerWidth = Math.max(innerWidth, 4 + 5 * imageWidth(47) + textWidth(votesText, 0));
                }
            }
            int boxWidth = Math.min(screenWidth, 4 + innerWidth + 4);
            boolean scrolled = false;
            // Repeats drawScrollList's layout with the title height as top, so itemY lands on the
            // selected row as drawn.
            int rows = itemLabels.length;
            int rowHeight = fontHeight[1] + 1;
            int listHeight = rowHeight * rows + headerSpace(screenWidth);
            if (fontHeight[1] + listHeight > bottomY) {
                scrolled = true;
                int visibleRows = (bottomY - headerSpace(screenWidth) - fontHeight[1]) / rowHeight;
                rowHeight = (bottomY - headerSpace(screenWidth) - fontHeight[1]) / visibleRows;
                listHeight = rowHeight * visibleRows + headerSpace(screenWidth);
                if (listIndex < scrollOffset)
                    scrollOffset = listIndex;
                if (listIndex >= scrollOffset + visibleRows)
                    scrollOffset = listIndex - visibleRows + 1;
            } else {
                scrollOffset = 0;
            }
            int spare = bottomY - listHeight - fontHeight[1];
            int boxX = (screenWidth - boxWidth) / 2;
            int itemY = fontHeight[1] + (fontHeight[1] + spare / 2 + ((listIndex - scrollOffset) * rowHeight));
            int belowY = itemY + headerSpace(boxX + boxWidth);
            int aboveY = itemY - boxHeight - 24;
            int boxY = aboveY + headerSpace(Math.max(boxX, screenWidth - 1 - 7 - textWidth(itemLabels[listIndex], 1)));
            // show the info box below the selected item, or above it when there is no room
            if (belowY + boxHeight > bottomY && belowY + boxHeight - bottomY >= -boxY)
                boxY = Math.max(boxY, 0);
            else
                boxY = Math.min(belowY, bottomY - boxHeight);
            g.setColor(0x66ff);
            g.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
            g.setColor(0xffffff);
            g.fillRect(boxX + 1, boxY + 1, boxWidth - 2, boxHeight - 2);
            boxY += 2;
            g.setColor(0x66ff);
            for (int line = 0; line < infoLines.length; line++) {
                drawText(g, infoLines[line], screenWidth / 2, boxY, Graphics.TOP | Graphics.HCENTER, 0);
                boxY += fontHeight[0] + 1;
            }

            if (ratingCounts[listIndex] > 0) {
                int starsWidth = 5 * imageWidth(47);
                int starsHeight = imageHeight(47);
                // With stars and votes side by side, the pair is centred together.
                int starsX = (screenWidth - 5 * imageWidth(47) - (sameRow ? textWidth(votesText, 0) - 2 : 0)) / 2;
                g.setColor(0xff0000);
                // The red fill under the star images has the width of the average rating out of 5:
                // a total of 7 from 2 votes fills 70% of the stars.
                g.fillRect(starsX, boxY, starsWidth * ratingTotals[listIndex] / (5 * ratingCounts[listIndex]), starsHeight);
                for (int star = 0; star < 5; star++)
                    drawImage(g, 47, starsX + star * imageWidth(47), boxY, Graphics.TOP | Graphics.LEFT);

                int textX;
                int textY;
                if (sameRow) {
                    textX = starsX + (starsWidth + 2);
                    textY = boxY + (starsHeight - fontHeight[0]) / 2;
                } else {
                    textX = (screenWidth - textWidth(votesText, 0)) / 2;
                    textY = boxY + (starsHeight + 1);
                }
                g.setColor(0x66ff);
                drawText(g, votesText, textX, textY, Graphics.TOP | Graphics.LEFT, 0);
            }
        }
    }

    public final void handleTrackList() {
        if (itemLabels != null)
            animateItems(itemLabels, listIndex);
        if (nextSceneId < 0)
            switch(pendingAction) {
                case -7: case 12345:
                    if (itemLabels != null) {
                        nextSceneId = 2;
                        page = firstPage;
                    }
                    break;

                case Canvas.UP:
                    if (itemLabels != null)
                        listIndex = (listIndex + itemLabels.length - 1) % itemLabels.length;
                    break;

                case Canvas.DOWN:
                    if (itemLabels != null)
                        listIndex = (listIndex + 1) % itemLabels.length;
                    break;

                case Canvas.FIRE:
                    if (itemLabels == null) {
                        nextSceneId = 2;
                        return;
                    }
                    // Row 0 on a later page and entry 20 are navigation rows that fetch a new page
                    // through scene 54; any other row stores its track name in record string 53
                    // and downloads it in scene 52.
                    int entry = listIndex;
                    if (page > firstPage) {
                        if (entry == 0) {
                            nextSceneId = 54;
                            break;
                        }
                        entry--;
                    }
                    if (entry >= 20) {
                        nextSceneId = 54;
                        break;
                    }
                    writeRecordString(itemLabels[listIndex], 53);
                    nextSceneId = 52;
                    break;
            }
        // The page number changes together with the move to scene 54: row 0 means previous, any
        // other navigation row means next.
        if (switchAllowed && nextSceneId == 54)
            if (listIndex == 0)
                page--;
            else
                page++;
    }

    // Scene 48: rating choice
    public final void initRating() {
        charOffsets = null;
        title = readRecordString(100);
        listIndex = 0;
        scrollOffset = 0;
        // Six rating rows from text 61 to 66; each '*' in them is replaced with character U+010C.
        // rateTrack sends 5 - row, so row 0 sends 5 and row 5 sends 0.
        itemLabels = new String[6];
        for (int i = 0; i < 6; i++) {
            itemLabels[i] = getString(61 + i);
            itemLabels[i] = itemLabels[i].replace('*', '\u010C');
        }

        setLabelPair(2, 6);
    }

    public final void drawRating(Graphics g) {
        drawScrollList(g, itemLabels, listIndex);
    }

    public final void handleRating() {
        animateItems(itemLabels, listIndex);
        if (nextSceneId < 0)
            switch(pendingAction) {
                case -7: case 12345: // BACK
                    nextSceneId = 1;
                    break;

                case Canvas.UP:
                    if (itemLabels != null)
                        listIndex = (listIndex + itemLabels.length - 1) % itemLabels.length;
                    break;

                case Canvas.DOWN:
                    if (itemLabels != null)
                        listIndex = (listIndex + 1) % itemLabels.length;
                    break;

                case Canvas.FIRE: // OK
                    nextSceneId = 53;
                    break;
            }
    }

    // Scene 19/20: track slots (save / load)
    public static final void loadTrackRecords() {
        trackExists = new boolean[12];
        trackNames = new String[12];
        String[] storeNames = RecordStore.listRecordStores();
        // For each of the 12 slots, looks for a record store named by the fixed prefix plus the
        // slot number; the track name is the first UTF string of the store's newest record.
        for (int slot = 0; slot < 12; slot++) {
            int storeIndex = 0;
            if (storeNames != null)
                for (; storeIndex < storeNames.length && storeNames[storeIndex].compareTo(new StringBuffer().append("LineRiderTrack").append(slot).toString()) != 0; storeIndex++);
            if (storeNames != null && storeIndex < storeNames.length)
                try {
                    RecordStore store;
                    // The newest record is taken as getNextRecordID() - 1, which saveTrack keeps
                    // pointing at the record it writes.
                    byte record[] = (store = RecordStore.openRecordStore(new StringBuffer().append("LineRiderTrack").append(slot).toString(), false)).getRecord(store.getNextRecordID() - 1);
                    store.closeRecordStore();
                    trackNames[slot] = new DataInputStream(new ByteArrayInputStream(record)).readUTF();
                }
                catch(Exception _ex) { }
            trackExists[slot] = trackNames[slot] != null;
            // Empty slots get default names: text 124 for slots 0 and 1, and texts 171 to 180 for
            // slots 2 to 11.
            if (trackNames[slot] == null)
                if (slot < 2)
                    trackNames[slot] = getString(124);
                else
                    trackNames[slot] = getString(171 + slot - 2);
        }

    }

    public static final void saveTrack(int slot) {
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes;
            // A record holds the track name from record string 53 as UTF, followed by the level
            // data written by LevelLoader.writeLevel.
            DataOutputStream out = new DataOutputStream(bytes = new ByteArrayOutputStream());
            out.writeUTF(readRecordString(53));
            LevelLoader.writeLevel(out);
            byte data[] = bytes.toByteArray();
            // Overwrites the newest record when the store already has one, otherwise adds the
            // first record, so each slot keeps a single current track.
            if ((store = RecordStore.openRecordStore(new StringBuffer().append("LineRiderTrack").append(slot).toString(), true)).getNumRecords() > 0)
                store.setRecord(store.getNextRecordID() - 1, data, 0, data.length);
            else
                store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            LevelLoader.isUntouched = true;
            // Remembers the slot plus one, so the intro reloads this track on the next start.
            recordBuffer[2] = (byte)(slot + 1);
            if (slot < 12) {
                trackNames[slot] = readRecordString(53);
                trackExists[slot] = true;
            }
        }
        catch(Exception _ex) {
            // On failure the store is closed and scene 41 is requested, which handleTextInput
            // keeps instead of scene 1.
            closeFailedStore(store);
            if (slot < 12)
                nextSceneId = 41;
        }
    }

    public static final void loadTrack(int slot) {
        LevelLoader.isPreviewing = false;
        LevelLoader.isDragging = false;
        try {
            RecordStore store;
            byte data[] = (store = RecordStore.openRecordStore(new StringBuffer().append("LineRiderTrack").append(slot).toString(), false)).getRecord(store.getNextRecordID() - 1);
            store.closeRecordStore();
            if (data != null && data.length > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                // Only slots 0 to 11 copy the stored name into record string 53; for other slots
                // the name is read and dropped so the stream reaches the level data.
                if (slot < 12)
                    writeRecordString(in.readUTF(), 53);
                else
                    in.readUTF();
                LevelLoader.readLevel(in);
                LevelLoader.isUntouched = true;
            }
        }
        catch(Exception _ex) {
            // Slots 2 to 13 that cannot be read fall back to a built-in track from resource 6 plus
            // the slot, with its default name.
            if (slot >= 2 && slot - 2 < 12) {
                writeRecordString(getString(171 + slot - 2), 53);
                try {
                    LevelLoader.readLevel(new DataInputStream(new ByteArrayInputStream(loadResource(6 + slot))));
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
        scrollOffset = 0;
        charOffsets = null;
        // Scene 19 saves and scene 20 loads; on the load screen the confirm key is shown only for
        // slots that can load, which are any slot from 2 on (they have a built-in fallback) or a
        // stored one.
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

                case Canvas.UP:
                    // Moving between the 12 slots wraps around, and on the load screen the confirm
                    // key is updated for each new slot.
                    listIndex = (listIndex + 12 - 1) % 12;
                    if (sceneId == 20)
                        setLabelPair(listIndex >= 2 || trackExists[listIndex] ? 5 : -1, 0);
                    break;

                case Canvas.DOWN:
                    listIndex = (listIndex + 1) % 12;
                    if (sceneId == 20)
                        setLabelPair(listIndex >= 2 || trackExists[listIndex] ? 5 : -1, 0);
                    break;

                case Canvas.FIRE: // select
                    chosenIndex = listIndex;
                    // Saving over a used slot, or over slot 2 or later, asks for confirmation in
                    // scene 25; otherwise the name form of scene 26 opens directly.
                    if (sceneId == 19)
                        if (listIndex >= 2 || trackExists[listIndex])
                            nextSceneId = 25;
                        else
                            nextSceneId = 26;
                    else
                    if (listIndex >= 2 || trackExists[listIndex]) {
                        // Loading passes slot plus one to scene 9; FIRE on an empty slot 0 or 1
                        // does nothing.
                        pendingLoad = 1 + listIndex;
                        nextSceneId = 9;
                    }
                    break;
            }
    }

    // Scene 21: settings
    public final void initSettings() {
        title = getString(102);
        // Rows 1 to 4 stand for musicTrack 0 to 3, and row 0 is selected instead when
        // recordBuffer[1] is 1.
        listIndex = LevelLoader.musicTrack + 1;
        if (recordBuffer[1] == 1)
            listIndex = 0;
        itemLabels = new String[5];
        itemLabels[0] = getString(125);
        itemLabels[1] = getString(126);
        for (int i = 0; i < 3; i++)
            itemLabels[i + 2] = replaceAll(getString(127), "<num>", i + 1);

        scrollOffset = 0;
        charOffsets = null;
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
                    // Back falls through to the scene change below without saving anything.
                    break;

                case Canvas.UP:
                    listIndex = (listIndex + 5 - 1) % 5;
                    // Moving returns early so that only FIRE and back leave the screen.
                    return;

                case Canvas.DOWN:
                    listIndex = (listIndex + 1) % 5;
                    return;

                case Canvas.FIRE:
                    // Row 0 sets recordBuffer[1] to 1; any other row clears it and selects
                    // musicTrack row - 1.
                    recordBuffer[1] = (byte)(listIndex > 0 ? 0 : 1);
                    if (listIndex > 0)
                        LevelLoader.musicTrack = listIndex - 1;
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
        // Starts at the current level and moves on to the first level whose recordBuffer[335 +
        // index] is 0, wrapping to level 0 when all 24 are marked.
        listIndex = LevelLoader.levelIndex;
        while (listIndex < 24 && recordBuffer[335 + listIndex] != 0)
            listIndex++;
        if (listIndex >= 24)
            listIndex = 0;
        itemLabels = new String[24];
        for (int i = 0; i < 24; i++)
            itemLabels[i] = getString(147 + i);

        scrollOffset = 0;
        charOffsets = null;
        setLabelPair(2, 0);
    }

    public final void drawLevelSelect(Graphics g) {
        // Draws the list, then repeats its layout to place image 46 next to each marked level,
        // using the letter positions that drawScrollList just updated.
        drawScrollList(g, itemLabels, listIndex);
        int rows = itemLabels.length;
        int rowHeight = fontHeight[1] + 1;
        int listHeight = rowHeight * rows + headerSpace(screenWidth);
        boolean scrolled = false;
        if (fontHeight[1] + listHeight > bottomY) {
            scrolled = true;
            rows = (bottomY - headerSpace(screenWidth) - fontHeight[1]) / rowHeight;
            rowHeight = (bottomY - headerSpace(screenWidth) - fontHeight[1]) / rows;
            listHeight = rows * rowHeight + headerSpace(screenWidth);
        }
        int margin = (bottomY - listHeight - fontHeight[1]) / 2;
        int y = fontHeight[1] + (margin + fontHeight[1]);
        for (int row = scrollOffset; row < scrollOffset + rows; row++) {
            if (recordBuffer[335 + row] != 0) {
                int markX = charOffsets[row][charOffsets[row].length - 1] + charWidth(itemLabels[row].charAt(itemLabels[row].length() - 1), 1);
                // The mark goes after the label's last letter, or before its first letter when it
                // would cross the right edge or the scroll bar.
                if (markX + imageWidth(46) > screenWidth - (scrolled ? 7 : 0))
                    markX = (charOffsets[row][0] - imageWidth(46)) - 1;
                drawImage(g, 46, markX, y + headerSpace(markX) - fontHeight[1], Graphics.TOP | Graphics.LEFT);
            }
            y += rowHeight;
        }

    }

    public final void handleLevelSelect() {
        animateItems(itemLabels, listIndex);
        if (nextSceneId < 0)
            switch(pendingAction) {
                case -7: case 12345: // BACK
                    // Back keeps the highlighted level as the current level index.
                    LevelLoader.levelIndex = listIndex;
                    nextSceneId = 2;
                    break;

                case Canvas.UP:
                    listIndex = (listIndex + 24 - 1) % 24;
                    return;

                case Canvas.DOWN:
                    listIndex = (listIndex + 1) % 24;
                    return;

                case Canvas.FIRE:
                    // Records the built-in level as a negative load request; the first such load
                    // while recordBuffer[5] is 0 shows the scene 16 prompt once, whose OK then
                    // leads to scene 9.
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
        // Runs on the background thread and picks the task from the scene active at that moment.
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
        int token = requestToken;
        String name = readRecordString(53);
        // The stored track name goes into the query, where httpGet turns spaces into %20.
        byte reply[] = httpGet(new StringBuffer().append("www.trackserver.example/linerider/track.aspx?name=").append(name).toString(), token);
        // A result is used only if the request was not cancelled; the reply must be longer than
        // two bytes and start with the two expected marker bytes.
        if (token == requestToken)
            if (reply == null || reply.length <= 2 || reply[0] != 79 || reply[1] != 75) {
                nextSceneId = 11;
            } else {
                // Keeps the downloaded name in record string 100 for the rating screens, and loads
                // the level from the reply after its 3-byte prefix.
                writeRecordString(readRecordString(53), 100);
                byte trackData[] = new byte[reply.length - 3];
                System.arraycopy(reply, 3, trackData, 0, trackData.length);
                try {
                    LevelLoader.loadLevelFromBytes(trackData);
                    LevelLoader.isDownloadedTrack = true;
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
        int token = requestToken;
        // Row 0 of the rating list sends 5 and row 5 sends 0.
        int rating = 5 - listIndex;
        String url = new StringBuffer().append("www.trackserver.example/linerider/rate.aspx?rt=").append(rating).append("&name=").append(readRecordString(100)).toString();
        // The stored user id in record string 6 is sent when there is one.
        if (readRecordString(6).length() > 0)
            url = new StringBuffer().append(url).append("&id=").append(readRecordString(6)).toString();
        byte reply[] = httpGet(url, token);
        if (token == requestToken)
            if (reply == null || reply.length < 2 || reply[0] != 79 || reply[1] != 75) {
                nextSceneId = 11;
            } else {
                // Without a stored id, the reply text after its first three characters is stored
                // as the new id; each byte is appended as one char.
                if (readRecordString(6).length() <= 0 && reply.length >= 3) {
                    String replyText = "";
                    for (int i = 0; i < reply.length; i++)
                        replyText = new StringBuffer().append(replyText).append((char)reply[i]).toString();

                    writeRecordString(replyText.substring(3), 6);
                }
                nextSceneId = 49;
            }
    }

    public static final void fetchTrackList() {
        int token = requestToken;
        // The sort value is the menu item position minus one, and the search form of scene 43 adds
        // its name and nickname fields.
        String url = new StringBuffer().append("www.trackserver.example/linerider/tracks.aspx?sort=").append(itemIndex - 1).toString();
        if (menuTree[menuIndex][itemIndex][1] == 43)
            url = new StringBuffer().append(url).append("&name=").append(readRecordString(194)).append("&nick=").append(readRecordString(241)).toString();
        byte reply[] = httpGet(url = new StringBuffer().append(url).append("&p=").append(page).append("&c=").append(20).toString(), token);
        if (token == requestToken)
            if (reply == null || reply.length < 2 || reply[0] != 79 || reply[1] != 75) {
                nextSceneId = 11;
            } else {
                try {
                    String replyText = "";
                    for (int i = 0; i < reply.length; i++)
                        replyText = new StringBuffer().append(replyText).append((char)reply[i]).toString();

                    // The reply text starts at index 3 with the total track count, ended by '|';
                    // the track lines start after the first newline.
                    trackCount = Integer.parseInt(replyText.substring(3, replyText.indexOf('|', 3)));
                    if (trackCount <= 0) {
                        itemLabels = null;
                    } else {
                        charOffsets = null;
                        // Rows are the tracks left on this page (at most 20), plus a previous row
                        // on later pages and a next row when more tracks follow. With 45 tracks on
                        // the second page: 20 tracks, one previous row and one next row, so 22
                        // rows.
                        int entries = Math.min(20, trackCount - (page - firstPage) * 20);
                        if (page > firstPage)
                            entries++;
                        if ((page - firstPage + 1) * 20 < trackCount)
                            entries++;
                        itemLabels = new String[entries];
                        trackAuthors = new String[entries];
                        ratingTotals = new int[entries];
                        ratingCounts = new int[entries];
                        int entry = 0;
                        int lineStart;
                        for (lineStart = replyText.indexOf('\n', 0) + 1; entry < entries; entry++)
                            if (entry == 0 && page > firstPage) {
                                itemLabels[0] = getString(85);
                                ratingCounts[0] = 0;
                            } else
                            if (entry == entries - 1 && (page - firstPage + 1) * 20 < trackCount) {
                                itemLabels[entry] = getString(86);
                                ratingCounts[entry] = 0;
                            } else {
                                // Each track line is name|author|votes|, followed by a rating
                                // total| only when votes is above 0; the next line starts after
                                // the following newline.
                                int nameEnd = replyText.indexOf('|', lineStart);
                                itemLabels[entry] = replyText.substring(lineStart, nameEnd);
                                int authorEnd = replyText.indexOf('|', nameEnd + 1);
                                trackAuthors[entry] = replyText.substring(nameEnd + 1, authorEnd);
                                int fieldEnd = replyText.indexOf('|', authorEnd + 1);
                                ratingCounts[entry] = Integer.parseInt(replyText.substring(authorEnd + 1, fieldEnd));
                                if (ratingCounts[entry] > 0) {
                                    int totalEnd = replyText.indexOf('|', fieldEnd + 1);
                                    ratingTotals[entry] = Integer.parseInt(replyText.substring(fieldEnd + 1, totalEnd));
                                    fieldEnd = totalEnd;
                                }
                                lineStart = replyText.indexOf('\n', fieldEnd) + 1;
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

    public static final byte[] httpGet(String url, int token) {
        byte[] reply = null;

        HttpConnection connection = null;
        InputStream in = null;
        int contentLength = 0;
        bytesRead = 0;
        for (int space = url.indexOf(' '); space >= 0; space = url.indexOf(' ')) {
            url = new StringBuffer().append(url.substring(0, space)).append("%20").append(url.substring(space + 1)).toString();
        }

        try {
            connection = (HttpConnection) Connector.open(new StringBuffer().append("http://").append(url).toString(), Connector.READ, true);
            contentLength = (int) connection.getLength();

            // Gives up before reading when the request was cancelled while connecting.
            if (token != requestToken) {
                try {
                    connection.close();
                } catch (Exception _e) {
                }
                return null;
            }

            in = connection.openInputStream();
            byte buffer[] = new byte[1024];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int count = 1;
            // Reads in 1024-byte chunks until end of stream or cancellation, counting bytes in
            // bytesRead and yielding between reads so other threads can run.
            while (count > 0) {
                if (token != requestToken) {
                    break;
                }

                count = in.read(buffer);
                if (count > 0 && token == requestToken) {
                    bytesRead += count;
                    bytes.write(buffer, 0, count);
                }
                Thread.yield();
            }
            reply = bytes.toByteArray();
        } catch (Exception exception) {
            reply = null;
        }
        try {
            in.close();
        } catch (Exception _e) {
        }
        try {
            connection.close();
        } catch (Exception _e) {
        }
        // A reply shorter than the reported content length counts as failed;
        // HttpConnection.getLength returns -1 when the length is unknown, and then any reply
        // passes.
        if (bytesRead < contentLength) {
            reply = null;
        }

        return reply;
    }

    public static final void uploadTrack() {
        int token = requestToken;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Serialises the current level into memory before connecting; it becomes the raw POST
        // body.
        LevelLoader.writeLevel(out);
        byte trackData[] = bytes.toByteArray();
        try {
            bytes.close();
        } catch (Exception _ex) {
        }
        try {
            out.close();
        } catch (Exception _ex) {
        }
        HttpConnection connection = null;
        OutputStream body = null;
        try {
            // Query carries the track name (record string 53), the nickname (record string 147)
            // and, when stored, the user id (record string 6).
            String url = new StringBuffer().append("http://www.trackserver.example/linerider/upload.aspx?name=").append(readRecordString(53)).append("&nick=").append(readRecordString(147)).append(readRecordString(6).length() > 0 ? new StringBuffer().append("&id=").append(readRecordString(6)).toString() : "").toString();
            String escaped;
            for (int space = url.indexOf(' '); space >= 0; space = escaped.indexOf(' '))
                escaped = url = new StringBuffer().append(url.substring(0, space)).append("%20").append(url.substring(space + 1)).toString();

            connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            body = connection.openOutputStream();
            body.write(trackData);
        }
        catch(Exception _ex) { }
        try {
            body.close();
        }
        catch(Exception _ex) { }
        boolean ok = false;
        InputStream in = null;
        try {
            if (token != requestToken) {
                try {
                    connection.close();
                }
                catch(Exception _ex) { }
                return;
            }
            in = connection.openInputStream();
            byte reply[] = new byte[2048];
            int count = 1;
            int received;
            long startTime = System.currentTimeMillis();
            // Reads at most 2048 bytes, and stops on end of stream, on cancellation, or after 10
            // seconds.
            for (received = 0; count > 0 && received < reply.length && token == requestToken && startTime + 10000L > System.currentTimeMillis();) {
                if ((count = in.read(reply, received, reply.length - received)) > 0)
                    received += count;
                Thread.yield();
            }

            System.out.println(new StringBuffer().append("Response").append(new String(reply, 0, received)).toString());
            String replyText = "";
            for (int i = 0; i < received; i++)
                replyText = new StringBuffer().append(replyText).append((char)reply[i]).toString();

            int marker;
            // "OK|" anywhere in the reply means success; the text up to the next '|' becomes the
            // user id if none is stored.
            if ((marker = replyText.indexOf("OK|")) >= 0) {
                ok = true;
                if (readRecordString(6).length() <= 0) {
                    int idStart = marker + 3;
                    writeRecordString(replyText.substring(idStart, replyText.indexOf('|', idStart)), 6);
                }
            } else
            if ((marker = replyText.indexOf("ER|")) >= 0) {
                int fieldStart = marker + 3;
                int fieldEnd = replyText.indexOf('|', fieldStart);
                if (fieldStart + 7 < fieldEnd) {
                    if (readRecordString(6).length() <= 0)
                        writeRecordString(replyText.substring(fieldStart, fieldEnd), 6);
                    fieldStart = fieldEnd + 1;
                }
                if (replyText.charAt(fieldStart) == '1')
                    nextSceneId = 45;
                if (replyText.charAt(fieldStart) == '2')
                    nextSceneId = 46;
            }
        }
        catch(Exception _ex) { }
        try {
            in.close();
        }
        catch(Exception _ex) { }
        try {
            connection.close();
        }
        catch(Exception _ex) { }
        // After an upload that was not cancelled, success shows scene 44; otherwise scene 11 is
        // used, unless an error code already chose a scene or the scene has changed from 51.
        if (token == requestToken)
            if (ok)
                nextSceneId = 44;
            else
            if (nextSceneId < 0 && sceneId == 51)
                nextSceneId = 11;
    }

}
