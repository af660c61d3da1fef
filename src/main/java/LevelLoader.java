/*
 * Runs a line-drawing ride game: the player draws typed line segments into a world, then a jointed
 * rider made of Verlet nodes rolls over them under gravity. Each frame, onTick calls advanceFrame.
 * It routes keys by screenState (0 drawing, 1 side menu, 2 riding, 3 line-type palette), steps the
 * physics while a ride runs unpaused, and then moves the camera. updateViewport repaints only the
 * newly exposed strips of a screen-sized back buffer that wraps like a tile, and onRender calls
 * paintScene to lay that buffer, the parallax back and front layers, the rider, the cursor and the
 * overlays over the screen. All state lives in shared static fields, so ensureBackBuffer must run
 * before the viewport repaints and initLevel before the rider is stepped or drawn; writeLevel and
 * readLevel store the line array in a delta-coded byte format.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every method works on the static fields below, so the instance hooks onInit, onTick and onRender
 * only forward to static code and share one game state.
 */
public final class LevelLoader extends GameResources {

	/**
	 * Action code carried into the next frame: advanceFrame copies it into pendingAction before
	 * input handling when it is non-zero, and stores one only when physics or camera code changed
	 * pendingAction.
	 */
	public static int pendingKey = 0;
	/**
	 * Offset from 335 into recordBuffer that checkLevelGoal sets to 1 when this level is
	 * completed.
	 */
	public static int levelIndex;
	/**
	 * 0 drawing, 1 side menu, 2 riding, 3 line-type palette; handleInput, paintScene and
	 * updateSoftKeys all branch on it.
	 */
	public static int   screenState;
	/**
	 * Selected side-menu row, kept within 10..14; it doubles as the icon index and picks string 17
	 * + menuIndex for its tooltip.
	 */
	public static int   menuIndex;
	/**
	 * frameCounter value of the last user action; drawTooltip shows a tooltip only from 16 to 49
	 * frames after it.
	 */
	public static int   actionTime;
	/**
	 * Zoom in 32nds: a world unit covers zoomLevel/32 pixels, so 32 is 1:1 and 16 halves the view;
	 * adjustZoom keeps it within 1..32.
	 */
	public static int zoomLevel;
	/**
	 * Pixel scroll of the middle layer; the back layer moves by half of it and the front layer by
	 * one and a half times it (see toScreenCoord).
	 */
	public static int scrollX, scrollY;
	/**
	 * Scroll saved by initLevel when a ride starts and restored when the player leaves the ride.
	 */
	public static int   savedScrollX, savedScrollY;
	/**
	 * Cursor in world units of the current drawing layer, clamped to ±11584 by handleDrawInput.
	 */
	public static int   cursorX, cursorY;
	/**
	 * Rider start point in world units; initLevel builds the rider around it and the start marker
	 * (image 67) is drawn there.
	 */
	public static int   startX, startY;
	/**
	 * Start of the line being dragged.
	 */
	public static int   penX, penY;
	/**
	 * toolIndex picks what FIRE does in handleDrawInput (0 undo, 1 bend, 2 draw, 3 erase, 4 zoom,
	 * 5 ride, 6 snapshot, 7 drop snapshot, 8 discard paused ride); toolSlot is the line type 0..8
	 * chosen in the palette.
	 */
	public static int   toolIndex, toolSlot;
	/**
	 * First tool index shown in the top toolbar when not all icons fit.
	 */
	public static int   toolbarScroll;
	/**
	 * First side-menu row shown; 10 when all five rows fit.
	 */
	public static int   sideMenuScroll;
	/**
	 * Set while a line start (penX, penY) is anchored and the next FIRE will finish it.
	 */
	public static boolean isDragging;
	/**
	 * While set, cursor moves drag the start point along and the start marker blinks.
	 */
	public static boolean isPreviewing;
	/**
	 * Ride frozen: the rider stays drawn, physics stops, and restartLevel resumes instead of
	 * resetting.
	 */
	public static boolean   isRidePaused;
	/**
	 * Cleared by any edit; the clear-drawing menu row skips its confirmation scene while it is
	 * still set.
	 */
	public static boolean   isUntouched = true;
	/**
	 * Changes ride controls: leaving the ride switches to scene 47 and clears this flag, and FIRE
	 * restarts the ride.
	 */
	public static boolean isDownloadedTrack = false;
	/**
	 * 0 lets impacts and idle frames drive sounds 1 to 3; any other value makes restartLevel play
	 * sound 3 + musicTrack instead.
	 */
	public static int musicTrack;
	/**
	 * Physics steps since the last contact; reaching 30 starts sound 3 when no music track is set
	 * and sceneId is not 0.
	 */
	public static int   idleCounter;
	/**
	 * -1 until checkLevelGoal succeeds, then counts physics steps; paintScene slides string 181
	 * across the screen 10 px per step while it runs.
	 */
	public static int   messageTimer;
	/**
	 * Steps since a breakable line broke; the counter text is drawn red while it is 2 or less.
	 */
	public static int   framesSinceHit;
	/**
	 * Deepest contact found in the current step, in tenths of a unit; values above 100 or 200 pick
	 * the impact sound.
	 */
	public static int   impactLevel;
	/**
	 * Two bytes per icon, x then y, subtracted from the cell centre by drawToolIcon; entry 5 also
	 * places the colour stripe under the drawing-tool icon.
	 */
	public static byte[] iconOffsets;
	/**
	 * Colour per line type 0..9, also used for the palette cells.
	 */
	public static int[] palette = new int[] {
		26367, 13369344, 13369344, 13156608, 13107393, 16736819, 32768,
		65280, 8454016, 8947848
	};
	/**
	 * Rider nodes as x,y pairs in tenths of a world unit: offsets 0..19 are ten body nodes used by
	 * Verlet, contacts and breaking, and offsets 20..31 are six trailing nodes with damped motion;
	 * the camera follows offsets 8/9.
	 */
	public static int[]     nodePositions;
	/**
	 * Positions one step earlier; position minus this is the Verlet velocity, so the push and
	 * friction code changes speed by editing it.
	 */
	public static int[]     prevNodePositions;
	/**
	 * Friction per body node, read as nodeFriction[offset/2]; 0 means none.
	 */
	public static short[]   nodeFriction;
	/**
	 * Twenty-one Constraint links between body node offsets; mode 0 links also break type 5 lines
	 * in checkSegmentCollisions.
	 */
	public static Constraint[] segments;
	/**
	 * Six links chaining the trailing nodes from offset 10, relaxed once per step after
	 * collisions.
	 */
	public static Constraint[] tailSegments;
	/**
	 * Set when the frame quad flips; drawRider then uses shape 1 instead of shape 0.
	 */
	public static boolean       isUpsideDown;
	/**
	 * Rider drawings in the format read by drawShape, built by initLevel.
	 */
	public static int[][][] shapeTable;
	// each line takes 7 shorts: x1, y1, x2, y2, type, length, end flags
	public static short[] lines = new short[0];
	/**
	 * Offsets into lines of the solid lines inside the boxes around the focus points, rebuilt by
	 * collectContactLines.
	 */
	public static int[] contactLines;
	/**
	 * Line array restored by undo; handleDrawInput replaces it after any action that changes the
	 * line count.
	 */
	public static short[] savedLines = new short[0];
	/**
	 * Sparks, five ints each: x, y, x step, y step, age; dropped once age passes 6.
	 */
	public static int[] particles;
	/**
	 * Pieces of broken lines, eight ints each: x, y, x step, y step, angle, spin, length, age;
	 * dropped once age passes 15.
	 */
	public static int[] debris;
	/**
	 * Length in shorts of the leading part of lines loaded as a level; eraseHitLines skips those
	 * lines, resetToUserLines keeps them, and their type 5 lines make up the goal count.
	 */
	public static int userLineCount;
	/**
	 * Copy of nodePositions taken by tool 6; when set, restartLevel restarts the ride from it
	 * instead of from the start point.
	 */
	public static int[] snapshotNodes;
	public static int[] snapshotPrevNodes;
	/**
	 * Snap and flip state saved with the snapshot and restored with it.
	 */
	public static boolean       snapshotSnapped;
	public static boolean       snapshotUpsideDown;
	/**
	 * Reset at the start of each physics step; solveConstraints sets it and checkLevelGoal reads
	 * it.
	 */
	public static boolean       onFinishLine;
	/**
	 * Offsets of lines whose bounding box meets the screen, rebuilt whenever the camera moves or a
	 * redraw is requested; drawing and snapping look only at these.
	 */
	public static short[] nearbyLines = new short[0];
	/**
	 * hasBackLines and hasFrontLines record whether any type 6 or type 8 line exists, so
	 * paintScene can skip empty layer passes.
	 */
	public static boolean hasBackLines;
	public static boolean hasFrontLines;
	/**
	 * Screen-sized image holding the middle layer, addressed by world pixel modulo the screen
	 * size.
	 */
	public static Image backBuffer;
	public static Graphics backGraphics;
	/**
	 * Requests a full back-buffer repaint and a new nearbyLines list at the next updateViewport.
	 */
	public static boolean   needsRedraw;
	/**
	 * World pixel at the screen's top-left, that is -toScreenX(0, 0), updated by updateViewport.
	 */
	public static int   cameraWorldX, cameraWorldY;
	/**
	 * Rectangle currently being drawn, in the target's coordinates; the drawing helpers skip
	 * anything outside it.
	 */
	public static int   clipX1, clipY1, clipX2, clipY2;
	/**
	 * Added to every y velocity per step, in tenths of a unit; y grows downwards.
	 */
	public static final int GRAVITY = 9;
	/**
	 * Distinct endpoints of erased solid lines, as x,y pairs, whose joints eraseHitLines
	 * recomputes afterwards.
	 */
	public static int[] pendingPoints;
	/**
	 * Half the size of the square boxes in which collectContactLines gathers lines.
	 */
	public static int viewRadius = 60;
	/**
	 * Centres of the contact boxes last used by collectContactLines; focusX2/focusY2 equal these
	 * until the rider snaps.
	 */
	public static int   focusX, focusY;
	public static int   focusX2, focusY2;
	/**
	 * Cache of sinOf for 0..402, filled lazily; 0 marks an entry not computed yet.
	 */
	public static int[] sineTable;

	/**
	 * Loads resource 42 as the icon offset table.
	 */
	public LevelLoader() { iconOffsets = loadResource(42); }

	public final void onInit() { resetState(); }
	public final void onTick() { advanceFrame(); }
	public final void onRender(Graphics g) { paintScene(g); }

	/**
	 * Brings input and HUD fields back to their defaults, restarts the ride if one was running,
	 * then repositions the camera. centerCamera repaints through backGraphics here because
	 * needsRedraw is set, so ensureBackBuffer must have run first.
	 */
	public final void resetState() {
		pendingKey = 0;
		isDragging = isPreviewing = false;
		toolIndex = 2;
		toolSlot = 0;
		actionTime = 0;
		messageTimer = -1;
		// 10 keeps the counter black from the start, since it turns red only at 2 or less.
		framesSinceHit = 10;

		actionTime = frameCounter;

		boolean wasPlaying = screenState == 2;

		// restartLevel rebuilds the rider from the start or the snapshot, or resumes a pause, and
		// puts the state back to 2.
		if (wasPlaying) restartLevel();

		needsRedraw = true;
		centerCamera();
		updateSoftKeys();
	}

	/**
	 * The buffer is created once at screen size; needsRedraw is set on every call so the next
	 * viewport update repaints it completely.
	 */
	public static final void ensureBackBuffer() {
		needsRedraw = true;
		if (backBuffer == null) {
			backBuffer = Image.createImage(screenWidth, screenHeight);
			backGraphics = backBuffer.getGraphics();
		}
	}

	/**
	 * Puts the rider at (startX, startY), at rest apart from a small forward speed, and clears
	 * sparks and debris. It also saves the scroll for when the ride ends and builds the link and
	 * shape tables, so it must run before stepPhysics or drawRider.
	 */
	public static final void initLevel() {
		idleCounter = 0;
		framesSinceHit = 10;
		isDragging = false;
		savedScrollX = scrollX;
		savedScrollY = scrollY;
		Constraint.snapped = false;
		isUpsideDown = false;
		particles = new int[0];
		debris = new int[0];
		// Node layout in world units relative to the start point; the loop below scales it to
		// tenths.
		nodePositions = new int[] { 0, 0, 0, 10, 30, 10, 35, 0, 10, 0, 10,
			( -11 ), 23, ( -10 ), 23, ( -10 ), 20, 10, 20, 10, 7, ( -10 ), 3,
			( -10 ), 0, ( -10 ), ( -4 ), ( -10 ), ( -7 ), ( -10 ), ( -11 ),
			( -10 )
		};
		// One friction value per body node, in node order.
		nodeFriction = new short[] { 8, 0, 0, 0, 8, 8, 1, 1, 0, 0 };
		prevNodePositions = new int[nodePositions.length];
		for (int i = 0; i < nodePositions.length; i++) {
			nodePositions[i] *= 10;
			if (i % 2 == 0) {
				// Example with startX 100: node 0 gets x = 0*10 + 1000 = 1000 and previous x 992,
				// so every node starts moving 8 tenths (0.8 units) per step to the right; y starts
				// without speed.
				nodePositions[i] += startX*10; prevNodePositions[i] = nodePositions[i] - 8;
			} else {
				nodePositions[i] += startY*10; prevNodePositions[i] = nodePositions[i];
			}
		}
		// Links name two node offsets and a mode. Links 0..5 join offsets 0, 2, 4 and 6 plus both
		// diagonals into a braced quad, and the rest tie offsets 8..18 to that quad and to each
		// other.
		segments = new Constraint[21];
		tailSegments = new Constraint[6];
		segments[0] = new Constraint(0, 2, 0);
		segments[1] = new Constraint(2, 4, 0);
		segments[2] = new Constraint(4, 6, 0);
		segments[3] = new Constraint(6, 0, 0);
		segments[4] = new Constraint(0, 4, 0);
		segments[5] = new Constraint(2, 6, 0);
		segments[6] = new Constraint(0, 8, 1);
		segments[7] = new Constraint(2, 8, 1);
		segments[8] = new Constraint(4, 8, 1);
		segments[9] = new Constraint(10, 8, 0);
		segments[10] = new Constraint(10, 12, 0);
		segments[11] = new Constraint(10, 14, 0);
		segments[12] = new Constraint(8, 16, 0);
		segments[13] = new Constraint(8, 18, 0);
		segments[14] = new Constraint(10, 0, 1);
		segments[15] = new Constraint(6, 12, 1);
		segments[16] = new Constraint(6, 14, 1);
		segments[17] = new Constraint(4, 16, 1);
		segments[18] = new Constraint(4, 18, 1);
		segments[19] = new Constraint(10, 16, 2);
		segments[20] = new Constraint(10, 18, 2);
		// The trailing chain runs from offset 10 through offsets 20, 22, …, 30.
		tailSegments[0] = new Constraint(10, 20, 3);
		tailSegments[1] = new Constraint(20, 22, 3);
		tailSegments[2] = new Constraint(22, 24, 3);
		tailSegments[3] = new Constraint(24, 26, 3);
		tailSegments[4] = new Constraint(26, 28, 3);
		tailSegments[5] = new Constraint(28, 30, 3);
		// Shape 0 is drawn along offsets 0→6 while upright; its first row holds nine points and
		// the other rows are parts.
		int[][] shape0 = new int[][] {
			{ 0, 0, 24, 0, 0, 10, 27, 10, 4, 0, 4, 10, 19, 0, 19, 10, 27, 2 },
			{ 0, 0, 0, 2 }, { 0, 0, 4, 6 }, { 0, 0, 8, 10 },
			{ 0, 0, 12, 14 }, { 0, 2, 16, 8, ( -90 ), 270 }
		};
		// Shape 1 replaces shape 0 once isUpsideDown is set.
		int[][] shape1 = new int[][] {
			{ 0, 0, 24, 0, 2, 8, 29, 8, 4, 0, 6, 7, 19, 0, 15, 4, 27, 0 }, { 0, 0, 0, 2 },
			{ 0, 0, 4, 14 },
			{ 0, 0, 6, 14 }, { 0, 0, 8, 10 }, { 0, 0, 12, 14 },
			{ 0, 2, 16, 8, ( -90 ), 270 }
		};
		// Shape 2 is drawn from offset 8 to 10; its parts include white and red filled polygons
		// and full circles (extent 360), which drawShape does not rotate.
		int[][] shape2 = new int[][] {
			{ 0, 4, 14, 4, 0, (-4), 14, (-4), 14, (-1), 14, (-5), 20,
				(-5), 20, (-1), 20, (-6), 20, 5, 20,
			  0, 26, 0, 15, 7, 14, 6, 10, 1, 10, (-1), 13, (-1), 13, 1,
			  10, (-4), 10, (-5), 13, (-5), 13, (-4), 10, 4, 10, 5, 13,
			  5, 13, 4, 17, 3 },
			{ 0xffffff, 1, 0, 2, 6, 4 },
			{ 0xffffff, 1, 8, 14, 18, 24, 26 },
			{ 0xffffff, 3, 20, 5, ( -90 ), 180 }, { 0, 0, 6, 4, 0, 2 },
			{ 0, 0, 18, 24, 26, 6 }, { 0, 1, 8, 10, 12, 14 }, { 0, 0, 16, 18 },
			{ 0, 3, 22, 1, 0, 360 }, { 0, 2, 20, 5, ( -90 ), 180 },
			{ 0xff0000, 1, 28, 30, 32, 34 }, { 0xff0000, 1, 36, 38, 40, 42 },
			{ 0xff0000, 1, 44, 46, 48, 50 }, { 0, 3, 52, 1, 0, 360 }
		};
		// Shape 3 is drawn from offset 8 to 16 and to 18, and shape 4 from offset 10 to 12 and to
		// 14.
		int[][] shape3 = new int[][] {
			( new int[] { ( -2 ), ( -1 ), 9, ( -1 ), ( -2 ), 2, 9, 2, 12, ( -1 ),
				14, ( -4 ), 15, ( -3 ), 15, 2
			} ),
			{ 0, 1, 0, 2, 6, 4 }, { 0xffffff, 1, 2, 8, 14, 6 },
			{ 0xffffff, 1, 8, 10, 12, 14 },
			{ 0, 0, 2, 8, 10, 12, 14, 6 }
		};
		int[][] shape4 = new int[][] {
			( new int[] { ( -2 ), ( -1 ), 9, ( -1 ), ( -2 ), 2, 9, 2, 10,
				( -1 ), 11, ( -2 ), 12, ( -2 ), 12, ( -1 ), 14,
				( -1 ), 14, 2
			} ),
			{ 0, 1, 0, 2, 6, 4 }, { 0xffffff, 1, 2, 16, 18, 6 },
			{ 0xffffff, 1, 8, 10, 12, 14 },
			{ 0, 0, 2, 8, 10, 12, 14, 16, 18, 6 }
		};
		// Shape 5 is drawn on the pairs of trailing nodes.
		int[][] shape5 = new int[][] {
			( new int[] { 0, ( -1 ), 4, ( -1 ), 0, 2, 4, 2 } ),
			{ 0xff0000, 1, 0, 2, 6, 4 }
		};
		int[][] shape6 = new int[][] {
			( new int[] { 0, ( -1 ), 3, ( -1 ), 0, 2, 3, 2 } ),
			{ 0xffffff, 1, 0, 2, 6, 4 }
		};
		// The indices into this table are the shapeIndex arguments passed by drawRider.
		shapeTable = new int[][][] {
			shape0, shape1, shape2, shape3, shape4, shape5, shape6
		};
	}

