/*
 * Loads scripted scenes from a packed little-endian byte array into a linked list and plays each
 * running scene one step per updateAll call. load cuts each scene into tracks, each bound to the
 * focus unit (type 1), a unit found by id (type 2) or no unit, with a cursor on the track's
 * current key. start marks a scene running; executeStep then moves units toward key targets on
 * every step, runs a key's one-shot ops on the step the key names, and advances its cursor. Once
 * no track has keys left, finish hands units back, frees the scene's entries in the shared static
 * slot table and may start a chained scene. Op 107 fills those slots, and processSlots, run after
 * each step, watches them and can set the chain; apart from each scene's cursors, step, flags and
 * mask, all state is static and shared by every scene.
 */
package com.solsatra.android.GAND.GloftIRO3.S800x480;

public final class CinematicScript
{
    /**
     * Next scene in load order; findById, updateAll and every other walk start from head.
     */
    private CinematicScript next = null;
    /**
     * Read from the data; findById matches on it, slots record it as their owner, and start passes
     * it to setPosX under flag 4.
     */
    private short sceneId;
    /**
     * Per-track copy of the header and all keys; byte 0 is the track type, and for type 2 bytes 2
     * and 3 hold the little-endian unit id.
     */
    private byte[][] tracks;
    /**
     * Offset of the first key inside each track copy, copied back into cursors by reset.
     */
    private int[] startOffsets;
    /**
     * Step counter, raised by one at the end of each executeStep that gets past the pending-mode
     * and level gates; a key is due when its step short equals it.
     */
    private int step = 0;
    /**
     * Offset of each track's current key; a value at or past the track length means the track has
     * run all its keys.
     */
    private int[] cursors;
    /**
     * Flag bits: 65536 marks running and 131072 finished, and start returns early on either; the
     * low four bits come from trigger arguments, and 8192 keeps two scenes that both have it from
     * running together.
     */
    private int flags;
    /**
     * Bit i is set while track i drives its unit, so processTrack restores that unit once and then
     * clears the bit.
     */
    private int trackMask;
    /**
     * Scene to start when this one finishes, or -1; set from a completed slot and put back to -1
     * once used.
     */
    private int chainedId;
    /**
     * Set and cleared only in executeStep's level 8 gate, on this scene's own instance.
     */
    private boolean seenSceneSix;
    private static CinematicScript head;
    /**
     * Result of the last updateAll: whether any running scene had flag 1.
     */
    private static boolean playing;
    /**
     * Set by updateAll on key 19 when skipping is enabled; cleared at the end of each updateAll,
     * by stepping a non-skippable scene, and by op 107.
     */
    public static boolean skipRequested;
    /**
     * Camera position captured by start; op 11 falls back to these for a negative coordinate.
     */
    private static int savedX;
    private static int savedY;
    /**
     * Operand byte counts for ops 100 to 115, indexed by op minus 100.
     */
    private static int[] operandSizes;
    /**
     * At 0 or more, executeStep waits for key pendingMode + 6 instead of running tracks; finish
     * and the matching key press set it back to -1.
     */
    public static int pendingMode;
    // pending slots, 9 ints each; column 0 is the scene to chain to, column 8 the owning scene id
    private static int[][] slots;
    /**
     * Count copied from column 5 when a slot is filled, kept apart because kind 3 slots count
     * column 5 down.
     */
    private static int[] slotRepeats;
    /**
     * Owner id of a slot with duration -1; while it is positive, releaseSlots frees nothing.
     */
    private static int lockedId;

    public CinematicScript() {
        // Cursors stay null until load sizes them to the track count.
        this.cursors = null;
        this.chainedId = -1;
        this.seenSceneSix = false;
    }

    /**
     * Little-endian signed 16-bit read: bytes 0x34 0x12 give 0x1234, and 0xFF 0xFF gives -1. Index
     * offset + 1 must be inside the array.
     */
    private static short readShort(final byte[] array, final int offset) {
        return (short)((array[offset] & 0xFF) + ((array[offset + 1] & 0xFF) << 8));
    }

    private void setFlag(final int mask) {
        this.flags |= mask;
    }

    private void clearFlag(final int mask) {
        this.flags &= ~mask;
    }

    public final boolean hasFlag(final int mask) {
        return (this.flags & mask) != 0x0;
    }

    /**
     * True from start setting flag 65536 until finish clears it.
     */
    public final boolean isRunning() {
        return this.hasFlag(65536);
    }

