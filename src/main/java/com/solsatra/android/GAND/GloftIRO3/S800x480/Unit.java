package com.solsatra.android.GAND.GloftIRO3.S800x480;

/**
 * The game's actors. A unit's id is its place in the pool; the player is unit 0. Cinematic tracks
 * find their unit by id, and drive it while flag 8388608 is on.
 */
final class Unit
{
	static final int ANIM_PLAYER = 0;
	static final int ANIM_PROMPT = 1;
	// flag that a cinematic sets on every unit it drives
	static final int SCRIPTED = 8388608;
	static final int NOTHING_SAVED = -86065491;
	static Unit[] units = new Unit[100];
	static Unit player;
	/**
	 * The unit that a focus track drives; the camera follows it.
	 */
	static Unit focus;
	static Unit cachedA;
	static int frameCount = 0;
	/**
	 * Player flag that makes a completed slot run the rest of its scene at once; finishing a scene
	 * clears it.
	 */
	static int fastForwardFlag = 1;
	static int unitScale = 256;
	static int cameraX;
	static int cameraX2;
	static int cameraY;
	static int cursorY;
	static boolean paused3 = false;

	int id;
	int posX;
	int posY;
	int state;
	int statusBits;
	int stateTimer;
	int screenX;
	int kind;
	int[] stats = new int[42];
	/**
	 * left, top, right and bottom of the unit's 60x100 box, which stands on (posX, posY)
	 */
	int[] bounds = new int[4];
	/**
	 * State saved for a cinematic to restore; NOTHING_SAVED when there is none.
	 */
	int savedState = NOTHING_SAVED;
	Unit owner;
	int anim;
	int animFrame;
	int animTime;
	private Unit child;
	private int flags;
	private boolean debug;
	private int range;
	private int depth;
	private int layer;

	/**
	 * Empties the pool and makes the player, unit 0, at (x, y).
	 */
	static void reset(int x, int y)
	{
		units = new Unit[units.length];
		focus = null;
		cachedA = null;
		player = obtain();
		player.anim = ANIM_PLAYER;
		player.setPosition(x, y);
		player.setDepth(y);
	}

	/**
	 * The unit with this id, or null.
	 */
	static Unit find(int id)
	{
		return id >= 0 && id < units.length ? units[id] : null;
	}

	/**
	 * A new unit in the first free place of the pool, or null when the pool is full.
	 */
	static Unit obtain()
	{
		for (int i = 0; i < units.length; i++)
		{
			if (units[i] == null)
			{
				units[i] = new Unit();
				units[i].id = i;
				return units[i];
			}
		}
		return null;
	}

	static boolean playerHasFlag(int mask)
	{
		return player.isFlagSet(mask);
	}

	static void clearFlags(int mask)
	{
		player.removeFlag(mask);
	}

	static int getAnimFrame()
	{
		return player.animFrame;
	}

	/**
	 * The player is in the air, above its ground line.
	 */
	static boolean isJumpBlocked()
	{
		return player.posY < player.depth;
	}

	/**
	 * The point the player aims at, in stats 19 and 20: (x, y) itself when absolute, else that far
	 * from the player.
	 */
	static void setAimPoint(int x, int y, boolean absolute)
	{
		player.stats[19] = absolute ? x : player.posX + x;
		player.stats[20] = absolute ? y : player.posY + y;
	}

	/**
	 * Moves the camera with the focus unit, which now stands at (x, y).
	 */
	static void moveBy(int x, int y)
	{
		cameraX2 = x;
		cameraY = y;
	}

	/**
	 * Whether a game key of the mask is held (bit k for key k); clear lets them go.
	 */
	static boolean checkMask(int mask, boolean clear)
	{
		boolean held = (GameScreen.keysDown & mask) != 0;
		if (clear)
		{
			GameScreen.keysDown &= ~mask;
		}
		return held;
	}

	boolean isFlagSet(int mask)
	{
		return (flags & mask) != 0;
	}

	void addFlag(int mask)
	{
		flags |= mask;
	}

	void removeFlag(int mask)
	{
		flags &= ~mask;
	}

