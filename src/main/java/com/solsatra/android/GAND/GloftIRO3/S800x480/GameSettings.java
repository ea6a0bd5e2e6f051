/*
 * Turns stored touch events into the game's key presses and releases, one update at a time.
 * pressAt, releaseAt and moveTo only keep the latest point and action. update, on the single
 * instance, runs a pending hold or the queued releases, rebuilds the touch layout when
 * GameScreen.gameMode changes or a relayout is requested, and then passes the stored touch to
 * three testers. These cover 23 buttons with fixed keys, up to 20 regions that fire a key on a
 * press and release inside them, and up to 20 id-sorted targets that track drags, including the
 * stick pad whose direction picks one of eight keys.
 */
package com.solsatra.android.GAND.GloftIRO3.S800x480;

public final class GameSettings {
    /**
     * pressAt, releaseAt and moveTo set these together: pressing is true only after a press,
     * releasing only after a release, and both are false after a drag.
     */
    public static boolean pressing = false, releasing = false;
    /**
     * True while a delayed button press counts down in update. During that time update does
     * nothing else, and isHolding reports it when the button is the left soft key.
     */
    static boolean holdPending = false;
    /**
     * These flags decide which soft-key buttons showPanels places: left is button 12 and right is
     * button 13. They are set through setPanelVisibility, whose first argument is the right one.
     */
    public static boolean leftSoftKeyVisible = false, rightSoftKeyVisible = false;
    private static GameSettings instance;
    /**
     * touchX and touchY hold the latest pointer position, or -9999 when no touch is stored. stickX
     * and stickY hold the knob position that clampStick computes.
     */
    public static int touchX, touchY, stickX, stickY;
    /**
     * Index of the region the last press or drag seen by hitTest landed on, or -1. A release fires
     * a region's key only when it ends on this same region.
     */
    private static int hitIndex;
    private static boolean paused = false;

    /**
     * Receives every key press and release. It is static, so it stays bound to whichever
     * GameScreen created the singleton.
     */
    private static GameScreen gameState;

    /**
     * baseY 315 plus 42 gives lowerBaseY 357, the y that resolveStickKey measures from. resetStick
     * places target 10000 from the same base, at y = 315 - 165 - 20 + 42 = 172 with height 370, so
     * its center is also at y 357.
     */
    private static int baseY = 315;
    // keys sent for each joystick sector, three per quadrant
    private static int[] stickKeys = {54, 57, 56, 56, 55, 52, 52, 49, 50, 50, 51, 54};
    private static int lowerBaseY = baseY + 42;
    /**
     * heldKey is the key the stick drag currently holds down and currentKey is the key resolved
     * this update; -1 means none for both.
     */
    private static int currentKey = -1;
    private static int heldKey = -1;
    /**
     * Starts at -1 and resetStick sets it to 0. The drag code in update runs only at 0, and
     * releaseHeldKey fires a key only when it is not 0.
     */
    private static int stickMode = -1;
    /**
     * Set only through setStickActive, which also clears keyDown when turning the stick off.
     */
    public static boolean joystickActive = false;
    /**
     * fireKey sets keyDown, and releaseKey clears it and sets keyUp.
     */
    public static boolean keyDown = false, keyUp = false;
    // 0 = down, 1 = up, 2 = drag, -1 = none
    private static int touchAction = -1;

    /**
     * Number of filled 5-int records in regions, at most 20. addRegion drops any region past that
     * limit.
     */
    private int regionCount;
    /**
     * This is the mode seen by the previous update. It starts at -1, so the first update always
     * runs the mode-change reset and the layout.
     */
    private int lastMode = -1;
    /**
     * When either override is not -1, update treats the frame as a mode change and sets both back
     * to -1.
     */
    private int modeOverride = -1;
    private int subModeOverride = -1;
    /**
     * True for the update in which the mode changed. Each case in update lays out its controls
     * when this flag or relayoutRequested is set.
     */
    private boolean modeChanged = true;
    /**
     * One flag per button. latchButton sets it, and the next update without a pending hold calls
     * releaseKey for that button's key.
     */
    private boolean[] releaseQueued = new boolean[23];
    /**
     * Lets update skip the 23-entry scan when nothing is queued.
     */
    private boolean hasQueuedRelease = false;
    /**
     * dispatchTouch copies a button's hold delay into holdTimer, and update decrements it once per
     * call, firing when it drops below 0. A delay of 5 therefore fires on the sixth update.
     * holdType 1 fires holdButton's key and holdType 2 fires key 0.
     */
    private int holdTimer = -1;
    private int holdType = 0;
    /**
     * True only around the final touch pass in update. dispatchTouch, hitTest and updateTargets
     * test hits only while it is set. Their calls inside the per-mode cases run while it is false,
     * so there they only advance the flash countdown.
     */
    private boolean dispatching = false;
    /**
     * The per-mode touch follow-up runs only while this is negative. clearTouch sets it to -1, and
     * each update without a mode change decrements it, so the initial 0 turns negative after one
     * update.
     */
    private int touchCooldown = 0;
    /**
     * Set by requestRelayout. The next update then lays out the current mode again without the
     * full reset that a mode change does.
     */
    private boolean relayoutRequested = false;
    // per button: x, y, w, h, key, state, type, hold delay
    private int[][] buttons = {{-1, -1, -1, -1, 48, 0, 0, 0}, {-1, -1, -1, -1, 49, 0, 0, 0}, {-1, -1, -1, -1, 50, 0, 0, 0},
            {-1, -1, -1, -1, 51, 0, 0, 0}, {-1, -1, -1, -1, 52, 0, 0, 0}, {-1, -1, -1, -1, 53, 0, 0, 0},
            {-1, -1, -1, -1, 54, 0, 0, 0}, {-1, -1, -1, -1, 55, 0, 0, 0}, {-1, -1, -1, -1, 56, 0, 0, 0},
            {-1, -1, -1, -1, 57, 0, 0, 0}, {-1, -1, -1, -1, 35, 0, 0, 0}, {-1, -1, -1, -1, 42, 0, 0, 0},
            {-1, -1, -1, -1, -6, 0, 0, 0}, {-1, -1, -1, -1, -7, 0, 0, 0}, {-1, -1, -1, -1, 9999, 0, 0, 0},
            {-1, -1, -1, -1, 9998, 0, 0, 0}, {-1, -1, -1, -1, 9995, 0, 0, 0}, {-1, -1, -1, -1, 9996, 0, 0, 0},
            {-1, -1, -1, -1, 9994, 0, 0, 0}, {-1, -1, -1, -1, 9993, 0, 0, 0}, {-1, -1, -1, -1, 9992, 0, 0, 0},
            {-1, -1, -1, -1, 9991, 0, 0, 0}, {-1, -1, -1, -1, 9990, 0, 0, 0}};
    /**
     * holdFlags bits: 1 clears the touch, 2 sets the button state to holdState, and 4 queues the
     * release. dispatchTouch always arms them as 7, with state 1.
     */
    private int holdButton = -1;
    private int holdState = -1;
    private int holdFlags = 0;
    /**
     * These give a one-frame pressed look. flash sets the timer to 1, and the next dispatchTouch
     * call counts it to 0 and forgets the button. Meanwhile isPressed reports the button as
     * pressed.
     */
    private int flashButton = -1;
    private int flashTimer = 0;
    // per region: x, y, w, h, key
    private int[] regions = new int[100];
    private int scratchCount = 0;
    // per target, sorted by id: id, x, y, w, h, flags (1 = used, 2 = enabled, 4 = touched)
    private int[] targets = new int[120];
    private int targetCount = 0;
    /**
     * The last action updateTargets saw. It lets an update with no touch clear the touched bits
     * once, instead of on every update.
     */
    private int targetAction = -9999;
    /**
     * targetX and targetY keep the last point given to updateTargets, which resolveStickKey reads.
     * dragStartX and dragStartY keep the point where the current drag first hit a target.
     */
    private int targetX = -9999;
    private int dragStartX = -9999;
    private int targetY = -9999;
    private int dragStartY = -9999;
    /**
     * hoverTarget is the slot index of the target under the finger, and releasedTarget is the id
     * of the target a release ended on. updateTargets clears both at the start of each call, so
     * update's per-mode code sees the values left by the previous update's final pass.
     */
    private int hoverTarget = -1;
    private int lastHoverTarget = -1;
    private int releasedTarget = -1;
    /**
     * Distance from dragStartX and dragStartY to the finger, or -9999 when no drag is running.
     * Mode 14's swipe checks read these through GameScreen.touchControls, so any test for a
     * negative delta must rule out -9999 explicitly.
     */
    public int dragDeltaX = -9999;
    public int dragDeltaY = -9999;

    /**
     * Clears only GameScreen's flags. The layout and touch state stay as they are until the next
     * mode change.
     */
    public static void reset() { GameScreen.clearFlags(); }

    /**
     * Creates the instance on the first call. Later calls return that instance and ignore their
     * argument, so gameState keeps the first GameScreen.
     */
    public static GameSettings getInstance(GameScreen game) {
        if (instance == null) instance = new GameSettings(game);
        return instance;
    }

    /**
     * Starts with no stored touch (-9999 coordinates). Buttons, regions and targets are left for
     * the first update's mode-change reset.
     */
    private GameSettings(GameScreen game) {
        int[] insets = {0, 0, 0, 0};
        int[] margins = {0, 0, 0, 0};
        gameState = game;
        touchX = -9999; touchY = -9999;
    }

    /**
     * Places soft-key buttons 12 and 13 from the visibility flags and arms each with a hold delay
     * of 5, or disables the hidden one. setButton ignores enabled buttons, so a soft key that is
     * already shown keeps its old rectangle and only has its hold delay refreshed.
     */
    private void showPanels() {
        if (leftSoftKeyVisible) {
            if (GameScreen.inGameScreen) {
                setButton(12, 0, GameCamera.softLeftY, 108, 80);
                armHold(12);
            } else {
                // Outside the in-game screen, modes 14 and 18 use a 70 by 70 left soft key in the
                // corner at (0, 0) instead of the 108 by 80 one at GameCamera.softLeftY.
                if (GameScreen.gameMode != 14 && GameScreen.gameMode != 18) setButton(12, 0, GameCamera.softLeftY, 108, 80);
                else setButton(12, 0, 0, 70, 70);
                armHold(12);
            }
        } else {
            disableButton(12);
        }
        if (rightSoftKeyVisible) {
            if (GameScreen.inGameScreen) {
                setButton(13, GameCamera.softRightX, GameCamera.softRightY, 108, 80);
                armHold(13);
            } else {
                setButton(13, GameCamera.softRightX, GameCamera.softRightY, 108, 80);
                armHold(13);
            }
        } else {
            disableButton(13);
        }
    }

    /**
     * Forgets the stick keys without releasing them and re-adds target 10000. The target spans x
     * from -65 and y from 172, each 370 wide, so it is centered on (120, 357), the point
     * resolveStickKey measures from. addTarget resets its flags to used and enabled.
     */
    private void resetStick() {
        joystickActive = false;
        currentKey = -1;
        heldKey = -1;
        stickMode = 0;
        addTarget(10000, -65, baseY - 165 - 20 + 42, 370, 370);
    }

    /**
     * Called from update when the hovered target changes or a target is released. With stickMode
     * 0, as resetStick leaves it, nothing fires and only currentKey is cleared. In any other mode,
     * the key for the last target point fires once and its release is queued.
     */
    private void releaseHeldKey() {
        if (joystickActive) {
            if (joystickActive && stickMode != 0 && (currentKey = resolveStickKey()) >= 0) {
                fireKey(currentKey);
                latchButton(currentKey);
            }
            currentKey = -1;
        }
    }