	/**
	 * Draws back to front: the back-buffer tile (backdrop, grid, middle layer), then the back
	 * layer, rider, front layer, cursor, messages and toolbars. Back and front layers go straight
	 * to the screen each frame because their parallax differs from the buffered middle layer.
	 */
	public final void paintScene( Graphics g ) {
		// The clip is the full screen, which also makes drawLineSegments visit every nearby line
		// without bounds tests.
		clipX1 = 0;
		clipY1 = 0;
		clipX2 = screenWidth;
		clipY2 = screenHeight;
		drawTiledBackground( g );
		// With a back or front line type selected the grid follows that layer, so it is drawn here
		// instead of into the back buffer.
		if (currentToolDirection() != 0) drawGrid( g, 0, 0 );
		if (hasBackLines) drawLineSegments( g, -1, 0, 0 );
		if (screenState == 2 || isRidePaused) drawRider( g );
		if (hasFrontLines) drawLineSegments( g, 1, 0, 0 );
		if (screenState != 2) drawCursor(g);
		// After the goal, string 181 slides in from the right 10 px per step, and each character
		// rises as it moves right.
		if (screenState == 2 && sceneId == 1) {
			if (messageTimer >= 0) {
				String txt = getString( 181 );
				// Example with a width of 240 and bottomY 300: at pos 240 the y is 200 - 100 =
				// 100, and at pos 0 it is 200, both less half a font height; characters still left
				// of the screen are skipped.
				int pos = screenWidth - messageTimer * 10;
				g.setColor(0xff0000);
				for (int i = 0; i < txt.length(); i++) {
					if (pos + charWidth(txt.charAt(i), 1) > 0) {
						drawText(g, txt.substring(i, i + 1), pos,
							(bottomY*2)/3 -
								(bottomY*pos)/3/screenWidth - fontHeight[1]/2, Graphics.TOP | Graphics.LEFT, 1);
					}
					pos += charWidth(txt.charAt(i), 1) + charSpacing[1];
				}
			}
			// With more than 80 px of height, buttons sit in the bottom corners: icon 9 or 5 on
			// the left, and icon 8 on the right while the ride is not paused.
			if (bottomY > 80) {
				if (isRidePaused || userLineCount <= 0)
					drawToolIcon(g, 1,
						bottomY - 20 - 1,
						(!isRidePaused && !isDownloadedTrack) ? 9 : 5, false);
				if (!isRidePaused)
					drawToolIcon(g,  screenWidth - 20 - 1,
						bottomY - 20 - 1, 8, false);
			}
		}
		String msg = null;
		// In drawing mode the message is string 117 with <num> replaced by the number of lines,
		// the array length divided by 7.
		if (screenState == 0) {
			g.setColor(0);
			msg = replaceAll(getString( 117 ), "<num>", lines.length/7);
		}
		// While riding a level with no success message: string 182 in red once the rider is
		// snapped, otherwise string 118 with the number of type 5 lines left among the level's
		// lines.
		if (screenState == 2 && userLineCount > 0 && messageTimer < 0) {
			if (Constraint.snapped) {
				g.setColor(0xff0000);
				msg = getString( 182 );
			} else {
				int m = 0;
				for (int i = 4; i < userLineCount; i += 7)
					if (lines[i] == 5) m++;
				if (framesSinceHit <= 2) {
					g.setColor(0xff0000);
				} else {
					g.setColor(0);
				}
				msg = replaceAll(getString( 118 ), "<num>", m);
			}
		}
		if (msg != null) {
			// The message starts centred at the bottom and is shifted to stay between the two
			// soft-key labels, lo and hi being their inner edges.
			int msgY = screenHeight - 1, msgX = (screenWidth - textWidth(msg, 0))/2;
			int lo = 0, hi = screenWidth;
			if (labelPair[0] != null)
				lo = textWidth(labelPair[0], 0) + 2;
			if (labelPair[1] != null)
				hi = screenWidth - textWidth(labelPair[1], 0) - 2;
			int hiX = hi - textWidth(msg, 0);
			// If it cannot fit between the labels it is raised above them, and higher, above the
			// 20 px corner buttons, when riding and the text plus both buttons is wider than the
			// screen.
			if (lo > hiX) { if (screenState == 2 &&
											textWidth(msg, 0) + ( 20 + 20 ) + 2 >
											screenWidth) {
					msgY = bottomY - 2 - 20;
				} else {
					msgY = bottomY - 1;
				} } else if (lo > msgX) { msgX = lo; } else if (hiX < msgX) {
				msgX = hiX;
			}
			drawText(g, msg, msgX, msgY, Graphics.BOTTOM | Graphics.LEFT, 0);
		}
		// Overlays come last so they cover the scene: side menu in state 1, palette in 3, top
		// toolbar in 0 and 3, and string 7 centred while the ride is paused.
		if (screenState == 1) drawSideToolbar( g );
		if (screenState == 3) drawToolPalette(g);
		if (screenState == 0 || screenState == 3) drawTopToolbar(g);
		if (screenState == 2 && isRidePaused) {
			g.setColor(0xff0000);
			drawText(g, getString( 7), screenWidth/2, bottomY/2, Graphics.HCENTER | Graphics.VCENTER, 1);
		}
	}

	/**
	 * Rebuilds nearbyLines with the offsets of lines whose bounding box overlaps the widened
	 * screen in their own layer; broken lines (type 9) are left out while riding.
	 */
	public static final void collectNearbyLines() {
		nearbyLines = new short[0];
		// The margin is 9 px plus the drawn line width, so lines just outside the screen whose
		// thick band reaches into it are kept.
		int lineWidth = 9 + Math.max(2, toScreenX(4, 0) -
		                             toScreenX(0, 0));
		int[] minX = new int[3], maxX = new int[3];
		int[] minY = new int[3], maxY = new int[3];
		// Bounds are stored per layer at index dir + 1 for dir -1, 0 and 1, because each layer
		// scrolls at its own rate.
		for (int i = -1; i <= 1; i++) {
			minX[i + 1] = toWorldX(0 - lineWidth, i);
			maxX[i + 1] = toWorldX(screenWidth + lineWidth, i);
			minY[i + 1] = toWorldY(0 - lineWidth, i);
			maxY[i + 1] = toWorldY(screenHeight + lineWidth, i);
		}
		for (int i = 0; i < lines.length; i += 7) {
			int d = toolDirection(lines[i + 4]) + 1;
			// A line is dropped only when both of its ends lie beyond the same side; minimum
			// bounds are inclusive and maximum bounds exclusive.
			if ((lines[i] < minX[d] && lines[i + 2] < minX[d]) ||
					(lines[i] >= maxX[d] && lines[i + 2] >= maxX[d])) continue;
			if ((lines[i + 1] < minY[d] && lines[i + 3] < minY[d]) ||
					(lines[i + 1] >= maxY[d] && lines[i + 3] >= maxY[d])) continue;
			if (lines[i + 4] == 9 && screenState == 2) continue;
			nearbyLines = appendShort(nearbyLines, (short) i);
		}
	}

	/**
	 * Example with a width of 240: cameraWorldX 100 gives startX -100, so copies go at -100 and
	 * 140; cameraWorldX -100 gives 100, which is moved to -140, so copies go at -140 and 100.
	 */
	public static final void drawTiledBackground(Graphics graphics) {
		// The back buffer wraps like a tile. The start is normalised into (−extent, 0] and up to
		// 2×2 copies cover the seam.
		int startX = -cameraWorldX % screenWidth;
		int startY = -cameraWorldY % screenHeight;
		if (startX > 0) startX -= screenWidth;
		if (startY > 0) startY -= screenHeight;
		for (int tx = startX; tx < screenWidth; tx += screenWidth) {
			for (int ty = startY; ty < screenHeight; ty += screenHeight) {
				graphics.drawImage( backBuffer, tx, ty, Graphics.TOP | Graphics.LEFT );
			}
		}
	}

	// Draws a world rectangle into the back buffer, which wraps around like a
	// tile; the rectangle is split where it crosses the buffer's edges.
	public static final void renderRegion(int startX, int startY, int budget,
	                                        int span) {
		int tileW;
		// Distance to the next buffer edge, in 1..screenWidth. Example with a width of 240: startX
		// 100 gives −100 + 240 = 140, and startX −240 gives 0 + 240 = 240.
		if ((tileW = -startX % screenWidth) <= 0) tileW += screenWidth;
		// A region crossing a vertical buffer edge is split: the part beyond is drawn by a
		// recursive call, and this call keeps only the first tileW pixels.
		if (budget > tileW) {
			renderRegion(startX + tileW, startY, budget - tileW, span);
			budget = tileW;
		}

		int tileH;
		if ((tileH = -startY % screenHeight) <= 0) tileH += screenHeight;
		// The same split for horizontal buffer edges; after both splits the region lies inside one
		// buffer tile.
		if (span > tileH) {
			renderRegion(startX, startY + tileH, budget, span - tileH);
			span = tileH;
		}

		int dx;
		// clipDX and clipDY turn screen x into buffer x (buffer = screen - clipDX), so each world
		// pixel lands at its position modulo the screen size. Example with width 240 and
		// cameraWorldX 300: dx is 60; world 500 is at screen 200, which is not below 180, so
		// clipDX is 180 and clipX1 is 20, equal to 500 mod 240.
		if ((dx = cameraWorldX % screenWidth) < 0) dx += screenWidth;
		int clipDX;
		if (startX - cameraWorldX < screenWidth - dx) clipDX = -dx;
		else clipDX = screenWidth - dx;
		clipX1 = startX - cameraWorldX - clipDX;
		clipX2 = clipX1 + budget;

		int dy;
		if ((dy = cameraWorldY % screenHeight) < 0) dy += screenHeight;
		int clipDY;
		if (startY - cameraWorldY < screenHeight - dy) clipDY = -dy;
		else clipDY = screenHeight - dy;
		clipY1 = startY - cameraWorldY - clipDY;
		clipY2 = clipY1 + span;

		// The clip keeps the repaint inside the exposed strip and leaves the rest of the buffer as
		// it is.
		backGraphics.setClip(clipX1, clipY1, clipX2 - clipX1, clipY2 - clipY1);

		drawBackdrop(backGraphics, clipDX, clipDY);

		// The grid goes into the buffer only while drawing in the middle layer; otherwise
		// paintScene draws it on top.
		if (currentToolDirection() == 0)
			drawGrid(backGraphics, clipDX, clipDY);

		// Only middle-layer lines (depth 0) are cached; line changes set needsRedraw so the buffer
		// is rebuilt.
		drawLineSegments(backGraphics, 0, clipDX, clipDY);
	}

	/**
	 * Fills the clip with white when recordBuffer[3] is 0, or else tiles image 69 anchored at the
	 * world origin so the pattern scrolls with the world; x and y are the buffer offsets from
	 * renderRegion.
	 */
	public static final void drawBackdrop(Graphics graphics, int x, int y) {
		if (recordBuffer[3] == 0) {
			graphics.setColor(0xffffff);
			graphics.fillRect(clipX1, clipY1, clipX2 - clipX1, clipY2 - clipY1);
		} else {
			int dx = imageWidth( 69 );
			int remX;
			// remX is the non-negative offset of the clip edge inside a tile; with a 32 px tile
			// and a position of -5, -5 % 32 is -5 and becomes 27, so tiling starts 27 px left of
			// the clip.
			if ((remX = (clipX1 + x - toScreenX(0, 0)) % dx) < 0) remX += dx;
			int tileX = clipX1 - remX;
			int dy = imageHeight( 69 );
			int remY;
			if ((remY = (clipY1 + y - toScreenY(0, 0)) % dy) < 0) remY += dy;
			int tileY = clipY1 - remY;
			for (; tileX < clipX2; tileX += dx) {
				for (int ty = tileY; ty < clipY2; ty += dy)
					drawImage(graphics, 69, tileX, ty, Graphics.TOP | Graphics.LEFT);
			}
		}
		int sx, sy;
		// In scene 0 two pictures stand at fixed world heights 450 and 500, at x positions from
		// GameManager, drawn when they overlap the clip horizontally.
		if (sceneId == 0) {
			sx = toScreenX(GameManager.firstPictureX, 0) - x;
			sy = toScreenY(450, 0) - y;
			if (sx < clipX2 && sx + imageWidth( 48 ) > clipX1)
				drawImage(graphics, 48, sx, sy, Graphics.VCENTER | Graphics.LEFT);
			sx = toScreenX(GameManager.secondPictureX, 0) - x;
			sy = toScreenY(500, 0) - y;
			if (sx < clipX2 && sx + imageWidth( 48 ) > clipX1)
				drawImage(graphics, 49, sx, sy, Graphics.VCENTER | Graphics.LEFT);
		}
	}

	// paints a 32 unit world grid inside the clip rectangle
	public static final void drawGrid(Graphics g, int xOff, int yOff) {
		// Drawn only outside the ride, when 32 units span at least 10 px, and when recordBuffer[4]
		// is 0.
		if (screenState != 2 && toScreenX(32, 0) - toScreenX(0, 0) >= 10 &&
				recordBuffer[4] == 0) {
			g.setColor(0xebebeb);
			int dir = currentToolDirection();
			int start;
			// The first grid line is rounded up to a multiple of 32: -40 has remainder -8 and
			// becomes -32, while 40 has remainder 8 and becomes 64.
			if ((start = toWorldX(clipX1 + xOff, dir)) % 32 != 0) {
				if (start < 0) start -= start % 32;
				else start += 32 - start % 32;
			}
			// Grid lines are 1 px fills from clip edge to clip edge; xOff and yOff shift them into
			// buffer coordinates.
			for (; toScreenX(start, dir) - xOff < clipX2; start += 32)
				g.fillRect(toScreenX(start, dir) - xOff, clipY1, 1, clipY2 - clipY1);
			int start2;
			if ((start2 = toWorldY(clipY1 + yOff, dir)) % 32 != 0) {
				if (start2 < 0) start2 -= start2 % 32;
				else start2 += 32 - start2 % 32;
			}
			for (; toScreenY(start2, dir) - yOff < clipY2; start2 += 32)
				g.fillRect(clipX1, toScreenY(start2, dir) - yOff, clipX2 - clipX1, 1);
		}
	}

