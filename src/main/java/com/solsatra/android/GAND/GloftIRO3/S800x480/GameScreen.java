package com.solsatra.android.GAND.GloftIRO3.S800x480;

import a.a.b.Graphics;

import android.content.Context;
import android.graphics.Canvas;

import app.audio.PlayerFactory;
import app.audio.SoundPlayer;

import com.solsatra.android.core.ResourceLoader;

import game.engine.render.GameBase;

import java.util.HashMap;
import java.util.Random;

/**
 * The game's screen: the state that the touch controls and the cinematics share, the frame, the
 * keys and the paint.
 */
public final class GameScreen extends GameBase
{
	static final int OPENING_SCENE = 1;
	// sprite frames of the stick
	private static final int FRAME_STICK = 2;
	private static final int FRAME_KNOB = 3;
	// word on each touch button, by button id
	private static final String[] BUTTON_WORDS = { "JUMP", "1", "2", "3", "LEFT", "FIRE", "RIGHT", "7", "OK", "9", "#", "*", "MENU", "SKIP",
			"", "", "GRAB", "TAP", "", "", "", "LIGHT", "SKILL" };
	/**
	 * Rows of the list screens, x, y, width and height each; a row whose entityFlags value has
	 * the sign bit on is moved off the screen.
	 */
	static int[][] hitBoxes = new int[0][];
	static int[] entityFlags = new int[0];
	static int itemCount;
	static int[] pageItemCounts = { 0 };
	static int currentPage;
	static int currentIndex;
	static int rowOffset;
	static int scrollTop;
	static int selectedItem = -1;
	static boolean inGameScreen = false;
	static int gameMode;
	static int previousGameMode;
	static int level;
	static int focusIndex = -1;
	/**
	 * Centre of the context buttons, on the unit that a prompt asks about.
	 */
	static int cameraX;
	static int cameraY;
	static int targetX = -1;
	static int targetY = -1;
	static int columnCount;
	static int lastButtonX;
	static int lastButtonY;
	static int lastScreen = -1;
	static GameSettings touchControls;
	static boolean paused;
	static boolean fullScreen;
	static boolean lockedPrompt;
	static boolean actionPrompt;
	static boolean interactPrompt;
	static boolean isHighlighted;
	/**
	 * Frames since the last input, or since a cinematic step.
	 */
	static long elapsedFrames;
	static boolean swipeHandled;
	static boolean soundOn;
	static String playerName;
	static boolean isPortrait;
	static boolean holdingObject;
	static boolean hasFocus;
	static boolean isBusy;
	/**
	 * The furthest entry reached; entries up to it are unlocked.
	 */
	static int highScore;
	static boolean gameOver;
	static boolean bossActive;
	static boolean flagDb;
	static int difficulty;
	static boolean canContinue;
	static int channel;
	/**
	 * Held game keys, bit k for key k.
	 */
	static int keysDown;
	/**
	 * Height of the cinematic bars in 8-pixel steps, or -1 for none.
	 */
	private static int viewport = -1;
	private static final Random random = new Random();
	static final HashMap<Integer, SoundPlayer> effects = new HashMap<Integer, SoundPlayer>();
	static TileMap sprites;
	static TileMap font;

	public GameScreen(Context context)
	{
		super(context);
	}

	/**
	 * Loads the sprites, the font and the cinematics of the picked build, makes the player and
	 * the touch controls, clears what an earlier game left, and plays the opening scene in the
	 * game mode, 14.
	 */
	void start()
	{
		sprites = new TileMap();
		sprites.load(ResourceLoader.getResource("units.bin"));
		font = new TileMap();
		font.load(ResourceLoader.getResource("font.bin"));
		byte[] glyphs = ResourceLoader.getResource("font.map");
		short[] map = new short[glyphs.length / 2];
		for (int i = 0; i < map.length; i++)
		{
			map[i] = (short) ((glyphs[2 * i] & 0xFF) + (glyphs[2 * i + 1] << 8));
		}
		font.initGlyphs(map);
		Unit.reset(200, 380);
		touchControls = GameSettings.getInstance(this);
		touchControls.requestRelayout();
		resetGame();
		resetSlot();
		gameMode = 14;
		CinematicScript.load(ResourceLoader.getResource("cinematics.bin"));
		// flag 2 makes the opening skippable, flag 1 has the camera follow its prompt
		CinematicScript.trigger(OPENING_SCENE, 3);
	}

	/**
	 * One frame: the touch controls, the cinematics, the units' animations, then a paint.
	 */
	void tick()
	{
		Unit.frameCount++;
		elapsedFrames++;
		TouchButtons.skipEnabled = CinematicScript.hasBlocking();
		touchControls.update();
		CinematicScript.updateAll();
		for (Unit unit : Unit.units)
		{
			if (unit != null && ++unit.animTime >= sprites.getAFrameTime(unit.anim, unit.animFrame))
			{
				unit.animTime = 0;
				unit.animFrame = (unit.animFrame + 1) % sprites.getAnimFrameCount(unit.anim);
			}
		}
		invalidate();
	}