	void setPosition(int x, int y)
	{
		posX = x;
		posY = y;
		bounds[0] = x - 30;
		bounds[1] = y - 100;
		bounds[2] = x + 30;
		bounds[3] = y;
	}

	void setPosX(int x)
	{
		setPosition(x, posY);
	}

	void setDebug(boolean on)
	{
		debug = on;
	}

	void setChild(Unit unit)
	{
		child = unit;
	}

	Unit getChild()
	{
		return child;
	}

	/**
	 * A prompt unit of the kind, owned by this unit, standing 80 above it.
	 */
	Unit createChild(int kind)
	{
		Unit unit = obtain();
		unit.owner = this;
		unit.kind = kind;
		unit.anim = ANIM_PROMPT;
		unit.setPosition(posX, bounds[1] - 80);
		return unit;
	}

	/**
	 * A prompt that lasts the duration in frames; -1 lasts until answered.
	 */
	Unit createSlot(int kind, int duration)
	{
		Unit unit = createChild(kind);
		unit.stateTimer = duration;
		return unit;
	}

	void setAction(int action)
	{
		state = action;
		stateTimer = 0;
	}

	void setState(int newState, int bits, int timer)
	{
		state = newState;
		statusBits = bits;
		stateTimer = timer;
	}

	/**
	 * Hits left: a prompt child counts them down in stat 1.
	 */
	int getHealth()
	{
		return stats[1];
	}

	void setRange(int value)
	{
		range = value;
	}

	/**
	 * How far the unit stands from its ground line.
	 */
	int computeSlide()
	{
		return posY - depth;
	}

	void setDepth(int groundY)
	{
		depth = groundY;
	}

	void clearState()
	{
		statusBits = 0;
	}

	void restoreY()
	{
		setPosition(posX, depth);
	}

	/**
	 * 1 when the segment from (x1, y1) to (x2, y2) crosses the other unit's box, else 0.
	 */
	int lineHitsBox(int x1, int y1, int x2, int y2, Unit other)
	{
		if (other == null || Math.max(x1, x2) < other.bounds[0] || Math.min(x1, x2) > other.bounds[2]
				|| Math.max(y1, y2) < other.bounds[1] || Math.min(y1, y2) > other.bounds[3])
		{
			return 0;
		}
		// the segment crosses the box when the box's corners are not all on one side of its line
		int sides = 0;
		for (int corner = 0; corner < 4; corner++)
		{
			long cross = (long) (x2 - x1) * (other.bounds[1 + (corner & 2)] - y1) - (long) (y2 - y1) * (other.bounds[(corner & 1) << 1] - x1);
			sides |= cross > 0 ? 1 : cross < 0 ? 2 : 3;
		}
		return sides == 3 ? 1 : 0;
	}

	void stopIfActive(int action)
	{
		if (state == action)
		{
			setAction(0);
		}
	}

	/**
	 * Runs the command as the unit's action, aimed at (x, y) for the time in frames.
	 */
	void execCommand(int command, int x, int y, int time, Unit source)
	{
		setAction(command);
		stats[19] = x;
		stats[20] = y;
		stateTimer = time;
	}

	boolean testFlag(int stat, int mask)
	{
		return (stats[stat] & mask) != 0;
	}

	/**
	 * Centres the context buttons on this unit.
	 */
	void updateCamera()
	{
		GameScreen.cameraX = posX;
		GameScreen.cameraY = posY;
	}

	void clearLayer()
	{
		layer = 0;
	}

	/**
	 * The point the unit heads for.
	 */
	int[] getPath()
	{
		return new int[] { stats[19], stats[20] };
	}

	/**
	 * The prompt was answered: the child leaves.
	 */
	void pressLeft()
	{
		releaseChild();
	}

	/**
	 * The prompt ran out: the child leaves.
	 */
	void pressRight()
	{
		releaseChild();
	}

	private void releaseChild()
	{
		if (child != null)
		{
			units[child.id] = null;
			child = null;
		}
	}

	/**
	 * The unit takes no input while a cinematic drives it.
	 */
	boolean isScripted()
	{
		return isFlagSet(SCRIPTED);
	}

	boolean canMove()
	{
		return !isScripted();
	}
}