    /**
     * Writes into position[0..1] the first op 21 target of the player's current key. A negative
     * coordinate falls back to the player's current position. Returns null if no unfinished type 2
     * track of the player has such an op.
     */
    public final int[] getTargetPosition(final int[] position) {
        // Only each track's current key is checked, so ops of later keys are not seen until the
        // cursor reaches them.
        for (int length = this.tracks.length, i = 0; i < length; ++i) {
            final byte[] track = this.tracks[i];
            Unit unit;
            switch (track[0]) {
                case 2:
                    // The unit id sits in header bytes 2 and 3 of a type 2 track; a track whose
                    // unit is not found is skipped.
                    unit = Unit.find((track[2] & 0xFF) + ((track[3] & 0xFF) << 8));
                    if (unit == null) {
                        continue;
                    }
                    break;
                default:
                    unit = null;
                    break;
            }
            if (unit == Unit.player && this.cursors[i] < track.length) {
                // The cursor points at the key's step short, so the op count byte sits two bytes
                // later.
                final int opCountAt = this.cursors[i] + 2;
                final byte opCount = track[opCountAt];
                int opAt = opCountAt + 1;
                int opIndex = 0;
                while (opIndex < opCount) {
                    final int operands = opAt + 1;
                    final byte op = track[opAt];
                    switch (op) {
                        case 21: {
                            short x = readShort(track, operands);
                            short y = readShort(track, operands + 2);
                            if (unit != null) {
                                if (x < 0) {
                                    x = (short)unit.posX;
                                }
                                if (y < 0) {
                                    y = (short)unit.posY;
                                }
                            }
                            position[0] = x;
                            position[1] = y;
                            return position;
                        }
                        default:
                            // Any other op is skipped by its operand size from getSize to reach
                            // the next op byte.
                            opAt = getSize(op) + operands;
                            ++opIndex;
                            continue;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns how many operand bytes follow an op byte: ops 100 and up use operandSizes, the ops
     * listed below have fixed sizes, and any other op below 100 has none. load and both step
     * walkers use it to find the next op, so a wrong size shifts every later op of the key.
     */
    private static int getSize(final int op) {
        int size = 4;
        if (op >= 100) {
            size = CinematicScript.operandSizes[op - 100];
        }
        else {
            switch (op) {
                default:
                    size = 0;
                    break;
                case 22:
                    size = 2;
                    break;
                case 25:
                    size = 2;
                    break;
                case 32:
                case 42:
                    size = 1;
                    break;
                case 34:
                case 35:
                case 36:
                    // Ops 34, 35 and 36 give 4, 6 and 8: for 35, (1 + 1) << 1 is 4, plus 2 is 6.
                    size = ((op - 34) % 3 + 1 << 1) + 2 + 0;
                    break;
                case 37:
                case 38:
                case 39:
                    // Ops 37, 38 and 39 give 2, 4 and 6, since (op - 34) % 3 starts again at 0 for
                    // 37.
                    size = ((op - 34) % 3 + 1 << 1) + 0;
                    break;
                case 99:
                    size = 8;
                    break;
                // These ops keep the starting size of 4: two shorts for the movement ops, or one
                // 32-bit value for 23, 24, 43 and 44.
                case 11:
                case 12:
                case 21:
                case 23:
                case 24:
                case 31:
                case 41:
                case 43:
                case 44:
                    break;
            }
        }
        return size;
    }

    /**
     * Replaces the whole scene list and then frees all slots. Byte 0 is the scene count, read as a
     * signed byte; each scene is an id short, a track count byte, two bytes that are skipped, then
     * its tracks.
     */
    public static void load(final byte[] array) {
        CinematicScript.head = null;
        int i = 1;
        final short count = array[0];
        for (int j = 0; j < count; ++j) {
            final CinematicScript scene = new CinematicScript();
            if (CinematicScript.head == null) {
                CinematicScript.head = scene;
            }
            else {
                CinematicScript next;
                // Appending at the tail keeps list order equal to file order.
                for (next = CinematicScript.head; next.next != null; next = next.next) {}
                next.next = scene;
            }
            scene.sceneId = readShort(array, i);
            final int trackCountAt = i + 2;
            final byte trackCount = array[trackCountAt];
            scene.tracks = new byte[trackCount][];
            scene.startOffsets = new int[trackCount];
            scene.cursors = new int[trackCount];
            scene.step = 0;
            int k = 0;
            i = trackCountAt + 1 + 2;
            while (k < trackCount) {
                // track header: type byte, one more byte, an extra short for types 2 and 3, then the key count
                final byte type = array[i];
                int keyCountAt = i + 1 + 1;
                switch (type) {
                    case 2:
                    case 3:
                        keyCountAt += 2;
                        break;
                }
                // Keys are only measured here: end steps over each key's step short, op count byte
                // and ops sized by getSize.
                final short keyCount = readShort(array, keyCountAt);
                final int dataStart = keyCountAt + 2;
                int end = dataStart;
                // each key: step short, op count byte, then ops with their operands
                for (int l = 0; l < keyCount; ++l) {
                    end += 2;
                    final byte opCount = array[end];
                    ++end;
                    for (int m = 0; m < opCount; ++m) {
                        end = getSize(array[end]) + (end + 1);
                    }
                }
                // The copy includes the header, so track byte 0 is the type and every stored
                // offset counts from the header start.
                final int size = end - i;
                scene.tracks[k] = new byte[size];
                System.arraycopy(array, i, scene.tracks[k], 0, size);
                // For a type 2 track the header is 1 + 1 + 2 + 2 bytes, so the first key starts at
                // offset 6; other types start at 4.
                scene.startOffsets[k] = dataStart - i;
                scene.cursors[k] = dataStart - i;
                ++k;
                i = end;
            }
        }
        // Every slot is marked free and lockedId dropped along with the new list.
        clearSlots();
    }

    /**
     * Starts the scene unless one of its rules forbids it: with flag 8192 it waits while another
     * running scene has 8192, and a scene already running or finished is left as is. A finished
     * scene starts again only after reset clears its flags.
     */
    private void start() {
        if (this.hasFlag(8192)) {
            for (CinematicScript next = CinematicScript.head; next != null; next = next.next) {
                if (next.hasFlag(65536) && next.hasFlag(8192)) {
                    return;
                }
            }
        }
        // The scale is set even when the running or finished check below then returns.
        if (Unit.unitScale != 256) {
            Unit.unitScale = 256;
        }
        if (this.hasFlag(65536) || this.hasFlag(131072)) {
            return;
        }
        if (this.hasFlag(4)) {
            int range;
            // The unit gets 45 at difficulty 0xF and 25 otherwise.
            if (GameScreen.difficulty == 0xF) {
                range = 20;
            }
            else {
                range = 0;
            }
            final Unit unit = Unit.obtain();
            range += 25;
            unit.testFlag(12, range);
            unit.setPosX(this.sceneId);
        }
        if (this.hasFlag(2)) {
            GameScreen.setViewport(5, -2, false);
        }
        this.setFlag(65536);
        CinematicScript.savedX = Unit.cameraX2;
        CinematicScript.savedY = Unit.cameraY;
    }

    /**
     * Rewinds step and every cursor to the first key and drops the flags, track mask and chain, so
     * start accepts the scene again. Flags and mask are zeroed inside the loop, so a scene with no
     * tracks keeps them.
     */
    private void reset() {
        this.step = 0;
        for (int length = this.tracks.length, i = 0; i < length; ++i) {
            this.cursors[i] = this.startOffsets[i];
            this.flags = 0;
            this.trackMask = 0;
        }
        this.chainedId = -1;
    }

    /**
     * Ends the scene and hands back what it held: slots, driven units, pending mode and
     * fast-forward flag, then may start the chained scene and reset the game.
     */
    public final void finish() {
        // Flag 131072 keeps start from running this scene again until reset.
        this.setFlag(131072);
        this.clearFlag(65536);
        this.clearFlag(8192);
        // With chain true a kind 2 slot can set chainedId before it is read below; nothing is
        // freed while lockedId is positive.
        this.releaseSlots(this.sceneId, true);
        for (int length = this.tracks.length, i = 0; i < length; ++i) {
            final byte[] track = this.tracks[i];
            // processTrack acts only on tracks whose trackMask bit is set, so a track that never
            // drove its unit is left alone.
            switch (track[0]) {
                case 2:
                    this.processTrack(i, Unit.find(((track[3] & 0xFF) << 8) + (track[2] & 0xFF)));
                    break;
            }
        }
        CinematicScript.pendingMode = -1;
        if (this.hasFlag(8)) {
            // reset zeroes flags when the scene has tracks, so the flag 4 and flag 2 checks below
            // then see them cleared.
            this.reset();
        }
        if (this.chainedId >= 0 && !CinematicScript.skipRequested) {
            // chainedId must name a loaded scene, since findById returns null for an unknown id.
            final CinematicScript byId = findById(this.chainedId);
            if (this.hasFlag(4)) {
                // Flag 4 carries over to the chained scene before it starts.
                byId.setFlag(4);
            }
            byId.start();
            this.chainedId = -1;
        }
        Unit.clearFlags(Unit.fastForwardFlag);
        if (this.hasFlag(2)) {
            GameScreen.setViewport(-1, -2, false);
        }
        // Unless the level is 0 with pausing allowed, each finish ends in resetGame.
        if (GameScreen.level != 0 || !TouchButtons.pauseAllowed) {
            GameScreen.resetGame();
        }
    }

    /**
     * Hands a unit back once its track is done, at most once per run because the trackMask bit is
     * cleared first. Unless lineHitsBox(20, ...) returns 1, a saved state is restored, and the
     * player also takes action 22.
     */
    private void processTrack(final int index, final Unit unit) {
        if ((this.trackMask & 1 << index) != 0x0) {
            this.trackMask &= ~(1 << index);
            if (1 != unit.lineHitsBox(20, 0, 0, 0, null)) {
                if (unit.savedState != Unit.NOTHING_SAVED) {
                    final boolean hasFlag = unit.isFlagSet(536870912);
                    // savedState holds two values: its high 16 bits and its low 16 bits are passed
                    // as separate arguments.
                    unit.setState(unit.getHealth(), unit.savedState & 0xFFFF0000, unit.savedState & 0xFFFF);
                    if (unit == Unit.player) {
                        if (hasFlag) {
                            unit.setRange(-1);
                            final int slide = unit.computeSlide();
                            unit.setDepth(unit.posY - slide);
                            unit.clearState();
                            unit.owner.addFlag(unit.owner.getHealth() - 1);
                        }
                        unit.restoreY();
                        if (unit == Unit.player) {
                            unit.setAction(22);
                        }
                    }
                }
                else if (unit == Unit.player) {
                    unit.setAction(22);
                }
            }
            // Undoes the addFlag(Unit.SCRIPTED) made while the track drove the unit.
            unit.removeFlag(Unit.SCRIPTED);
        }
    }

    /**
     * Runs one step of the scene. While a pending mode is set it only holds the player and waits
     * for its key; otherwise each track runs its current key, movement ops on every step and other
     * ops only on the key's own step, after which the cursor moves to the next key. When no track
     * is left with keys the scene finishes, then the scene's slots are processed.
     */
    private void executeStep() {
        // A skip during a blocking scene goes past this wait; step is not raised while waiting.
        if (CinematicScript.pendingMode >= 0 && (!hasBlocking() || !CinematicScript.skipRequested)) {
            if (CinematicScript.pendingMode == 5) {
                GameScreen.paused = true;
            }
            // Mode n waits for key n + 6; mode 5 also accepts key 5 and keeps the game paused
            // until it comes.
            if (GameScreen.isKeyPressed(CinematicScript.pendingMode + 6) || (CinematicScript.pendingMode == 5 && GameScreen.isKeyPressed(5))) {
                final boolean wasModeFive = CinematicScript.pendingMode == 5;
                CinematicScript.pendingMode = -1;
                Unit.player.pressLeft();
                if (wasModeFive) {
                    GameScreen.paused = false;
                }
            }
            // The player is marked script-driven on each call while waiting.
            Unit.player.setDebug(true);
            Unit.player.addFlag(Unit.SCRIPTED);
            return;
        }
        final int length = this.tracks.length;
        boolean done = true;
        // Level 8 gate: id 386 sets this scene's seenSceneSix, and id 385 with that field set
        // clears it and returns without running tracks or raising step.
        if (GameScreen.level == 8) {
            if (this.sceneId == 386) {
                this.seenSceneSix = true;
            }
            if (this.sceneId == 385 && this.seenSceneSix) {
                this.seenSceneSix = false;
                return;
            }
        }
        // done stays true only if every track whose unit exists is past its last key after this
        // step.
        for (int i = 0; i < length; ++i) {
            Unit unit = null;
            final byte[] track = this.tracks[i];
            final byte type = track[0];
            switch (type) {
                case 1:
                    unit = Unit.focus;
                    break;
                case 2:
                    unit = Unit.find((track[2] & 0xFF) + ((track[3] & 0xFF) << 8));
                    // A track whose unit is not found is skipped and does not keep the scene
                    // running.
                    if (unit == null) {
                        continue;
                    }
                    break;
            }
            // A finished type 2 track hands its unit back here; processTrack does nothing once the
            // bit is clear.
            if (this.cursors[i] >= track.length) {
                if (type == 2) {
                    this.processTrack(i, unit);
                }
            }
            else {
                if (unit != null) {
                    unit.setDebug(true);
                    unit.addFlag(Unit.SCRIPTED);
                    // The bit tells processTrack to restore this unit when the track ends or the
                    // scene finishes.
                    this.trackMask |= 1 << i;
                }
                final int keyAt = this.cursors[i];
                final short keyStep = readShort(track, keyAt);
                int due;
                // Only the key whose step equals step runs its one-shot ops; movement ops below
                // run on every step up to it.
                if (this.step == keyStep) {
                    due = 1;
                }
                else {
                    due = 0;
                }
                final int opCountAt = keyAt + 2;
                int opAt = opCountAt + 1;
                final byte opCount = track[opCountAt];
                for (int k = 0; k < opCount; ++k) {
                    final int operands = opAt + 1;
                    final byte op = track[opAt];
                    switch (op) {
                        case 11:
                        case 12:
                        case 21:
                        case 31:
                        case 41: {
                            short x = readShort(track, operands);
                            short y = readShort(track, operands + 2);
                            // Op 11 falls back to the saved camera position for a negative
                            // coordinate; the other movement ops use the unit's own coordinate, so
                            // that axis stays put.
                            if (op == 11) {
                                if (x < 0) {
                                    x = (short)CinematicScript.savedX;
                                }
                                if (y < 0) {
                                    y = (short)CinematicScript.savedY;
                                }
                            }
                            else if (unit != null) {
                                if (x < 0) {
                                    x = (short)unit.posX;
                                }
                                if (y < 0) {
                                    y = (short)unit.posY;
                                }
                            }
                            short target;
                            // Once step has passed keyStep the target is -1 and no movement
                            // happens.
                            if (this.step <= keyStep) {
                                target = keyStep;
                            }
                            else {
                                target = -1;
                                y = 0;
                                x = 0;
                            }
                            // move an equal share of the remaining distance each step until the key step
                            if (target >= 0 && unit != null) {
                                final int posX = unit.posX;
                                // Example: posX 0, x 100, step 0, keyStep 3: divisors 4, 3, 2, 1
                                // give 25, 50, 75, 100, so the last step lands exactly on x.
                                final int newX = (x - unit.posX) / (target - this.step + 1) + posX;
                                final int posY = unit.posY;
                                unit.setPosition(newX, (y - unit.posY) / (target - this.step + 1) + posY);
                                if (type == 1) {
                                    // A type 1 track drives the focus unit, and its new position
                                    // also goes to Unit.moveBy.
                                    Unit.moveBy(unit.posX, unit.posY);
                                }
                            }
                            break;
                        }
                        case 22:
                            if (due != 0) {
                                unit.stopIfActive(readShort(track, operands));
                            }
                            break;
                        case 43:
                        case 23:
                            if (due != 0) {
                                // Builds a 32-bit little-endian value from the four operand bytes.
                                unit.addFlag((track[operands] & 0xFF) + ((track[operands + 1] & 0xFF) << 8) + ((track[operands + 2] & 0xFF) << 16) + ((track[operands + 3] & 0xFF) << 24));
                            }
                            break;
                        case 44:
                        case 24:
                            if (due != 0) {
                                unit.removeFlag((track[operands] & 0xFF) + ((track[operands + 1] & 0xFF) << 8) + ((track[operands + 2] & 0xFF) << 16) + ((track[operands + 3] & 0xFF) << 24));
                            }
                            break;
                        case 102:
                            if (due != 0) {
                                final short code = readShort(track, operands);
                                final short flag = readShort(track, operands + 2);
                                // Codes up to 9 change the game mode with the second short as a
                                // boolean; larger codes play an effect unless a skip is on.
                                if (code <= 9) {
                                    GameScreen.highScore = code;
                                    GameScreen.flagDb = (flag == 1);
                                    GameScreen.setMode(code, flag == 1);
                                    break;
                                }
                                if (!CinematicScript.skipRequested) {
                                    GameScreen.playEffect(code);
                                }
                            }
                            break;
                        case 103:
                            if (due != 0 && readShort(track, operands) != 0) {
                                GameScreen.refreshSlots();
                            }
                            break;
                        case 104:
                            if (due != 0) {
                                final short aimX = (short)((track[operands] & 0xFF) + ((track[operands + 1] & 0xFF) << 8));
                                final short aimY = (short)((track[operands + 2] & 0xFF) + ((track[operands + 3] & 0xFF) << 8));
                                if (!CinematicScript.skipRequested) {
                                    // The fifth operand byte being 0 is passed as true.
                                    Unit.setAimPoint(aimX, aimY, (track[operands + 4] & 0xFF) == 0x0);
                                }
                            }
                            break;
                        case 105:
                            if (due != 0) {
                                final short first = readShort(track, operands + 2);
                                final short last = readShort(track, operands + 4);
                                // The first short is not read; the next two shorts are passed to
                                // isLevelFlagged with level + 2.
                                if (!CinematicScript.skipRequested && GameScreen.isLevelFlagged(GameScreen.level + 2, first, last)) {
                                    GameScreen.setChannel(18);
                                }
                            }
                            break;
                        case 106:
                            if (due != 0) {
                                final short command = (short)((track[operands] & 0xFF) + ((track[operands + 1] & 0xFF) << 8));
                                final short commandX = (short)((track[operands + 2] & 0xFF) + ((track[operands + 3] & 0xFF) << 8));
                                final short commandY = (short)((track[operands + 4] & 0xFF) + ((track[operands + 5] & 0xFF) << 8));
                                final short time = (short)((track[operands + 6] & 0xFF) + ((track[operands + 7] & 0xFF) << 8));
                                unit.execCommand(command, commandX, commandY, time, unit);
                            }
                            break;
                        case 107:
                            if (due != 0) {
                                // Reads all 22 operand bytes that operandSizes[7] gives: chain id,
                                // kind, 32-bit focus, duration, sub mode, count and y offset.
                                final short chainId = (short)((track[operands] & 0xFF) + ((track[operands + 1] & 0xFF) << 8));
                                final short kind = (short)((track[operands + 2] & 0xFF) + ((track[operands + 3] & 0xFF) << 8));
                                final int focus = (track[operands + 4] & 0xFF) + ((track[operands + 5] & 0xFF) << 8) + ((track[operands + 6] & 0xFF) << 16) + ((track[operands + 7] & 0xFF) << 24);
                                final short duration = (short)((track[operands + 8] & 0xFF) + ((track[operands + 9] & 0xFF) << 8));
                                final int subMode = (track[operands + 10] & 0xFF) + ((track[operands + 11] & 0xFF) << 8) + ((track[operands + 12] & 0xFF) << 16) + ((track[operands + 13] & 0xFF) << 24);
                                final int count = (track[operands + 14] & 0xFF) + ((track[operands + 15] & 0xFF) << 8) + ((track[operands + 16] & 0xFF) << 16) + ((track[operands + 17] & 0xFF) << 24);
                                final int offsetY = (track[operands + 18] & 0xFF) + ((track[operands + 19] & 0xFF) << 8) + ((track[operands + 20] & 0xFF) << 16) + ((track[operands + 21] & 0xFF) << 24);
                                // A 107 op reached during a skip ends the skip and drops the
                                // scene's flag 2, so updateAll's skip loop stops here and the
                                // viewport is restored.
                                if (CinematicScript.skipRequested) {
                                    CinematicScript.skipRequested = false;
                                    this.clearFlag(2);
                                    GameScreen.setViewport(-1, -2, false);
                                }
                                final short ownerId = this.sceneId;
                                // Takes the first free slot of 20; if all are in use the op has no
                                // slot effect.
                                for (int j = 0; j < 20; ++j) {
                                    if (CinematicScript.slots[j][0] == -1) {
                                        CinematicScript.slots[j][0] = chainId;
                                        CinematicScript.slots[j][1] = kind;
                                        CinematicScript.slots[j][2] = focus;
                                        // A focus for which 1 << focus is 2048, such as 11, is
                                        // replaced by randomRange(0, 9).
                                        if (1 << CinematicScript.slots[j][2] == 2048) {
                                            CinematicScript.slots[j][2] = GameScreen.randomRange(0, 9);
                                        }
                                        CinematicScript.slots[j][3] = duration;
                                        CinematicScript.slots[j][4] = subMode;
                                        CinematicScript.slots[j][5] = count;
                                        CinematicScript.slots[j][6] = offsetY;
                                        // The creation frame lets processSlots time the duration
                                        // and spot the slot's first frame.
                                        CinematicScript.slots[j][7] = Unit.frameCount;
                                        CinematicScript.slots[j][8] = ownerId;
                                        // A duration of -1 never runs out and locks the owner's
                                        // slots against release until a slot completes.
                                        if (duration == -1) {
                                            CinematicScript.lockedId = ownerId;
                                        }
                                        CinematicScript.slotRepeats[j] = CinematicScript.slots[j][5];
                                        break;
                                    }
                                }
                            }
                            break;
                        case 112:
                            if (due != 0) {
                                final short unitId = (short)((track[operands] & 0xFF) + ((track[operands + 1] & 0xFF) << 8));
                                final short command = (short)((track[operands + 2] & 0xFF) + ((track[operands + 3] & 0xFF) << 8));
                                final short commandX = (short)((track[operands + 4] & 0xFF) + ((track[operands + 5] & 0xFF) << 8));
                                final short commandY = (short)((track[operands + 6] & 0xFF) + ((track[operands + 7] & 0xFF) << 8));
                                final short time = (short)((track[operands + 8] & 0xFF) + ((track[operands + 9] & 0xFF) << 8));
                                Unit receiver = null;
                                // An id of 0 or less, or one not found, sends the command to the
                                // player; the track's own unit is passed as the last argument.
                                if (unitId > 0) {
                                    receiver = Unit.find(unitId);
                                }
                                if (receiver == null) {
                                    receiver = Unit.player;
                                }
                                if (receiver != null) {
                                    receiver.execCommand(command, commandX, commandY, time, unit);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Every op, run or not, is skipped by its getSize length, so op sizes decide
                    // where the next op starts.
                    opAt = operands + getSize(op);
                }
                // Only a due key moves the cursor, to the byte after its last op, which is the
                // next key's step short.
                if (due != 0) {
                    this.cursors[i] = opAt;
                }
                if (this.cursors[i] >= track.length) {
                    if (type == 2) {
                        this.processTrack(i, unit);
                    }
                }
                else {
                    done = false;
                }
            }
        }
        // step rises even when no key was due, so keys with larger steps become due in later
        // calls.
        ++this.step;
        if (done) {
            // finish runs before processSlots below, which then sees only the slots finish left in
            // place.
            this.finish();
        }
        GameScreen.onIdle();
        this.processSlots(this.sceneId);
    }

    /**
     * Adds the low four bits of sceneFlags as flags and starts the scene with this id, which must
     * be loaded.
     */
    public static void trigger(final int id, final int sceneFlags) {
        final CinematicScript byId = findById(id);
        byId.setFlag(sceneFlags & 0xF);
        byId.start();
    }

    /**
     * Returns the first scene in list order with this id, or null.
     */
    public static CinematicScript findById(final int id) {
        for (CinematicScript cinematicScript = CinematicScript.head; cinematicScript != null; cinematicScript = cinematicScript.next) {
            if (cinematicScript.sceneId == id) {
                return cinematicScript;
            }
        }
        return null;
    }

    /**
     * Like trigger, but always adds flag 4, and flag 2 when skippable is true.
     */
    public static void triggerLooped(final int id, final int sceneFlags, final boolean skippable) {
        final CinematicScript byId = findById(id);
        if (skippable) {
            byId.setFlag(2);
        }
        byId.setFlag(4);
        byId.setFlag(sceneFlags & 0xF);
        byId.start();
    }

    /**
     * Updates slots owned by scene ownerId and completes at most one per call. Completion sets
     * chainedId from the slot and releases the owner's slots. If
     * Unit.playerHasFlag(Unit.fastForwardFlag), it also runs this scene to its end at once.
     */
    private void processSlots(final int ownerId) {
        boolean completed = false;
        int j;
        for (j = 0; j < 20; ++j) {
            if (CinematicScript.slots[j][8] == ownerId && CinematicScript.slots[j][0] != -1) {
                // Example: a slot made on frame 100 with duration 30 is active for frames 100 to
                // 129; -1 keeps it active.
                final boolean active = CinematicScript.slots[j][3] == -1 || Unit.frameCount - CinematicScript.slots[j][7] < CinematicScript.slots[j][3];
                final int subMode = CinematicScript.slots[j][4];
                switch (CinematicScript.slots[j][1]) {
                    // A kind 2 slot completes once its duration runs out, unpausing the game and
                    // clearing the focus index.
                    case 2:
                        if (!active) {
                            GameScreen.paused = false;
                            GameScreen.focusIndex = -1;
                            completed = true;
                        }
                        break;
                    case 0:
                    case 3: {
                        final Unit player = Unit.player;
                        if (active) {
                            GameScreen.paused = true;
                            GameScreen.focusIndex = CinematicScript.slots[j][2];
                            // Equal frame counts mean this is the slot's first frame, when the
                            // player's child is made.
                            if (CinematicScript.slots[j][7] == Unit.frameCount) {
                                final int duration = CinematicScript.slots[j][3];
                                if (subMode == 0 || 3 == subMode || 4 == subMode) {
                                    Unit child;
                                    // A repeat count above 1 uses createChild, otherwise
                                    // createSlot also gets the duration; both stats entries start
                                    // at the repeat count.
                                    if (CinematicScript.slotRepeats[j] > 1) {
                                        child = player.createChild(CinematicScript.slots[j][2]);
                                    }
                                    else {
                                        child = player.createSlot(CinematicScript.slots[j][2], duration);
                                    }
                                    player.setChild(child);
                                    child.stats[0] = (child.stats[1] = CinematicScript.slotRepeats[j]);
                                    // Sub mode 3 places the child at the player's position offset
                                    // by columns 5 and 6.
                                    if (3 == subMode) {
                                        player.getChild().setPosition(player.posX + CinematicScript.slots[j][5], player.posY + CinematicScript.slots[j][6]);
                                    }
                                }
                                else {
                                    player.setChild(null);
                                }
                            }
                            else {
                                if (this.hasFlag(1) && player.getChild() != null) {
                                    player.getChild().updateCamera();
                                }
                                player.clearLayer();
                                // Sub mode 4 keeps the child 80 above the player's bounds[1] on
                                // later frames.
                                if (4 == subMode) {
                                    player.getPath();
                                    player.getChild().setPosition(player.posX, player.bounds[1] - 80);
                                }
                            }
                            // checkMask on the focus bit ends the slot. A kind 3 slot first clamps
                            // column 5 to 2 and counts it down into the child's stats[1], staying
                            // pending while above 0: a count of 5 becomes 2, then 1 (pending),
                            // then 0 (done).
                            if (Unit.checkMask(1 << CinematicScript.slots[j][2], false)) {
                                if (CinematicScript.slots[j][1] == 3) {
                                    if (CinematicScript.slots[j][5] > 2) {
                                        CinematicScript.slots[j][5] = 2;
                                    }
                                    player.getChild().stats[1] = --CinematicScript.slots[j][5];
                                    if (CinematicScript.slots[j][5] > 0) {
                                        break;
                                    }
                                }
                                // Without a child the slot completes with no further changes.
                                if (player.getChild() == null) {
                                    completed = true;
                                    break;
                                }
                                player.pressLeft();
                                GameScreen.paused = false;
                                GameScreen.targetX = -1;
                                GameScreen.targetY = -1;
                                GameScreen.focusIndex = -1;
                                completed = true;
                            }
                            break;
                        }
                        // Past its duration a kind 0 or 3 slot with a child gets pressRight and
                        // the game unpauses, but the slot is not marked completed here.
                        if (player.getChild() != null) {
                            player.pressRight();
                            GameScreen.paused = false;
                            GameScreen.targetX = -1;
                            GameScreen.targetY = -1;
                            GameScreen.focusIndex = -1;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            if (completed) {
                break;
            }
        }
        if (completed) {
            // j still indexes the completed slot because the loop broke on it.
            this.chainedId = CinematicScript.slots[j][0];
            if (this.chainedId <= 0) {
                this.chainedId = -1;
            }
            // releaseSlots reads lockedId before the next lines drop the lock.
            this.releaseSlots(CinematicScript.slots[j][8], false);
            if (CinematicScript.lockedId > 0) {
                CinematicScript.lockedId = -1;
            }
            // Fast-forward runs the rest of this scene now; each executeStep calls processSlots
            // again, and the loop ends when finish clears flag 65536.
            if (Unit.playerHasFlag(Unit.fastForwardFlag)) {
                while (this.hasFlag(65536)) {
                    this.executeStep();
                }
            }
        }
    }

    /**
     * Steps every running scene once in list order and returns whether any of them has flag 1. A
     * skip requested now runs skippable scenes to their end or until op 107 ends the skip, while
     * stepping a non-skippable scene cancels the skip for the scenes after it.
     */
    public static boolean updateAll() {
        CinematicScript.playing = false;
        CinematicScript next = CinematicScript.head;
        if (GameScreen.isKeyPressed(19) && TouchButtons.skipEnabled) {
            GameScreen.playEffect(23);
            CinematicScript.skipRequested = true;
        }
        while (next != null) {
            if (next.hasFlag(65536)) {
                if (CinematicScript.skipRequested && next.hasFlag(2)) {
                    while (next.hasFlag(65536) && CinematicScript.skipRequested) {
                        next.executeStep();
                    }
                    // resetSlot runs after the skip loop whether the scene finished or the skip
                    // ended.
                    GameScreen.resetSlot();
                }
                else {
                    CinematicScript.skipRequested = false;
                    next.executeStep();
                    // Flag 4 sets gameOver and bossActive on every frame the scene is stepped
                    // while it keeps the flag.
                    if (next.hasFlag(4)) {
                        GameScreen.gameOver = true;
                        GameScreen.bossActive = true;
                    }
                }
                // Checked after stepping, so a scene that finished in this call still counts if it
                // kept flag 1.
                if (next.hasFlag(1)) {
                    CinematicScript.playing = true;
                }
            }
            next = next.next;
        }
        // Any skip left over is dropped, so a skip lasts a single call.
        if (CinematicScript.skipRequested) {
            CinematicScript.skipRequested = false;
        }
        return CinematicScript.playing;
    }

    /**
     * Rewinds every scene and frees all slots; a finished scene without flag 8 needs this before
     * it can start again.
     */
    public static void resetAll() {
        for (CinematicScript next = CinematicScript.head; next != null; next = next.next) {
            next.reset();
        }
        clearSlots();
    }

    /**
     * Frees all slots owned by scene ownerId unless lockedId is positive. With chain true, a kind 2
     * slot sets chainedId, and the last one found wins.
     */
    private void releaseSlots(final int ownerId, final boolean chain) {
        if (CinematicScript.lockedId <= 0) {
            for (int i = 0; i < 20; ++i) {
                if (CinematicScript.slots[i][8] == ownerId) {
                    if (CinematicScript.slots[i][1] == 2 && chain) {
                        this.chainedId = CinematicScript.slots[i][0];
                        if (this.chainedId <= 0) {
                            this.chainedId = -1;
                        }
                    }
                    // Only columns 0 and 8 are reset; a slot counts as free when column 0 is -1.
                    CinematicScript.slots[i][0] = -1;
                    CinematicScript.slots[i][8] = -1;
                }
            }
        }
    }

    /**
     * Marks all 20 slots free and ownerless and drops the lock.
     */
    private static void clearSlots() {
        CinematicScript.lockedId = -1;
        for (int i = 0; i < 20; ++i) {
            CinematicScript.slots[i][0] = -1;
            CinematicScript.slots[i][8] = -1;
        }
    }

    /**
     * A running scene with flag 2 is one a skip can cut short; executeStep uses this to let a skip
     * pass a pending mode.
     */
    public static boolean hasBlocking() {
        for (CinematicScript next = CinematicScript.head; next != null; next = next.next) {
            if (next.hasFlag(65536) && next.hasFlag(2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * First running scene in list order, or null when none is running.
     */
    public static CinematicScript findRunning() {
        CinematicScript next;
        for (next = CinematicScript.head; next != null; next = next.next) {
            if (next.hasFlag(65536)) {
                break;
            }
        }
        return next;
    }

    static {
        CinematicScript.head = null;
        CinematicScript.playing = false;
        CinematicScript.skipRequested = false;
        CinematicScript.savedX = 0;
        CinematicScript.savedY = 0;
        // Sixteen sizes cover ops 100 to 115; op 107, for example, reads operandSizes[7] = 22
        // bytes.
        CinematicScript.operandSizes = new int[] { 6, 2, 4, 2, 5, 6, 8, 22, 26, 12, 9, 2, 10, 4, 2, 4 };
        CinematicScript.pendingMode = -1;
        // All zeros until clearSlots, called by load and resetAll, marks the slots free.
        CinematicScript.slots = new int[20][9];
        CinematicScript.slotRepeats = new int[20];
        CinematicScript.lockedId = -1;
    }
}