    /**
     * Maps the last target point to a stick key. The offset from (120, 357) is folded into one
     * quadrant so that numer and denom are both non-negative, and the table entry moves from
     * sector to sector+2 as the point turns from one axis toward the next. Points whose folded
     * offsets are both under 22 form the dead zone and give -9999.
     */
    private int resolveStickKey() {
        int denom = targetY - lowerBaseY;
        int numer = targetX - 120;
        int sector = 0;
        // Each branch picks the quadrant's table base and swaps or negates so that numer/denom
        // grows as the point turns from the quadrant's first direction to its last. For a point
        // right of the center at larger y, the two are swapped, so the ratio is dy/dx.
        if (numer < 0 && denom < 0) {
            sector = 6;
            int tmp = -numer;
            numer = -denom;
            denom = tmp;
        } else if (numer < 0) {
            sector = 3;
            numer = -numer;
        } else if (denom < 0) {
            sector = 9;
            denom = -denom;
        } else {
            int tmp = denom;
            denom = numer;
            numer = tmp;
        }
        int key;
        // Dead zone: within 21 pixels of the center on both axes. For example, (135, 370) gives
        // offsets 15 and 13 and returns -9999, which update's drag code presses nothing for.
        if (denom < 22 && numer < 22) {
            key = -9999;
        } else if (denom != 0) {
            // ratio is numer/denom in 8-bit fixed point, and squared is its square scaled by 256.
            // So 54 marks a tangent of about 0.46 (25 degrees) and 1200 about 2.17 (65 degrees).
            // Offset (80, 10) gives numer 10, denom 80, ratio 32 and squared 4, which picks
            // stickKeys[0] = 54. Offset (-50, -50) falls in sector 6 with ratio 256 and squared
            // 256, which picks stickKeys[7] = 49.
            int ratio = (numer << 8) / denom;
            int squared = ratio * ratio >> 8;
            if (squared <= 54) key = stickKeys[sector];
            else if (squared <= 1200) key = stickKeys[sector + 1];
            else key = stickKeys[sector + 2];
        } else {
            // denom 0 with numer at least 22 lies on the axis the ratio grows toward, so the
            // quadrant's last entry is used.
            key = stickKeys[sector + 2];
        }
        return key;
    }

    // queues the release of the button bound to the key for the next update
    private void latchButton(int key) {
        // Only the first button carrying the key is queued, and a key that no button carries
        // queues nothing. Region key 53 matches button 5, and -6 matches button 12.
        for (int btn = 0; btn < 23; btn++) {
            if (buttons[btn][4] == key) {
                hasQueuedRelease = true;
                releaseQueued[btn] = true;
                break;
            }
        }
    }

    /**
     * Tests the touch against the buttons from the highest index down, so the later button wins
     * where two overlap. Once one button handles the touch, inside is false for the rest, and they
     * only get their outside handling. Action -1 only clears hitIndex. The flash countdown
     * advances on every call, whether or not dispatching is set.
     */
    private void dispatchTouch(int x, int y, int action) {
        if (flashTimer > 0) {
            flashTimer--;
            if (flashTimer == 0) flashButton = -1;
        }
        if (dispatching) {
            if (action == -1) {
                hitIndex = -1;
            } else {
                boolean handled = false;
                for (int btn = buttons.length - 1; btn >= 0; btn--) {
                    int type = buttons[btn][6];
                    if (isEnabled(btn)) {
                        boolean inside = !handled && x >= buttons[btn][0] && x <= buttons[btn][0] + buttons[btn][2]
                                && y >= buttons[btn][1] && y <= buttons[btn][1] + buttons[btn][3];
                        switch (type) {
                            case 0:
                                if (inside) {
                                    // A type 0 release inside releases the key and consumes the
                                    // touch through clearTouch. The local action becomes -1 for
                                    // the rest of the loop.
                                    if (action == 1) {
                                        releaseKey(buttons[btn][4]);
                                        buttons[btn][5] = 1;
                                        clearTouch();
                                        action = -1;
                                        handled = true;
                                        continue;
                                    }
                                    // Any other action breaks out of the switch to the handled =
                                    // true below, so the button still blocks the lower ones.
                                    if (action != 2 && action != 0) break;
                                    // A press or drag fires the key only on the first frame, while
                                    // the state is not yet 2. Later drag frames only keep the
                                    // flash and state 2.
                                    if (buttons[btn][5] != 2) fireKey(buttons[btn][4]);
                                    flash(btn);
                                    buttons[btn][5] = 2;
                                    handled = true;
                                    continue;
                                }
                                // Outside the touch, a held type 0 button is released when the
                                // finger slides off it. Every enabled button outside the touch
                                // returns to state 1.
                                if (buttons[btn][5] == 2) releaseKey(buttons[btn][4]);
                                buttons[btn][5] = 1;
                                continue;
                            case 1:
                                // Type 1 fires on release rather than on press. Press and drag
                                // only show it as held.
                                if (inside) {
                                    if (action == 1) {
                                        // With a hold delay, firing moves to update. holdFlags 7
                                        // makes the expiry clear the touch, reset the state to 1
                                        // and queue the release, just as the immediate branch
                                        // below does now.
                                        if (buttons[btn][7] > 0) {
                                            holdPending = true;
                                            holdType = 1;
                                            holdTimer = buttons[btn][7];
                                            holdButton = btn;
                                            holdState = 1;
                                            holdFlags = 7;
                                            handled = true;
                                            continue;
                                        }
                                        fireKey(buttons[btn][4]);
                                        clearTouch();
                                        buttons[btn][5] = 1;
                                        latchButton(buttons[btn][4]);
                                        flash(btn);
                                        handled = true;
                                        continue;
                                    }
                                    if (action != 2 && action != 0) break;
                                    flash(btn);
                                    buttons[btn][5] = 2;
                                    handled = true;
                                    continue;
                                }
                                buttons[btn][5] = 1;
                                continue;
                            case 2:
                                if (inside) {
                                    // Type 2 fires on a drag frame inside it, and clearTouch then
                                    // ends the touch, so one stored drag event fires once. The
                                    // local action is still 2, so it goes on to the pressed look
                                    // below.
                                    if (action == 2) {
                                        if (buttons[btn][7] > 0) {
                                            holdPending = true;
                                            holdType = 1;
                                            holdTimer = buttons[btn][7];
                                            holdButton = btn;
                                            holdState = 1;
                                            holdFlags = 7;
                                        } else {
                                            fireKey(buttons[btn][4]);
                                            clearTouch();
                                            latchButton(buttons[btn][4]);
                                            buttons[btn][5] = 1;
                                        }
                                    }
                                    if (action != 2 && action != 0) break;
                                    flash(btn);
                                    buttons[btn][5] = 2;
                                    handled = true;
                                    continue;
                                }
                                buttons[btn][5] = 1;
                                continue;
                            default:
                                continue;
                        }
                        // Reached only through break, for example on a release over a type 2
                        // button. Nothing fires, but the lower buttons no longer count as touched.
                        handled = true;
                    }
                }
            }
        }
    }

    /**
     * Shorthand for type 1, the fire-on-release kind used by the soft keys.
     */
    private void setButton(int id, int x, int y, int w, int h) {
        setButton(id, x, y, w, h, 1);
    }

    /**
     * Turning the stick off clears keyDown but leaves heldKey and currentKey as they are.
     */
    private static void setStickActive(boolean active) {
        joystickActive = active;
        if (!active) keyDown = false;
    }

    /**
     * The argument order is right, then left: setPanelVisibility(false, true) shows only the left
     * soft key.
     */
    private static void setPanelVisibility(boolean rightVisible, boolean leftVisible) {
        leftSoftKeyVisible = leftVisible;
        rightSoftKeyVisible = rightVisible;
    }

    /**
     * Finds the first region containing the point and acts on the action. A press or drag records
     * the region in hitIndex and selects it, and a release on that same region fires its key and
     * queues the release. Returns the region index, or -1 for no hit, no touch, or a call made
     * while dispatching is false.
     */
    private int hitTest(int x, int y, int action) {
        int index = 0;
        if (!dispatching) {
            index = -1;
        } else {
            // While a menu is active, regions are looked at only if the point is also inside an
            // enabled target, such as the 20000 scroll area. That target's id goes to
            // releasedTarget for press and drag as well as release, and all touched bits are
            // cleared. A target is recorded only while releasedTarget is still negative, so if it
            // already holds an id the call returns -1.
            if (GameScreen.isMenuActive()) {
                boolean released = false;
                for (int t = 0, off = 0; t < targetCount; t++, off += 6) {
                    if (releasedTarget < 0 && (targets[off + 5] & 1) != 0 && (targets[off + 5] & 2) != 0
                            && isInside(x, y, targets[off + 1], targets[off + 2], targets[off + 3], targets[off + 4])) {
                        releasedTarget = targets[off];
                        released = true;
                    }
                    targets[off + 5] &= ~4;
                }
                if (!released) return -1;
            }
            if (action != -1) {
                int off = 0;
                while (true) {
                    if (index >= regionCount) {
                        index = -1;
                        break;
                    }
                    int rx = regions[off];
                    int ry = regions[off + 1];
                    int rw = regions[off + 2];
                    int rh = regions[off + 3];
                    off += 5;
                    // Regions include their left and top edges and exclude the right and bottom
                    // ones, unlike isInside.
                    if (x >= rx && y >= ry && x < rx + rw && y < ry + rh) break;
                    index++;
                }
                if (index >= 0) {
                    switch (action) {
                        case 0:
                        case 2:
                            hitIndex = index;
                            if (GameScreen.inGameScreen) {
                                // On the in-game screen, the hit region's parity goes to
                                // lastScreen: index 0 gives 1, index 1 gives 0 and index 2 gives
                                // 1.
                                if (GameScreen.lastScreen != (index + 1) % 2) GameScreen.lastScreen = (index + 1) % 2;
                                return index;
                            }
                            // Elsewhere the region index becomes the selected item, which is why
                            // the layouts keep one region per hitBoxes entry.
                            GameScreen.selectedItem = index;
                            return index;
                        case 1:
                            // Fires only if the last press or drag that hitTest saw was on this
                            // same region. Otherwise the touch is cleared without firing.
                            if (hitIndex == index) {
                                int rx = regions[index * 5];
                                int ry = regions[index * 5 + 1];
                                int rw = regions[index * 5 + 2];
                                int rh = regions[index * 5 + 3];
                                // Checks again with the stored touch and strict bounds. A release
                                // exactly on a region's left or top edge therefore matches the
                                // region but fires nothing.
                                if (touchX > rx && touchY > ry && touchX < rx + rw && touchY < ry + rh) {
                                    if (GameScreen.inGameScreen) {
                                        GameScreen.lastScreen = (index + 1) % 2;
                                    } else if (GameScreen.gameMode == 11 && index < 5) {
                                        GameScreen.selectedItem = GameScreen.scrollTop + index;
                                    }
                                    fireKey(regions[index * 5 + 4]);
                                    latchButton(regions[index * 5 + 4]);
                                }
                                return index;
                            }
                            clearTouch();
                            return index;
                        default:
                            return index;
                    }
                }
                // No region was hit: drop the remembered press so that a later release fires
                // nothing, and clear the selection except in mode 27.
                if (hitIndex >= 0) hitIndex = index;
                // On the in-game screen with one column, leaving the regions also resets a
                // lastScreen of 0 or 1 to -1.
                if (GameScreen.inGameScreen && GameScreen.columnCount == 1 && (GameScreen.lastScreen == 1 || GameScreen.lastScreen == 0)) {
                    GameScreen.lastScreen = -1;
                }
                if (GameScreen.gameMode != 27) GameScreen.selectedItem = -1;
                return index;
            }
            hitIndex = -1;
            index = -1;
        }
        return index;
    }