	/**
	 * Draws the nearby lines of one layer (depth), subtracting sx and sy to reach the target's
	 * coordinates. While editing, solid types appear as coloured bands about 4 units thick with
	 * direction marks; while riding they become a thinner black core, and other types are thin
	 * lines.
	 */
	public static final void drawLineSegments(Graphics graphics, int depth,
	        int sx, int sy) {
		// width is 4 world units in pixels, at least 2; innerGap is 2 units in pixels and can be 0
		// when zoomed out.
		int width = Math.max(2, toScreenX(4, 0) - toScreenX(0, 0));
		int innerGap = toScreenX(2, 0) - toScreenX(0, 0);
		int margin = 9 + width;
		// when the whole screen is drawn, every nearby line is visited
		boolean fullScreen = clipX1 == 0 && clipX2 == screenWidth && clipY1 == 0 &&
		                   clipY2 == screenHeight;
		// World bounds of the clip widened by margin pixels, used to skip lines when only a strip
		// is repainted.
		int minX = toWorldX(clipX1 + sx - margin, depth);
		int maxX = toWorldX(clipX2 + sx + margin, depth);
		int minY = toWorldY(clipY1 + sy - margin, depth);
		int maxY = toWorldY(clipY2 + sy + margin, depth);
		for (int i = 0; i < nearbyLines.length; i++) {
			int idx = nearbyLines[i];
			if (!(fullScreen ||
					(lines[idx] >= minX || lines[idx + 2] >= minX) &&
					(lines[idx] < maxX || lines[idx + 2] < maxX) &&
					(lines[idx + 1] >= minY || lines[idx + 3] >= minY) &&
					(lines[idx + 1] < maxY || lines[idx + 3] < maxY))) continue;
			if (lines[idx + 4] == 9 && screenState == 2) continue;
			// Lines of other layers are left to the pass for their own depth.
			if (toolDirection(lines[idx + 4] ) != depth) continue;
			// Edit-mode band: copies from offset 0 (or -1 at full zoom) down to -width in the
			// type's colour, the first copy left out because draw is false.
			if (screenState != 2 && lines[idx + 4] <= 4) {
				graphics.setColor(palette[lines[idx + 4]]);
				drawOffsetLine(graphics, lines[idx], lines[idx + 1], lines[idx + 2],
							   lines[idx + 3], sx, sy,
							   (zoomLevel ==  32 ? -1 : 0),
							   ( -width ), false);
				// Types 1 and 2 get a stroke about 8·√2 ≈ 11 units long turned 45° from the line,
				// at the end point for type 1 and at the start for type 2, drawn half a band wide.
				if (zoomLevel ==  32 || width >= 2) {
					if (lines[idx + 4] == 1)
						drawOffsetLine(graphics, lines[idx + 2], lines[idx + 3],
									   lines[idx + 2] +
									   (lines[idx] - lines[idx + 2] +
										lines[idx + 1] - lines[idx + 3])*8/lines[idx + 5],
									   lines[idx + 3] +
									   ((lines[idx + 1] - lines[idx + 3]) -
										(lines[idx] - lines[idx + 2]))*8/lines[idx + 5], sx,
									   sy, width/2, 0, true);
					if (lines[idx + 4] == 2)
						drawOffsetLine(graphics, lines[idx], lines[idx + 1],
									   lines[idx] +
									   ((lines[idx + 1] - lines[idx + 3]) -
										(lines[idx] - lines[idx + 2]))*8/lines[idx + 5],
									   lines[idx + 1] +
									   (-(lines[idx] - lines[idx + 2]) -
										(lines[idx + 1] - lines[idx + 3]))*8/lines[idx + 5], sx,
									   sy, 0, ( -width/2 ), true);
				}
				// At full zoom a black edge line runs along the band.
				if (zoomLevel ==  32) {
					graphics.setColor(0);
					drawOffsetLine(graphics, lines[idx], lines[idx + 1], lines[idx + 2],
								   lines[idx + 3], sx, sy, 0, ( -1 ), true);
				}
			}
			// Colour of the main line: the palette colour for non-solid types outside the ride and
			// for unbroken type 5 level lines during it, black otherwise.
			if ((screenState != 2 && lines[idx + 4] > 4) ||
					(userLineCount > 0 && idx < userLineCount && lines[idx + 4] == 5))
				graphics.setColor(palette[lines[idx + 4]]);
			else graphics.setColor(0);
			// While riding, solid lines get a band innerGap pixels wide when that is positive;
			// otherwise a plain clipped line is drawn, except for solid lines at full zoom outside
			// the ride, which already have their band.
			if (screenState == 2 && innerGap > 0 && lines[idx + 4] <= 4)
				drawOffsetLine(graphics, lines[idx], lines[idx + 1], lines[idx + 2],
							   lines[idx + 3], sx, sy, 0, ( -innerGap ), true);
			else if (screenState == 2 || zoomLevel != 32 || lines[idx + 4] > 4)
				drawClippedLine(graphics,
							toScreenX(lines[idx], depth) - sx, toScreenY(lines[idx +
									1], depth) - sy,
							toScreenX(lines[idx + 2], depth) - sx,
							toScreenY(lines[idx + 3], depth) - sy);
			// Type 4 lines carry image 68 with its bottom-left corner on the line's start point,
			// when it reaches into the clip.
			if (lines[idx + 4] == 4) {
				int rx = toScreenX(lines[idx], 0) - sx;
				int ry = toScreenY(lines[idx + 1], 0) - sy;
				if (rx < clipX2 && rx + imageWidth( 68 ) > clipX1 &&
						ry >= clipY1 && ry - imageHeight( 68 ) < clipY2)
					drawImage(graphics, 68, rx, ry, Graphics.BOTTOM | Graphics.LEFT);
			}
		}
	}

	/**
	 * Draws sparks and debris while riding, then links 15 and 16 until the rider snaps, motion
	 * trails outside the ride, and the shapes along their node pairs.
	 */
	public static final void drawRider(Graphics graphics) {
		if (screenState == 2) drawParticles(graphics);

		graphics.setColor(0);
		if (!Constraint.snapped) {
			drawSegment(graphics, segments[15]);
			drawSegment(graphics, segments[16]);
		}
		// Outside the ride the paused rider shows a line from each body node to its previous
		// position, the motion of its last step.
		if (screenState != 2) {
			int i = 0;
			while (i < 20) {
				graphics.drawLine(toScreenX(nodePositions[i] / 10, 0),
								  toScreenY(nodePositions[i + 1] / 10, 0),
								  toScreenX(prevNodePositions[i] / 10, 0),
								  toScreenY(prevNodePositions[i + 1] / 10, 0));
				i += 2;
			}
		}
		// Shape 5 goes on the trailing pairs (20, 22), (24, 26) and (28, 30).
		int i = 20;
		while (i < nodePositions.length - 2) {
			drawShape(graphics, i, i + 2, 5);
			i += 4;
		}
		if (!isUpsideDown)
			drawShape(graphics, 0, 6, 0);
		else drawShape(graphics, 0, 6, 1);
		drawShape(graphics, 8, 16, 3);
		drawShape(graphics, 8, 18, 3);
		drawShape(graphics, 10, 12, 4);
		drawShape(graphics, 8, 10, 2);
		drawShape(graphics, 10, 14, 4);
	}