	@Override
	protected void paint(Canvas canvas)
	{
		Graphics g = new Graphics(canvas);
		Renderer.graphics = g;
		g.setColor(0x203040);
		g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
		for (Unit unit : Unit.units)
		{
			if (unit != null)
			{
				sprites.paintAFrame(g, unit.anim, unit.animFrame, unit.posX, unit.posY, 0);
			}
		}
		if (viewport >= 0)
		{
			g.setColor(0);
			g.fillRect(0, 0, Screen.screenWidth, viewport * 8);
			g.fillRect(0, Screen.screenHeight - viewport * 8, Screen.screenWidth, viewport * 8);
		}
		if (GameSettings.joystickActive)
		{
			sprites.paintFrame(g, FRAME_STICK, 118, 354, 0, 0, 0);
			GameSettings.stickX = 118;
			GameSettings.stickY = 354;
			if (InputSink.pointerDown && touchControls.isHoldTargetActive() && (InputSink.pointerX != 118 || InputSink.pointerY != 354))
			{
				GameSettings.clampStick(InputSink.pointerX, InputSink.pointerY);
			}
			sprites.paintFrame(g, FRAME_KNOB, GameSettings.stickX, GameSettings.stickY, 0, 0, 0);
		}
		for (int id = 0; id < BUTTON_WORDS.length; id++)
		{
			if (touchControls.isEnabled(id))
			{
				int[] button = touchControls.getButton(id);
				// blue while up, orange while pressed
				Renderer.setFillColor(touchControls.isPressed(id) ? 0xC0E07020 : 0x802850A0);
				Renderer.fillRectAlpha(g, button[0], button[1], button[2], button[3]);
				font.drawString(g, BUTTON_WORDS[id], button[0] + button[2] / 2, button[1] + button[3] / 2, 3);
			}
		}
		Renderer.graphics = null;
	}

	@Override
	protected void pointerPressed(int x, int y)
	{
		GameSettings.pressAt(x, y);
	}

	@Override
	protected void pointerReleased(int x, int y)
	{
		GameSettings.releaseAt(x, y);
	}

	@Override
	protected void pointerDragged(int x, int y)
	{
		GameSettings.moveTo(x, y);
	}

	/**
	 * The game key of a key code: digits are keys 0 to 9, '*' 10, '#' 11, the left soft key 18
	 * and the right soft key, which skips, 19; -1 for other codes.
	 */
	private static int gameKey(int keyCode)
	{
		switch (keyCode)
		{
			case 42:
				return 10;
			case 35:
				return 11;
			case -6:
				return 18;
			case -7:
				return 19;
			default:
				return keyCode >= 48 && keyCode <= 57 ? keyCode - 48 : -1;
		}
	}

	void keyPressed(int keyCode)
	{
		int key = gameKey(keyCode);
		if (gameMode == 18 && key == 5)
		{
			// a tap on screen 18 closes it, back to the mode that it was opened over
			gameMode = previousGameMode;
		}
		else if (key >= 0)
		{
			keysDown |= 1 << key;
		}
	}

	void keyReleased(int keyCode)
	{
		int key = gameKey(keyCode);
		if (key >= 0)
		{
			keysDown &= ~(1 << key);
		}
	}

	static boolean isKeyPressed(int key)
	{
		return (keysDown & 1 << key) != 0;
	}

	/**
	 * A menu is up: any mode but the game's own, 14, and screen 18 that opens over it, unless it
	 * shows over the game screen.
	 */
	static boolean isMenuActive()
	{
		return gameMode != 14 && gameMode != 18 && !inGameScreen;
	}

	/**
	 * Whether unit t is of the kind and stands inside the box.
	 */
	static boolean isTileAt(int t, int kind, int x, int y, int width, int height)
	{
		Unit unit = Unit.units[t];
		return unit != null && unit.kind == kind && GameSettings.isInside(unit.posX, unit.posY, x, y, width, height);
	}

	/**
	 * A view of 0 or more shows cinematic bars; -1 removes them. The other arguments keep the
	 * callers' form.
	 */
	static void setViewport(int view, int unused, boolean animated)
	{
		viewport = view;
	}

	/**
	 * A whole number from min to max, both included.
	 */
	static int randomRange(int min, int max)
	{
		return min + random.nextInt(max - min + 1);
	}

	/**
	 * Plays sound effect id from the build's sfx<id>.wav; an effect that has no file is silent.
	 */
	static void playEffect(int id)
	{
		SoundPlayer player = effects.get(id);
		if (player == null)
		{
			byte[] data = ResourceLoader.getResource("sfx" + id + ".wav");
			player = data == null ? null : PlayerFactory.createPlayer(data, false);
			if (player == null)
			{
				return;
			}
			effects.put(id, player);
		}
		player.start();
	}

	static void onIdle()
	{
		elapsedFrames = 0L;
	}

	/**
	 * A saved game exists once the player has a name.
	 */
	static boolean hasValidFile()
	{
		return playerName != null && !playerName.equals("0");
	}

	/**
	 * Lets go of every key.
	 */
	static void clearFlags()
	{
		keysDown = 0;
	}

	static void setMode(int mode, boolean overGameScreen)
	{
		previousGameMode = gameMode;
		gameMode = mode;
		inGameScreen = overGameScreen;
	}

	static void setChannel(int value)
	{
		channel = value;
	}

	/**
	 * Forgets the prompt that a skipped scene left, as a completed slot does.
	 */
	static void resetSlot()
	{
		focusIndex = -1;
		targetX = -1;
		targetY = -1;
	}

	static void resetGame()
	{
		clearFlags();
		paused = false;
		gameOver = false;
		bossActive = false;
	}

	/**
	 * Lays the touch controls out again on the next update.
	 */
	static void refreshSlots()
	{
		touchControls.requestRelayout();
	}

	static void openScreen(int mode)
	{
		previousGameMode = gameMode;
		gameMode = mode;
	}

	static boolean isUnlocked(int index)
	{
		return index <= highScore;
	}

	/**
	 * The player may not move while a prompt pauses the game.
	 */
	static boolean isRestricted()
	{
		return paused;
	}

	static boolean isLevelFlagged(int level, int first, int last)
	{
		return level >= first && level <= last;
	}
}