    /**
     * Strict on all four edges: a point on the border, such as px == x, counts as outside.
     */
    public static boolean isInside(int px, int py, int x, int y, int w, int h) {
        return px > x && py > y && px < x + w && py < y + h;
    }

    /**
     * Tracks the touch against targets for drags and releases. It does nothing unless dispatching
     * is set and at least one target exists. Each call clears hoverTarget and releasedTarget
     * before setting them again.
     */
    private void updateTargets(int x, int y, int action) {
        int off = 0;
        if (dispatching && targetCount != 0) {
            targetX = x;
            targetY = y;
            hoverTarget = -1;
            releasedTarget = -1;
            switch (action) {
                case -1:
                    // On the first update with no touch after a touch, every touched bit is
                    // cleared. targetAction keeps later idle updates from repeating it.
                    if (targetAction != -1) {
                        targetAction = -1;
                        for (int t = 0; t < targetCount; t++) {
                            targets[off + 5] &= ~4;
                            off += 6;
                        }
                    }
                    break;
                case 0:
                case 2: {
                    targetAction = action;
                    int t = 0;
                    int o = 0;
                    boolean found = false;
                    while (t < targetCount) {
                        // Only used and enabled targets count. The first one in id order that
                        // contains the point is the one being dragged over, and the others lose
                        // their touched bit.
                        if ((targets[o + 5] & 1) != 0 && (targets[o + 5] & 2) != 0) {
                            int tx = targets[o + 1];
                            int ty = targets[o + 2];
                            int tw = targets[o + 3];
                            int th = targets[o + 4];
                            if (!found && isInside(x, y, tx, ty, tw, th)) {
                                // The drag start is taken at the first hit after a release has
                                // reset the deltas to -9999, so the deltas are 0 on that frame.
                                // For example, a press at (100, 200) then a drag to (100, 180)
                                // gives dragDeltaY -20.
                                if (dragDeltaX == -9999 || dragDeltaY == -9999) {
                                    dragStartX = targetX;
                                    dragStartY = targetY;
                                }
                                // In mode 14 the raw touch point is also copied into stats[19] and
                                // stats[20] of Unit.player.
                                if (GameScreen.gameMode == 14) {
                                    Unit.player.stats[19] = x;
                                    Unit.player.stats[20] = y;
                                }
                                dragDeltaX = targetX - dragStartX;
                                dragDeltaY = targetY - dragStartY;
                                targets[o + 5] |= 4;
                                found = true;
                                hoverTarget = t;
                                // A vertical drag of 5 pixels or more counts as scrolling in an
                                // active menu other than mode 27, or in modes 30 and 15. The
                                // regions are dropped and the selection is cleared, so the release
                                // does not fire an item. Regions come back with the next layout of
                                // the mode.
                                if (Math.abs(dragDeltaY) >= 5 && GameScreen.isMenuActive() && GameScreen.gameMode != 27
                                        || Math.abs(dragDeltaY) >= 5 && (GameScreen.gameMode == 30 || GameScreen.gameMode == 15)) {
                                    resetRegions();
                                    GameScreen.selectedItem = -1;
                                    found = true;
                                }
                            } else {
                                targets[o + 5] &= ~4;
                            }
                        }
                        t++;
                        o += 6;
                    }
                    break;
                }
                case 1: {
                    // On release the drag ends, and the id of the first enabled target the finger
                    // lifted over is stored. If there is one, clearTouch consumes the touch.
                    dragDeltaX = -9999;
                    dragDeltaY = -9999;
                    targetAction = action;
                    int t = 0;
                    int o = 0;
                    while (t < targetCount) {
                        if (releasedTarget < 0 && (targets[o + 5] & 1) != 0 && (targets[o + 5] & 2) != 0
                                && isInside(x, y, targets[o + 1], targets[o + 2], targets[o + 3], targets[o + 4])) {
                            releasedTarget = targets[o];
                        }
                        targets[o + 5] &= ~4;
                        t++;
                        o += 6;
                    }
                    if (releasedTarget >= 0) clearTouch();
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Adds or updates a target by id. An existing record is rewritten in place; otherwise the
     * first slot whose used bit is clear is reused; otherwise a slot is appended while fewer than
     * 20 exist. With no slot found, nothing is written. The flags always become 3, so re-adding a
     * target enables it and clears its touched bit.
     */
    private void addTarget(int id, int x, int y, int w, int h) {
        int slot = 0;
        int off = 0;
        while (true) {
            if (slot >= targetCount) {
                slot = -1;
                break;
            }
            if (targets[off] == id) break;
            off += 6;
            slot++;
        }
        int index = slot;
        if (slot == -1) {
            for (int t = 0, o = 0; t < targetCount; t++, o += 6) {
                if ((targets[o + 5] & 1) == 0) {
                    index = t;
                    break;
                }
            }
        }
        if (index == -1 && targetCount < 20) {
            index = targetCount;
            targetCount++;
        }
        if (index >= 0) {
            int o = index * 6;
            targets[o] = id;
            targets[o + 1] = x;
            targets[o + 2] = y;
            targets[o + 3] = w;
            targets[o + 4] = h;
            targets[o + 5] = 3;
        }
        // keep targets sorted by id
        int[] tmp = new int[6];
        int first = 0;
        // Compares each slot with every later slot and swaps pairs that are out of order, leaving
        // the ids ascending. findTarget's search and the id-order priority in updateTargets depend
        // on this order. Example: ids 40000, 10000, 20000 become 10000, 40000, 20000 after the
        // first pass and 10000, 20000, 40000 after the second.
        for (int p = 0; p < targetCount - 1; p++) {
            int second = first + 6;
            for (int r = p + 1; r < targetCount; r++) {
                if (targets[first] > targets[second]) {
                    System.arraycopy(targets, first, tmp, 0, 6);
                    System.arraycopy(targets, second, targets, first, 6);
                    System.arraycopy(tmp, 0, targets, second, 6);
                }
                second += 6;
            }
            first += 6;
        }
    }

    /**
     * True when the point is less than 50 pixels from (118, 354), after the distance is truncated
     * to an int. (160, 354) is 42 away and counts; (168, 354) is 50 away and does not.
     */
    public static boolean isInStick(int x, int y) {
        return (int) Math.sqrt((x - 118) * (x - 118) + (y - 354) * (y - 354)) < 50;
    }

    private void armHold(int id) {
        buttons[id][7] = 5;
    }

    // clamps the stick knob to the rim of the stick area
    public static void clampStick(int x, int y) {
        // Scales the offset from (118, 354) to length 50 for stickX, and rebuilds the vertical
        // part from the circle equation on the same side as y. Example: (148, 314) has offset (30,
        // 40) of length 50 and stays at (148, 314), while (218, 354) becomes (168, 354). The point
        // must differ from the center, because its distance is the divisor.
        int dx = x - 118;
        int dy = 354 - y;
        int px = dx * 50 / (int) Math.sqrt(dx * dx + dy * dy);
        int py = (int) Math.sqrt(2500 - px * px);
        stickX = px + 118;
        if (y > 354) stickY = 354 + py;
        else stickY = 354 - py;
    }

    /**
     * True in player states 340, 342 and 338. In these states mode 14 places button 8 at the
     * camera point.
     */
    public static boolean isMenuState() {
        return Unit.player.state == 340 || Unit.player.state == 342 || Unit.player.state == 338;
    }

    /**
     * Gives the button a pressed look until the next dispatchTouch call counts flashTimer down to
     * 0.
     */
    private void flash(int btn) {
        flashButton = btn;
        flashTimer = 1;
    }

    /**
     * When true, mode 14 turns button 5 into a prompt button at the camera point and hides it
     * while no prompt is up.
     */
    public static boolean isSpecialMode() {
        return Unit.cachedA == null && (Unit.player.state == 218 || Unit.player.state == 241) && Unit.player.isFlagSet(268435456)
                || Unit.player.state == 502 && !Unit.player.isFlagSet(Integer.MIN_VALUE)
                || Unit.getAnimFrame() == 1 && GameScreen.level == 2
                || Unit.player.state == 332 && GameScreen.level != 7
                || Unit.player.state == 254 || GameScreen.actionPrompt || isSpecialState() || Unit.player.isFlagSet(16777216)
                || Unit.player.statusBits == 524288 || GameScreen.lockedPrompt || Unit.player.state == 241
                || Unit.player.state == 261 || Unit.player.state == 260;
    }

    /**
     * Packs a point into a new two-element array for pressAt, releaseAt and moveTo.
     */
    private static int[] toPoint(int x, int y) {
        return new int[]{x, y};
    }

    /**
     * Clears the enabled bit, so hit tests ignore the target while its slot and id stay. The next
     * addTarget call for that id enables it again.
     */
    private void clearTargetFlag(int id) {
        int index = findTarget(id);
        if (index >= 0) targets[index * 6 + 5] &= ~2;
    }

    /**
     * When true, mode 14 hides button 21 and, in full screen, skips the tile scan that sets
     * isHighlighted.
     */
    public static boolean isAlternateMode() {
        return (Unit.player.state == 218 || Unit.player.state == 232 || Unit.player.state == 241 || Unit.player.state == 240)
                && Unit.player.isFlagSet(268435456)
                || Unit.player.state == 502 && !Unit.player.isFlagSet(Integer.MIN_VALUE)
                || Unit.getAnimFrame() == 1 && (GameScreen.level == 2 || GameScreen.level == 4)
                || Unit.player.state == 332 || Unit.player.isFlagSet(1048576) || Unit.player.state == 254
                || Unit.player.state == 64 || Unit.player.statusBits == 524288 || GameScreen.soundOn
                || Unit.player.state == 260 || Unit.player.state == 261;
    }

    // binary search over the sorted target ids
    private int findTarget(int id) {
        // Returns a slot index, so callers multiply it by 6 to reach the record. It relies on
        // addTarget having sorted the ids.
        int high = targetCount;
        int low = 0;
        int mid;
        while (high > low) {
            mid = (high - low >> 1) + low;
            int value = targets[mid * 6];
            if (id > value) {
                low = mid;
                continue;
            }
            if (id >= value) return mid;
            high = mid;
        }
        mid = -1;
        return mid;
    }

    private static boolean isState502() {
        // Player state 502 makes mode 14 add the full-screen target 30000.
        return Unit.player.state == 502;
    }

    /**
     * Sends a press to the game and resets GameScreen.elapsedFrames. In mode 14 some button codes
     * are translated first. 9996 becomes 48 plus focusIndex when that is 0 to 9 (focusIndex 3
     * gives 51), and 9995 and 9990 become 48. 9991 toggles isHighlighted, opens screen 18 when it
     * turns on, and is sent unchanged.
     */
    private static void fireKey(int key) {
        keyDown = true;
        GameScreen.elapsedFrames = 0L;
        if (GameScreen.gameMode == 14) {
            if (key == 9996) {
                if (GameScreen.focusIndex >= 0 && GameScreen.focusIndex <= 9) key = 48 + GameScreen.focusIndex;
                // This check runs after the focusIndex one, so a pending cinematic mode 5 that is
                // not being skipped turns 9996 into 53 regardless of focus.
                if (CinematicScript.pendingMode == 5 && (!CinematicScript.hasBlocking() || !CinematicScript.skipRequested)) key = 53;
            } else if (key == 9995) {
                key = 48;
            } else if (key == 9990) {
                key = 48;
            } else if (key == 9991) {
                boolean on = !GameScreen.isHighlighted;
                GameScreen.isHighlighted = on;
                if (on) GameScreen.openScreen(18);
            }
        }
        gameState.keyPressed(key);
    }

    public static boolean isSpecialState() {
        // True in player states 255, 233, 60 and 354. In these states mode 14 enables the
        // full-screen target 40000 and reads swipes by stats[41].
        return Unit.player.state == 255 || Unit.player.state == 233 || Unit.player.state == 60 || Unit.player.state == 354;
    }

    /**
     * Used by mode 6: one key-53 region per hitBoxes entry, with both panels hidden outside the
     * in-game screen. Entries with the top bit of entityFlags set are shifted right by the screen
     * width instead of skipped. This keeps region indexes equal to item indexes for hitTest's
     * selection.
     */
    private void rebuildButtons() {
        resetRegions();
        if (GameScreen.inGameScreen) {
            setPanelVisibility(true, true);
        } else {
            for (int idx = 0; idx < GameScreen.hitBoxes.length; idx++) {
                if ((GameScreen.entityFlags[idx] & 0x80000000) != Integer.MIN_VALUE) {
                    addRegion(GameScreen.hitBoxes[idx][0], GameScreen.hitBoxes[idx][1],
                              GameScreen.hitBoxes[idx][2], GameScreen.hitBoxes[idx][3], 53);
                } else {
                    addRegion(Screen.screenWidth + GameScreen.hitBoxes[idx][0], GameScreen.hitBoxes[idx][1],
                              GameScreen.hitBoxes[idx][2], GameScreen.hitBoxes[idx][3], 53);
                }
            }
            setPanelVisibility(false, false);
        }
    }

    /**
     * Mirror of fireKey for releases. In mode 14 it applies the same translation of 9996, 9995 and
     * 9990, but passes 9991 through without toggling anything.
     */
    private static void releaseKey(int key) {
        keyDown = false;
        keyUp = true;
        GameScreen.elapsedFrames = 0L;
        if (GameScreen.gameMode == 14) {
            if (key == 9996) {
                if (GameScreen.focusIndex >= 0 && GameScreen.focusIndex <= 9) key = 48 + GameScreen.focusIndex;
                if (CinematicScript.pendingMode == 5 && (!CinematicScript.hasBlocking() || !CinematicScript.skipRequested)) key = 53;
            } else if (key == 9995) {
                key = 48;
            } else if (key == 9990) {
                key = 48;
            }
        }
        gameState.keyReleased(key);
    }

    /**
     * Mode 10: both soft keys, plus one key-53 region for each of the first itemCount hitBoxes,
     * with no scroll offset.
     */
    private void layoutPage() {
        resetRegions();
        setPanelVisibility(true, true);
        for (int idx = 0; idx < GameScreen.itemCount; idx++) {
            addRegion(GameScreen.hitBoxes[idx][0], GameScreen.hitBoxes[idx][1],
                      GameScreen.hitBoxes[idx][2], GameScreen.hitBoxes[idx][3], 53);
        }
    }

    /**
     * Mode 8. On the in-game screen, both soft keys show when columnCount is not 0, and the method
     * returns early unless lastScreen is 2; lastScreen 2 reaches the last line and keeps only the
     * right soft key. Off that screen, an active menu gets the scroll target 20000 at (0, 90),
     * items sit at their hitBoxes moved down by rowOffset, and hidden items are moved right by the
     * screen width.
     */
    private void layoutMenu() {
        resetRegions();
        if (GameScreen.inGameScreen) {
            if (GameScreen.columnCount != 0) setPanelVisibility(true, true);
            if (GameScreen.lastScreen != 2) return;
        } else {
            if (GameScreen.isMenuActive()) addTarget(20000, 0, 90, GameCamera.scrollAreaWidth, GameCamera.scrollAreaHeight);
            for (int idx = 0; idx < GameScreen.itemCount; idx++) {
                if ((GameScreen.entityFlags[idx] & 0x80000000) != Integer.MIN_VALUE) {
                    addRegion(GameScreen.hitBoxes[idx][0], GameScreen.hitBoxes[idx][1] + GameScreen.rowOffset,
                              GameScreen.hitBoxes[idx][2], GameScreen.hitBoxes[idx][3], 53);
                } else {
                    addRegion(GameScreen.hitBoxes[idx][0] + Screen.screenWidth, GameScreen.hitBoxes[idx][1] + GameScreen.rowOffset,
                              GameScreen.hitBoxes[idx][2], GameScreen.hitBoxes[idx][3], 53);
                }
            }
        }
        setPanelVisibility(true, false);
    }

    /**
     * Mode 21: only the right soft key, the scroll target while a menu is active, and regions for
     * the items of GameScreen.currentPage moved down by rowOffset, with no check of entityFlags.
     */
    private void layoutList() {
        resetRegions();
        setPanelVisibility(true, false);
        if (GameScreen.isMenuActive()) addTarget(20000, 0, 90, GameCamera.scrollAreaWidth, GameCamera.scrollAreaHeight);
        for (int idx = 0; idx < GameScreen.pageItemCounts[GameScreen.currentPage]; idx++) {
            addRegion(GameScreen.hitBoxes[idx][0], GameScreen.hitBoxes[idx][1] + GameScreen.rowOffset,
                      GameScreen.hitBoxes[idx][2], GameScreen.hitBoxes[idx][3], 53);
        }
    }

    /**
     * Mode 25. On the in-game screen with no columns, one full-screen region sends -6, the same
     * key as the left soft-key button. Off that screen the items are placed as in layoutMenu.
     */
    private void layoutGrid() {
        resetRegions();
        if (GameScreen.inGameScreen) {
            if (GameScreen.columnCount != 0) setPanelVisibility(true, true);
            else addRegion(0, 0, Screen.screenWidth, Screen.screenHeight, -6);
        } else {
            if (GameScreen.isMenuActive()) addTarget(20000, 0, 90, GameCamera.scrollAreaWidth, GameCamera.scrollAreaHeight);
            for (int idx = 0; idx < GameScreen.itemCount; idx++) {
                if ((GameScreen.entityFlags[idx] & 0x80000000) != Integer.MIN_VALUE) {
                    addRegion(GameScreen.hitBoxes[idx][0], GameScreen.rowOffset + GameScreen.hitBoxes[idx][1],
                              GameScreen.hitBoxes[idx][2], GameScreen.hitBoxes[idx][3], 53);
                } else {
                    addRegion(Screen.screenWidth + GameScreen.hitBoxes[idx][0], GameScreen.rowOffset + GameScreen.hitBoxes[idx][1],
                              GameScreen.hitBoxes[idx][2], GameScreen.hitBoxes[idx][3], 53);
                }
            }
            setPanelVisibility(true, false);
        }
    }

    /**
     * applyLastTouch, hitLastTouch and moveLastTouch feed the stored touch to the button, region
     * and target testers. Each tester acts only while dispatching is set.
     */
    private void applyLastTouch() {
        dispatchTouch(touchX, touchY, touchAction);
    }

    private int hitLastTouch() {
        return hitTest(touchX, touchY, touchAction);
    }

    private void moveLastTouch() {
        updateTargets(touchX, touchY, touchAction);
    }

    public final void onIdle() {}

    /**
     * True while the left soft key (button 12) waits out its hold delay.
     */
    public final boolean isHolding() {
        return holdPending && holdType == 1 && holdButton == 12;
    }

    /**
     * Writes the rectangle and type and enables the button only if it is disabled, so moving a
     * shown button needs disableButton first. The hold delay and the key are left as they are.
     */
    public final void setButton(int id, int x, int y, int w, int h, int type) {
        if (!isEnabled(id)) {
            buttons[id][0] = x; buttons[id][1] = y; buttons[id][2] = w; buttons[id][3] = h;
            buttons[id][5] = 1; buttons[id][6] = type;
        }
    }

    /**
     * Appends a region whose key is the id argument. Past 20 regions the call is ignored, so a
     * longer item list loses its tail.
     */
    public final void addRegion(int x, int y, int w, int h, int id) {
        if (regionCount < 20) {
            int idx = regionCount * 5;
            regions[idx] = x; regions[idx + 1] = y; regions[idx + 2] = w; regions[idx + 3] = h; regions[idx + 4] = id;
            regionCount++;
        }
    }

    /**
     * States 1 and 2 both count as enabled.
     */
    public final boolean isEnabled(int id) { return buttons[id][5] > 0; }

    // x, y, w, h, key, state, type and hold delay of the button, for the paint
    public final int[] getButton(int id) { return buttons[id]; }

    /**
     * Changes only the state; the rectangle and type stay until setButton rewrites them.
     */
    public final void disableButton(int id) {
        if (isEnabled(id)) buttons[id][5] = 0;
    }

    /**
     * A button is pressed when it is held (state 2), or when it is enabled and still flashing
     * after a tap.
     */
    public final boolean isPressed(int id) {
        return buttons[id][5] == 2 || (id == flashButton && buttons[id][5] == 1 && flashTimer > 0);
    }

    /**
     * Consumes the stored touch: the testers see no action and a -9999 point. touchCooldown -1
     * lets the per-mode follow-up run on the next update.
     */
    public final void clearTouch() {
        touchX = -9999; touchY = -9999;
        touchAction = -1; touchCooldown = -1;
    }

    /**
     * A pending hold suppresses everything else until it fires. Otherwise update runs, in order:
     * the queued releases, the mode-change reset, the per-mode layout and follow-up, the stick
     * drag, and last the touch pass with dispatching set. The per-mode follow-up works on the
     * previous update's hover and release results. Buttons are tested before regions and targets,
     * so a button that consumes the touch with clearTouch hides it from the other two.
     */
    public final void update() {
        if (holdPending) {
            holdTimer--;
            if (holdTimer < 0) {
                holdPending = false;
                // Fires the held button's key and, by holdFlags (7 from dispatchTouch), clears the
                // touch, restores the state and queues the release, which goes out on the next
                // update.
                if (holdType == 1) {
                    int btn = holdButton;
                    fireKey(buttons[btn][4]);
                    if ((holdFlags & 1) != 0) clearTouch();
                    if ((holdFlags & 2) != 0) buttons[btn][5] = holdState;
                    if ((holdFlags & 4) != 0) latchButton(buttons[btn][4]);
                } else if (holdType == 2) {
                    fireKey(0);
                    latchButton(0);
                }
            }
        } else {
            // Releases queued by latchButton go out one update after their press. touchAction is
            // reset too, so the tap is not processed again.
            if (hasQueuedRelease) {
                hasQueuedRelease = false;
                for (int i = 0; i < 23; i++) {
                    if (releaseQueued[i]) {
                        releaseKey(buttons[i][4]);
                        touchAction = -1;
                        releaseQueued[i] = false;
                    }
                }
            }
            // modeOverride and subModeOverride force this path even when gameMode is unchanged.
            boolean isChangedMode = (GameScreen.gameMode != lastMode) || (-1 != subModeOverride) || (-1 != modeOverride);
            if (isChangedMode) {
                lastMode = GameScreen.gameMode; modeOverride = -1; subModeOverride = -1;
            }
            modeChanged = isChangedMode;
            // A mode change wipes every layout: touch, regions, buttons (keys kept), targets,
            // GameScreen flags, soft keys and the stick. Because modeChanged is set, the case
            // below then rebuilds it.
            if (modeChanged) {
                clearTouch(); resetRegions(); clearButtons();
                targetCount = 0; GameScreen.clearFlags();
                setPanelVisibility(false, false); disableAll(); setStickActive(false);
            } else if (touchCooldown >= 0) touchCooldown--;

            // Each case lays out one mode's controls when the mode just changed or a relayout was
            // requested. Then, while touchCooldown is negative, it runs the follow-up, where a
            // change of hovered target or a target release calls releaseHeldKey. Modes without a
            // case get no controls after the reset.
            switch (lastMode) {
                default: break;

                case 3: {
                    if (modeChanged || relayoutRequested) {
                        relayoutRequested = false; resetRegions();
                        // Mode 3 shows only the two soft keys.
                        setPanelVisibility(true, true);
                        showPanels();
                    }
                    if (touchCooldown < 0) {
                        applyLastTouch();
                        hitLastTouch();
                        // hoverTarget and releasedTarget were set by the previous update's final
                        // pass. releasedTarget is reset here so each release is handled once.
                        if (lastHoverTarget != hoverTarget) { if (lastHoverTarget >= 0) releaseHeldKey(); lastHoverTarget = hoverTarget; }
                        if (releasedTarget >= 0) { releaseHeldKey(); releasedTarget = -1; }
                    }
                    break;
                }

                case 5: {
                    if (modeChanged || relayoutRequested) {
                        relayoutRequested = false; resetRegions();
                        // Mode 5: one full-screen region, so a tap anywhere sends 53.
                        addRegion(0, 0, Screen.screenWidth, Screen.screenHeight, 53);
                        showPanels();
                    }
                    if (touchCooldown < 0) {
                        hitLastTouch();
                        if (lastHoverTarget != hoverTarget) { if (lastHoverTarget >= 0) releaseHeldKey(); lastHoverTarget = hoverTarget; }
                        if (releasedTarget >= 0) { releaseHeldKey(); releasedTarget = -1; }
                    }
                    break;
                }

                case 6: {
                    if (modeChanged || relayoutRequested) {
                        // Mode 6 uses rebuildButtons, which also sets the soft-key flags before
                        // showPanels reads them.
                        relayoutRequested = false; rebuildButtons();
                        showPanels();
                    }
                    if (touchCooldown < 0) {
                        applyLastTouch();
                        hitLastTouch();
                        if (lastHoverTarget != hoverTarget) { if (lastHoverTarget >= 0) releaseHeldKey(); lastHoverTarget = hoverTarget; }
                        if (releasedTarget >= 0) { releaseHeldKey(); releasedTarget = -1; }
                    }
                    break;
                }

                case 8: {
                    if (modeChanged || relayoutRequested) {
                        relayoutRequested = false;
                        // Mode 8 lays out through layoutMenu and follows up on regions and
                        // targets.
                        layoutMenu();
                        showPanels();
                    }
                    if (touchCooldown < 0) {
                        hitLastTouch(); moveLastTouch();
                        if (lastHoverTarget != hoverTarget) { if (lastHoverTarget >= 0) releaseHeldKey(); lastHoverTarget = hoverTarget; }
                        if (releasedTarget >= 0) { releaseHeldKey(); releasedTarget = -1; }
                    }
                    break;
                }

                case 9: {
                    if (modeChanged || relayoutRequested) {
                        relayoutRequested = false; resetRegions();
                        if (GameScreen.inGameScreen) {
                            // Mode 9 shows both soft keys when columns exist, and only the right
                            // one when lastScreen is 2.
                            if (GameScreen.columnCount != 0) setPanelVisibility(true, true);
                            if (GameScreen.lastScreen == 2) setPanelVisibility(true, false);
                        } else {
                            if (GameScreen.isMenuActive()) addTarget(20000, 0, 90, GameCamera.scrollAreaWidth, GameCamera.scrollAreaHeight);
                            // Items are placed as in layoutMenu: visible ones moved down by
                            // rowOffset, hidden ones moved right by the screen width.
                            for (int idx = 0; idx < GameScreen.itemCount; ++idx) {
                                if ((GameScreen.entityFlags[idx] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                                    StringBuffer sb = new StringBuffer(" i= ");
                                    sb.append(idx).append(" x= ").append(GameScreen.hitBoxes[idx][0])
                                      .append(" y= ").append(GameScreen.hitBoxes[idx][1])
                                      .append(" w= ").append(GameScreen.hitBoxes[idx][2])
                                      .append(" h= ").append(GameScreen.hitBoxes[idx][3]);
                                    addRegion(GameScreen.hitBoxes[idx][0], GameScreen.rowOffset + GameScreen.hitBoxes[idx][1],
                                              GameScreen.hitBoxes[idx][2], GameScreen.hitBoxes[idx][3], 53);
                                } else {
                                    addRegion(Screen.screenWidth + GameScreen.hitBoxes[idx][0], GameScreen.rowOffset + GameScreen.hitBoxes[idx][1],
                                              GameScreen.hitBoxes[idx][2], GameScreen.hitBoxes[idx][3], 53);
                                }
                            }
                            setPanelVisibility(true, false);
                        }
                        showPanels();
                    }
                    if (touchCooldown < 0) {
                        hitLastTouch(); moveLastTouch();
                        if (lastHoverTarget != hoverTarget) { if (lastHoverTarget >= 0) releaseHeldKey(); lastHoverTarget = hoverTarget; }
                        if (releasedTarget >= 0) { releaseHeldKey(); releasedTarget = -1; }
                    }
                    break;
                }

                case 10: {
                    if (modeChanged || relayoutRequested) {
                        // Mode 10 lays out through layoutPage.
                        relayoutRequested = false; layoutPage();
                        showPanels();
                    }
                    if (touchCooldown < 0) {
                        hitLastTouch();
                        if (lastHoverTarget != hoverTarget) { if (lastHoverTarget >= 0) releaseHeldKey(); lastHoverTarget = hoverTarget; }
                        if (releasedTarget >= 0) { releaseHeldKey(); releasedTarget = -1; }
                    }
                    break;
                }

                case 11: {
                    if (modeChanged || relayoutRequested) {
                        relayoutRequested = false; resetRegions();
                        if (GameScreen.inGameScreen) {
                            if (GameScreen.columnCount != 0) setPanelVisibility(true, true);
                            else addRegion(0, 0, Screen.screenWidth, Screen.screenHeight, -6);
                            if (GameScreen.lastScreen == 2) setPanelVisibility(true, false);
                        } else {
                            for (int idx = 0; idx < GameScreen.hitBoxes.length; ++idx) {
                                // Item 0 counts as hidden unless GameScreen.playerName is set and
                                // not "0". Every hitBoxes entry gets a region, without rowOffset.
                                if ((GameScreen.entityFlags[idx] & Integer.MIN_VALUE) != Integer.MIN_VALUE && (idx != 0 || GameScreen.playerName != null && !GameScreen.playerName.equals("0"))) {
                                    addRegion(GameScreen.hitBoxes[idx][0], GameScreen.hitBoxes[idx][1],
                                              GameScreen.hitBoxes[idx][2], GameScreen.hitBoxes[idx][3], 53);
                                } else {
                                    addRegion(Screen.screenWidth + GameScreen.hitBoxes[idx][0], GameScreen.hitBoxes[idx][1],
                                              GameScreen.hitBoxes[idx][2], GameScreen.hitBoxes[idx][3], 53);
                                }
                            }
                            setPanelVisibility(true, false);
                        }
                        showPanels();
                    }
                    if (touchCooldown < 0) {
                        applyLastTouch(); hitLastTouch();
                        if (lastHoverTarget != hoverTarget) { if (lastHoverTarget >= 0) releaseHeldKey(); lastHoverTarget = hoverTarget; }
                        if (releasedTarget >= 0) { releaseHeldKey(); releasedTarget = -1; }
                    }
                    break;
                }

                case 12: {
                    if (modeChanged || relayoutRequested) {
                        relayoutRequested = false; resetRegions();
                        if (GameScreen.inGameScreen) {
                            if (GameScreen.columnCount != 0) setPanelVisibility(true, true);
                            else addRegion(0, 0, Screen.screenWidth, Screen.screenHeight, -6);
                            if (GameScreen.lastScreen == 2) setPanelVisibility(true, false);
                        } else {
                            // Mode 12 places the items with rowOffset but does not check
                            // entityFlags.
                            if (GameScreen.isMenuActive()) addTarget(20000, 0, 90, GameCamera.scrollAreaWidth, GameCamera.scrollAreaHeight);
                            for (int idx = 0; idx < GameScreen.itemCount; ++idx) {
                                addRegion(GameScreen.hitBoxes[idx][0], GameScreen.rowOffset + GameScreen.hitBoxes[idx][1],
                                          GameScreen.hitBoxes[idx][2], GameScreen.hitBoxes[idx][3], 53);
                            }
                            setPanelVisibility(true, false);
                        }
                        showPanels();
                    }
                    if (touchCooldown < 0) {
                        hitLastTouch();
                        if (lastHoverTarget != hoverTarget) { if (lastHoverTarget >= 0) releaseHeldKey(); lastHoverTarget = hoverTarget; }
                        if (releasedTarget >= 0) { releaseHeldKey(); releasedTarget = -1; }
                    }
                    break;
                }

                case 13: {
                    if (modeChanged || relayoutRequested) {
                        relayoutRequested = false; resetRegions();
                        // Mode 13 shows both soft keys and one region per item, without rowOffset.
                        setPanelVisibility(true, true);
                        for (int idx = 0; idx < GameScreen.itemCount; ++idx) {
                            addRegion(GameScreen.hitBoxes[idx][0], GameScreen.hitBoxes[idx][1],
                                      GameScreen.hitBoxes[idx][2], GameScreen.hitBoxes[idx][3], 53);
                        }
                        showPanels();
                    }
                    if (touchCooldown < 0) {
                        hitLastTouch();
                        if (lastHoverTarget != hoverTarget) { if (lastHoverTarget >= 0) releaseHeldKey(); lastHoverTarget = hoverTarget; }
                        if (releasedTarget >= 0) { releaseHeldKey(); releasedTarget = -1; }
                    }
                    break;
                }

                case 14: {
                    // Mode 14 layout. A scripted player gets no stick and no button 5, only button
                    // 0 as a context button at the camera point. Otherwise it gets the stick,
                    // button 5 at the attack position, button 0 at the jump position, and target
                    // 40000, which is enabled only in a special state. Target 30000 covers the
                    // screen in player state 502.
                    if (modeChanged || relayoutRequested) {
                        relayoutRequested = false;
                        setPanelVisibility(true, true);
                        if (Unit.player.isScripted()) {
                            disableButton(5); setStickActive(false);
                            // A pending cinematic mode, or a skip in progress, hides button 0.
                            if (CinematicScript.pendingMode != 0 || (CinematicScript.hasBlocking() && CinematicScript.skipRequested)) {
                                disableButton(0);
                            } else if (!isEnabled(0) || GameScreen.lastButtonX != GameScreen.cameraX || GameScreen.lastButtonY != GameScreen.cameraY) {
                                // lastButtonX and lastButtonY remember where the context button was
                                // last placed. It is disabled and set again only when the camera
                                // position differs, because setButton ignores an enabled button.
                                disableButton(0); setButton(0, GameScreen.cameraX, GameScreen.cameraY, 100, 100, 0);
                                GameScreen.lastButtonX = GameScreen.cameraX; GameScreen.lastButtonY = GameScreen.cameraY;
                            }
                            if (isState502()) addTarget(30000, 0, 0, Screen.screenWidth, Screen.screenHeight);
                        } else {
                            resetStick(); setStickActive(true);
                            // Button 5 sits at the attack position, or 55 pixels to its right when
                            // a valid file is present; with a valid file in full screen it is not
                            // placed at all.
                            if (!GameScreen.hasValidFile()) setButton(5, GameCamera.attackButtonX, GameCamera.attackButtonY, 110, 110, 0);
                            else if (!GameScreen.fullScreen) setButton(5, GameCamera.attackButtonX + 55, GameCamera.attackButtonY, 110, 110, 0);
                            setButton(0, GameCamera.jumpButtonX, 0, 98, 98, 0);
                            if (isSpecialState()) addTarget(40000, 0, 0, Screen.screenWidth, Screen.screenHeight);
                            else { addTarget(40000, 0, 0, Screen.screenWidth, Screen.screenHeight); clearTargetFlag(40000); }
                            if (isState502()) addTarget(30000, 0, 0, Screen.screenWidth, Screen.screenHeight);
                        }
                        showPanels();
                    }
                    // Mode 14 per-update part: the buttons here depend on the player and change on
                    // every update.
                    if (touchCooldown < 0) {
                        if (Unit.player.isScripted()) {
                            // A scripted player disables stick target 10000 and turns the stick
                            // off.
                            clearTargetFlag(10000); setStickActive(false);
                            if (GameScreen.isPortrait) {
                                if (!isEnabled(11)) setButton(11, 70, 10, 130, 175, 0);
                            } else disableButton(11);
                            if (GameScreen.paused) {
                                // Button 17 follows the camera point while paused. It is disabled
                                // and placed again only when it is not shown or the camera moved
                                // since the last placement.
                                if (!isEnabled(17) || GameScreen.lastButtonX != GameScreen.cameraX || GameScreen.lastButtonY != GameScreen.cameraY) {
                                    disableButton(17); setButton(17, GameScreen.cameraX - 50, GameScreen.cameraY - 50, 100, 100, 0);
                                    GameScreen.lastButtonX = GameScreen.cameraX; GameScreen.lastButtonY = GameScreen.cameraY;
                                }
                            } else disableButton(17);
                            disableButton(22); disableButton(5);
                            setPanelVisibility(true, true);
                            showPanels();
                        } else {
                            // Without scripting only the left soft key shows (the first argument
                            // is the right one), and buttons 13 and 17 are hidden.
                            setPanelVisibility(false, true);
                            disableButton(13); disableButton(17);
                            // On a restricted screen the stick is turned off, and the next line
                            // turns it back on through resetStick. That forgets the stick keys and
                            // re-adds target 10000 on every such update.
                            if (GameScreen.isRestricted()) setStickActive(false);
                            if (!joystickActive) { resetStick(); setStickActive(true); }
                            int jump;
                            // Button 0 shows only when nothing blocks it and one of the stats[23]
                            // checks below passes. The blocks are: a blocked jump, soundOn, a held
                            // object, states 245, 14 and 241, a busy screen, and a locked prompt.
                            if (!Unit.isJumpBlocked() && !GameScreen.soundOn && !GameScreen.holdingObject && Unit.player.state != 245 && Unit.player.state != 14 && Unit.player.state != 241
                                    && (Unit.player.stateTimer > 3 || Unit.player.screenX != 245 && Unit.player.screenX != 14) && !GameScreen.isBusy && !GameScreen.lockedPrompt) {
                                if (Unit.getAnimFrame() != 1
                                        && (Unit.player.stats[23] + Unit.cameraX >= 0 && Unit.cachedA != null && GameScreen.level != 0
                                            || Unit.player.isFlagSet(262144) && Unit.player.stats[23] + Unit.cursorY >= 0)) {
                                    jump = 1;
                                } else if (!Unit.player.isFlagSet(4194304)) {
                                    if (Unit.player.isFlagSet(262144) && Unit.player.stats[23] + Unit.cursorY >= 0) jump = 1;
                                    else if (Unit.cachedA != null && Unit.player.stats[23] + Unit.cameraX >= 0 && GameScreen.level != 0) jump = 1;
                                    else jump = Unit.player.canMove() && Unit.player.stats[23] - 45 >= 0 ? 1 : 0;
                                } else {
                                    jump = Unit.player.canMove() && Unit.player.stats[23] - 45 >= 0 ? 1 : 0;
                                }
                            } else {
                                jump = 0;
                            }
                            if (jump != 0) setButton(0, GameCamera.jumpButtonX, 0, 98, 98, 0);
                            else disableButton(0);
                            // Button 22 gets the full skill area in states 218 or 240 with flag
                            // 268435456 at level 0 while Unit.paused3 is off. At other levels in
                            // state 218 it gets an area reduced by 100 in width and by 480 minus
                            // attackButtonY in height; attackButtonY 360 takes 120 off. Otherwise
                            // it is disabled.
                            if (Unit.player.state != 218 && Unit.player.state != 240 || !Unit.player.isFlagSet(268435456) || Unit.paused3 || GameScreen.level != 0) {
                                if (Unit.player.state == 218 && Unit.player.isFlagSet(268435456) && !Unit.paused3 && GameScreen.level != 0) {
                                    setButton(22, 300, 0, GameCamera.skillAreaWidth - 100, GameCamera.skillAreaHeight - (480 - GameCamera.attackButtonY), 0);
                                } else disableButton(22);
                            } else {
                                setButton(22, 300, 0, GameCamera.skillAreaWidth, GameCamera.skillAreaHeight, 0);
                            }
                            // In a special mode button 5 becomes a prompt button at the camera
                            // point, shown only while one of the three prompts is up.
                            if (isSpecialMode()) {
                                if (!GameScreen.interactPrompt && !GameScreen.actionPrompt && !GameScreen.lockedPrompt) {
                                    disableButton(5);
                                } else if (!isEnabled(5) || GameScreen.lastButtonX != GameScreen.cameraX || GameScreen.lastButtonY != GameScreen.cameraY) {
                                    disableButton(5); setButton(5, GameScreen.cameraX - 50, GameScreen.cameraY - 50, 100, 100, 0);
                                    GameScreen.lastButtonX = GameScreen.cameraX; GameScreen.lastButtonY = GameScreen.cameraY;
                                }
                            } else {
                                // Without a valid file, button 5 is disabled and placed again when
                                // the attack position differs from the last placement. lastButtonX
                                // and lastButtonY are shared with buttons 0, 8, 16 and 17, so each
                                // placement changes the reference for the others.
                                if (!GameScreen.hasValidFile()) {
                                    if (GameCamera.attackButtonX != GameScreen.lastButtonX || GameCamera.attackButtonY != GameScreen.lastButtonY) disableButton(5);
                                    setButton(5, GameCamera.attackButtonX, GameCamera.attackButtonY, 110, 110, 0);
                                    GameScreen.lastButtonX = GameCamera.attackButtonX; GameScreen.lastButtonY = GameCamera.attackButtonY;
                                } else {
                                    if (GameScreen.fullScreen) {
                                        // In full screen there is no button 5. If isTileAt reports
                                        // a hit for any t below 100 with kind 1, 3 or 4 on the
                                        // attack rectangle, focus is set and 53 is pressed;
                                        // otherwise 53 is released. This happens on every update.
                                        boolean hit = false;
                                        for (int t = 0; t < 100; ++t) {
                                            if (GameScreen.isTileAt(t, 1, GameCamera.attackButtonX + 55, GameCamera.attackButtonY, 110, 110) ||
                                                GameScreen.isTileAt(t, 3, GameCamera.attackButtonX + 55, GameCamera.attackButtonY, 110, 110) ||
                                                GameScreen.isTileAt(t, 4, GameCamera.attackButtonX + 55, GameCamera.attackButtonY, 110, 110)) {
                                                hit = true; break;
                                            }
                                        }
                                        if (hit) { GameScreen.hasFocus = true; fireKey(53); }
                                        else { GameScreen.hasFocus = false; releaseKey(53); }
                                    } else {
                                        setButton(5, GameCamera.attackButtonX + 55, GameCamera.attackButtonY, 110, 110, 0);
                                    }
                                    disableButton(13);
                                }
                            }
                            if (!GameScreen.fullScreen) {
                                // Button 21 sits at the secondary position unless the alternate
                                // mode is on.
                                boolean fly = isAlternateMode();
                                if (fly) disableButton(21);
                                else setButton(21, GameCamera.secondaryButtonX, 295, 100, 98, 0);
                            }
                            // Button 16 follows the camera point while an object is held outside
                            // level 0.
                            if (GameScreen.holdingObject && GameScreen.level != 0) {
                                if (!isEnabled(16) || GameScreen.lastButtonX != GameScreen.cameraX || GameScreen.lastButtonY != GameScreen.cameraY) {
                                    disableButton(16); setButton(16, GameScreen.cameraX - 50, GameScreen.cameraY - 50, 100, 100, 0);
                                    GameScreen.lastButtonX = GameScreen.cameraX; GameScreen.lastButtonY = GameScreen.cameraY;
                                }
                            } else disableButton(16);
                            if (GameScreen.isPortrait && !GameScreen.canContinue) {
                                if (!isEnabled(11)) setButton(11, 70, 10, 130, 175, 0);
                            } else disableButton(11);
                            // In full screen the secondary position is not a button. isHighlighted
                            // is set when a tile overlaps it, and is false in the alternate mode.
                            if (GameScreen.fullScreen) {
                                boolean xtra = false;
                                if (!isAlternateMode()) {
                                    for (int t = 0; t < 100; ++t) {
                                        if (GameScreen.isTileAt(t, 1, GameCamera.secondaryButtonX, 295, 100, 98) ||
                                            GameScreen.isTileAt(t, 3, GameCamera.secondaryButtonX, 295, 100, 98) ||
                                            GameScreen.isTileAt(t, 4, GameCamera.secondaryButtonX, 295, 100, 98)) {
                                            xtra = true; break;
                                        }
                                    }
                                }
                                GameScreen.isHighlighted = xtra;
                            }
                        }
                        // Button 8 follows the camera point in the menu states, for scripted and
                        // unscripted players alike.
                        if (isMenuState()) {
                            if (!isEnabled(8) || GameScreen.lastButtonX != GameScreen.cameraX || GameScreen.lastButtonY != GameScreen.cameraY) {
                                disableButton(8); setButton(8, GameScreen.cameraX - 50, GameScreen.cameraY - 50, 100, 100, 0);
                                GameScreen.lastButtonX = GameScreen.cameraX; GameScreen.lastButtonY = GameScreen.cameraY;
                            }
                        } else disableButton(8);
                        // Target 40001 is enabled only while paused at focus 4 or 6 on level 3, or
                        // at focus 8 on level 0, the same cases the swipe checks below handle.
                        // Otherwise the target is kept but disabled.
                        if (GameScreen.paused && ((GameScreen.focusIndex == 4 || GameScreen.focusIndex == 6) && GameScreen.level == 3 || GameScreen.focusIndex == 8 && GameScreen.level == 0)) addTarget(40001, 0, 0, Screen.screenWidth, Screen.screenHeight);
                        else { addTarget(40001, 0, 0, Screen.screenWidth, Screen.screenHeight); clearTargetFlag(40001); }
                        if (isSpecialState()) addTarget(40000, 0, 0, Screen.screenWidth, Screen.screenHeight);
                        else { addTarget(40000, 0, 0, Screen.screenWidth, Screen.screenHeight); clearTargetFlag(40000); }
                        // swipe keys while paused
                        if (Unit.player != null && GameScreen.paused) {
                            // Drags over 15 pixels map to keys: dragDeltaX below -15 gives 52 at
                            // focus 4, above 15 gives 54 at focus 6 (both on level 3), and
                            // dragDeltaY above 15 gives 56 at focus 8 on level 0. The deltas keep
                            // their value until the finger lifts, so the key fires on every update
                            // of the drag. The -9999 check keeps the idle value from passing the
                            // negative test.
                            int attackKey = -1;
                            if (GameScreen.focusIndex == 4 && GameScreen.level == 3 && GameScreen.touchControls.dragDeltaX < -15 && GameScreen.touchControls.dragDeltaX != -9999) attackKey = 52;
                            if (GameScreen.focusIndex == 6 && GameScreen.level == 3 && GameScreen.touchControls.dragDeltaX > 15) attackKey = 54;
                            if (attackKey == 52 || attackKey == 54) fireKey(attackKey);
                            if (GameScreen.focusIndex == 8 && GameScreen.level == 0 && GameScreen.touchControls.dragDeltaY > 15) fireKey(56);
                        }
                        // swipe keys in the special states
                        if (Unit.player != null && isSpecialState()) {
                            // Uses the same thresholds in the special states, with the direction
                            // chosen by stats[41]. Value 2 needs dragDeltaY below -15 and gives
                            // 50, 8 needs dragDeltaY above 15 and gives 56, 4 needs dragDeltaX
                            // below -15 and gives 52, and 6 needs dragDeltaX above 15 and gives
                            // 54. swipeHandled records whether one fired on this update.
                            GameScreen.swipeHandled = false;
                            int attackKey = -1;
                            if (Unit.player.stats[41] == 2 && GameScreen.touchControls.dragDeltaY < -15 && GameScreen.touchControls.dragDeltaY != -9999) attackKey = 50;
                            else if (Unit.player.stats[41] == 8 && GameScreen.touchControls.dragDeltaY > 15) attackKey = 56;
                            else if (Unit.player.stats[41] == 4 && GameScreen.touchControls.dragDeltaX < -15 && GameScreen.touchControls.dragDeltaX != -9999) attackKey = 52;
                            else if (Unit.player.stats[41] == 6 && GameScreen.touchControls.dragDeltaX > 15) attackKey = 54;
                            if (attackKey != -1) { GameScreen.swipeHandled = true; fireKey(attackKey); }
                        }
                        this.applyLastTouch(); moveLastTouch();
                        if (lastHoverTarget != hoverTarget) { if (lastHoverTarget >= 0) releaseHeldKey(); lastHoverTarget = hoverTarget; }
                        if (releasedTarget >= 0) { releaseHeldKey(); releasedTarget = -1; }
                    }
                    break;
                }

                case 15: {
                    if (modeChanged || relayoutRequested) {
                        relayoutRequested = false; resetRegions();
                        // Mode 15 shows button 8 centered on creditsButtonX. Coming from mode 31
                        // only the left soft key shows; otherwise only the right one does.
                        setButton(8, GameCamera.creditsButtonX - 40, 400, 80, 80, 0);
                        if (GameScreen.previousGameMode == 31) setPanelVisibility(false, true);
                        else setPanelVisibility(true, false);
                        showPanels();
                    }
                    if (touchCooldown < 0) {
                        applyLastTouch(); hitLastTouch();
                        if (lastHoverTarget != hoverTarget) { if (lastHoverTarget >= 0) releaseHeldKey(); lastHoverTarget = hoverTarget; }
                        if (releasedTarget >= 0) { releaseHeldKey(); releasedTarget = -1; }
                    }
                    break;
                }

                case 18: {
                    if (modeChanged || relayoutRequested) {
                        relayoutRequested = false; resetRegions();
                        setPanelVisibility(true, true);
                        // Mode 18: one region from x 70 across 730 by 480 sends 53. The strip to
                        // its left is where showPanels puts the 70 by 70 left soft key outside the
                        // in-game screen.
                        addRegion(70, 0, 730, 480, 53);
                        showPanels();
                    }
                    if (touchCooldown < 0) {
                        applyLastTouch(); hitLastTouch();
                        if (lastHoverTarget != hoverTarget) { if (lastHoverTarget >= 0) releaseHeldKey(); lastHoverTarget = hoverTarget; }
                        if (releasedTarget >= 0) { releaseHeldKey(); releasedTarget = -1; }
                    }
                    break;
                }

                case 19: {
                    if (modeChanged || relayoutRequested) {
                        relayoutRequested = false; resetRegions();
                        if (GameScreen.inGameScreen) {
                            // Mode 19 shows both soft keys when columns exist, or a full-screen -6
                            // region when there are none.
                            if (GameScreen.columnCount != 0) setPanelVisibility(true, true);
                            else addRegion(0, 0, Screen.screenWidth, Screen.screenHeight, -6);
                        }
                        showPanels();
                    }
                    if (touchCooldown < 0) {
                        applyLastTouch(); hitLastTouch();
                        if (lastHoverTarget != hoverTarget) { if (lastHoverTarget >= 0) releaseHeldKey(); lastHoverTarget = hoverTarget; }
                        if (releasedTarget >= 0) { releaseHeldKey(); releasedTarget = -1; }
                    }
                    break;
                }

                case 21: {
                    if (modeChanged || relayoutRequested) {
                        relayoutRequested = false;
                        // Mode 21 lays out through layoutList and runs all three testers in its
                        // follow-up.
                        layoutList();
                        showPanels();
                    }
                    if (touchCooldown < 0) {
                        applyLastTouch(); hitLastTouch(); moveLastTouch();
                        if (lastHoverTarget != hoverTarget) { if (lastHoverTarget >= 0) releaseHeldKey(); lastHoverTarget = hoverTarget; }
                        if (releasedTarget >= 0) { releaseHeldKey(); releasedTarget = -1; }
                    }
                    break;
                }

                case 23: {
                    if (modeChanged || relayoutRequested) {
                        relayoutRequested = false; resetRegions();
                        // Mode 23 shows only the left soft key on level 9.
                        if (GameScreen.level == 9) setPanelVisibility(false, true);
                        else setPanelVisibility(true, true);
                        showPanels();
                    }
                    if (touchCooldown < 0) {
                        applyLastTouch(); hitLastTouch();
                        if (lastHoverTarget != hoverTarget) { if (lastHoverTarget >= 0) releaseHeldKey(); lastHoverTarget = hoverTarget; }
                        if (releasedTarget >= 0) { releaseHeldKey(); releasedTarget = -1; }
                    }
                    break;
                }

                case 24: {
                    if (modeChanged || relayoutRequested) {
                        relayoutRequested = false; resetRegions();
                        // Mode 24 shows only the two soft keys.
                        setPanelVisibility(true, true);
                        showPanels();
                    }
                    if (touchCooldown < 0) {
                        applyLastTouch(); hitLastTouch();
                        if (lastHoverTarget != hoverTarget) { if (lastHoverTarget >= 0) releaseHeldKey(); lastHoverTarget = hoverTarget; }
                        if (releasedTarget >= 0) { releaseHeldKey(); releasedTarget = -1; }
                    }
                    break;
                }

                case 25: {
                    if (modeChanged || relayoutRequested) {
                        // Mode 25 lays out through layoutGrid.
                        relayoutRequested = false; layoutGrid();
                        showPanels();
                    }
                    if (touchCooldown < 0) {
                        applyLastTouch(); hitLastTouch(); moveLastTouch();
                        if (lastHoverTarget != hoverTarget) { if (lastHoverTarget >= 0) releaseHeldKey(); lastHoverTarget = hoverTarget; }
                        if (releasedTarget >= 0) { releaseHeldKey(); releasedTarget = -1; }
                    }
                    break;
                }

                case 26: {
                    if (modeChanged || relayoutRequested) {
                        // Mode 26 calls GameScreen.onIdle once per layout and shows only the right
                        // soft key.
                        relayoutRequested = false; resetRegions(); GameScreen.onIdle();
                        setPanelVisibility(true, false);
                        showPanels();
                    }
                    if (touchCooldown < 0) {
                        applyLastTouch(); moveLastTouch();
                        if (lastHoverTarget != hoverTarget) { if (lastHoverTarget >= 0) releaseHeldKey(); lastHoverTarget = hoverTarget; }
                        if (releasedTarget >= 0) { releaseHeldKey(); releasedTarget = -1; }
                    }
                    break;
                }

                case 27: {
                    if (modeChanged || relayoutRequested) {
                        relayoutRequested = false; resetRegions();
                        // Target 20000 is disabled first, so on the in-game screen it stays off.
                        // Elsewhere addTarget enables it again as the slider area at (70, 195),
                        // next to arrow buttons 4 and 6 of type 1.
                        clearTargetFlag(20000);
                        if (GameScreen.inGameScreen) {
                            if (GameScreen.columnCount != 0) setPanelVisibility(true, true);
                            else addRegion(0, 0, Screen.screenWidth, Screen.screenHeight, -6);
                        } else {
                            addTarget(20000, 70, 195, GameCamera.sliderWidth, GameCamera.sliderHeight);
                            setButton(4, 5, 185, 80, 80, 1);
                            setButton(6, GameCamera.rightArrowX - 40, 185, 80, 80, 1);
                            setPanelVisibility(true, false);
                        }
                        showPanels();
                    }
                    if (touchCooldown < 0) {
                        applyLastTouch(); hitLastTouch(); moveLastTouch();
                        if (lastHoverTarget != hoverTarget) { if (lastHoverTarget >= 0) releaseHeldKey(); lastHoverTarget = hoverTarget; }
                        if (releasedTarget >= 0) { releaseHeldKey(); releasedTarget = -1; }
                    }
                    break;
                }

                case 28: {
                    if (modeChanged || relayoutRequested) {
                        relayoutRequested = false; resetRegions();
                        if (GameScreen.inGameScreen) {
                            // Mode 28 shows a full-screen -6 region on the in-game screen with no
                            // columns, and otherwise one region per item without rowOffset.
                            if (GameScreen.columnCount == 0) addRegion(0, 0, Screen.screenWidth, Screen.screenHeight, -6);
                            else setPanelVisibility(true, false);
                        } else {
                            for (int idx = 0; idx < GameScreen.itemCount; ++idx) {
                                addRegion(GameScreen.hitBoxes[idx][0], GameScreen.hitBoxes[idx][1],
                                          GameScreen.hitBoxes[idx][2], GameScreen.hitBoxes[idx][3], 53);
                            }
                            setPanelVisibility(true, false);
                        }
                        showPanels();
                    }
                    if (touchCooldown < 0) {
                        applyLastTouch(); hitLastTouch(); moveLastTouch();
                        if (lastHoverTarget != hoverTarget) { if (lastHoverTarget >= 0) releaseHeldKey(); lastHoverTarget = hoverTarget; }
                        if (releasedTarget >= 0) { releaseHeldKey(); releasedTarget = -1; }
                    }
                    break;
                }

                case 29: {
                    if (modeChanged || relayoutRequested) {
                        relayoutRequested = false; resetRegions();
                        if (GameScreen.inGameScreen) {
                            if (GameScreen.columnCount == 0) addRegion(0, 0, Screen.screenWidth, Screen.screenHeight, -6);
                        } else {
                            // Mode 29 gives every hitBoxes entry a region, moving hidden ones
                            // right by the screen width, without rowOffset.
                            for (int idx = 0; idx < GameScreen.hitBoxes.length; ++idx) {
                                if ((GameScreen.entityFlags[idx] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                                    addRegion(GameScreen.hitBoxes[idx][0], GameScreen.hitBoxes[idx][1],
                                              GameScreen.hitBoxes[idx][2], GameScreen.hitBoxes[idx][3], 53);
                                } else {
                                    addRegion(Screen.screenWidth + GameScreen.hitBoxes[idx][0], GameScreen.hitBoxes[idx][1],
                                              GameScreen.hitBoxes[idx][2], GameScreen.hitBoxes[idx][3], 53);
                                }
                            }
                        }
                        setPanelVisibility(true, false);
                        showPanels();
                    }
                    if (touchCooldown < 0) {
                        applyLastTouch(); hitLastTouch(); moveLastTouch();
                        if (lastHoverTarget != hoverTarget) { if (lastHoverTarget >= 0) releaseHeldKey(); lastHoverTarget = hoverTarget; }
                        if (releasedTarget >= 0) { releaseHeldKey(); releasedTarget = -1; }
                    }
                    break;
                }

                case 30: {
                    if (modeChanged || relayoutRequested) {
                        relayoutRequested = false; resetRegions();
                        // Mode 30 shows arrow buttons 4 and 6 of type 1 and button 8 of type 0.
                        setButton(4, 5, 185, 80, 80, 1);
                        setButton(6, GameCamera.shopArrowX - 40, 185, 80, 80, 1);
                        setButton(8, GameCamera.shopButtonX - 40, 389, 80, 80, 0);
                        setPanelVisibility(true, false);
                        showPanels();
                    }
                    if (touchCooldown < 0) {
                        applyLastTouch(); hitLastTouch();
                        if (lastHoverTarget != hoverTarget) { if (lastHoverTarget >= 0) releaseHeldKey(); lastHoverTarget = hoverTarget; }
                        if (releasedTarget >= 0) { releaseHeldKey(); releasedTarget = -1; }
                    }
                    break;
                }

                case 31: {
                    if (modeChanged || relayoutRequested) {
                        relayoutRequested = false; resetRegions();
                        // Mode 31 shows a full-screen -6 region on the in-game screen with no
                        // columns, and both soft keys otherwise.
                        if (GameScreen.inGameScreen && GameScreen.columnCount == 0) addRegion(0, 0, Screen.screenWidth, Screen.screenHeight, -6);
                        else setPanelVisibility(true, true);
                        showPanels();
                    }
                    if (touchCooldown < 0) {
                        hitLastTouch(); moveLastTouch();
                        if (lastHoverTarget != hoverTarget) { if (lastHoverTarget >= 0) releaseHeldKey(); lastHoverTarget = hoverTarget; }
                        if (releasedTarget >= 0) { releaseHeldKey(); releasedTarget = -1; }
                    }
                    break;
                }

                case 32: {
                    if (modeChanged || relayoutRequested) {
                        relayoutRequested = false; resetRegions();
                        if (GameScreen.inGameScreen) {
                            if (GameScreen.columnCount != 0) setPanelVisibility(true, true);
                            else addRegion(0, 0, Screen.screenWidth, Screen.screenHeight, -6);
                        } else {
                            // Mode 32 places the items as layoutMenu does, with the scroll target
                            // while a menu is active.
                            if (GameScreen.isMenuActive()) addTarget(20000, 0, 90, GameCamera.scrollAreaWidth, GameCamera.scrollAreaHeight);
                            for (int idx = 0; idx < GameScreen.itemCount; ++idx) {
                                if ((GameScreen.entityFlags[idx] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                                    addRegion(GameScreen.hitBoxes[idx][0], GameScreen.hitBoxes[idx][1] + GameScreen.rowOffset,
                                              GameScreen.hitBoxes[idx][2], GameScreen.hitBoxes[idx][3], 53);
                                } else {
                                    addRegion(GameScreen.hitBoxes[idx][0] + Screen.screenWidth, GameScreen.hitBoxes[idx][1] + GameScreen.rowOffset,
                                              GameScreen.hitBoxes[idx][2], GameScreen.hitBoxes[idx][3], 53);
                                }
                            }
                            setPanelVisibility(true, false);
                        }
                        showPanels();
                    }
                    if (touchCooldown < 0) {
                        hitLastTouch(); moveLastTouch();
                        if (lastHoverTarget != hoverTarget) { if (lastHoverTarget >= 0) releaseHeldKey(); lastHoverTarget = hoverTarget; }
                        if (releasedTarget >= 0) { releaseHeldKey(); releasedTarget = -1; }
                    }
                    break;
                }

                case 33: {
                    if (modeChanged || relayoutRequested) {
                        relayoutRequested = false; resetRegions();
                        if (GameScreen.inGameScreen) {
                            if (GameScreen.columnCount != 0) setPanelVisibility(true, true);
                            else addRegion(0, 0, Screen.screenWidth, Screen.screenHeight, -6);
                        } else {
                            // Mode 33 shows arrow buttons 4 and 6 and, for an unlocked entry,
                            // button 5. All are type 1 with a hold delay of 5, so each fires on
                            // the sixth update after its release is seen.
                            setButton(4, 5, 185, 80, 80, 1);
                            setButton(6, GameCamera.rightArrowX - 40, 185, 80, 80, 1);
                            armHold(4); armHold(6);
                            if (GameScreen.isUnlocked(GameScreen.currentIndex)) {
                                setButton(5, 236, 396, 328, 168, 1); armHold(5);
                            } else {
                                disableButton(5);
                            }
                            setPanelVisibility(true, false);
                        }
                        showPanels();
                    }
                    if (touchCooldown < 0) {
                        hitLastTouch(); moveLastTouch();
                        if (lastHoverTarget != hoverTarget) { if (lastHoverTarget >= 0) releaseHeldKey(); lastHoverTarget = hoverTarget; }
                        if (releasedTarget >= 0) { releaseHeldKey(); releasedTarget = -1; }
                    }
                    break;
                }

                case 34: {
                    if (modeChanged || relayoutRequested) {
                        relayoutRequested = false; resetRegions();
                        if (GameScreen.inGameScreen) {
                            if (GameScreen.columnCount != 0) setPanelVisibility(true, true);
                            else addRegion(0, 0, Screen.screenWidth, Screen.screenHeight, -6);
                            if (GameScreen.lastScreen == 2) setPanelVisibility(true, false);
                        } else {
                            // Mode 34 places the items as layoutMenu does, after handling the
                            // in-game screen as mode 9 does.
                            if (GameScreen.isMenuActive()) addTarget(20000, 0, 90, GameCamera.scrollAreaWidth, GameCamera.scrollAreaHeight);
                            for (int idx = 0; idx < GameScreen.itemCount; ++idx) {
                                if ((GameScreen.entityFlags[idx] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
                                    addRegion(GameScreen.hitBoxes[idx][0], GameScreen.hitBoxes[idx][1] + GameScreen.rowOffset,
                                              GameScreen.hitBoxes[idx][2], GameScreen.hitBoxes[idx][3], 53);
                                } else {
                                    addRegion(GameScreen.hitBoxes[idx][0] + Screen.screenWidth, GameScreen.hitBoxes[idx][1] + GameScreen.rowOffset,
                                              GameScreen.hitBoxes[idx][2], GameScreen.hitBoxes[idx][3], 53);
                                }
                            }
                            setPanelVisibility(true, false);
                        }
                        showPanels();
                    }
                    if (touchCooldown < 0) {
                        hitLastTouch(); moveLastTouch();
                        if (lastHoverTarget != hoverTarget) { if (lastHoverTarget >= 0) releaseHeldKey(); lastHoverTarget = hoverTarget; }
                        if (releasedTarget >= 0) { releaseHeldKey(); releasedTarget = -1; }
                    }
                    break;
                }

                case 36: {
                    if (modeChanged || relayoutRequested) {
                        // Mode 36 shows only the left soft key.
                        relayoutRequested = false; resetRegions(); setPanelVisibility(false, true);
                        showPanels();
                    }
                    if (touchCooldown < 0) {
                        applyLastTouch(); hitLastTouch();
                        if (lastHoverTarget != hoverTarget) { if (lastHoverTarget >= 0) releaseHeldKey(); lastHoverTarget = hoverTarget; }
                        if (releasedTarget >= 0) { releaseHeldKey(); releasedTarget = -1; }
                    }
                    break;
                }
            }

            // Stick drag
            if (joystickActive && stickMode == 0) {
                // While target 10000 is touched, the key follows the finger: a change releases the
                // old key and presses the new one, and the dead zone's -9999 presses nothing.
                // Lifting the finger or leaving the target releases both keys. The point comes
                // from targetX and targetY, so it is the one recorded by the previous update's
                // pass.
                if (isHoldTargetActive()) {
                    currentKey = resolveStickKey();
                    if (heldKey != currentKey) {
                        if (heldKey >= 0) releaseKey(heldKey);
                        heldKey = currentKey;
                        if (currentKey >= 0) fireKey(currentKey);
                    }
                } else {
                    if (currentKey >= 0) releaseKey(currentKey);
                    if (heldKey >= 0) releaseKey(heldKey);
                    currentKey = -1; heldKey = -1;
                }
            }

            // Touch dispatch
            dispatching = true;
            if (touchAction != -1) { dispatchTouch(touchX, touchY, touchAction); hitLastTouch(); }
            // Targets also receive the idle action -1, which clears their touched bits once a
            // touch ends.
            if (targetCount > 0) moveLastTouch();
            dispatching = false;
        }
    }

    /**
     * Makes the next update lay out the current mode again. Buttons that are already enabled stay
     * where they are, because setButton skips them.
     */
    public final void requestRelayout() {
        relayoutRequested = true;
    }

    public final void disableAll() {
        for (int id = 0; id < buttons.length; id++) {
            disableButton(id);
        }
    }

    /**
     * Zeroes every column except the key, so all buttons end up disabled, of type 0 and without a
     * hold delay.
     */
    public final void clearButtons() {
        for (int id = 0; id < buttons.length; id++) {
            for (int field = 0; field < buttons[id].length; field++) {
                if (field != 4) buttons[id][field] = 0;
            }
        }
    }

    /**
     * Also forgets hitIndex, so a press on an old region cannot fire after the layout changes.
     */
    public final void resetRegions() {
        regionCount = 0;
        hitIndex = -1;
    }

    public final void clearTargets() {
        // Empties the target list. addTarget then refills slots from 0.
        targetCount = 0;
    }

    public final boolean isHoldTargetActive() {
        // True while the last target pass found the finger on target 10000, the stick pad.
        int index = findTarget(10000);
        return index >= 0 && (targets[index * 6 + 5] & 4) != 0;
    }

    /**
     * Stores a press for the next update and forwards it to InputSink. Only the latest event is
     * kept, so a press and release between two updates leave just the release. A region then fires
     * nothing, because no press set hitIndex, while a type 1 button still fires on the release.
     */
    static void pressAt(int x, int y) {
        int[] point = toPoint(x, y);
        int px = point[0];
        int py = point[1];
        pressing = true; releasing = false;
        pressing = true; releasing = false;
        touchX = px; touchY = py; touchAction = 0;
        InputSink.onPointerPressed(touchX, touchY);
        GameScreen.elapsedFrames = 0L;
    }

    /**
     * Stores a release (action 1) for the next update and forwards it to InputSink.
     */
    static void releaseAt(int x, int y) {
        int[] point = toPoint(x, y);
        int px = point[0];
        int py = point[1];
        touchX = px; touchY = py; touchAction = 1;
        pressing = false; releasing = true;
        pressing = false; releasing = true;
        InputSink.onPointerReleased(touchX, touchY);
    }

    /**
     * Stores a drag (action 2) for the next update. Type 0 buttons and regions treat it like a
     * press.
     */
    static void moveTo(int x, int y) {
        int[] point = toPoint(x, y);
        int px = point[0];
        int py = point[1];
        touchX = px; touchY = py; touchAction = 2;
        pressing = false; releasing = false;
        pressing = false; releasing = false;
        InputSink.onPointerDragged(touchX, touchY);
    }
}