	/**
	 * Marks the snap node, the start and snapshot markers, and the current tool at the cursor.
	 */
	public static final void drawCursor(Graphics g) {
		int idx = findNearestNode();
		if (idx >= 0) {
			g.setColor(0xff00);
			// findNearestNode returns the offset of an x coordinate, so idx - idx % 7 + 4 is the
			// type slot of its line, which picks the layer.
			g.drawArc(toScreenX(lines[idx], toolDirection(lines[idx - idx % 7 + 4])) - 3 - 1,
					  toScreenY(lines[idx + 1], toolDirection(lines[idx - idx % 7 + 4])) - 3 - 1,
					  7, 7, 0, 360);
		}
		int dir = currentToolDirection();
		int sx = toScreenX(cursorX, dir);
		int sy = toScreenY(cursorY, dir);
		// While the start is being moved the marker blinks: frameCounter/3 % 2 is 0 for three
		// frames out of every six.
		if (lines.length > 0 && (!isPreviewing || frameCounter/3%2 == 0))
			drawImage(g, 67, toScreenX(startX, 0), toScreenY(startY, 0), Graphics.HCENTER | Graphics.VCENTER);
		// The snapshot marker stands at the snapshot's node at offsets 8/9.
		if (snapshotNodes != null)
			drawImage(g, 58, toScreenX(snapshotNodes[8] / 10, 0),
					 toScreenY(snapshotNodes[9] / 10, 0), Graphics.BOTTOM | Graphics.LEFT);
		// The tool cursor is hidden while the start is being moved, and while the cursor rests on
		// the start marker with no drag.
		if (screenState == 0 && !isPreviewing && (isDragging || !isAtStart())) {
			int t = toolIndex;
			int key;
			// A pending or held key -8 shows the eraser (tool 3) and 12345 the undo tool (tool 0),
			// matching what handleDrawInput does with those keys.
			if ((key = pendingAction) == 0) key = heldAction;
			if (key != 0) {
				if (key == -8) t = 3;
				else if (key == 12345) t = 0;
			}
			if (t == 2) {
				// While dragging, the pending line is grey when it is at least 10 units long and
				// would be kept, red otherwise.
				if (isDragging) {
					if (isLongEnough(penX, penY, cursorX, cursorY))
						g.setColor(0x555555);
					else g.setColor(0xff0000);
					drawClippedLine(g, sx, sy, toScreenX(penX, dir),
									toScreenY(penY, dir));
					drawImage(g, 52 + t, sx, sy + 1, Graphics.BOTTOM | Graphics.LEFT);
					return;
				}
				// With no drag the drawing tool shows four 3 px ticks leaving a 2 px gap on each
				// side of the cursor pixel.
				g.setColor(0);
				g.fillRect(sx - 2 - 3, sy, 3, 1);
				g.fillRect(sx, sy - 2 - 3, 1, 3);
				g.fillRect(sx + 3, sy, 3, 1);
				g.fillRect(sx, sy + 3, 1, 3);
				return;
			}
			if (t < 5) drawImage(g, 52 + t, sx, sy, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	public static final void drawSegment(Graphics g, Constraint s) {
		g.drawLine(toScreenX(nodePositions[s.pointA] / 10, 0),
				   toScreenY(nodePositions[s.pointA + 1] / 10, 0),
				   toScreenX(nodePositions[s.pointB] / 10, 0),
				   toScreenY(nodePositions[s.pointB + 1] / 10, 0));
	}

	/**
	 * Sparks are single pixels; each debris piece is a line of its stored length at its angle,
	 * with cosOf and sinOf scaled by 256, hence the >> 8.
	 */
	public static final void drawParticles(Graphics g) {
		g.setColor(0);
		for (int i = 0; i < particles.length; i += 5)
			g.fillRect(toScreenX(particles[i], 0), toScreenY(particles[i + 1], 0),
					   1, 1);
		for (int i = 0; i < debris.length; i += 8) {
			int l = debris[i + 6];
			int dx = l*cosOf(debris[i + 4])>>8;
			int dy = l*sinOf(debris[i + 4])>>8;
			drawClippedLine(g, toScreenX(debris[i], 0),
							toScreenY(debris[i + 1], 0),
							toScreenX(debris[i] + dx, 0),
							toScreenY(debris[i + 1] + dy, 0));
		}
	}

	/**
	 * Draws the nine line types as a 3×3 grid of coloured cells below the drawing tool's toolbar
	 * icon, raises every cell but the selected one with light and dark edges, and shows string 138
	 * + toolSlot in a box below the selection.
	 */
	public static final void drawToolPalette(Graphics g) {
		int visible = 0, before = 0;
		for (int i = 0; i < 9; i++) {
			if (isToolEnabled(i)) {
				visible++;
				// isToolEnabled accepts tools 0 and 1 in every case, so before counts the icons
				// that precede the drawing tool (index 2) in the visible toolbar, matching
				// drawTopToolbar's layout.
				if (i < 2 && i >= toolbarScroll)
					before++;
			}
		}
		int shown = visible;
		if (visible*20 + (shown - 1)*2 > screenWidth) {
			shown = (screenWidth - 2 - 20)/22;
		} else {
			toolbarScroll = 0;
		}
		// centre of the drawing tool's icon in the top toolbar
		int iconX = (screenWidth - shown*20 - (shown - 1)*2)/2 + 10 + before*22;
		// The middle column's centre, left + 33, lies one pixel right of the icon centre; the grid
		// stays at least 2 px from the left edge.
		int left = Math.max(2, iconX - 30 - 2);
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 3; col++) {
				int cellX = left + col*23;
				int cellY = 25 + row*23;
				int color = palette[row*3 + col];
				g.setColor(color);
				if (row*3 + col == toolSlot) {
					g.fillRect(cellX, cellY, 20, 20);
				} else {
					g.fillRect(cellX + 3, cellY + 3, 14, 14);
					// Masking with 0xfefefe before halving keeps each channel's low bit from
					// spilling into the next: 0xff0000 gives the dark edge 0x7f0000 and the light
					// edge (0xfe0000 + 0xfefefe)/2 = 0xfe7f7f.
					g.setColor((color & 0xfefefe)/2);
					g.fillRect(cellX, cellY + 20 - 3, 20, 3);
					g.fillRect(cellX + 20 - 3, cellY, 3, 20);
					g.setColor(((color & 0xfefefe) + 0xfefefe)/2);
					for (int i = 0; i < 3; i++) {
						g.fillRect(cellX, cellY + i, 20 - i, 1);
						g.fillRect(cellX + i, cellY, 1, 20 - i);
					}
				}
				// Cells 1 and 2 get a white triangle pointing right (slot 1) or left (slot 2).
				if (3*row + col == 1 || 3*row + col == 2) {
					g.setColor(0xffffff);
					for (int i = 0; i < 5; i++) {
						g.fillRect(cellX + (3*row + col == 1 ? 20 - i - 2 : i + 1),
								   cellY + 10 - i, 1, 2*i + 1);
					}
				}
				g.setColor(0);
				// Numbers 1 to 9 match the keys KEY_NUM1..KEY_NUM9, which handleToolSelect maps to
				// slots 0..8.
				drawText(g, Integer.toString(1 + row*3 + col), cellX + 10,
						 cellY + 3 - 3, Graphics.TOP | Graphics.HCENTER, 1);
			}
		}
		int selX = left + toolSlot%3*23;
		int selY = 25 + toolSlot/3*23;
		String[] msg = GameManager.wrapText(getString( 138 + toolSlot),
										  screenWidth - 4, 0);
		int msgWidth = 0;
		for (int i = 0; i < msg.length; i++)
			msgWidth = Math.max(msgWidth, textWidth(msg[i], 0));
		msgWidth += 4;
		int msgX;
		// The box is centred under the selected cell and then kept inside the screen.
		if ((msgX = selX + (20 - msgWidth)/2) < 0) msgX = 0;
		if (msgX + msgWidth > screenWidth) msgX = screenWidth - msgWidth;
		int msgHeight = fontHeight[0]*msg.length + 4;
		int msgTop = selY + 20 + 1;
		g.setColor(0);
		g.drawRect(msgX, msgTop, msgWidth - 1, msgHeight - 1);
		g.setColor(0xffff55);
		g.fillRect(msgX + 1, msgTop + 1, msgWidth - 2, msgHeight - 2);
		// A yellow strip joins the selection frame to the box below it.
		g.drawRect(selX - 1, selY - 1, 21, 21);
		g.fillRect(selX - 1, selY + 20 + 1, 22, 1);
		g.setColor(0);
		g.fillRect(selX - 2, selY - 2, 1, 23);
		g.fillRect(selX - 2, selY - 2, 23, 1);
		g.fillRect(selX + 20 + 1, selY - 2, 1, 23);
		for (int i = 0; i < msg.length; i++)
			drawText(g, msg[i], msgX + 2, msgTop + 2 + fontHeight[0]*i, Graphics.TOP | Graphics.LEFT, 0);
	}

	/**
	 * Draws menu rows 10..14 as an icon column at the right edge, centred vertically, with the
	 * tooltip of the highlighted row.
	 */
	public static final void drawSideToolbar(Graphics g) {
		int col = screenWidth - 20 - 2;
		int visible = 5;
		// Five icons need 5·20 + 4·2 = 108 px; with less height the visible window scrolls to keep
		// menuIndex in view and never starts above row 10.
		if (108 > bottomY) {
			visible = (bottomY - 2 - 20)/22;
			if (sideMenuScroll > menuIndex) sideMenuScroll = menuIndex;
			if (sideMenuScroll + visible <= menuIndex)
				sideMenuScroll = menuIndex - visible + 1;
			if (sideMenuScroll < 10) sideMenuScroll = 10;
		} else sideMenuScroll = 10;
		int rowY = (bottomY - visible*20 - (visible - 1)*2)/2;
		// Green arrows above or below show that rows are hidden in that direction.
		if (sideMenuScroll > 10) {
			int i = rowY - 2 - 1;
			g.setColor(0x39be00);
			fillTriangle(g, col, i, col + 10, i - 10, col + 20, i);
		}
		for (int row = sideMenuScroll; row < sideMenuScroll + visible; row++) {
			drawToolIcon(g, col, rowY, row, row == menuIndex);
			if (row == menuIndex)
				drawTooltip(g, getString( 17 + menuIndex), col, rowY, 20,
							20);
			rowY += 22;
		}
		if (sideMenuScroll + visible < 15) {
			g.setColor(0x39be00);
			fillTriangle(g, col, rowY, col + 10, rowY + 10, col + 20, rowY);
		}
	}

	/**
	 * Draws the enabled tools as a centred icon row at the top, scrolled to keep toolIndex visible
	 * when they do not all fit, with green arrows for hidden tools and a stripe in the selected
	 * line colour under the drawing tool.
	 */
	public static final void drawTopToolbar(Graphics g) {
		int enabled = 0;
		for (int i = 0; i < 9; i++) if (isToolEnabled(i)) enabled++;
		int visible = enabled;
		// When the row is cut, (screenWidth − 22)/22 icons are shown, leaving about one icon slot
		// for the arrows.
		if (enabled*20 + (visible - 1)*2 > screenWidth) {
			visible = (screenWidth - 2 - 20)/22;
			if (toolbarScroll > toolIndex) toolbarScroll = toolIndex;
			// If the selection lies beyond the window, the loop walks back from it counting
			// enabled tools until visible are counted, so the selection becomes the last icon
			// shown.
			if (toolbarScroll + visible <= toolIndex) {
				int tool = toolIndex - 1;
				int count = 1;
				while (tool >= toolbarScroll && count < visible) {
					if (isToolEnabled(tool--)) count++;
				}
				if (count >= visible) toolbarScroll = tool + 1;
			}
		} else {
			toolbarScroll = 0;
		}
		int iconX = (screenWidth - visible*20 - (visible - 1)*2)/2;
		if (toolbarScroll > 0) {
			int arrowX = iconX - 2 - 1;
			g.setColor(0x39be00);
			fillTriangle(g, arrowX - 10, 12, arrowX, 22, arrowX, 2);
		}
		int selectedX = 0;
		int drawn = 0;
		int tool = toolbarScroll;
		while (drawn < visible) {
			if (isToolEnabled(tool)) {
				drawn++;
				if (tool == toolIndex) selectedX = iconX;
				drawToolIcon(g, iconX, 2, tool, tool == toolIndex);
				// The stripe's height comes from iconOffsets[5] and the height of image 54.
				if (tool == 2) {
					g.setColor(palette[toolSlot]);
					g.fillRect(iconX + 3, 12 - iconOffsets[5] + imageHeight( 54 ), 14, 3);
				}
				iconX += 22;
			}
			tool++;
		}
		while (tool < 9 && !isToolEnabled(tool)) tool++;
		// A right arrow appears when an enabled tool follows the last one shown.
		if (tool < 9) {
			g.setColor(0x39be00);
			fillTriangle(g, iconX, 2, iconX + 10, 12, iconX, 22);
		}
		drawTooltip(g, getString( 17 + toolIndex), selectedX, 2, 20, 20);
	}

	/**
	 * Draws text in a yellow box beside the w×h anchor, wrapped to the free width on that side.
	 * Example: with actionTime 100 the box is visible on frames 116 to 149.
	 */
	public static final void drawTooltip(Graphics g, String text, int x, int y, int w, int h) {
		if (actionTime + 15 < frameCounter && actionTime + 50 > frameCounter) {
			// The box goes to the right unless it would cross the screen edge there and the right
			// side is no wider than the left.
			boolean toRight = !(x + w + (textWidth(text, 0) + 4) >= screenWidth &&
								screenWidth - (x + w) <= x);
			String[] txt = GameManager.wrapText(text,
					(toRight ? screenWidth - (x + w) : x) - 4, 0);
			int boxW = 0;
			for (int i = 0; i < txt.length; i++)
				boxW = Math.max(boxW, textWidth(txt[i], 0));
			boxW += 4;
			int boxX;
			if (toRight) boxX = x + (w + 1);
			else boxX = x - (boxW + 1);
			int lineH = fontHeight[0];
			int boxH = txt.length*lineH + 4;
			int boxY;
			// The box's bottom lines up with the anchor's bottom, unless that would start it above
			// the screen, in which case it starts at y 0.
			if ((boxY = y + (h - boxH)) < 0) boxY = 0;
			g.setColor(0);
			g.drawRect(boxX, boxY, boxW - 1, boxH - 1);
			g.setColor(0xffff55);
			g.fillRect(boxX + 1, boxY + 1, boxW - 2, boxH - 2);
			g.setColor(0);
			boxX += 2;
			boxY += 2;
			for (int i = 0; i < txt.length; i++) {
				drawText(g, txt[i], boxX, boxY, Graphics.TOP | Graphics.LEFT, 0);
				boxY += lineH;
			}
		}
	}

	/**
	 * Draws the button background, image 51 when highlighted or 50 otherwise, then icon 52 + tool
	 * placed at the cell centre (x+10, y+10) minus that tool's iconOffsets pair.
	 */
	public static final void drawToolIcon(Graphics g, int x, int y, int tool, boolean hilite) {
		int spriteIdx = hilite ? 51 : 50;
		drawImage(g, spriteIdx, x, y, Graphics.TOP | Graphics.LEFT);
		int y2 = y + 10 - iconOffsets[tool*2 + 1];
		x = x + 10 - iconOffsets[tool*2];
		drawImage(g, 52 + tool, x, y2, Graphics.TOP | Graphics.LEFT);
	}

	// draws parallel copies of a line, shifted sideways from maxOffset down to minOffset pixels
	public static final void drawOffsetLine(Graphics g, int x1, int y1, int x2,
									 int y2, int xOffset, int yOffset, int maxOffset,
									 int minOffset, boolean draw) {
		// The offsets may come in either order; they are sorted so the loop runs from the higher
		// one down.
		if (minOffset > maxOffset) {
			int t = minOffset;
			minOffset = maxOffset;
			maxOffset = t;
		}
		int sx1 = toScreenX(x1, 0) - xOffset;
		int sx2 = toScreenX(x2, 0) - xOffset;
		int sy1 = toScreenY(y1, 0) - yOffset;
		int sy2 = toScreenY(y2, 0) - yOffset;
		int dx = sx2 - sx1, dy = sy2 - sy1;
		int subStep;
		// subStep is the longer screen axis of the line, so i*dy/subStep and -i*dx/subStep move a
		// copy about i pixels sideways; a line of zero screen length draws nothing.
		if ((subStep = Math.max(Math.abs(dx), Math.abs(dy))) > 0) {
			int dX = 0, dY = 0;
			for (int i = maxOffset; i >= minOffset; i--) {
				int ox = i*dy/subStep;
				int oy = -i*dx/subStep;
				// When both offsets change between neighbouring copies, an extra copy with the old
				// x and the new y fills the diagonal gap between them.
				if (i != maxOffset && ox != dX && oy != dY)
					drawClippedLine(g, sx1 + dX, sy1 + oy, sx2 + dX, sy2 + oy);
				// The copy at maxOffset is drawn only when draw is true.
				if (i != maxOffset || draw)
					drawClippedLine(g, sx1 + ox, sy1 + oy, sx2 + ox, sy2 + oy);
				dX = ox;
				dY = oy;
			}
		}
	}

	/**
	 * Skips a line only when both of its ends lie beyond the same clip edge, minimum edges
	 * inclusive and maximum edges exclusive; any other line goes to drawLine and is cut by the
	 * Graphics clip.
	 */
	public static final void drawClippedLine(Graphics g, int x1, int y1,
			int x2, int y2) {
		if ((x1 < clipX1 && x2 < clipX1) ||
				(x1 >= clipX2 && x2 >= clipX2) ||
				(y1 < clipY1 && y2 < clipY1) ||
				(y1 >= clipY2 && y2 >= clipY2)) return;
		g.drawLine(x1, y1, x2, y2);
	}

	// Each shape is a list of points followed by parts: color, kind (0 polyline,
	// 1 filled polygon, 2 arc, 3 filled arc), then point indices, or for arcs the
	// centre point, radius, start angle and extent.
	public static final void drawShape(Graphics graphics, int index0, int index1,
										int shapeIndex) {
		int dx = nodePositions[index1] - nodePositions[index0];
		int dy = nodePositions[index1 + 1] - nodePositions[index0 + 1];
		int len;
		// Coincident nodes give len 0 and nothing is drawn, which also avoids the divisions by len
		// below.
		if ((len = isqrt(dx*dx + dy*dy)) == 0) return;
		// Shape points are world units: dx/len and dy/len form a unit vector, so a point (px, py)
		// lands px units along the segment and py units across it from node index0.
		int[] points = shapeTable[shapeIndex][0];
		int originX = nodePositions[index0] / 10;
		int originY = nodePositions[index0 + 1] / 10;
		int[] dstPoly = new int[points.length];
		// rotate each point onto the segment and project it to the screen
		for (int k = 0; k < dstPoly.length; k += 2) {
			dstPoly[k] = toScreenX(originX + (dx*points[k] - dy*points[k + 1])/len, 0);
			dstPoly[k + 1] = toScreenY(originY + (dy*points[k] + dx*points[k + 1])/len, 0);
		}
		for (int k = 1; k < shapeTable[shapeIndex].length; k++) {
			int[] part = shapeTable[shapeIndex][k];
			graphics.setColor(part[0]);
			switch (part[1]) {
			case 0:
				// Kind 0 joins the listed points in order as an open polyline.
				for (int i = 2; i < part.length - 1; i++)
					graphics.drawLine(dstPoly[part[i]], dstPoly[part[i] + 1],
									  dstPoly[part[i + 1]], dstPoly[part[i + 1] + 1]);
				break;
			case 1: {
				int[] xs = new int[part.length - 2];
				int[] ys = new int[part.length - 2];
				for (int i = 2; i < part.length; i++) {
					xs[i - 2] = dstPoly[part[i]];
					ys[i - 2] = dstPoly[part[i] + 1];
				}
				// Kind 1 is filled through DirectUtils, with the alpha byte set so the colour is
				// fully opaque.
				DirectUtils.getDirectGraphics( graphics )
				.fillPolygon(xs, 0, ys, 0, part.length - 2, part[0] | 0xff000000);
				break;
			}
			case 2:
			case 3: {
				int rotation;
				// Full circles (extent 360) need no rotation; other arcs turn with the segment,
				// the angle from angleOf in 1608-per-turn units being converted to degrees by
				// ·180/804.
				if (part[5] == 360) {
					rotation = part[4];
				} else {
					rotation = angleOf(dx, dy)*180/804;
				}
				int radius = part[3];
				// The arc centre is the listed point rotated like the polygon points; the radius
				// is in world units, and its box is projected to the screen.
				int cx = originX + (dx*points[part[2]] - dy*points[part[2] + 1])/len;
				int cy = originY + (dy*points[part[2]] + dx*points[part[2] + 1])/len;
				if (part[1] == 2) {
					graphics.drawArc(toScreenX(cx - radius, 0), toScreenY(cy - radius, 0),
									 toScreenX(cx + radius, 0) - toScreenX(cx - radius, 0),
									 toScreenY(cy + radius, 0) - toScreenY(cy - radius, 0),
									 part[4] - rotation, part[5]);
					break;
				}
				graphics.fillArc(toScreenX(cx - radius, 0), toScreenY(cy - radius, 0),
								 toScreenX(cx + radius, 0) - toScreenX(cx - radius, 0),
								 toScreenY(cy + radius, 0) - toScreenY(cy - radius, 0),
								 part[4] - rotation, part[5]);
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Returns the chosen type's layer while the drawing tool is active in state 0 or 1 and the
	 * start is not being moved, and the middle layer 0 otherwise.
	 */
	public static final int currentToolDirection() {
		return (screenState != 0 && screenState != 1 || toolIndex != 2 ||
				isPreviewing) ? 0 : toolDirection(toolSlot);
	}

	/**
	 * Type 8 lines belong to the front layer (1), type 6 to the back layer (-1), and all others to
	 * the middle (0).
	 */
	public static final int toolDirection(int lineType) {
		return lineType == 8 ? 1 :
			   (lineType == 6 ? ( -1 ) : 0);
	}

	/**
	 * X uses the screen width as its extent and Y uses bottomY, so vertical centring is measured
	 * on the area above bottomY.
	 */
	public static final int toScreenX(int x, int dir) {
		return toScreenCoord(x, scrollX, screenWidth, dir);
	}

	public static final int toScreenY(int y, int dir) {
		return toScreenCoord(y, scrollY, bottomY, dir);
	}

	public static final int toWorldX(int x, int dir) {
		return toWorldCoord(x, scrollX, screenWidth, dir);
	}

	public static final int toWorldY(int y, int dir) {
		return toWorldCoord(y, scrollY, bottomY, dir);
	}

	public static final void setScrollX(int worldX, int screenX, int dir) {
		scrollX = scrollForCoord(worldX, screenX, screenWidth, dir);
	}

	public static final void setScrollY(int worldY, int screenY, int dir) {
		scrollY = scrollForCoord(worldY, screenY, bottomY, dir);
	}

	/**
	 * screen = floor(world·zoom/32) + extent/2 − scroll·(2+dir)/2, so the back layer moves at half
	 * the scroll and the front at 1.5 times. Subtracting 31 turns Java's truncation into flooring
	 * for negatives: with zoom 16 and world -3, -48 becomes -79, and -79/32 is -2.
	 */
	public static final int toScreenCoord(int worldVal, int scroll, int extent, int dir) {
		int zoomedVal;
		if ((zoomedVal = worldVal*zoomLevel) < 0) zoomedVal -= 31;
		return zoomedVal/32 + extent/2 - scroll*( 2 + dir )/2;
	}

	/**
	 * Inverse of toScreenCoord, rounding up: non-negative values get zoom − 1 added, and
	 * truncating negatives already rounds them up. Example with zoom 16: screen offset 1 gives 32,
	 * then (32 + 15)/16 = 2 world units, and 2 maps back to 1.
	 */
	public static final int toWorldCoord(int screenVal, int scroll, int extent,
								  int dir) {
		int zoomedVal = (scroll*( 2 + dir )/2 + screenVal - extent/2)*32;
		if (zoomedVal >= 0) zoomedVal += zoomLevel - 1;
		return zoomedVal/zoomLevel;
	}

	/**
	 * Solves toScreenCoord(worldVal) = screenVal for the scroll; with dir 0 it is
	 * floor(world·zoom/32) + extent/2 − screenVal.
	 */
	public static final int scrollForCoord(int worldVal, int screenVal,
											int extent, int dir) {
		int zoomedVal;
		if ((zoomedVal = worldVal*zoomLevel) < 0) zoomedVal -= 31;
		return (zoomedVal/32 + extent/2 - screenVal)*2/( 2 + dir );
	}

	/**
	 * Picks the string ids of the two soft-key labels from the state, the pause, the loaded level
	 * and the drawing-tool status.
	 */
	public final static void updateSoftKeys() {
		if (screenState == 1)
			setLabelPair( 2 , 0 );
		else if (screenState == 2) {
			if (isRidePaused) setLabelPair( 22 , -1 );
			else if (isDownloadedTrack) setLabelPair( 22 , 25 );
			else if (userLineCount > 0) setLabelPair( -1 , 25 );
			else setLabelPair( 26 , 25 );
		} else if (screenState == 3) setLabelPair( 2 , 11 );
		else if (screenState == 0) {
			if (toolIndex == 2) {
				if (isPreviewing)
					setLabelPair( 3 , 11 );
				else if (!isDragging && isAtStart())
					setLabelPair( 12 , 11 );
				else if (isDragging)
					setLabelPair( 15 , 11 );
				else setLabelPair( 14 , 11 );
			} else setLabelPair( 17 + toolIndex, 11 );
		}
	}

	public static final void handleInput() {
		if (screenState == 2) handlePlayInput();
		else if (screenState == 1) handleMenuInput();
		else if (screenState == 0) handleDrawInput();
		else if (screenState == 3) handleToolSelect();
	}

	/**
	 * Up and down wrap within rows 10..14, back (-7 or 12345) returns to drawing, and FIRE runs
	 * the selected row.
	 */
	public static final void handleMenuInput() {
		if (pendingAction != 0)
			switch (pendingAction) {
			case Canvas.UP:
				actionTime = frameCounter;
				// UP wraps 10 to 14, as (0 + 4) % 5 + 10 = 14; DOWN wraps 14 back to 10.
				menuIndex = ( (menuIndex - 10 + 15 - 10 - 1)%5 ) + 10;
				break;
			case Canvas.DOWN:
				actionTime = frameCounter;
				menuIndex = ( (menuIndex - 10 + 1)%5 ) + 10;
				break;
			case 12345:
			case -7:
				actionTime = frameCounter;
				screenState = 0;
				break;
			case Canvas.FIRE:
				actionTime = frameCounter;
				int sel = 0;
				switch (menuIndex) {
				case 10:
					nextSceneId = 19;
					break;
				case 11:
					nextSceneId = 20;
					break;
				// Row 13 keeps the current lines as the undo copy, drops all but the level's
				// lines, and puts the cursor at the world origin in drawing mode.
				case 13:
					if (lines.length > 0) savedLines = lines;
					resetToUserLines();
					cursorX = 0;
					cursorY = 0;
					setScrollX( cursorX, screenWidth/2, 0 );
					setScrollY( cursorY, screenHeight/2, 0 );
					isRidePaused = false;
					toolIndex = 2;
					screenState = 0;
					break;
				// Row 14 clears at once when nothing was edited or there are no lines; otherwise
				// it goes to scene 24 first.
				case 14:
					if (isUntouched || lines.length == 0) clearDrawing();
					else nextSceneId = 24;
					break;
				case 12:
					nextSceneId = 21;
				}
			default:
			}
		// The labels are refreshed once the menu has been left.
		if (screenState != 1) updateSoftKeys();
	}

	public static final void handlePlayInput() {
		if (pendingAction != 0)
			switch (pendingAction) {
			// Leaving an unpaused ride returns to drawing: broken lines (9) become type 5 again,
			// the sound stops, and the scroll saved by initLevel comes back.
			case 12345:
			case -7:
				if (!isRidePaused) {
					actionTime = frameCounter;
					screenState = 0;
					toolIndex = 2;
					for (int i = 4; i < lines.length; i += 7)
						if (lines[i] == 9) lines[i] = 5;
					isRidePaused = false;
					stopCurrentSound();
					scrollX = savedScrollX;
					scrollY = savedScrollY;
					needsRedraw = true;
					if (isDownloadedTrack) {
						isDownloadedTrack = false;
						nextSceneId = 47;
					}
				}
				break;
			// FIRE restarts a downloaded track with its breakable lines restored, resumes a paused
			// ride, or pauses a ride when no level is loaded.
			case Canvas.FIRE:
				actionTime = frameCounter;
				if (isDownloadedTrack) {
					for (int i = 4; i < lines.length; i += 7)
						if (lines[i] == 9) lines[i] = 5;
					restartLevel();
				} else if (isRidePaused) {
					restartLevel();
				} else if (userLineCount <= 0) pauseRide(false);
				break;
			default:
			}
		updateSoftKeys();
		// While riding, up and down also zoom.
		if (screenState == 2) adjustZoom();
	}

	public static final void handleDrawInput() {
		int dir = currentToolDirection();
		if (pendingAction != 0) {
			// The lines are copied before the action, and if the action changes the line count the
			// copy becomes savedLines, so undo restores the state before the last such action.
			// Undo swaps the arrays itself, so a second undo brings the change back.
			short[] previousLines = new short[lines.length];
			System.arraycopy(lines, 0, previousLines, 0, lines.length);
			// Key -8 erases under the cursor with any of tools 0..4.
			if (pendingAction == -8) {
				if (toolIndex < 5) eraseHitLines();
			} else switch (pendingAction) {
				// -7 opens the side menu on its first row.
				case -7:
					actionTime = frameCounter;
					screenState = 1;
					isDragging = false;
					menuIndex = 10;
					break;
				case Canvas.FIRE:
					// With the drawing tool, FIRE first ends moving the start, or begins it when
					// the cursor is on the start marker and nothing is being dragged.
					if (toolIndex == 2) {
						if (isPreviewing) {
							isPreviewing = false;
							break;
						}
						if (!isDragging && isAtStart()) {
							isPreviewing = true;
							cursorX = startX;
							cursorY = startY;
							break;
						}
					}
					switch (toolIndex) {
					case 0:
						lines = savedLines;
						updateLayerFlags();
						needsRedraw = true;
						break;
					case 1:
						bendLineChain();
						break;
					case 2: {
						boolean startNew = true;
						// Finishing a drag: the end snaps to a nearby endpoint when there is one,
						// and a finish line (slot 4) is stored left to right.
						if (isDragging) {
							int x = cursorX;
							int y = cursorY;
							int node;
							if ((node = findNearestNode()) >= 0) {
								x = lines[node];
								y = lines[node + 1];
							}
							if (toolSlot == 4 && penX > x)
								addLine(x, y, penX, y, 4);
							else addLine(penX, penY, x, y, toolSlot);
							// A kept ordinary line chains, so the next drag begins at its end; a
							// line that is too short, or a finish line, ends drawing.
							if (!isLongEnough(penX, penY, x, y) || toolSlot == 4)
								startNew = false;
						}
						if (startNew) {
							// Only one type 4 line can exist, so the old one is removed before a
							// new one is started.
							if (toolSlot == 4) {
								int i;
								for (i = 0; i < lines.length && lines[i + 4] != 4; i += 7) {}
								if (i < lines.length) removeLine(i);
							}
							// The new start snaps to a nearby endpoint when findNearestNode finds
							// one.
							int node;
							if ((node = findNearestNode()) < 0) {
								penX = cursorX;
								penY = cursorY;
							} else {
								penX = lines[node];
								penY = lines[node + 1];
							}
							isDragging = true;
							break;
						}
						isDragging = false;
						break;
					}
					case 3:
						eraseHitLines();
						break;
					case 5:
						restartLevel();
						break;
					// Tool 6 copies the rider state into the snapshot arrays, allocated on first
					// use, then moves on to tool 7, which is enabled from then on.
					case 6: {
						int length = nodePositions.length;
						if (snapshotNodes == null) {
							snapshotNodes = new int[length];
							snapshotPrevNodes = new int[length];
						}
						System.arraycopy(nodePositions, 0, snapshotNodes, 0, length);
						System.arraycopy(prevNodePositions, 0, snapshotPrevNodes, 0, length);
						snapshotSnapped = Constraint.snapped;
						snapshotUpsideDown = isUpsideDown;
						cycleTool(1);
						break;
					}
					// Tool 7 drops the snapshot and steps back, landing on tool 6 when the ride is
					// paused.
					case 7:
						snapshotNodes = null;
						snapshotPrevNodes = null;
						cycleTool(-1);
						break;
					// Tool 8 abandons the paused ride: broken lines return to type 5 and the
					// drawing tool is selected.
					case 8:
						for (int i = 4; i < lines.length; i += 7)
							if (lines[i] == 9) lines[i] = 5;
						isRidePaused = false;
						toolIndex = 2;
						needsRedraw = true;
						break;
					default:
						break;
					}
					break;
				case Canvas.KEY_POUND:
					cycleTool(1);
					break;
				case Canvas.KEY_STAR:
					cycleTool(-1);
					break;
				case Canvas.KEY_NUM0:
					restartLevel();
					break;
				case 12345:
					lines = savedLines;
					updateLayerFlags();
					needsRedraw = true;
					break;
				default:
					break;
			}
			if (previousLines.length != lines.length)
				savedLines = previousLines;
		}
		// If the action changed the drawing layer, the cursor is converted so it stays on the same
		// screen pixel in the new layer.
		if (dir != currentToolDirection()) {
			cursorX = toWorldX(toScreenX(cursorX, dir), currentToolDirection());
			cursorY = toWorldY(toScreenY(cursorY, dir), currentToolDirection());
			needsRedraw = true;
		}
		// With the zoom tool, keys change the zoom instead of moving the cursor.
		if (toolIndex == 4) {
			adjustZoom();
			updateSoftKeys();
			return;
		}
		if (toolIndex < 5) {
			int key;
			if ((key = heldAction) == 0) key = pendingAction;
			// The step is a screen distance converted to world units, growing with
			// GameScreen.keyHoldTicks up to 30 px, so held keys speed up.
			int step = toWorldX(Math.min(30, 1 + GameScreen.keyHoldTicks), 0) -
					   toWorldX(0, 0);
			// Keys 1, 3, 7 and 9 move diagonally. The cursor is clamped to ±11584 on each
			// axis.
			if (key == Canvas.LEFT || key == Canvas.KEY_NUM1 || key == Canvas.KEY_NUM7)
				cursorX = Math.max(-11584, cursorX - step);
			// With the ±11584 bound, coordinates fit in a short and the squared distance of two
			// points is at most 2·23168² = 1,073,512,448, below the int limit used by
			// isLongEnough.
			if (key == Canvas.RIGHT || key == Canvas.KEY_NUM3 || key == Canvas.KEY_NUM9)
				cursorX = Math.min(11584, cursorX + step);
			if (key == Canvas.UP || key == Canvas.KEY_NUM1 || key == Canvas.KEY_NUM3)
				cursorY = Math.max(-11584, cursorY - step);
			if (key == Canvas.DOWN || key == Canvas.KEY_NUM7 || key == Canvas.KEY_NUM9)
				cursorY = Math.min(11584, cursorY + step);
			// A finish line is horizontal: while one is dragged, the cursor stays at the pen's y.
			if (toolIndex == 2 && toolSlot == 4 && isDragging)
				cursorY = penY;
			// While the start is being moved it follows the cursor.
			if (isPreviewing) {
				isUntouched = false;
				startX = cursorX;
				startY = cursorY;
			}
		}
		updateSoftKeys();
	}

	/**
	 * Palette input. Slot 4 (finish line) cannot be confirmed while a level is loaded, so the
	 * palette stays open when it is selected.
	 */
	public static final void handleToolSelect() {
		int dir = currentToolDirection();
		if (pendingAction != 0) {
			// Keys 1..9 pick slots 0..8 directly.
			if (typedKey >= Canvas.KEY_NUM1 && typedKey <= Canvas.KEY_NUM9) {
				toolSlot = typedKey - Canvas.KEY_NUM1;
				if (toolSlot != 4 || userLineCount <= 0)
					screenState = 0;
			} else {
				switch (pendingAction) {
				case -7:
				case 12345:
					// Back turns a disallowed slot 4 into slot 0 and opens the side menu.
					if (toolSlot == 4 && userLineCount > 0)
						toolSlot = 0;
					actionTime = frameCounter;
					screenState = 1;
					isDragging = false;
					menuIndex = 10;
					break;
				case Canvas.FIRE:
					if (toolSlot == 4 && userLineCount > 0) break;
					screenState = 0;
					break;
				// The arrow keys move within the 3×3 grid without wrapping.
				case Canvas.UP:
					actionTime = frameCounter;
					if (toolSlot >= 3) toolSlot -= 3;
					break;
				case Canvas.DOWN:
					actionTime = frameCounter;
					if (toolSlot < 6) toolSlot += 3;
					break;
				case Canvas.RIGHT:
					actionTime = frameCounter;
					if (toolSlot%3 < 2) toolSlot++;
					break;
				case Canvas.LEFT:
					actionTime = frameCounter;
					if (toolSlot%3 > 0) toolSlot--;
					break;
				case Canvas.KEY_STAR:
					screenState = 0;
					cycleTool(-1);
					break;
				case Canvas.KEY_POUND:
					screenState = 0;
					cycleTool(1);
					break;
				case Canvas.KEY_NUM0:
					restartLevel();
					break;
				default:
					break;
				}
			}
		}
		if (dir != currentToolDirection()) {
			cursorX = toWorldX(toScreenX(cursorX, dir), currentToolDirection());
			cursorY = toWorldY(toScreenY(cursorY, dir), currentToolDirection());
			needsRedraw = true;
		}
		updateSoftKeys();
	}

	public static final void adjustZoom() {
		int key;
		if ((key = heldAction) == 0) key = pendingAction;
		if (key != 0) {
			int newZoom = zoomLevel;
			// FIRE while drawing steps the zoom by two within 1..31: (z + 1) % 31 + 1 turns 5 into
			// 7, 30 into 1 and 32 into 3. Up and down then override it with ±1 within 1..32.
			if (screenState == 0 && pendingAction == Canvas.FIRE)
				newZoom = (zoomLevel + 1)%31 + 1;
			switch (key) {
			case Canvas.UP:
				newZoom = Math.min(32, zoomLevel + 1);
				break;
			case Canvas.DOWN:
				newZoom = Math.max(1, zoomLevel - 1);
				break;
			default:
				break;
			}
			// Only an actual change rescrolls and repaints.
			if (zoomLevel != newZoom) {
				// keep the followed point at the same place on screen
				int pinX = screenState == 2 ? nodePositions[8] / 10 : cursorX;
				int pinY = screenState == 2 ? nodePositions[9] / 10 : cursorY;
				int screenX = toScreenX(pinX, 0);
				int screenY = toScreenY(pinY, 0);
				zoomLevel = newZoom;
				setScrollX(pinX, screenX, 0);
				setScrollY(pinY, screenY, 0);
				needsRedraw = true;
			}
		}
	}

	/**
	 * Steps toolIndex by requiredTool (±1), wrapping over 0..8 and skipping disabled tools;
	 * landing on the drawing tool opens the palette. Any drag in progress is dropped.
	 */
	public static final void cycleTool(int requiredTool) {
		isDragging = false;
		playSound(0);
		actionTime = frameCounter;
		while(true) {
		    toolIndex += requiredTool;
			if (toolIndex < 0) toolIndex = 8;
			if (toolIndex >= 9) toolIndex = 0;
			if (isToolEnabled( toolIndex)) break;
		} if (toolIndex == 2) screenState = 3;
	}

	public static final boolean isToolEnabled(int toolIndex) {
		// Tool 6 is available only while the ride is paused with no snapshot, tool 7 only with a
		// snapshot, tool 8 only while the ride is paused.
		if (toolIndex == 6 && (!isRidePaused || snapshotNodes != null))
			return false;
		if (toolIndex == 7 && snapshotNodes == null) return false;
		if (toolIndex == 8 && !isRidePaused) return false;
		return true;
	}

	/**
	 * True when the points are at least 10 units apart, comparing squares: (6, 8) gives 36 + 64 =
	 * 100 and passes.
	 */
	public static final boolean isLongEnough(int x1, int y1, int x2, int y2) {
		return (x2 - x1)*(x2 - x1) + (y2 - y1)*(y2 - y1) >= 100;
	}

	public static final void addLine(int x1, int y1, int x2, int y2,
									  int material) {
		// A line is added only if it is at least 10 units long, is not an exact copy of a line
		// with the same ends, direction and type, and is not a second type 4 line.
		if (!isLongEnough(x1, y1, x2, y2)) return;
		int i = 0;
		while (i < lines.length) {
			if (!(lines[i] == x1 && lines[i + 1] == y1 && lines[i + 2] == x2 &&
					lines[i + 3] == y2 && lines[i + 4] == material)) i += 7;
			else break;
		}
		if (i < lines.length) return;
		if (material == 4) {
			i = 4;
			while (i < lines.length && lines[i] != 4) i += 7;
			if (i < lines.length) return;
		} if (lines.length == 0) {
			// The first line of an empty array moves the start 50 units above that line's start
			// point.
			startX = x1;
			startY = y1 - 50;
		} needsRedraw = true;
		// The layer flags are only ever raised here; removals recompute them in updateLayerFlags.
		if (!hasBackLines && toolDirection(material) ==  -1)
			hasBackLines = true;
		if (!hasFrontLines && toolDirection(material) == 1)
			hasFrontLines = true;
		// The length is stored as the integer square root; end flags start at 0 and are set by
		// updateLineJoints.
		short[] linevalues = new short[] {
			(short) x1, (short) y1, (short) x2, (short) y2,
			(short) material, (short) isqrt((x2 - x1)*(x2 - x1) + (y2 - y1)*(y2 - y1)), 0
		};
		lines = concatShorts(lines, linevalues);
		// Only solid lines take part in joints.
		if (material <= 4) {
			updateLineJoints(x1, y1);
			updateLineJoints(x2, y2);
		} isUntouched = false;
	}

	// Recomputes the end flags (1: start point, 2: end point) of the lines
	// that meet at (x, y).
	public static final void updateLineJoints(int x, int y) {
		// The first matching line clears the flags for this point on itself and on every later
		// line at the point. A pair is then flagged when their directions away from the point form
		// an obtuse angle, one line ends where the other starts, and a positive cross term picks
		// one bending side; solveConstraints lets contact reach 20 units past flagged ends.
		boolean first = true;
		for (int i = 0; i < lines.length; i += 7) {
			if (lines[i + 4] > 4 ||
					(lines[i] != x || lines[i + 1] != y) &&
					(lines[i + 2] != x || lines[i + 3] != y)) continue;
			boolean iStarts = lines[i] == x && lines[i + 1] == y;
			int fromX = lines[i + 2] - lines[i];
			int fromY = lines[i + 3] - lines[i + 1];
			if (!iStarts) {
				fromX = -fromX;
				fromY = -fromY;
			}
			if (first) lines[i + 6] &= ~(iStarts ? 1 : 2);
			for (int j = i + 7; j < lines.length; j += 7) {
				if (lines[j + 4] > 4 ||
						(lines[j] != x || lines[j + 1] != y) &&
						(lines[j + 2] != x || lines[j + 3] != y)) continue;
				boolean jStarts = lines[j] == x && lines[j + 1] == y;
				int toX = lines[j + 2] - lines[j];
				int toY = lines[j + 3] - lines[j + 1];
				if (!jStarts) {
					toX = -toX;
					toY = -toY;
				}
				if (first) lines[j + 6] &= ~(jStarts ? 1 : 2);
				if (fromX*toX + fromY*toY < 0 &&
						(lines[i + 2] - lines[i])*(lines[j + 2] - lines[j]) +
						(lines[i + 3] - lines[i + 1])*(lines[j + 3] -
													   lines[j + 1]) >= 0 &&
						(lines[i + 3] - lines[i + 1])*toX -
						(lines[i + 2] - lines[i])*toY > 0) {
					lines[i + 6] |= iStarts ? 1 : 2;
					lines[j + 6] |= jStarts ? 1 : 2;
				}
			}
			first = false;
		}
	}

	/**
	 * Cuts the 7 shorts at linePos, which must be the start of a line, recomputes the joints at
	 * both old ends of a solid line, and refreshes the layer flags.
	 */
	public static final void removeLine(int linePos) {
		needsRedraw = true;
		short[] oldLines = lines;
		lines = new short[oldLines.length - 7];
		System.arraycopy(oldLines, 0, lines, 0, linePos);
		System.arraycopy(oldLines, linePos + 7, lines, linePos,
		                 lines.length - linePos);
		if (oldLines[linePos + 4] <= 4) {
			updateLineJoints(oldLines[linePos], oldLines[linePos + 1]);
			updateLineJoints(oldLines[linePos + 2], oldLines[linePos + 3]);
		} updateLayerFlags();
	}

	/**
	 * Scans the type slots for any type 6 (back) and any type 8 (front) line.
	 */
	public static final void updateLayerFlags() {
		int j = 4;
		for(;j<lines.length;j+=7)
			if (lines[j] == 6) break;
		hasBackLines = j < lines.length;
		for(j=4;j<lines.length;j+=7)
			if (lines[j] == 8) break;
		hasFrontLines = j < lines.length;
	}

	/**
	 * True when the drawing tool is active, lines exist, no level is loaded, and the cursor's
	 * screen position is within half the start-marker image of the start point on both axes.
	 */
	public static final boolean isAtStart() {
		int dir = currentToolDirection();
		return lines.length > 0 && userLineCount <= 0 &&
			   toolIndex == 2 && Math.abs(toScreenX(startX, 0) - toScreenX(cursorX,
					   dir)) < imageWidth( 67 )/2 &&
			   Math.abs(toScreenY(startY, 0) - toScreenY(cursorY,
								dir)) < imageHeight( 67 )/2;
	}

	/**
	 * Returns the offset of the x of a line endpoint in the cursor's layer within 4 px of the
	 * cursor, or -1; it searches only in drawing mode with the drawing tool.
	 */
	public static final int findNearestNode() {
		if (screenState == 0 && toolIndex == 2 && lines.length > 0) {
			int dir = currentToolDirection();
			// Candidates must lie strictly inside a box 5 px either side of the cursor.
			int x0 = toWorldX(toScreenX(cursorX, dir) - 4 - 1, dir);
			int x1 = toWorldX(toScreenX(cursorX, dir) + 4 + 1, dir);
			int y0 = toWorldY(toScreenY(cursorY, dir) - 4 - 1, dir);
			int y1 = toWorldY(toScreenY(cursorY, dir) + 4 + 1, dir);
			int minIdx = 0;
			// The search starts from the first line's start point, which can be far away; the
			// final 4 px test then rejects it.
			int minDist = (lines[0] - cursorX)*(lines[0] - cursorX) +
						  (lines[1] - cursorY)*(lines[1] - cursorY);
			for (int n = 0; n < nearbyLines.length; n++)
				for (int j = 0; j <= 2; j += 2) {
					int i = nearbyLines[n] + j;
					if (lines[i] <= x0 || lines[i] >= x1 ||
							lines[i + 1] <= y0 || lines[i + 1] >= y1 ||
							toolDirection(lines[i - j + 4]) != dir) continue;
					int dd = (lines[i] - cursorX)*(lines[i] - cursorX) +
							 (lines[i + 1] - cursorY)*(lines[i + 1] - cursorY);
					if (minDist > dd) {
						minDist = dd;
						minIdx = i;
					}
				} int lx = toScreenX(lines[minIdx], dir) - toScreenX(cursorX, dir);
			int ly = toScreenY(lines[minIdx + 1], dir) -
					 toScreenY(cursorY, dir);
			// The pixel distance must be below 4: lx 3 and ly 2 give 13 and pass, while lx 4 and
			// ly 0 give 16 and fail.
			if (lx*lx + ly*ly >= 16) return -1;
			// While a finish line is dragged, only endpoints on the same screen row can snap.
			if (toolSlot == 4 && isDragging && ly != 0) return -1;
			return minIdx;
		}
		return -1;
	}

	/**
	 * Removes every line after the level's part that passes within 4 px of the cursor, measured in
	 * each line's own layer, shifting later lines down in place. It then shrinks the array once
	 * and repairs the joints and layer flags.
	 */
	public static final void eraseHitLines() {
		isDragging = false;
		int length = lines.length;
		int reach = toWorldX(4, 0) - toWorldX(0, 0);
		pendingPoints = new int[0];
		// Walking backwards keeps the offsets not yet visited valid when later lines are shifted
		// down.
		for (int i = length - 7; i >= userLineCount; i -= 7) {
			int dir = toolDirection( lines [ i + 4 ] );
			int iX = cursorX, iY = cursorY;
			if (dir != 0) {
				iX = toWorldX(toScreenX(cursorX, 0), dir);
				iY = toWorldY(toScreenY(cursorY, 0), dir);
			}
			int across;
			int along;
			// across is the cross product and along the dot product, both scaled by the length, so
			// the cursor must be within reach of the line sideways and between reach before its
			// start and reach past its end.
			if ((across = (iX - lines[i])*(lines[i + 3] - lines[i + 1]) -
					(iY - lines[i + 1])*(lines[i + 2] - lines[i])) >= -reach*lines[i + 5] &&
					across <= reach*lines[i + 5] &&
					(along = (iX - lines[i])*(lines[i + 2] - lines[i]) +
					(iY - lines[i + 1])*(lines[i + 3] - lines[i + 1])) > -reach*lines[i + 5] &&
					along < (lines[i + 5] + reach)*lines[i + 5]) {
				// The ends of removed solid lines are remembered for joint repair.
				if (lines [ i + 4 ] <= 4) {
					addPendingPoint(lines[i], lines[i + 1]);
					addPendingPoint(lines[i + 2], lines[i + 3]);
				}
				length -= 7;
				for (int j = i; j < length; j++)
					lines [ j ] = lines [ j + 7 ];
			}
		}
		if (length < lines.length) {
			needsRedraw = true;
			isUntouched = false;
			short[] oldLines = lines;
			lines = new short[length];
			System.arraycopy(oldLines, 0, lines, 0, length);
			for (int i = 0; i < pendingPoints.length; i += 2)
				updateLineJoints(pendingPoints[i], pendingPoints[i + 1]);
			pendingPoints = null;
			updateLayerFlags();
		}
	}

	/**
	 * Appends (x, y) to pendingPoints unless that pair is already there.
	 */
	public static final void addPendingPoint(int x, int y) {
		int i = 0;
		for (; i < pendingPoints.length; i += 2) {
			if (x != pendingPoints [ i ] || y != pendingPoints [ i + 1 ]) continue;
			break;
		} if (i >= pendingPoints.length) pendingPoints = concatInts( pendingPoints , new int[] { x , y } );
	}

	// Finds the drawn line under the cursor, follows the chain of lines joined
	// to it and replaces the lines by curves with matching end angles.
	public static final void bendLineChain() {
		isDragging = false;
		int length = lines.length;
		// The closest line within 4 px is picked; dist is the larger of the sideways distance and
		// the distance beyond either end.
		int bestDist = toWorldX(4, 0) - toWorldX(0, 0);
		int best = -1;
		for (int i = length - 7; i >= 0; i -= 7) {
			int dir = toolDirection(lines[i + 4]);
			int iX = cursorX, iY = cursorY;
			if (dir != 0) {
				iX = toWorldX(toScreenX(cursorX, 0), dir);
				iY = toWorldY(toScreenY(cursorY, 0), dir);
			}
			int across = Math.abs((iX - lines[i])*(lines[i + 3] - lines[i + 1]) -
					(iY - lines[i + 1])*(lines[i + 2] - lines[i]))/lines[i + 5];
			int along = ((iX - lines[i])*(lines[i + 2] - lines[i]) +
					(iY - lines[i + 1])*(lines[i + 3] - lines[i + 1]))/lines[i + 5];
			int dist;
			if ((dist = Math.max(across, Math.max(-along, along - lines[i + 5]))) < bestDist) {
				bestDist = dist;
				best = i;
			}
		}
		if (best >= 0) {
			int dir = toolDirection(lines[best + 4]);
			// The chain grows forward through the first line of the same layer that starts where
			// the chain's last line ends, and stops when that line is already in the chain.
			int[] chain = { best };
			boolean grown = true;
			while (grown) {
				grown = false;
				short px = lines[chain[chain.length - 1] + 2];
				short py = lines[chain[chain.length - 1] + 3];
				int j;
				for (j = 0; j < lines.length && (px != lines[j] || py != lines[j + 1] ||
						dir != toolDirection(lines[j + 4])); j += 7) {}
				if (j < lines.length) {
					int k;
					for (k = 0; k < chain.length && chain[k] != j; k++) {}
					if (k >= chain.length) {
						chain = appendInt(chain, j);
						grown = true;
					}
				}
			}
			// Then it grows backward through lines ending where the chain's first line starts,
			// prepending them.
			grown = true;
			while (grown) {
				grown = false;
				short fX = lines[chain[0]];
				short fY = lines[chain[0] + 1];
				int j;
				for (j = 0; j < lines.length && (fX != lines[j + 2] || fY != lines[j + 3] ||
						dir != toolDirection(lines[j + 4])); j += 7) {}
				if (j < lines.length) {
					int k;
					for (k = 0; k < chain.length && chain[k] != j; k++) {}
					if (k >= chain.length) {
						int[] orig = chain;
						chain = new int[chain.length + 1];
						System.arraycopy(orig, 0, chain, 1, orig.length);
						chain[0] = j;
						grown = true;
					}
				}
			}
			// A single line is not bent.
			if (chain.length > 1) {
				int lastA = 0;
				for (int i = 0; i < chain.length; i++) {
					int m = chain[i];
					int angle = angleOf(lines[m + 2] - lines[m], lines[m + 3] - lines[m + 1]);
					int endAngle;
					if (i < chain.length - 1) {
						int next = chain[i + 1];
						int nextAngle = angleOf(lines[next + 2] - lines[next], lines[next + 3] - lines[next + 1]);
						// End tangent at each joint: the mean of both lines' angles when both may
						// be bent, the next line's angle when only this one may, and its own angle
						// when it may not. Level lines and finish lines are not bent.
						if (m >= userLineCount && lines[m + 4] != 4) {
							if (next >= userLineCount && lines[next + 4] != 4) {
								// The next angle is shifted by a full turn (1608) when needed, so
								// the two differ by at most half a turn (804) before averaging.
								if (nextAngle - angle > 804) nextAngle -= 1608;
								if (nextAngle - angle < -804) nextAngle += 1608;
								endAngle = (angle + nextAngle)/2;
							} else {
								endAngle = nextAngle;
							}
						} else {
							endAngle = angle;
						}
					} else {
						// The last line mirrors the turn at its start: starting at 100 with its
						// own angle 120, it ends at 140.
						endAngle = angle + (angle - lastA);
					}
					// The first line likewise mirrors its end tangent around its own angle to get
					// its start tangent.
					if (i == 0) lastA = angle - (endAngle - angle);
					if (m >= userLineCount && lines[m + 4] != 4) {
						curveLine(m, lastA, endAngle);
						// curveLine removes line m and appends the new pieces at the end, so
						// later chain offsets shift down by 7.
						for (int j = i + 1; j < chain.length; j++)
							if (chain[j] > m) chain[j] -= 7;
					}
					lastA = endAngle;
				}
			}
		}
	}

	// Replaces a line by a curve that leaves its start at startAngle and
	// reaches its end at endAngle, made of short straight pieces.
	public static final void curveLine(int lineOffset, int startAngle, int endAngle) {
		// Ends, tangents, length and type are read before removeLine discards the line.
		short fromX = lines[lineOffset];
		short fromY = lines[lineOffset + 1];
		short toX = lines[lineOffset + 2];
		short toY = lines[lineOffset + 3];
		int startCos = cosOf(startAngle);
		int startSin = sinOf(startAngle);
		int endCos = cosOf(endAngle);
		int endSin = sinOf(endAngle);
		short length = lines[lineOffset + 5];
		// Both tangents are scaled to the line's length, so the bend grows with the line.
		int norm = isqrt(startCos*startCos + startSin*startSin);
		int startDX = startCos*length/norm;
		int startDY = startSin*length/norm;
		int norm2 = isqrt(endCos*endCos + endSin*endSin);
		int endDX = endCos*length/norm2;
		int endDY = endSin*length/norm2;
		short type = lines[lineOffset + 4];
		removeLine(lineOffset);
		int prevX = fromX;
		int prevY = fromY;
		int lx = fromX;
		int ly = fromY;
		int lastAngle = angleOf(startDX, startDY);
		// The parameter crosses a quarter turn in 101 samples (t·804/2/100 runs 0..402), over
		// which sinOf goes from 0 to 256 and cosOf from 256 to 0.
		for (int t = 0; t <= 100; t++) {
			int dx = curveTangent(fromX, toX, startDX, endDX, t*804/2/100);
			int dy = curveTangent(fromY, toY, startDY, endDY, t*804/2/100);
			int ax = angleOf(dx, dy);
			if (dx == 0 && dy == 0)
				ax = lastAngle;
			// lastAngle is shifted by full turns so differences stay within half a turn.
			if (ax - lastAngle > 804)
				lastAngle += 1608;
			if (ax - lastAngle < -804)
				lastAngle -= 1608;
			// A point is taken when the direction has turned at least 16 units (about 3.6°) since
			// the last kept point, and at the end.
			if (t == 100 || (dx != 0 || dy != 0) &&
					Math.abs(ax - lastAngle) >= 16) {
				int nx = curvePoint(fromX, toX, startDX, endDX, t*804/2/100);
				int ny = curvePoint(fromY, toY, startDY, endDY, t*804/2/100);
				// Points closer than 10 units to the pending corner are skipped; at the end a
				// short remainder is merged by joining the previous corner straight to the end
				// point. Pieces go through addLine, which also drops short or duplicate pieces and
				// updates joints.
				if (isLongEnough(lx, ly, nx, ny)) {
					if (prevX != lx || prevY != ly)
						addLine(prevX, prevY, lx, ly, type);
					if (t == 100)
						addLine(lx, ly, nx, ny, type);
					prevX = lx;
					prevY = ly;
					lx = nx;
					ly = ny;
					lastAngle = ax;
				} else if (t == 100) {
					addLine(prevX, prevY, nx, ny, type);
				}
			}
		}
	}

	/**
	 * Blend scaled by 256² (>> 16): at t = 0 (sin 0, cos 256) it returns from, and at t = 402 (sin
	 * 256, cos 0) it returns to; startDelta and endDelta shape the bend between.
	 */
	private static final int curvePoint(int from, int to, int startDelta,
			int endDelta, int t) {
		return from + (startDelta*sinOf(t)*(256 - sinOf(t)) - endDelta*cosOf(t)*(256 - cosOf(t)) +
				(to - from)*sinOf(t)*sinOf(t) >> 16);
	}

	/**
	 * Curve direction at t, scaled back by 256: at t = 0 it equals startDelta and at t = 402
	 * endDelta.
	 */
	private static final int curveTangent(int from, int to, int startDelta,
									   int endDelta, int t) {
		return startDelta*cosOf(t) + endDelta*sinOf(t) +
			   (2*(to - from)*sinOf(t)*cosOf(t) >> 8) >> 8;
	}

	/**
	 * Resumes a paused ride as it is, otherwise resets the rider from the snapshot or the start;
	 * then starts any music, enters state 2 and gathers the contact lines.
	 */
	public final static void restartLevel() {
		stopSound( 3 );
		isDragging = false;
		if (!isRidePaused) {
			if (snapshotNodes == null) {
				messageTimer = -1;
				initLevel();
			} else {
				int length = nodePositions.length;
				System.arraycopy(snapshotNodes, 0, nodePositions, 0, length);
				System.arraycopy(snapshotPrevNodes, 0, prevNodePositions, 0, length);
				Constraint.snapped = snapshotSnapped;
				isUpsideDown = snapshotUpsideDown;
				idleCounter = 0;
				particles = new int [ 0 ];
				debris = new int [ 0 ];
			}
		} else {
			// Capping idleCounter at 29 (0x1d) means the next idle step reaches 30 and restarts
			// sound 3.
			idleCounter = Math.min(idleCounter, 0x1d);
		} if (musicTrack != 0)
			playSoundIfEnabled( 4 + (musicTrack - 1), true);
		isRidePaused = false;
		needsRedraw = true;
		screenState = 2;
		collectContactLines();
	}

	/**
	 * Freezes a running ride, stopping the sound unless keepSound is set. With no level loaded it
	 * also returns to drawing, putting the cursor at the view centre when that lies within the
	 * cursor bounds.
	 */
	public static final void pauseRide(boolean keepSound) {
		if (screenState != 2) return;
		isRidePaused = true;
		idleCounter = Math.min(idleCounter, 0x1d);
		if (!keepSound) stopCurrentSound();
		int gx, gy;
		if (userLineCount <= 0 && !isDownloadedTrack) {
			actionTime = frameCounter;
			screenState = 0;
			toolIndex = 2;
			gx = toWorldX(screenWidth/2, currentToolDirection());
			gy = toWorldY(bottomY/2, currentToolDirection());
			if (gx >= -11584 && gx <= 11584 && gy >= -11584 &&
				gy <= 11584) {
				cursorX = gx;
				cursorY = gy;
			} needsRedraw = true;
		} updateSoftKeys();
	}

	/**
	 * One game step: input first, then physics, then the camera, which runs in every state so the
	 * view also follows the cursor while editing.
	 */
	public final void advanceFrame() {
		// A key left in pendingAction by physics or camera code is replayed as input on the next frame.
		if (pendingKey != 0) pendingAction = pendingKey;
		handleInput();
		int preCursorKey = pendingAction;
		// Physics runs only in play state and only while isRidePaused is false.
		if (screenState == 2 && !isRidePaused) stepPhysics();
		centerCamera();
		if(preCursorKey != pendingAction) pendingKey = pendingAction;
		else pendingKey = 0;
	}

	/**
	 * Scrolls so the followed point (body offsets 8/9 while riding, the cursor otherwise) stays in
	 * the middle third of the view while riding and the middle six eighths otherwise, then updates
	 * the viewport. Example with width 240 while riding: x is kept within 80..160.
	 */
	public static final void centerCamera() {
		int divisor;
		divisor = screenState == 2 ? 3 : 8;
		int dpx = screenState == 2 ? nodePositions[8] / 10 : cursorX;
		int dpy = screenState == 2 ? nodePositions[9] / 10 : cursorY;
		int dir = currentToolDirection();
		if (toScreenX(dpx, dir) < screenWidth/divisor) {
			setScrollX( dpx , screenWidth/divisor , dir );
		} else if (toScreenX(dpx, dir) > screenWidth*(divisor - 1)/divisor) {
			setScrollX( dpx , screenWidth*(divisor - 1)/divisor , dir );
		} int top = bottomY/divisor;
		// In drawing mode the top margin is at least 23 px, below the top toolbar icons drawn from
		// y 2 to 22.
		if (screenState == 0) top = Math.max(top, 23);
		if (toScreenY(dpy, dir) < top) {
			setScrollY( dpy , top, dir );
		} else if (toScreenY(dpy, dir) > bottomY*(divisor - 1)/divisor)
			setScrollY( dpy , bottomY*(divisor - 1)/divisor , dir );
		updateViewport();
	}

	// Moves the camera and redraws the strips of the back buffer that came into view.
	public static final void updateViewport() {
		int prevWorldX = cameraWorldX;
		cameraWorldX = ( -toScreenX(0, 0) );
		int prevWorldY = cameraWorldY;
		cameraWorldY = ( -toScreenY(0, 0) );
		// Nearby lines are rebuilt whenever the camera moved or a redraw was requested.
		if (needsRedraw || (prevWorldX != cameraWorldX || prevWorldY != cameraWorldY))
			collectNearbyLines();
		// a full redraw marks the whole screen as newly exposed
		if (needsRedraw || (Math.abs(prevWorldX - cameraWorldX) >= screenWidth ||
							Math.abs(prevWorldY - cameraWorldY) >= screenHeight)) {
			// Treating the old camera as one screen to the right exposes the whole screen as a
			// single left strip of full width and height.
			prevWorldX = cameraWorldX + screenWidth;
			prevWorldY = cameraWorldY;
		}
		needsRedraw = false;
		// rowY and rowH are the vertical overlap of the old and new views; horizontal strips cover
		// only those rows and vertical strips the full width, so corners are not painted twice.
		int rowY = Math.max(prevWorldY, cameraWorldY);
		int rowH = Math.min(prevWorldY, cameraWorldY) + screenHeight - rowY;
		if (prevWorldX > cameraWorldX)
			repaintRegion(cameraWorldX, rowY, prevWorldX - cameraWorldX, rowH);
		if (prevWorldX < cameraWorldX)
			repaintRegion(prevWorldX + screenWidth, rowY, cameraWorldX - prevWorldX, rowH);
		if (prevWorldY > cameraWorldY)
			repaintRegion(cameraWorldX, cameraWorldY, screenWidth, prevWorldY - cameraWorldY);
		if (prevWorldY < cameraWorldY)
			repaintRegion(cameraWorldX, prevWorldY + screenHeight,
								 screenWidth, cameraWorldY - prevWorldY);
	}

	public static final void repaintRegion(int x, int y, int width, int height) {
		renderRegion( x,  y,  width,  height);
	}

	/**
	 * Per step: move effects, integrate, then six rounds of link relaxation and line contacts,
	 * break crossed lines, relax the trailing links, detect flips, drive sounds, advance the
	 * message and test the goal.
	 */
	public static final void stepPhysics() {
		impactLevel = 0;
		updateParticles();
		integrateVerlet();
		onFinishLine = false;
		for (int iteration = 0; iteration < 6; iteration++) {
			for (int i = 0; i < segments.length; i++)
				segments[i].relax();
			solveConstraints(iteration);
		} framesSinceHit++;
		checkSegmentCollisions();
		for (int i = 0; i < tailSegments.length; i++)
			tailSegments[i].relax();
		int bodyVecX = nodePositions[6] - nodePositions[0];
		int bodyVecY = nodePositions[7] - nodePositions[1];
		// The cross product of frame edges 0→6 and 0→2 turns negative when the frame is mirrored,
		// which sets isUpsideDown and snaps the rider.
		if (!isUpsideDown && bodyVecX*(nodePositions[3] - nodePositions[1]) - bodyVecY*(nodePositions[2] - nodePositions[0]) < 0) {
			isUpsideDown = true;
			Constraint.snapped = true;
		}
		// The rider also snaps when the vector from offset 8 to 10 gives a positive cross product
		// with the frame's 0→6 direction.
		if (!Constraint.snapped && bodyVecX*(nodePositions[11] - nodePositions[9]) - bodyVecY*(nodePositions[10] - nodePositions[8]) > 0)
			Constraint.snapped = true;
		// A step with impactLevel 0 counts toward the idle sound; any other value stops it and
		// picks sound 2 above 200 or sound 1 above 100.
		if (impactLevel == 0) {
			idleCounter++;
			if (musicTrack == 0 && idleCounter ==  30 && sceneId != 0)
				playSoundIfEnabled( 3 , true );
		} else {
			idleCounter = 0;
			if (musicTrack == 0) {
				stopSound( 3 );
				if (impactLevel > 200)
					playSound( 2 );
				else if (impactLevel > 100)
					playSound( 1 );
			}
		} if (messageTimer >= 0) messageTimer++;
		checkLevelGoal();
	}

	// Collects the solid lines around the rider's body and, once detached, around the rider.
	public static final void collectContactLines() {
		// Boxes are 2·viewRadius wide with inclusive bounds, and only solid types 0..4 are
		// gathered.
		contactLines = new int [ 0 ];
		focusX = nodePositions[0] / 10;
		focusY = nodePositions[1] / 10;
		int minX = focusX - viewRadius;
		int maxX = focusX + viewRadius;
		int minY = focusY - viewRadius;
		int maxY = focusY + viewRadius;
		int minX2 = 0, maxX2 = 0;
		int minY2 = 0, maxY2 = 0;
		if (Constraint.snapped) {
			focusX2 = nodePositions[8] / 10;
			focusY2 = nodePositions[9] / 10;
			minX2 = focusX2 - viewRadius;
			maxX2 = focusX2 + viewRadius;
			minY2 = focusY2 - viewRadius;
			maxY2 = focusY2 + viewRadius;
		} else {
			focusX2 = focusX;
			focusY2 = focusY;
		}
		for (int i = 0; i < lines.length; i += 7 ) {
			if (lines[i + 4] <= 4 &&
					((lines[i] >= minX || lines[i + 2] >= minX) &&
					 (lines[i] <= maxX || lines[i + 2] <= maxX) &&
					 (lines[i + 1] >= minY || lines[i + 3] >= minY) &&
					 (lines[i + 1] <= maxY || lines[i + 3] <= maxY) ||
					 Constraint.snapped &&
					 (lines[i] >= minX2 || lines[i + 2] >= minX2) &&
					 (lines[i] <= maxX2 || lines[i + 2] <= maxX2) &&
					 (lines[i + 1] >= minY2 || lines[i + 3] >= minY2) &&
					 (lines[i + 1] <= maxY2 || lines[i + 3] <= maxY2)))
				contactLines = appendInt(contactLines, i);
		}
	}

	/**
	 * One contact round: refreshes contactLines when the rider's box (nodes plus 20 units) reaches
	 * its contact box, then pushes each body node that moves into a contact line out along the
	 * normal and applies push and friction. Once snapped, offsets 0..7 and 8..19 form two groups
	 * with their own boxes.
	 */
	public static final void solveConstraints(int iteration) {
		int minX = nodePositions[0];
		int maxX = minX;
		int minY = nodePositions[1];
		int maxY = minY;
		// When snapped only offsets 0..7 form the body box; otherwise all offsets 0..19 do.
		for (int i = 2; i < (Constraint.snapped ? 8 : 20); i += 2) {
			minX = Math.min(minX, nodePositions[i]);
			maxX = Math.max(maxX, nodePositions[i]);
			minY = Math.min(minY, nodePositions[i + 1]);
			maxY = Math.max(maxY, nodePositions[i + 1]);
		}
		// Node coordinates are tenths, so /10 gives units, widened here by 20.
		int bodyLeft = minX/10 - 20;
		int bodyRight = maxX/10 + 20;
		int bodyTop = minY/10 - 20;
		int bodyBottom = maxY/10 + 20;
		if (bodyLeft <= focusX - viewRadius || bodyRight >= focusX + viewRadius ||
				bodyTop <= focusY - viewRadius || bodyBottom >= focusY + viewRadius)
			collectContactLines();
		int headLeft = 0, headRight = 0, headTop = 0, headBottom = 0;
		if (Constraint.snapped) {
			int hMinX = nodePositions[8];
			int hMaxX = hMinX;
			int hMinY = nodePositions[9];
			int hMaxY = hMinY;
			for (int i = 10; i < 20; i += 2) {
				hMinX = Math.min(hMinX, nodePositions[i]);
				hMaxX = Math.max(hMaxX, nodePositions[i]);
				hMinY = Math.min(hMinY, nodePositions[i + 1]);
				hMaxY = Math.max(hMaxY, nodePositions[i + 1]);
			}
			headLeft = hMinX/10 - 20;
			headRight = hMaxX/10 + 20;
			headTop = hMinY/10 - 20;
			headBottom = hMaxY/10 + 20;
			if (headLeft <= focusX2 - viewRadius || headRight >= focusX2 + viewRadius ||
					headTop <= focusY2 - viewRadius || headBottom >= focusY2 + viewRadius)
				collectContactLines();
		}
		for (int k = 0; k < contactLines.length; k++) {
			int idx = contactLines[k];
			short fromX = lines[idx];
			short fromY = lines[idx + 1];
			short toX = lines[idx + 2];
			short toY = lines[idx + 3];
			int first = 0;
			int last = 20;
			// If the line misses the body box, that box's nodes are skipped: first becomes 8 when
			// snapped, leaving the other group, or 20, leaving none.
			if (bodyRight < fromX && bodyRight < toX || bodyLeft > fromX && bodyLeft > toX ||
					bodyBottom < fromY && bodyBottom < toY || bodyTop > fromY && bodyTop > toY) {
				if (Constraint.snapped) first = 8;
				else first = 20;
			}
			// If the line misses the second group's box, last becomes 8.
			if (Constraint.snapped && (headRight < fromX && headRight < toX ||
					headLeft > fromX && headLeft > toX || headBottom < fromY && headBottom < toY ||
					headTop > fromY && headTop > toY))
				last = 8;
			if (first < last) {
				int lineDX = toX - fromX;
				int lineDY = toY - fromY;
				short type = lines[idx + 4];
				short length = lines[idx + 5];
				for (int i = first; i < last; i += 2) {
					int pointX = nodePositions[i];
					int pointY = nodePositions[i + 1];
					// only points moving towards the solid side of the line
					if (lineDY*(pointX - prevNodePositions[i]) - lineDX*(pointY - prevNodePositions[i + 1]) < 0) {
						// relX and relY are tenths from the line start; penetration, the cross
						// product, is negative behind the line, and contacts deeper than 20 units
						// (-200·length) are ignored.
						int relX = pointX - fromX*10;
						int relY = pointY - fromY*10;
						int penetration;
						// The projection along the line must lie within its ends, extended by 20
						// units at ends flagged by updateLineJoints; long arithmetic keeps the
						// products from overflowing.
						if ((penetration = relX*lineDY - relY*lineDX) < 0 && penetration > -200*length
								&& (long) relX*lineDX + relY*lineDY >= ((lines[idx + 6] & 1) == 0 ? 0 : -200*length)
								&& (long) relX*lineDX + relY*lineDY
								<= 10L*((long) lineDX*lineDX + lineDY*lineDY + ((lines[idx + 6] & 2) == 0 ? 0 : 20*length))) {
							// The point moves along the unit normal (dy, -dx)/length by the depth
							// penetration/length, hence the division by length².
							int newX = (int) (pointX - (long) penetration*lineDY/((long) lineDX*lineDX + lineDY*lineDY));
							int newY = (int) (pointY + (long) penetration*lineDX/((long) lineDX*lineDX + lineDY*lineDY));
							nodePositions[i] = newX;
							nodePositions[i + 1] = newY;
							if (Constraint.snapped && i >= 8) {
								headLeft = Math.min(headLeft, newX/10 - 20);
								headRight = Math.max(headRight, newX/10 + 20);
								headTop = Math.min(headTop, newY/10 - 20);
								headBottom = Math.max(headBottom, newY/10 + 20);
								if (headLeft <= focusX2 - viewRadius || headRight >= focusX2 + viewRadius ||
										headTop <= focusY2 - viewRadius || headBottom >= focusY2 + viewRadius) {
									collectContactLines();
									// continue with the line after the current one in the new list
									for (k = 0; k < contactLines.length && contactLines[k] <= idx; k++) {}
									// k-- offsets the loop's k++ so the entry just found is
									// visited next; when no entry lies after idx, k stays at the
									// end and the loop stops.
									if (k < contactLines.length)
										k--;
								}
							} else {
								bodyLeft = Math.min(bodyLeft, newX/10 - 20);
								bodyRight = Math.max(bodyRight, newX/10 + 20);
								bodyTop = Math.min(bodyTop, newY/10 - 20);
								bodyBottom = Math.max(bodyBottom, newY/10 + 20);
								if (bodyLeft <= focusX - viewRadius || bodyRight >= focusX + viewRadius ||
										bodyTop <= focusY - viewRadius || bodyBottom >= focusY + viewRadius) {
									collectContactLines();
									for (k = 0; k < contactLines.length && contactLines[k] <= idx; k++) {}
									if (k < contactLines.length)
										k--;
								}
							}
							// On the first round a fast slide, over 4 units per step along the
							// line, spawns a spark moving 2 units per step away from the line.
							if (iteration == 0 && Math.abs(lineDX*(newX - prevNodePositions[i]) +
									lineDY*(newY - prevNodePositions[i + 1])) > 40*length)
								particles = concatInts(particles, new int[] {
									newX/10, newY/10, 2*lineDY/length, -2*lineDX/length, 0 });
							// Once snapped, only the second group's contacts count toward
							// impactLevel.
							if (!Constraint.snapped || i >= 8)
								impactLevel = Math.max(impactLevel, -penetration/length);
							int push = 0;
							// Type 1 adds 0.7 units per step along the line's direction through
							// the previous position, and type 2 the same against it.
							if (type == 1 || type == 2) push = (type == 1 ? 1 : -1) * 70;
							int friction = nodeFriction[i/2];
							// Types 3 and 4 raise friction, capped at 10.
							if (type == 3) friction = Math.min(10, friction + 5);
							if (type == 4) {
								// Only nodes 4..9 (offsets 8..18) resting on a type 4 line set
								// onFinishLine, and only when a level is loaded.
								if (userLineCount > 0 && i >= 8 && i <= 18) onFinishLine = true;
								friction = Math.min(10, friction + 8);
							}
							if (push != 0) {
								prevNodePositions[i] -= lineDX*push/10/length;
								prevNodePositions[i + 1] -= lineDY*push/10/length;
							}
							if (friction > 0) {
								// Friction moves the previous position toward the new one by depth
								// × |direction component| × friction/10 per axis, or onto it when
								// closer, which stops motion on that axis. Example: depth 5 tenths
								// on a horizontal line with friction 8 gives an x step of 5·8/10 =
								// 4 tenths.
								int step = Math.abs((int) ((long) lineDX*penetration*friction/length/10L/length));
								if (prevNodePositions[i] < newX - step) prevNodePositions[i] += step;
								else if (prevNodePositions[i] > newX + step) prevNodePositions[i] -= step;
								else prevNodePositions[i] = newX;
								int step1 = Math.abs((int) ((long) lineDY*penetration*friction/length/10L/length));
								if (prevNodePositions[i + 1] < newY - step1) prevNodePositions[i + 1] += step1;
								else if (prevNodePositions[i + 1] > newY + step1) prevNodePositions[i + 1] -= step1;
								else prevNodePositions[i + 1] = newY;
							}
						}
					}
				}
			}
		}
	}

	// Breaks type 5 lines crossed by a solid segment of the rider into debris.
	public static final void checkSegmentCollisions() {
		int minX = nodePositions[0];
		int maxX = minX;
		int minY = nodePositions[1];
		int maxY = minY;
		for (int i = 2; i < (Constraint.snapped ? 8 : 20); i += 2) {
			minX = Math.min(minX, nodePositions[i]);
			maxX = Math.max(maxX, nodePositions[i]);
			minY = Math.min(minY, nodePositions[i + 1]);
			maxY = Math.max(maxY, nodePositions[i + 1]);
		}
		int bodyLeft = minX/10 - 20;
		int bodyRight = maxX/10 + 20;
		int bodyTop = minY/10 - 20;
		int bodyBottom = maxY/10 + 20;
		int headLeft = 0, headRight = 0, headTop = 0, headBottom = 0;
		if (Constraint.snapped) {
			int hMinX = nodePositions[8];
			int hMaxX = hMinX;
			int hMinY = nodePositions[9];
			int hMaxY = hMinY;
			for (int i = 10; i < 20; i += 2) {
				hMinX = Math.min(hMinX, nodePositions[i]);
				hMaxX = Math.max(hMaxX, nodePositions[i]);
				hMinY = Math.min(hMinY, nodePositions[i + 1]);
				hMaxY = Math.max(hMaxY, nodePositions[i + 1]);
			}
			headLeft = hMinX/10 - 20;
			headRight = hMaxX/10 + 20;
			headTop = hMinY/10 - 20;
			headBottom = hMaxY/10 + 20;
		}
		for (int i = 0; i < lines.length; i += 7) {
			if (lines[i + 4] != 5) continue;
			short fromX = lines[i];
			short fromY = lines[i + 1];
			short toX = lines[i + 2];
			short toY = lines[i + 3];
			int first = 0;
			int last = 20;
			if (bodyRight < fromX && bodyRight < toX || bodyLeft > fromX && bodyLeft > toX ||
					bodyBottom < fromY && bodyBottom < toY || bodyTop > fromY && bodyTop > toY) {
				if (Constraint.snapped) first = 8;
				else first = 20;
			}
			if (Constraint.snapped && (headRight < fromX && headRight < toX ||
					headLeft > fromX && headLeft > toX || headBottom < fromY && headBottom < toY ||
					headTop > fromY && headTop > toY))
				last = 8;
			// Lines outside both boxes are skipped.
			if (first >= last) continue;
			for (int j = 0; j < segments.length && lines[i + 4] == 5; j++) {
				// Only mode 0 links whose two nodes both lie in the tested range are checked
				// against the line.
				if (segments[j].mode != 0 || segments[j].pointA < first || segments[j].pointA >= last ||
						segments[j].pointB < first || segments[j].pointB >= last)
					continue;
				int lineDX = toX - fromX;
				int lineDY = toY - fromY;
				int pa = segments[j].pointA;
				int pb = segments[j].pointB;
				int relX = nodePositions[pa]/10 - fromX;
				int relY = nodePositions[pa + 1]/10 - fromY;
				int segDX = (nodePositions[pb] - nodePositions[pa])/10;
				int segDY = (nodePositions[pb + 1] - nodePositions[pa + 1])/10;
				int denom;
				// Parallel pairs (denom 0) cannot cross.
				if ((denom = lineDX*segDY - lineDY*segDX) == 0) continue;
				int onSegment = lineDX*relY - lineDY*relX;
				int onLine = relX*segDY - relY*segDX;
				// Both cross products must lie between 0 and denom with matching signs, so the
				// crossing falls within both the link and the line.
				if (denom < 0 && onSegment >= 0 && onSegment <= -denom && onLine <= 0 && onLine >= denom
						|| denom > 0 && onSegment <= 0 && onSegment >= -denom && onLine >= 0 && onLine <= denom) {
					lines[i + 4] = 9;
					framesSinceHit = 0;
					needsRedraw = true;
					// hitX and hitY estimate the crossing point from the previous node positions.
					int hitX = (prevNodePositions[pa] - (prevNodePositions[pb] - prevNodePositions[pa])
							*onSegment/denom)/10;
					int hitY = (prevNodePositions[pa + 1] - (prevNodePositions[pb + 1] - prevNodePositions[pa + 1])
							*onSegment/denom)/10;
					int lineAngle = angleOf(lineDX, lineDY);
					short length = lines[i + 5];
					int piece;
					// The line is cut into pieces 10 units plus a random amount long, the last one
					// cut to what remains; each piece flies 10 units per step away from the hit
					// point with a random spin.
					for (int pos = 0; pos < length; pos += piece) {
						piece = Math.min(10 + nextRandom(20), length - pos);
						int px = (fromX*(length - pos) + toX*pos)/length;
						int py = (fromY*(length - pos) + toY*pos)/length;
						int angle = angleOf(px - hitX, py - hitY);
						debris = concatInts(debris, new int[] {
							px,
							py,
							10*cosOf(angle) >> 8,
							10*sinOf(angle) >> 8,
							lineAngle,
							-100 + nextRandom(201),
							piece,
							0
						});
					}
				}
			}
		}
	}

	/**
	 * Succeeds only with a level loaded, the rider on the finish line and not snapped, no message
	 * yet, every body coordinate moving at most 20 tenths (2 units) per step, and no type 5 line
	 * left among the level's lines.
	 */
	public static final void checkLevelGoal() {
		if (userLineCount <= 0 || !onFinishLine || messageTimer >= 0 || Constraint.snapped) return;
		int i = 0;
		while (i < 20 && Math.abs(nodePositions [ i ] - prevNodePositions [ i ]) <=  (20)) {
			i++;
		} if(i < 20) return;
		for (i = 4; i < userLineCount && lines[i] != 5; i += 7);
		if (i >= userLineCount) {
			messageTimer = 0;
			recordBuffer[335 + levelIndex] = 1;
		}
	}

	/**
	 * Body nodes move by full Verlet with gravity. Trailing nodes keep only a tenth of their
	 * velocity plus gravity, and offsets 22/23 get a random offset scaled by half the motion of
	 * offsets 11 and 10 respectively, capped at 60 tenths.
	 */
	public static final void integrateVerlet() {
		for (int i = 0; i < 20; i++) {
			int prev = nodePositions[i];
			nodePositions [ i ] += nodePositions [ i ] - prevNodePositions [ i ] + ( (
									   i % 2 == 0 ? 0 : GRAVITY ) );
			prevNodePositions[i] = prev;
		}
		int jitterX = Math.min(Math.abs(nodePositions [ 11 ] - prevNodePositions [ 11 ] ) / 2, 60);
		int jitterY = Math.min(Math.abs(nodePositions [ 10 ] - prevNodePositions [ 10 ] ) / 2, 60);
		nodePositions [ 22 ] += nextRandom(jitterX * 2) - jitterX;
		nodePositions [ 23 ] += nextRandom(jitterY * 2) - jitterY;
		for (int i = 20; i < nodePositions.length; i++) {
			int prev = nodePositions[i];
			nodePositions [ i ] += ( nodePositions [ i ] - prevNodePositions [ i ] )/10 + (
									   ( i % 2 == 0 ? 0 : GRAVITY ) );
			prevNodePositions[i] = prev;
		}
	}

	public static final void updateParticles() {
		int j = 0;
		for (int i = 0; i < particles.length; i += 5 ) {
			particles [ i ] += particles [ i + 2 ];
			particles [ i + 1 ] += particles [ i + 3 ];
			particles [ i + 4 ]++;
			// j ends just past the last expired entry, and the copy below drops everything before
			// it in one step.
			if ( particles [ i + 4 ] > 6 ) j = i + 5;
		} if (j > 0) {
			int[] oldParticles = particles;
			particles = new int [ oldParticles.length - j ];
			System.arraycopy( oldParticles , j , particles , 0 , particles .length);
		} j = 0;
		for (int i = 0; i < debris.length; i += 8) {
			debris [ i ] += debris [ i + 2 ];
			debris [ i + 1 ] += debris [ i + 3 ];
			// Debris falls one tenth-step faster each step and turns by its spin.
			debris [ i + 3 ]++;
			debris [ i + 4 ] += debris [ i + 5 ];
			debris [ i + 7 ]++;
			if ( debris [ i + 7 ] > 15 ) j = i + 8;
		} if (j > 0) {
			int[] oldDebris = debris;
			debris = new int [ oldDebris.length - j ];
			System.arraycopy( oldDebris , j , debris , 0 , debris .length);
		}
	}

	/**
	 * Keeps only the level's leading lines, rebuilding their joints, and clears the snapshot and
	 * the pause.
	 */
	public static final void resetToUserLines() {
		if (userLineCount > 0) {
			short[] oldLines = new short[userLineCount];
			System.arraycopy(lines, 0, oldLines, 0, oldLines.length);
			lines = oldLines;
			for(int k = 0; k < oldLines.length; k += 7)
				if (oldLines[k + 4] <= 4) {
						updateLineJoints(oldLines[k], oldLines[k + 1]);
						updateLineJoints(oldLines[k + 2], oldLines[k + 3]);
					}
		} else lines = new short[0];
		updateLayerFlags();
		needsRedraw = true;
		snapshotNodes = null;
		snapshotPrevNodes = null;
		isRidePaused = false;
	}

	/**
	 * Returns to drawing with slot 0 and broken lines restored, picks scene 22 when a level was
	 * loaded or 2 otherwise, and forgets the level part by zeroing userLineCount.
	 */
	public static final void clearDrawing() {
		screenState = 0;
		toolSlot = 0;
		for (int i = 4; i < lines.length; i += 7)
			if(lines[i] == 9) lines[i] = 5;
		if (userLineCount > 0) nextSceneId = 22;
		else nextSceneId = 2;
		userLineCount = 0;
		isRidePaused = false;
	}

	/**
	 * Format: the line count as a short; the low bytes, then the high bytes, of all x coordinates
	 * and then all y coordinates, each line's start then end, each byte written as the difference
	 * from the previous one; the type bytes coded the same way, with broken 9 saved as 5; then
	 * startX and startY. Example: x values 100 and 103 give bytes 100 and 3. An IOException is
	 * caught and the write stops.
	 */
	public static final void writeLevel(DataOutputStream dos) {
		try {
			dos.writeShort(lines.length/7);
			for (int k = 0; k <= 8; k += 8) {
				for (int i = 0; i <= 1; i++) {
					byte b = 0;
					for (int j = i; j < lines.length; j += 7) {
						dos.writeByte((lines[j] >> k & 0xff) - b);
						b = (byte)(lines[j] >> k & 0xff);
						dos.writeByte((lines[j + 2] >> k & 0xff) - b);
						b = (byte)(lines[j + 2] >> k & 0xff);
					}
				}
			} byte b = 0;
			for (int i = 4; i < lines.length; i += 7) {
				short newMaterial = lines[i] == 9 ? (short) 5 : lines[i];
				dos.writeByte(newMaterial - b);
				b = (byte)newMaterial;
			} dos.writeShort(startX);
			dos.writeShort(startY);
		} catch (IOException ex) {}
	}

	public static final void loadLevelFromBytes(byte[] data) throws IOException {
		readLevel(new DataInputStream(new ByteArrayInputStream(data)));
	}

	/**
	 * Mirror of writeLevel. Lines go through addLine, so short or duplicate lines are dropped and
	 * the first line of an empty array moves the start. Afterwards the view is set to 1:1, centred
	 * on the lines' bounding box, and the cursor placed on the last line's end.
	 */
	public static final void readLevel(DataInputStream dis) throws IOException {
		short lineCount = dis.readShort();
		resetToUserLines();
		int[] coords = new int[lineCount * 4];
		for (int k = 0; k <= 8; k += 8) {
			for (int i = 0; i <= 1; i++) {
				byte diff = 0;
				for (int j = i; j < coords.length; j += 2) {
					// diff accumulates the deltas modulo 256. Example for x = -5 (0xFFFB): the low
					// pass stores 251, and the high pass adds byte -1 shifted by 8, that is -256,
					// giving -5.
					diff += dis.readByte();
					if (k == 0) coords[j] = diff & 0xff;
					else coords[j] += diff << 8;
				}
			}
		} byte b = 0;
		for (int i = 0; i < coords.length; i += 4) {
			b += dis.readByte();
			addLine(coords[i], coords[i + 1], coords[i + 2], coords[i + 3], b);
		} if (userLineCount <= 0) {
			// The start coordinates are read only when no level is loaded.
			startX = dis.readShort();
			startY = dis.readShort();
		} int x1, x2, y1, y2;
		// This tests the count read from the stream, not the number of lines kept.
		if (lineCount > 0) {
			needsRedraw = true;
			x2 = x1 = lines [ 0 ];
			y2 = y1 = lines [ 1 ];
			for (int i = 0; i < lines.length; i += 7) {
				x1 = Math.min(Math.min(x1, lines [ i ]), lines [ i + 2 ]);
				x2 = Math.max(Math.max(x2, lines [ i ]), lines [ i + 2 ]);
				y1 = Math.min(Math.min(y1, lines [ i + 1 ]), lines [ i + 3 ]);
				y2 = Math.max(Math.max(y2, lines [ i + 1 ]), lines [ i + 3 ]);
			} zoomLevel = 32;
			setScrollX( (x1 + x2) / 2 , screenWidth / 2 , 0 );
			setScrollY( (y1 + y2) / 2 , bottomY / 2 , 0 );
			cursorX = lines [ lines.length - 7 + 2 ];
			cursorY = lines [ lines.length - 7 + 3 ];
		}
	}

	// Sine scaled by 256, for angles where 1608 is a full turn; values are
	// computed with a Taylor series and cached per quarter-turn step.
	public static final int sinOf(int inX) {
		int sign = 1;
		if (inX < 0) {
			inX = -inX;
			sign = -1;
		}
		int a;
		// Reduction: a negative angle flips the sign, angles past a half turn are mirrored with a
		// sign flip, and past a quarter turn folded back, leaving a in 0..402.
		if ((a = inX % 1608) > 804) {
			a = 1608 - a;
			sign *= -1;
		}
		if (a > 402) a = 804 - a;
		if (sineTable == null)
			sineTable = new int [ 403 ];
		// An angle unit is close to 1/256 radian (2π/1608), so a also serves as radians·256; each
		// term multiplies by a²/(n(n−1)) and then >> 16 removes the two extra factors of 256.
		if (a != 0 && sineTable[a] <= 0) {
			int term = a;
			int n = 1;
			int index = a;
			// closer to a quarter turn the cosine series of the complement is used
			if (a > 201) {
				term = 256;
				n = 0;
				a = 402 - a;
			}
			int sum = term;
			// The series ends when a term rounds to 0 or after at most seven terms beyond the
			// first.
			while (term != 0 && n < 15) {
				n += 2;
				term = -term*a*a/n/(n - 1) >> 16;
				sum += term;
			}
			sineTable[index] = sum;
			return sign*sum;
		}
		return sign*sineTable[a];
	}

	/**
	 * cos x = sin(quarter turn − x), a quarter turn being 402.
	 */
	public static final int cosOf(int inX) {
		return sinOf(402 - inX);
	}

	/**
	 * Floor square root, 0 for non-positive input: the guess starts at a power of two near the
	 * root, stopping before power overflows, and Newton steps run until one is 0. Example for 10:
	 * guess 4, step -1 gives 3, then step 0, result 3.
	 */
	public static final int isqrt(int inX) {
		if (inX <= 0) return 0;
		int root = 1;
		for (int power = 1; power < inX && power > 0; power <<= 2)
			root <<= 1;
		int step = 1;
		while (step != 0) {
			step = (inX / root - root) / 2;
			root += step;
		}
		// Newton can stop one too high when inX = root·(root − 1): for 12 the guess 4 gets step (3
		// − 4)/2 = 0, and since 12 = 4·3 the result drops to 3.
		if (inX == root * (root - 1)) root--;
		return root;
	}

	/**
	 * Direction of a vector in 1608-per-turn units; the callers here pass the x component first
	 * and use cosOf of the result for x and sinOf for y. The vector is folded into the first
	 * eighth turn, r and s record how to unfold it, and a zero vector gives 0.
	 */
	public static final int angleOf(int inY, int inX) {
		int r = 0;
		int s = 1;
		if (inX < 0) {
			s = - s;
			inX = - inX;
		} if (inY < 0) {
			r += 804;
			s = - s;
			inY = - inY;
		} if (inX > inY) {
			r += s*804/2;
			s = - s;
			int temp = inY;
			inY = inX;
			inX = temp;
		} if (inY ==  0) return 0;
		int precision = 128;
		int step = 0;
		int eq = 1;
		// Binary search with steps 128, 64, …, 1 for the angle where inY·sin equals inX·cos,
		// accurate to about one unit.
		while (precision != 0 && eq != 0) {
			eq = inY*sinOf(step) - inX*cosOf(step);
			if (eq > 0) step -= precision;
			if (eq < 0) step += precision;
			precision >>= 1;
		} return r + s*step;
	}
}
