package com.solsatra.android.GAND.GloftIRO3.S800x480;

import a.a.b.Graphics;
import a.a.b.Image;

import java.lang.reflect.Array;

/**
 * Sprite resource made of modules, frames and animations; also draws bitmap-font text.
 */
public final class TileMap
{
	private static int boundsRight;
	private static int[] cachePoolSizes;
	private static int boundsBottom;
	static int textWidth;
	static int textHeight;
	private static int savedPalette;
	private static int boundsLeft;
	private static int boundsTop;
	private static int[] cachePoolNext;
	private static short[] wrapBuffer;
	private static boolean renderedHasAlpha;
	private static int[] scratchBuffer2;
	private static short[][] cachePoolEntries;
	private static TileMap[][] cachePoolOwners;
	static char[] numberChars;
	static int[] scratchBuffer;
	static int textStart = -1;
	static int textEnd = -1;
	static int textLimit = -1;
	private static int boundsMode = 0;
	private static int[] transformTable = {0, 2, 1, 3, 5, 7, 4, 6};
	private static int[] flipXTable = {1, 0, 3, 2, 6, 7, 4, 5};
	private static int[] flipYTable = {2, 3, 0, 1, 5, 4, 7, 6};
	private static int[] rotateTable = {4, 5, 6, 7, 3, 2, 1, 0};
	static int[] tempRect = new int[4];
	private static boolean firstCall = true;
	private static char softBreakChar = '|';
	private int fontHeight;
	private int lineSpacing;
	private int baselineOffset;
	private int moduleCount;
	private int remapIndex;
	private int paletteCount;
	private int options;
	private Image[][] moduleImages;
	private int currentPalette;
	private short[] moduleWidths;
	private short[] moduleHeights;
	private short[] moduleX;
	private int[] moduleColors;
	private short[] moduleParams;
	private short[] moduleParamIndex;
	int flags;
	private int[][][] palettes;
	private int[] moduleDataOffsets;
	private short glyphHashSize;
	private short[] moduleY;
	private int[] paletteColorCounts;
	private byte[] frameModuleCounts8;
	private short[] frameModuleCounts16;
	private byte[] frameRects8;
	private short[] frameFirstModule;
	private byte[] collisionRects8;
	private short[][] moduleRemaps;
	private byte[] fmoduleIds8;
	private byte[] fmoduleFlags;
	private byte[] fmoduleX8;
	private byte[] fmoduleY8;
	private short[][] glyphMap;
	private byte[] fmodulePalettes;
	private byte[] animFrameCounts;
	private short[] frameRects16;
	private short[] collisionRects16;
	private short[] collisionStart;
	private short[] fmoduleIds16;
	private short[] fmoduleX16;
	private short[] fmoduleY16;
	private short[] animFirstFrame;
	private short[] aframeIds16;
	private short pixelFormat;
	private byte[] aframeIds8;
	private byte[] aframeTimes;
	private byte[] aframeX8;
	private short[] aframeX16;
	private short[] aframeY16;
	private byte[] aframeY8;
	private byte[] aframeFlags;
	private byte[] moduleData;
	private int[][][] moduleRgbCache;
	private int[][][] frameRgbCache;
	private Image[][][] frameImageCache;
	private byte[] moduleTypes;
	private byte[] modulePaletteSets;
	private boolean hasTransparency;
	private boolean hasAlphaChannel;
	private int spaceWidth;
	private int cachePool = -1;
	private boolean underline = false;
	private boolean bold = false;
	private int fontScale = -1;
	private int reservedValue = -1;

	private int getFModuleX(int frame, int index)
	{
		return fmoduleXAt(frameFirstModule[frame] + index);
	}

	private int getFModuleY(int frame, int index)
	{
		return fmoduleYAt(frameFirstModule[frame] + index);
	}

	private int aframeXAt(int index)
	{
		return (flags & 0x40000) != 0 ? aframeX16[index] : aframeX8[index];
	}

	private int aframeYAt(int index)
	{
		return (flags & 0x40000) != 0 ? aframeY16[index] : aframeY8[index];
	}

	private int fmoduleXAt(int index)
	{
		return (flags & 0x400) != 0 ? fmoduleX16[index] : fmoduleX8[index];
	}

	private static final int wrapLineEnd(short[] lines, int line)
	{
		return lines[line * 3 + 1];
	}

	private final void cacheModule(int module, Object image)
	{
		if (cachePool >= 0 && ((options & 1) != 0 ? moduleRgbCache[currentPalette][module] == null : moduleImages[currentPalette][module] == null))
		{
			int slot = cachePoolNext[cachePool];
			short entry = cachePoolEntries[cachePool][slot];
			int oldPalette = entry >> 10;
			int oldModule = entry & 0x3ff;
			// evict the module that previously used this slot
			if (entry >= 0)
			{
				TileMap owner = cachePoolOwners[cachePool][slot];
				if (owner != null)
				{
					if ((options & 1) != 0)
					{
						owner.moduleRgbCache[oldPalette][oldModule] = null;
					}
					else
					{
						owner.moduleImages[oldPalette][oldModule] = null;
					}
				}
			}
			short newEntry = (short) ((module & 0x3ff) + (currentPalette << 10));
			cachePoolEntries[cachePool][slot] = newEntry;
			cachePoolOwners[cachePool][slot] = this;
			cachePoolNext[cachePool] = (cachePoolNext[cachePool] + 1) % cachePoolSizes[cachePool];
			if ((options & 1) != 0)
			{
				if (moduleRgbCache[currentPalette][module] == null || moduleRgbCache[currentPalette][module].length != 0)
				{
					moduleRgbCache[currentPalette][module] = new int[0];
				}
				System.arraycopy((int[]) image, 0, moduleRgbCache[currentPalette][module], 0, 0);
			}
			else
			{
				moduleImages[currentPalette][module] = (Image) image;
			}
		}
	}

	private int[] renderFrameRgb(int frame, int flip, int[] buffer, int bufferOffset)
	{
		int width = getFrameWidth(frame);
		int height = getFrameHeight(frame);
		short rectX = (flags & 0x400) == 0 && (options & 4) == 0 ? (short) frameRects8[frame << 2] : frameRects16[frame << 2];
		short rectY = (flags & 0x400) == 0 && (options & 4) == 0 ? (short) frameRects8[(frame << 2) + 1] : frameRects16[(frame << 2) + 1];
		int x = -rectX;
		int y = -rectY;
		if ((Renderer.effectFlags & 0x2000) != 0)
		{
			int scaleX = Renderer.getScaleX();
			int scaleY = Renderer.getScaleY();
			width = width * scaleX / 100;
			height = height * scaleY / 100;
			x = x * scaleX / 100;
			y = y * scaleY / 100;
		}
		int pixelCount = width * height;
		int[] pixels;
		if (width != 0 && height != 0)
		{
			pixels = new int[pixelCount];
			int oldPalette = this.currentPalette;
			this.currentPalette = 0;
			Image image = Image.createImage(width, height);
			Graphics g = image.getGraphics();
			g.setColor(-65281);
			g.fillRect(0, 0, width, height);
			paintFrame(g, frame, x, y, 0, 0, 0);
			Renderer.getRGB(image, pixels, 0, width, 0, 0, width, height);
			Graphics screen = Renderer.graphics;
			int displayColor = Graphics.getDisplayColor(16711935);
			boolean transparent = false;
			// replace the background colour with the transparent key colour
			while (pixelCount > 0)
			{
				pixelCount--;
				if ((pixels[pixelCount] & 0xffffff) == displayColor)
				{
					pixels[pixelCount] = 16711935;
					transparent = true;
				}
			}
			renderedHasAlpha = transparent;
			this.currentPalette = oldPalette;
		}
		else
		{
			pixels = null;
		}
		return pixels;
	}

	static final int[] transformPixels(int[] pixels, int width, int height, int transform)
	{
		int src = 0;
		if ((transform & 7) != 0)
		{
			int[] result = pickScratchBuffer(pixels);
			switch (transform & 7)
			{
				case 1:
				{
					int dst = width * height;
					int row = (height - 1) * width;
					while (--height >= 0)
					{
						int col = width;
						while (true)
						{
							col--;
							if (col < 0)
							{
								break;
							}
							dst--;
							result[dst] = pixels[row];
							row++;
						}
						row -= width << 1;
					}
					break;
				}
				case 2:
				{
					int dst = (height - 1) * width;
					while (--height >= 0)
					{
						System.arraycopy(pixels, src, result, dst, width);
						dst -= width;
						src += width;
					}
					break;
				}
				case 3:
				{
					int from = width * height - 1;
					int to = 0;
					while (from >= 0)
					{
						result[to] = pixels[from];
						from--;
						to++;
					}
					break;
				}
				case 4:
				{
					int dst = width * height;
					int column = height;
					while (--column >= 0)
					{
						int count = width;
						int from = column;
						while (--count >= 0)
						{
							dst--;
							result[dst] = pixels[from];
							from += height;
						}
					}
					break;
				}
				case 5:
				{
					int dst = width * height;
					int column = height;
					while (true)
					{
						column--;
						if (column < 0)
						{
							break;
						}
						int from = height - 1 - column;
						int count = width;
						while (--count >= 0)
						{
							dst--;
							result[dst] = pixels[from];
							from += height;
						}
					}
					break;
				}
				case 6:
				{
					int dst = width * height;
					int from = dst - 1;
					int column = height;
					while (true)
					{
						column--;
						if (column < 0)
						{
							break;
						}
						int next = from - 1;
						int count = width;
						while (--count >= 0)
						{
							dst--;
							result[dst] = pixels[from];
							from -= height;
						}
						from = next;
					}
					break;
				}
				case 7:
				{
					int dst = width * height;
					int from = dst - height;
					int column = height;
					while (true)
					{
						column--;
						if (column < 0)
						{
							break;
						}
						int next = from + 1;
						int count = width;
						while (--count >= 0)
						{
							dst--;
							result[dst] = pixels[from];
							from -= height;
						}
						from = next;
					}
					break;
				}
				default:
					break;
			}
			pixels = result;
		}
		return pixels;
	}

	private int charSpacing()
	{
		return fontScale >= 0 ? fontScale * 0 >> 8 : 0;
	}

	private int fmoduleYAt(int index)
	{
		return (flags & 0x400) != 0 ? fmoduleY16[index] : fmoduleY8[index];
	}

	private int getModuleDataOffset(int module)
	{
		return moduleDataOffsets != null ? moduleDataOffsets[module] : -1;
	}

	private int getModuleParamOffset(int module)
	{
		if (this.moduleParamIndex != null)
		{
			for (int i = 0; i < this.moduleParamIndex.length; i += 2)
			{
				if (this.moduleParamIndex[i] == module)
				{
					return this.moduleParamIndex[i + 1];
				}
			}
		}
		return -1;
	}

	private int getGlyph(int ch)
	{
		short glyph = 0;
		if (glyphMap != null)
		{
			int bucket = ch % glyphHashSize;
			if (glyphMap[bucket][0] == ch)
			{
				glyph = glyphMap[bucket][1];
			}
			else
			{
				int i = 2;
				int length = glyphMap[bucket].length;
				for (; i < length && glyphMap[bucket][i] != ch; i += 2)
				{
				}
				if (i >= length)
				{
					glyph = 1;
				}
				else
				{
					glyph = glyphMap[bucket][i + 1];
				}
			}
		}
		return glyph;
	}

	private Object getPaletteData(int set, int palette)
	{
		return palette >= 0 && palette < paletteCount && palettes != null && palette < palettes[set].length ? palettes[set][palette] : null;
	}

	private final int getGlyphAdvance(int glyph)
	{
		return fontScale >= 0 ? getFModuleX(glyph, 0) * fontScale >> 8 : getFModuleX(glyph, 0);
	}

	private int getSpaceAdvance()
	{
		return fontScale >= 0 ? spaceWidth * fontScale >> 8 : spaceWidth;
	}

	private static final int wrapLineWidth(short[] lines, int line)
	{
		return lines[line * 3 + 2];
	}

	static void initCachePool(int pool, int size)
	{
		cachePoolSizes[pool] = size;
		cachePoolEntries[pool] = new short[size];
		cachePoolOwners[pool] = new TileMap[size];
		for (int i = 0; i < cachePoolEntries[pool].length; i++)
		{
			cachePoolEntries[pool][i] = -1;
		}
	}

	private void computeFrameRect(int[] rect, int frame)
	{
		boundsLeft = Integer.MAX_VALUE;
		boundsTop = Integer.MAX_VALUE;
		boundsRight = Integer.MIN_VALUE;
		boundsBottom = Integer.MIN_VALUE;
		boundsMode = 1;
		paintFrame(null, frame, 0, 0, 0, 0, 0);
		boundsMode = 0;
		rect[0] = boundsLeft;
		rect[1] = boundsTop;
		rect[2] = boundsRight;
		rect[3] = boundsBottom;
	}

	private int getFrameModuleCount(int frame)
	{
		return (flags & 0x800) != 0 ? frameModuleCounts16[frame] : frameModuleCounts8[frame] & 0xff;
	}

	static void initCachePools()
	{
		cachePoolEntries = new short[4][];
		cachePoolOwners = new TileMap[4][];
		cachePoolNext = new int[4];
		cachePoolSizes = new int[4];
	}

	static int[] pickScratchBuffer(int[] inUse)
	{
		int[] buffer;
		if (inUse != null && inUse == scratchBuffer)
		{
			if (inUse != null && inUse == scratchBuffer2)
			{
				buffer = null;
			}
			else
			{
				if (scratchBuffer2 == null)
				{
					scratchBuffer2 = new int[92500];
				}
				buffer = scratchBuffer2;
			}
		}
		else
		{
			if (scratchBuffer == null)
			{
				scratchBuffer = new int[92500];
			}
			buffer = scratchBuffer;
		}
		return buffer;
	}

	static void freeCachePool(int pool)
	{
		cachePoolEntries[pool] = null;
		cachePoolOwners[pool] = null;
		cachePoolNext[pool] = 0;
		cachePoolSizes[pool] = 0;
	}

	private void initModuleTypes(int count)
	{
		if (moduleTypes == null)
		{
			moduleTypes = new byte[count];
			for (int i = 0; i < count; i++)
			{
				moduleTypes[i] = 0;
			}
		}
		if (moduleColors == null)
		{
			moduleColors = new int[count];
		}
	}

	static final int[] getScratchBuffer(int[] inUse)
	{
		return pickScratchBuffer(inUse);
	}

	private int getFModuleId(int frame, int index)
	{
		int fmodule = frameFirstModule[frame] + index;
		return (flags & 0x100000) != 0 ? fmoduleIds16[fmodule] : fmoduleIds8[fmodule] & 0xff;
	}

	private int[] decodeModule(int module)
	{
		int written = 0;
		if (moduleDataOffsets != null && this.moduleData != null)
		{
			byte paletteSet = modulePaletteSets == null ? (byte) 0 : modulePaletteSets[module];
			byte[] data = this.moduleData;
			int offset = getModuleDataOffset(module);
			int remaining = (moduleWidths[module] & 0xffff) * (moduleHeights[module] & 0xffff);
			if (TileMap.scratchBuffer == null)
			{
				TileMap.scratchBuffer = new int[92500];
			}
			int[] palette = (int[]) getPaletteData(paletteSet, currentPalette);
			boolean decoded = false;
			if (palette != null)
			{
				if (pixelFormat == 22018)
				{
					// one palette index per byte
					while (true)
					{
						remaining--;
						if (remaining < 0)
						{
							break;
						}
						TileMap.scratchBuffer[written] = palette[data[offset] & 0xff];
						written++;
						offset++;
					}
				}
				else if (pixelFormat == -23198)
				{
					// alpha byte followed by palette index
					while (true)
					{
						remaining--;
						if (remaining < 0)
						{
							break;
						}
						int alpha = (data[offset] & 0xff) << 24;
						TileMap.scratchBuffer[written] = palette[data[offset + 1] & 0xff] & 0xffffff | alpha;
						offset += 2;
						written++;
					}
				}
				else if (pixelFormat == 1443)
				{
					// high 5 bits alpha, low 3 bits palette index
					while (true)
					{
						remaining--;
						if (remaining < 0)
						{
							break;
						}
						TileMap.scratchBuffer[written] = (data[offset] & 0xf8) << 24 | palette[data[offset] & 7] & 0xffffff;
						offset++;
						written++;
					}
				}
				decoded = true;
			}
			if (decoded)
			{
				return TileMap.scratchBuffer;
			}
		}
		return null;
	}

	private int getFModuleFlags(int frame, int index)
	{
		return fmoduleFlags[frameFirstModule[frame] + index] & 0xff;
	}

	final int getFrameWidth(int frame)
	{
		return (flags & 0x400) == 0 && (options & 4) == 0 ? frameRects8[(frame << 2) + 2] & 0xff : frameRects16[(frame << 2) + 2] & 0xffff;
	}

	final int getFrameHeight(int frame)
	{
		return (flags & 0x400) == 0 && (options & 4) == 0 ? frameRects8[(frame << 2) + 3] & 0xff : frameRects16[(frame << 2) + 3] & 0xffff;
	}

	final int getLineSpacing()
	{
		return fontScale >= 0 ? lineSpacing * fontScale >> 8 : lineSpacing;
	}

	final void freeModuleData()
	{
		palettes = null;
		moduleData = null;
		moduleDataOffsets = null;
		boolean wasFirst = firstCall;
	}

	final void cacheFrame(int palette, int frame, int remap)
	{
		boolean wasFirst = firstCall;
		if (firstCall)
		{
			firstCall = false;
		}
		int count = getFrameModuleCount(frame);
		for (int i = 0; i < count; i++)
		{
			int module = getFModuleId(frame, i);
			if ((getFModuleFlags(frame, i) & 0x10) != 0)
			{
				cacheFrame(palette, module, remap);
			}
			else
			{
				if (remap >= 0)
				{
					module = moduleRemaps[remap][module];
				}
				int modulePalette;
				if ((flags & 0x4000) != 0 && (options & 0x10) == 0)
				{
					if ((flags & 0x4000) != 0)
					{
						int fmodule = frameFirstModule[frame] + i;
						modulePalette = fmodulePalettes[fmodule];
					}
					else
					{
						modulePalette = currentPalette;
					}
				}
				else
				{
					modulePalette = palette;
				}
				if ((this.moduleImages != null && modulePalette >= 0 && modulePalette < this.moduleImages.length && this.moduleImages[modulePalette] != null && module >= 0
						&& module < this.moduleImages[modulePalette].length ? this.moduleImages[modulePalette][module] : null) == null)
				{
					buildModuleCache(modulePalette, module, module);
				}
			}
		}
		firstCall = wasFirst;
	}

	final void getAFrameCollisionRect(int anim, int aframe, int index, int[] rect, int flip)
	{
		int aframeIndex = animFirstFrame[anim] + aframe;
		int frame;
		if ((flags & 0x200000) != 0)
		{
			frame = aframeIds16[aframeIndex];
		}
		else
		{
			frame = aframeIds8[aframeIndex] & 0xff;
		}
		int frameFlags = aframeFlags[aframeIndex] & 0xf ^ flip;
		if (this.collisionStart != null && rect != null)
		{
			short start = this.collisionStart[frame];
			int count = this.collisionStart[frame + 1] - start;
			if (count > 0 && index < count)
			{
				int offset = (start + index) << 2;
				if ((flags & 0x400) != 0)
				{
					if (this.collisionRects16 != null)
					{
						rect[0] = this.collisionRects16[offset];
						rect[1] = this.collisionRects16[offset + 1];
						rect[2] = this.collisionRects16[offset + 2] & 0xffff;
						rect[3] = this.collisionRects16[offset + 3] & 0xffff;
					}
				}
				else if (this.collisionRects8 != null)
				{
					rect[0] = this.collisionRects8[offset];
					rect[1] = this.collisionRects8[offset + 1];
					rect[2] = this.collisionRects8[offset + 2] & 0xff;
					rect[3] = this.collisionRects8[offset + 3] & 0xff;
				}
				if ((frameFlags & 1) != 0)
				{
					rect[0] = -rect[0] - rect[2];
				}
				if ((frameFlags & 2) != 0)
				{
					rect[1] = -rect[1] - rect[3];
				}
			}
			else
			{
				rect[0] = 0;
				rect[1] = 0;
				rect[2] = 0;
				rect[3] = 0;
			}
		}
	}

	final void setModuleRemap(int remap, byte[] data)
	{
		int pos = 0;
		if (moduleRemaps[remap] == null)
		{
			moduleRemaps[remap] = new short[moduleCount];
			for (int i = 0; i < moduleCount; i++)
			{
				moduleRemaps[remap][i] = (short) i;
			}
		}
		if (data != null)
		{
			// pairs of little-endian shorts: source module, replacement module
			while (pos < data.length)
			{
				int from = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
				int to = (data[pos + 2] & 0xff) + ((data[pos + 3] & 0xff) << 8);
				pos += 4;
				moduleRemaps[remap][from] = (short) to;
			}
		}
	}

	final void paintFrame(Graphics g, int frame, int x, int y, int flip, int extraX, int extraY)
	{
		int count = getFrameModuleCount(frame);
		if (count > 0)
		{
			for (int i = 0; i < count; i++)
			{
				int index = frameFirstModule[frame] + i;
				int moduleFlags = fmoduleFlags[index] & 0xff;
				int moduleId;
				if ((flags & 0x100000) != 0)
				{
					moduleId = fmoduleIds16[index];
				}
				else
				{
					moduleId = fmoduleIds8[index] & 0xff;
				}
				if ((flags & 0x4000) != 0 && (options & 0x10) == 0)
				{
					currentPalette = fmodulePalettes[index] & 0xff;
				}
				int module;
				if ((moduleFlags & 0x10) == 0 && remapIndex >= 0)
				{
					module = moduleRemaps[remapIndex][moduleId];
				}
				else
				{
					module = moduleId;
				}
				int moduleWidth = 0;
				int moduleHeight = 0;
				if ((moduleFlags & 0x10) == 0)
				{
					moduleWidth = moduleWidths[module] & 0xffff;
					moduleHeight = moduleHeights[module] & 0xffff;
				}
				int posX = fmoduleXAt(index);
				int posY = fmoduleYAt(index);
				int drawHeight;
				int drawWidth;
				if ((moduleFlags & 4) != 0)
				{
					drawHeight = moduleWidth;
					drawWidth = moduleHeight;
				}
				else
				{
					drawHeight = moduleHeight;
					drawWidth = moduleWidth;
				}
				if ((flip & 1) != 0)
				{
					moduleFlags = moduleFlags & ~7 | flipXTable[moduleFlags & 7];
					posX = -posX - drawWidth;
				}
				if ((flip & 2) != 0)
				{
					moduleFlags = moduleFlags & ~7 | flipYTable[moduleFlags & 7];
					posY = -posY - drawHeight;
				}
				int drawX;
				int drawY;
				if ((flip & 4) != 0)
				{
					moduleFlags = moduleFlags & ~7 | rotateTable[moduleFlags & 7];
					drawX = -posY - drawHeight;
					drawY = posX;
				}
				else
				{
					drawX = posX;
					drawY = posY;
				}
				if ((Renderer.effectFlags & 0x2000) != 0 && boundsMode != 1)
				{
					int scaleX = Renderer.getScaleX();
					int scaleY = Renderer.getScaleY();
					drawX = drawX * scaleX / 100;
					drawY = drawY * scaleY / 100;
				}
				if ((Renderer.effectFlags & 0x10000) != 0 && boundsMode != 1)
				{
					int angle = Renderer.effectParams[16][0];
					Renderer.rotateSize(Renderer.sin(Renderer.angleBase - angle), Renderer.sin(angle), drawWidth, drawHeight, tempRect);
					int rotatedWidth = tempRect[0];
					int rotatedHeight = tempRect[1];
					Renderer.rotatePoint(Renderer.sin(Renderer.angleBase - angle), Renderer.sin(angle), drawX + (drawWidth >> 1), drawY + (drawHeight >> 1), tempRect);
					drawX = tempRect[0] - (rotatedWidth >> 1);
					drawY = tempRect[1] - (rotatedHeight >> 1);
				}
				int targetX = x + drawX;
				int targetY = y + drawY;
				if ((moduleFlags & 0x10) != 0)
				{
					paintFrame(g, module, targetX, targetY, moduleFlags & 0xf, extraX, extraY);
				}
				else
				{
					paintModule(g, moduleId, targetX, targetY, moduleFlags & 0xf, moduleWidth, moduleHeight);
				}
			}
		}
	}

	final void drawNumber(Graphics g, int value, int minDigits, int x, int y, int anchor, boolean restorePalette)
	{
		char[] chars = TileMap.numberChars;
		if (chars == null)
		{
			chars = new char[33];
			TileMap.numberChars = chars;
		}
		int length = chars.length;
		int pos = length - 1;
		boolean negative = value < 0;
		// digits are produced from the negative value so that MIN_VALUE works too
		if (!negative)
		{
			value = -value;
		}
		while (value <= -10)
		{
			chars[pos] = (char) (48 - value % 10);
			value /= 10;
			pos--;
		}
		chars[pos] = (char) (48 - value);
		while (length - pos < minDigits)
		{
			pos--;
			chars[pos] = '0';
		}
		if (negative)
		{
			pos--;
			chars[pos] = '-';
		}
		int oldStart = textStart;
		int oldEnd = TileMap.textEnd;
		textStart = pos;
		TileMap.textEnd = 33;
		drawChars(g, null, TileMap.numberChars, x, y, anchor, restorePalette);
		textStart = oldStart;
		TileMap.textEnd = oldEnd;
	}

	final void drawString(Graphics g, String s, int x, int y, int anchor)
	{
		drawText(g, s, x, y, anchor, true);
	}

	final void drawText(Graphics g, String s, int x, int y, int anchor, boolean restorePalette)
	{
		drawChars(g, s, null, x, y, anchor, restorePalette);
	}

	final void drawChars(Graphics g, String s, char[] chars, int x, int y, int anchor, boolean restorePalette)
	{
		if (s != null || chars != null)
		{
			int lineY;
			if (fontScale >= 0)
			{
				lineY = y + (baselineOffset * fontScale >> 8);
			}
			else
			{
				lineY = y + baselineOffset;
			}
			boolean useString = s != null;
			measureText(s, chars);
			if ((anchor & 0x2b) != 0)
			{
				if ((anchor & 8) != 0)
				{
					x -= textWidth;
				}
				else if ((anchor & 1) != 0)
				{
					x -= textWidth >> 1;
				}
				if ((anchor & 0x20) != 0)
				{
					lineY -= textHeight;
				}
				else if ((anchor & 2) != 0)
				{
					lineY -= textHeight >> 1;
				}
			}
			if (restorePalette)
			{
				savedPalette = currentPalette;
			}
			int i;
			if (textStart >= 0)
			{
				i = textStart;
			}
			else
			{
				i = 0;
			}
			int end;
			if (useString)
			{
				if (TileMap.textEnd >= 0)
				{
					end = TileMap.textEnd;
				}
				else
				{
					end = s.length();
				}
			}
			else if (TileMap.textEnd >= 0)
			{
				end = TileMap.textEnd;
			}
			else
			{
				end = chars.length;
			}
			int limit = textLimit >= 0 && end > textLimit ? textLimit : end;
			int penX = x;
			for (; i < limit; i++)
			{
				char ch;
				if (useString)
				{
					ch = s.charAt(i);
				}
				else
				{
					ch = chars[i];
				}
				if (ch == '\\')
				{
					i++;
					char code;
					if (useString)
					{
						code = s.charAt(i);
					}
					else
					{
						code = chars[i];
					}
					if (code == '_')
					{
						underline = !underline;
					}
					else if (code == '^')
					{
						bold = !bold;
					}
					else
					{
						setPalette((code & 0xff) - 48);
					}
				}
				else if (ch != softBreakChar)
				{
					int glyph;
					if (ch > ' ')
					{
						glyph = getGlyph(ch);
					}
					else
					{
						if (ch == ' ')
						{
							if (underline)
							{
								int line = getGlyph(95);
								paintFrame(g, line, penX + (getSpaceAdvance() - getGlyphAdvance(line) >> 1), lineY, 0, 0, 0);
							}
							penX += getSpaceAdvance();
							continue;
						}
						if (ch == '\n')
						{
							lineY += getLineSpacing() + getFontHeight();
							penX = x;
							continue;
						}
						if (ch == '\u0001')
						{
							i++;
							char palette;
							if (useString)
							{
								palette = s.charAt(i);
							}
							else
							{
								palette = chars[i];
							}
							if (palette < paletteCount)
							{
								setPalette(palette);
							}
							if (palette == '\u00ff')
							{
								currentPalette = savedPalette;
							}
							continue;
						}
						if (ch != '\u0002')
						{
							continue;
						}
						i++;
						if (useString)
						{
							glyph = s.charAt(i);
						}
						else
						{
							glyph = chars[i];
						}
					}
					paintFrame(g, glyph, penX, lineY, 0, 0, 0);
					if (underline)
					{
						int line = getGlyph(95);
						paintFrame(g, line, penX + (getGlyphAdvance(glyph) - getGlyphAdvance(line) >> 1), lineY, 0, 0, 0);
					}
					if (bold)
					{
						penX++;
						paintFrame(g, glyph, penX, lineY, 0, 0, 0);
					}
					penX += getGlyphAdvance(glyph) + charSpacing();
				}
			}
			if (restorePalette)
			{
				currentPalette = savedPalette;
			}
		}
	}

	final void drawWrapped(Graphics g, String s, short[] lines, int x, int y, int firstLine, int lineCount, int maxChars)
	{
		drawWrappedAligned(g, s, lines, x, y, firstLine, lineCount, 20, maxChars, false);
	}

	final void drawWrappedAligned(Graphics g, String s, short[] lines, int x, int y, int line, int lineCount, int anchor, int maxChars, boolean unusedFlag)
	{
		short totalLines = lines[0];
		int gap = getFontHeight();
		if (lineCount == -1)
		{
			lineCount = totalLines;
		}
		if (line + lineCount > totalLines)
		{
			lineCount = totalLines - line;
		}
		int lineStep = getLineSpacing() + gap;
		if ((anchor & 0x20) != 0)
		{
			y -= (lineCount - 1) * lineStep;
		}
		else if ((anchor & 2) != 0)
		{
			y -= (lineCount - 1) * lineStep >> 1;
		}
		savedPalette = currentPalette;
		boolean oldBold = this.bold;
		boolean oldUnderline = underline;
		if (maxChars >= 0)
		{
			int startChar;
			if (line > 0)
			{
				startChar = wrapLineEnd(lines, line - 1);
			}
			else
			{
				startChar = 0;
			}
			textLimit = startChar;
			textLimit = startChar + maxChars;
		}
		int clipY = Renderer.getClipY(g);
		int clipBottom = Renderer.getClipHeight(g) + clipY;
		int minY = clipY - lineStep;
		int maxY = clipBottom + lineStep;
		int row = 0;
		for (; line < totalLines && row <= lineCount - 1; line++, row++)
		{
			textStart = line > 0 ? wrapLineEnd(lines, line - 1) : 0;
			TileMap.textEnd = wrapLineEnd(lines, line);
			if (textStart < s.length() && s.charAt(textStart) == '\n')
			{
				textStart++;
			}
			int lineY = y + row * lineStep;
			if (lineY >= minY)
			{
				if (lineY > maxY)
				{
					break;
				}
				int lineX;
				if ((anchor & 0x2b) != 0)
				{
					if (fontScale >= 0)
					{
						if ((anchor & 8) != 0)
						{
							lineX = x - (wrapLineWidth(lines, line) * fontScale >> 8);
						}
						else if ((anchor & 1) != 0)
						{
							lineX = x - (wrapLineWidth(lines, line) * fontScale >> 9);
						}
						else
						{
							lineX = x;
						}
					}
					else if ((anchor & 8) != 0)
					{
						lineX = x - wrapLineWidth(lines, line);
					}
					else if ((anchor & 1) != 0)
					{
						lineX = x - (wrapLineWidth(lines, line) >> 1);
					}
					else
					{
						lineX = x;
					}
					if ((anchor & 0x20) != 0)
					{
						lineY -= getFontHeight();
					}
					else if ((anchor & 2) != 0)
					{
						lineY -= getFontHeight() >> 1;
					}
				}
				else
				{
					lineX = x;
				}
				// per-line style: palette in the low 12 bits, bold and underline flags above
				short style = lines[line * 3 + 3];
				this.bold = (style & 0x1000) != 0;
				underline = (style & 0x2000) != 0;
				setPalette(style & 0xfff);
				drawText(g, s, lineX, lineY, 0, false);
			}
		}
		textStart = -1;
		TileMap.textEnd = -1;
		textLimit = -1;
		currentPalette = savedPalette;
		this.bold = oldBold;
		underline = oldUnderline;
	}

	final void measureText(String s, char[] chars)
	{
		if (s != null || chars != null)
		{
			textWidth = 0;
			textHeight = getFontHeight();
			boolean useString = s != null;
			int i;
			if (textStart >= 0)
			{
				i = textStart;
			}
			else
			{
				i = 0;
			}
			int end = useString ? TileMap.textEnd >= 0 ? TileMap.textEnd : s.length() : TileMap.textEnd >= 0 ? TileMap.textEnd : chars.length;
			boolean isBold = this.bold;
			int lineWidth = 0;
			for (; i < end; i++)
			{
				char ch;
				if (useString)
				{
					ch = s.charAt(i);
				}
				else
				{
					ch = chars[i];
				}
				if (ch == '\\')
				{
					i++;
					if ((useString ? s.charAt(i) : chars[i]) == '^')
					{
						isBold = !isBold;
					}
				}
				else
				{
					int glyph;
					if (ch > ' ')
					{
						glyph = getGlyph(ch);
					}
					else
					{
						if (ch == ' ' || ch == softBreakChar)
						{
							lineWidth = ch == ' ' ? getSpaceAdvance() + lineWidth : lineWidth;
							continue;
						}
						if (ch == ' ')
						{
							lineWidth += getSpaceAdvance();
							continue;
						}
						if (ch == '\n')
						{
							if (lineWidth > textWidth)
							{
								textWidth = lineWidth;
							}
							textHeight += getLineSpacing() + getFontHeight();
							lineWidth = 0;
							continue;
						}
						if (ch == '\u0001')
						{
							i++;
							continue;
						}
						if (ch != '\u0002')
						{
							continue;
						}
						i++;
						glyph = useString ? s.charAt(i) : chars[i];
					}
					lineWidth += getGlyphAdvance(glyph) + charSpacing();
					if (isBold)
					{
						lineWidth++;
					}
				}
			}
			if (lineWidth > textWidth)
			{
				textWidth = lineWidth;
			}
			if (textWidth > 0)
			{
				textWidth -= charSpacing();
			}
		}
	}

	final void computeAFrameRect(int[] rect, int anim, int aframe, int x, int y, int flip)
	{
		boundsLeft = Integer.MAX_VALUE;
		boundsTop = Integer.MAX_VALUE;
		boundsRight = Integer.MIN_VALUE;
		boundsBottom = Integer.MIN_VALUE;
		boundsMode = 1;
		paintAFrame(null, anim, aframe, x, y, flip);
		boundsMode = 0;
		rect[0] = boundsLeft;
		rect[1] = boundsTop;
		rect[2] = boundsRight;
		rect[3] = boundsBottom;
	}

	final void initGlyphs(short[] data)
	{
		glyphHashSize = data[0];
		glyphMap = new short[glyphHashSize][];
		int pos = 1;
		for (int i = 0; i < glyphHashSize; i++)
		{
			glyphMap[i] = new short[2];
			glyphMap[i][0] = data[pos++];
			glyphMap[i][1] = data[pos++];
		}
		// extra (character, glyph) pairs for buckets with collisions
		while (pos < data.length)
		{
			short bucket = data[pos++];
			short count = data[pos++];
			short[] entries = new short[(count << 1) + 2];
			entries[0] = glyphMap[bucket][0];
			entries[1] = glyphMap[bucket][1];
			for (int i = 0; i < count; i++)
			{
				entries[(i << 1) + 2] = data[pos++];
				entries[(i << 1) + 3] = data[pos++];
			}
			glyphMap[bucket] = entries;
		}
		baselineOffset = -getFModuleY(0, 0);
		fontHeight = getFModuleY(0, 1) + baselineOffset;
		updateLineSpacing();
		spaceWidth = getFModuleX(getGlyph(32), 0);
	}

	final short[] wrapText(String s, int maxWidth, boolean unusedFlag)
	{
		if (TileMap.wrapBuffer == null)
		{
			TileMap.wrapBuffer = new short[1500];
		}
		int length = s.length();
		short lineWidth = 0;
		short out = 1;
		int breakPos = 0;
		boolean breakBold = this.bold;
		boolean breakUnderline = underline;
		int breakPalette = this.currentPalette;
		boolean hasBreak = false;
		short wordWidth = 0;
		boolean isBold = this.bold;
		boolean isUnderline = underline;
		int palette = this.currentPalette;
		int lineStyle = palette & 0xfff | (isBold ? 4096 : 0) | (isUnderline ? 8192 : 0);
		for (int i = 0; i < length; i++)
		{
			char ch = s.charAt(i);
			if (ch != ' ' && ch != softBreakChar)
			{
				if (ch == '\\')
				{
					i++;
					char code = s.charAt(i);
					if (code == '^')
					{
						isBold = !isBold;
					}
					else if (code == '_')
					{
						isUnderline = !isUnderline;
					}
					else
					{
						int newPalette = (code & 0xff) - 48;
						if (newPalette >= paletteCount)
						{
							newPalette = palette;
						}
						palette = newPalette;
					}
				}
				else if (ch == '\n')
				{
					TileMap.wrapBuffer[out++] = (short) i;
					TileMap.wrapBuffer[out++] = lineWidth;
					wordWidth = 0;
					TileMap.wrapBuffer[out++] = (short) lineStyle;
					lineStyle = (isUnderline ? 8192 : 0) | (palette & 0xfff | (isBold ? 4096 : 0));
					lineWidth = 0;
				}
				else
				{
					int glyph;
					if (ch < ' ')
					{
						if (ch == '\u0001')
						{
							i++;
							continue;
						}
						if (ch != '\u0002')
						{
							continue;
						}
						i++;
						glyph = s.charAt(i);
					}
					else
					{
						glyph = getGlyph(ch);
					}
					if (glyph > getFrameCount())
					{
						glyph = 0;
					}
					int advance = getGlyphAdvance(glyph) + charSpacing();
					if (isBold)
					{
						advance++;
					}
					wordWidth = (short) ((short) advance + wordWidth);
					lineWidth = (short) ((short) advance + lineWidth);
					if (lineWidth > maxWidth)
					{
						// no break point on this line: cut right before the current character
						boolean noBreak = !hasBreak;
						if (noBreak)
						{
							breakPos = (short) (i - 1);
							lineWidth -= (short) advance;
						}
						for (int j = breakPos; j >= 0 && (s.charAt(j) == ' ' || s.charAt(j) == softBreakChar); j--)
						{
							if (s.charAt(j) == ' ')
							{
								lineWidth -= (short) getSpaceAdvance();
							}
						}
						if (noBreak)
						{
							wordWidth = 0;
						}
						else
						{
							palette = breakPalette;
							isUnderline = breakUnderline;
							isBold = breakBold;
						}
						TileMap.wrapBuffer[out++] = (short) (breakPos + 1);
						TileMap.wrapBuffer[out++] = (short) (lineWidth - wordWidth);
						TileMap.wrapBuffer[out++] = (short) lineStyle;
						breakBold = isBold;
						lineWidth = 0;
						breakPalette = palette;
						breakUnderline = isUnderline;
						hasBreak = false;
						i = breakPos;
						lineStyle = (isUnderline ? 8192 : 0) | (palette & 0xfff | (isBold ? 4096 : 0));
					}
				}
			}
			else
			{
				if (ch == ' ')
				{
					lineWidth = (short) ((short) getSpaceAdvance() + lineWidth);
				}
				short pos = (short) i;
				wordWidth = 0;
				if (lineWidth > maxWidth)
				{
					hasBreak = false;
					for (int j = pos; j >= 0 && (s.charAt(j) == ' ' || s.charAt(j) == softBreakChar); j--)
					{
						if (s.charAt(j) == ' ')
						{
							lineWidth -= (short) getSpaceAdvance();
						}
					}
					for (; pos < length && (s.charAt(pos) == ' ' || s.charAt(pos) == softBreakChar); pos++)
					{
					}
					i = (short) (pos - 1);
					TileMap.wrapBuffer[out++] = (short) (i + 1);
					TileMap.wrapBuffer[out++] = (short) lineWidth;
					TileMap.wrapBuffer[out++] = (short) lineStyle;
					lineStyle = (isUnderline ? 8192 : 0) | (palette & 0xfff | (isBold ? 4096 : 0));
					breakBold = isBold;
					breakPos = i;
					lineWidth = 0;
					breakPalette = palette;
					breakUnderline = isUnderline;
				}
				else
				{
					hasBreak = true;
					breakBold = isBold;
					breakPos = pos;
					breakUnderline = isUnderline;
					breakPalette = palette;
				}
			}
		}
		TileMap.wrapBuffer[out++] = (short) length;
		TileMap.wrapBuffer[out++] = lineWidth;
		TileMap.wrapBuffer[out] = (short) lineStyle;
		// entry 0 holds the line count, then (end, width, style) per line
		TileMap.wrapBuffer[0] = (short) ((short) (out + 1) / 3);
		return TileMap.wrapBuffer;
	}

	final int getHeight()
	{
		return fontScale >= 0 ? fontHeight * fontScale >> 8 : fontHeight;
	}

	final int getFontHeight()
	{
		return fontScale >= 0 ? fontHeight * fontScale >> 8 : fontHeight;
	}

	final int getPalette()
	{
		return currentPalette;
	}

	final void cacheAnimation(int palette, int anim)
	{
		int i = 0;
		boolean wasFirst = firstCall;
		if (firstCall)
		{
			firstCall = false;
		}
		int count = getAnimFrameCount(anim);
		for (; i < count; i++)
		{
			cacheFrame(palette, getAFrameId(anim, i), -1);
		}
		firstCall = wasFirst;
	}

	final boolean hasModuleImages(int palette)
	{
		return palette >= 0 && moduleImages != null && palette < moduleImages.length && moduleImages[palette] != null;
	}

	final Object getPaletteColors(int palette)
	{
		return getPaletteData(0, palette);
	}

	final int[] getFrameMarkers(int frame)
	{
		int count = getFrameModuleCount(frame);
		int markers = 0;
		for (int i = 0; i < count; i++)
		{
			int module = getFModuleId(frame, i);
			if ((getFModuleFlags(frame, i) & 0x10) == 0 && (moduleTypes != null ? moduleTypes[module] : (byte) 0) == 5)
			{
				markers++;
			}
		}
		int[] result;
		if (markers > 0)
		{
			result = new int[markers << 1];
			int moduleTotal = getFrameModuleCount(frame);
			int out = 0;
			for (int i = 0; i < moduleTotal; i++)
			{
				int module = getFModuleId(frame, i);
				if ((getFModuleFlags(frame, i) & 0x10) == 0 && (moduleTypes != null ? moduleTypes[module] : (byte) 0) == 5)
				{
					result[out] = getFModuleX(frame, i);
					result[out + 1] = getFModuleY(frame, i);
					out += 2;
				}
			}
		}
		else
		{
			result = null;
		}
		return result;
	}

	final void clearPaletteCache(int palette)
	{
		if ((options & 1) != 0)
		{
			if (moduleRgbCache != null && palette < moduleRgbCache.length)
			{
				moduleRgbCache[palette] = null;
			}
		}
		else if (moduleImages != null && palette < moduleImages.length)
		{
			moduleImages[palette] = null;
		}
	}

	final int getCollisionRectCount(int frame)
	{
		return collisionStart != null ? collisionStart[frame + 1] - collisionStart[frame] : 0;
	}

	final void setRemapIndex(int remapIndex)
	{
		this.remapIndex = remapIndex;
	}

	final void paintAFrame(Graphics g, int anim, int aframe, int x, int y, int flip)
	{
		int index = animFirstFrame[anim] + aframe;
		int frame = (flags & 0x200000) != 0 ? (int) aframeIds16[index] : aframeIds8[index] & 0xff;
		int offsetX = aframeXAt(index);
		int offsetY = aframeYAt(index);
		int frameFlags = aframeFlags[index] & 0xf;
		if ((flip & 1) != 0)
		{
			frameFlags = flipXTable[frameFlags & 7] | frameFlags & ~7;
			offsetX = -offsetX;
		}
		if ((flip & 2) != 0)
		{
			frameFlags = flipYTable[frameFlags & 7] | frameFlags & ~7;
			offsetY = -offsetY;
		}
		int drawX;
		int drawY;
		if ((flip & 4) != 0)
		{
			frameFlags = rotateTable[frameFlags & 7] | frameFlags & ~7;
			drawX = -offsetY;
			drawY = offsetX;
		}
		else
		{
			drawX = offsetX;
			drawY = offsetY;
		}
		if ((Renderer.effectFlags & 0x2000) != 0)
		{
			int scaleX = Renderer.getScaleX();
			int scaleY = Renderer.getScaleY();
			drawX = drawX * scaleX / 100;
			drawY = drawY * scaleY / 100;
		}
		paintFrame(g, frame, x + drawX, y + drawY, frameFlags, 0, 0);
	}

	final void paintModule(Graphics g, int module, int x, int y, int flip, int moduleWidth, int moduleHeight)
	{
		TileMap.tempRect[0] = moduleWidth;
		TileMap.tempRect[1] = moduleHeight;
		if (remapIndex >= 0)
		{
			module = moduleRemaps[remapIndex][module];
		}
		int width = TileMap.tempRect[0];
		int height = TileMap.tempRect[1];
		int drawWidth;
		int drawHeight;
		if ((flip & 4) != 0)
		{
			drawHeight = width;
			drawWidth = height;
		}
		else
		{
			drawHeight = height;
			drawWidth = width;
		}
		// non-image modules: rectangles, arcs, triangles, lines, gradients
		if ((moduleTypes != null ? moduleTypes[module] : (byte) 0) != 0 && g != null)
		{
			if ((Renderer.effectFlags & 0x200) != 0)
			{
				g.setColor(Renderer.filterColor(moduleColors[module]));
			}
			else if ((Renderer.effectFlags & 0x4000) != 0)
			{
				g.setColor(Renderer.effectParams[14][0]);
			}
			else
			{
				g.setColor(moduleColors[module]);
			}
			if ((Renderer.effectFlags & 0x2000) != 0)
			{
				int scaleX = Renderer.getScaleX();
				int scaleY = Renderer.getScaleY();
				drawWidth = scaleX * drawWidth / 100;
				drawHeight = drawHeight * scaleY / 100;
			}
			switch (moduleTypes[module])
			{
				case 1:
					drawWidth--;
					drawHeight--;
					if ((Renderer.effectFlags & 0x1000) != 0)
					{
						int alpha = Renderer.effectParams[12][1];
						Renderer.drawRectAlpha(g, x, y, drawWidth, drawHeight, moduleColors[module] & 0xffffff | alpha << 24);
						break;
					}
					Renderer.drawRect(g, x, y, drawWidth, drawHeight);
					break;
				case 2:
					if ((moduleColors[module] & ~0xffffff) != -16777216 && (moduleColors[module] & ~0xffffff) != 0)
					{
						if ((Renderer.effectFlags & 0x200) != 0)
						{
							Renderer.setFillColor(Renderer.filterColor(moduleColors[module]));
							Renderer.fillRectAlpha(g, x, y, drawWidth, drawHeight);
							break;
						}
						Renderer.setFillColor(moduleColors[module]);
						Renderer.fillRectAlpha(g, x, y, drawWidth, drawHeight);
						break;
					}
					if ((Renderer.effectFlags & 0x1000) != 0)
					{
						Renderer.setFillColor(Renderer.effectParams[12][1] << 24 | moduleColors[module] & 0xffffff);
						Renderer.fillRectAlpha(g, x, y, drawWidth, drawHeight);
						break;
					}
					Renderer.fillRect(g, x, y, drawWidth, drawHeight);
					break;
				case 3:
				case 4:
				{
					int paramOffset = getModuleParamOffset(module);
					if (paramOffset != -1)
					{
						int startAngle = this.moduleParams[paramOffset];
						int arcAngle = this.moduleParams[paramOffset + 1];
						if ((flip & 1) != 0)
						{
							startAngle = 90 - startAngle;
						}
						if ((flip & 2) != 0)
						{
							startAngle = -startAngle;
							arcAngle = -arcAngle;
						}
						if ((flip & 4) != 0)
						{
							startAngle -= 90;
						}
						if (moduleTypes[module] == 3)
						{
							Renderer.fillArc(g, x, y, drawWidth, drawHeight, startAngle, arcAngle);
							break;
						}
						Renderer.drawArc(g, x, y, drawWidth, drawHeight, startAngle, arcAngle);
					}
					break;
				}
				case 6:
				case 7:
				{
					int paramOffset = getModuleParamOffset(module);
					if (paramOffset != -1)
					{
						int x1 = this.moduleParams[paramOffset];
						int y1 = this.moduleParams[paramOffset + 1];
						int x2 = this.moduleParams[paramOffset + 2];
						int y2 = this.moduleParams[paramOffset + 3];
						int originX;
						if ((flip & 1) != 0)
						{
							x1 = -x1;
							x2 = -x2;
							originX = x + (Math.abs(x1) > Math.abs(x2) ? Math.abs(x1) : Math.abs(x2));
						}
						else
						{
							originX = x;
						}
						int originY;
						if ((flip & 2) != 0)
						{
							y1 = -y1;
							y2 = -y2;
							originY = y + (Math.abs(y1) > Math.abs(y2) ? Math.abs(y1) : Math.abs(y2));
						}
						else
						{
							originY = y;
						}
						int pointX1;
						int pointY1;
						int pointX2;
						int pointY2;
						int drawOriginX;
						int drawOriginY;
						if ((flip & 4) != 0)
						{
							int extent = Math.abs(y1) > Math.abs(y2) ? Math.abs(y1) : Math.abs(y2);
							pointX2 = -y2;
							pointY1 = x1;
							pointX1 = -y1;
							pointY2 = x2;
							drawOriginY = originX - x + y;
							drawOriginX = x - (originY - y) + extent;
						}
						else
						{
							pointX1 = x1;
							pointY1 = y1;
							pointX2 = x2;
							pointY2 = y2;
							drawOriginX = originX;
							drawOriginY = originY;
						}
						if (moduleTypes[module] == 6)
						{
							Renderer.drawLine(g, drawOriginX, drawOriginY, drawOriginX + pointX1, drawOriginY + pointY1);
							Renderer.drawLine(g, pointX1 + drawOriginX, pointY1 + drawOriginY, drawOriginX + pointX2, drawOriginY + pointY2);
							Renderer.drawLine(g, drawOriginX, drawOriginY, pointX2 + drawOriginX, drawOriginY + pointY2);
							break;
						}
						Renderer.fillTriangle(g, drawOriginX, drawOriginY, pointX1 + drawOriginX, pointY1 + drawOriginY, drawOriginX + pointX2, pointY2 + drawOriginY);
					}
					break;
				}
				case 8:
				{
					int lineX1 = x + drawWidth;
					int lineY1 = y + drawHeight;
					int lineX2;
					if ((flip & 1) != 0)
					{
						lineX2 = lineX1;
						lineX1 = x;
					}
					else
					{
						lineX2 = x;
					}
					if ((flip & 2) == 0)
					{
						int swap = lineY1;
						lineY1 = y;
						y = swap;
					}
					if ((flip & 4) == 0)
					{
						int swap = lineX1;
						lineX1 = lineX2;
						lineX2 = swap;
					}
					Renderer.drawLine(g, lineX1, lineY1, lineX2, y);
					break;
				}
				case 9:
				{
					int paramOffset = getModuleParamOffset(module);
					if (paramOffset != -1)
					{
						int colorA = moduleColors[module];
						int colorB = this.moduleParams[paramOffset] & 0xffff | this.moduleParams[paramOffset + 1] << 16 & ~0xffff;
						short direction = this.moduleParams[paramOffset + 2];
						int startColor;
						if ((flip & 1) != 0 && direction < 2)
						{
							startColor = colorA;
						}
						else
						{
							startColor = colorB;
							colorB = colorA;
						}
						int endColor;
						if ((flip & 2) != 0 && direction > 1)
						{
							endColor = colorB;
						}
						else
						{
							endColor = startColor;
							startColor = colorB;
						}
						int mode;
						if (direction == 0)
						{
							mode = 4;
						}
						else if (direction == 1)
						{
							mode = 8;
						}
						else if (direction == 2)
						{
							mode = 16;
						}
						else
						{
							mode = 32;
						}
						if ((flip & 4) != 0)
						{
							if (mode == 4)
							{
								mode = 16;
							}
							else if (mode == 8)
							{
								mode = 32;
							}
							else if (mode == 16)
							{
								mode = 8;
							}
							else if (mode == 32)
							{
								mode = 4;
							}
						}
						Renderer.fillGradient(g, x, y, drawWidth, drawHeight, startColor, endColor, mode);
					}
					break;
				}
				default:
					break;
			}
		}
		else if (boundsMode == 1)
		{
			// only accumulate the bounding box
			if ((flip & 4) == 0)
			{
				int swap = drawHeight;
				drawHeight = drawWidth;
				drawWidth = swap;
			}
			if ((moduleTypes != null ? moduleTypes[module] : (byte) 0) == 5)
			{
				x -= drawHeight >> 1;
				y -= drawWidth >> 1;
			}
			if (x < TileMap.boundsLeft)
			{
				TileMap.boundsLeft = x;
			}
			if (y < TileMap.boundsTop)
			{
				TileMap.boundsTop = y;
			}
			if (x + drawHeight > boundsRight)
			{
				boundsRight = drawHeight + x;
			}
			if (y + drawWidth > boundsBottom)
			{
				boundsBottom = y + drawWidth;
			}
		}
		else if ((moduleTypes != null ? moduleTypes[module] : (byte) 0) == 0 && drawWidth > 0 && drawHeight > 0)
		{
			if (g != null)
			{
				int clipX = Renderer.getClipX(g);
				int clipY = Renderer.getClipY(g);
				int clipWidth = Renderer.getClipWidth(g);
				int clipHeight = Renderer.getClipHeight(g);
				boolean visible;
				check:
				{
					int testWidth;
					int testHeight;
					if ((Renderer.effectFlags & 0x2000) != 0)
					{
						int scaleX = Renderer.getScaleX();
						int scaleY = Renderer.getScaleY();
						testWidth = scaleX * drawWidth / 100;
						testHeight = drawHeight * scaleY / 100;
					}
					else
					{
						if ((Renderer.effectFlags & 0x8000) != 0)
						{
							visible = true;
							break check;
						}
						testHeight = drawHeight;
						testWidth = drawWidth;
					}
					if ((Renderer.effectFlags & 0x10000) != 0)
					{
						int angle = Renderer.effectParams[16][0];
						Renderer.rotateSize(Renderer.sin(Renderer.angleBase - angle), Renderer.sin(angle), testWidth, testHeight, TileMap.tempRect);
						testWidth = TileMap.tempRect[0];
						testHeight = TileMap.tempRect[1];
					}
					if (testWidth + x < clipX || testHeight + y < clipY || x >= clipX + clipWidth || y >= clipY + clipHeight)
					{
						visible = false;
					}
					else
					{
						visible = true;
					}
				}
				if (!visible)
				{
					return;
				}
			}
			int[] pixels = null;
			Image image = null;
			if ((this.flags & 0x1000008) != 0)
			{
				if (moduleImages != null && moduleImages[currentPalette] != null)
				{
					image = moduleImages[currentPalette][module];
				}
				if (moduleRgbCache != null && moduleRgbCache[currentPalette] != null)
				{
					pixels = moduleRgbCache[currentPalette][module];
				}
				boolean alpha = this.hasTransparency;
				if ((options & 1) != 0)
				{
					if (pixels == null)
					{
						pixels = decodeModule(module);
					}
					if ((Renderer.effectFlags & 0x3f7e0) != 0)
					{
						pixels = Renderer.applyEffects(g, pixels, x, y, width, height, flip, alpha, this.hasAlphaChannel, true);
						if (pixels == null)
						{
							return;
						}
						alpha = Renderer.effectAlpha;
						width = Renderer.effectWidth;
						height = Renderer.effectHeight;
						flip = 0;
					}
					if (pixels != null)
					{
						int tag = reservedValue;
						Renderer.drawRGB(g, pixels, 0, width, x, y, width, height, alpha, alpha, flip);
					}
				}
				else if (image == null)
				{
					if (pixels == null)
					{
						pixels = decodeModule(module);
					}
					if (pixels != null)
					{
						boolean drawn;
						if ((Renderer.effectFlags & 0x3f7e0) != 0)
						{
							pixels = Renderer.applyEffects(g, pixels, x, y, width, height, flip, alpha, this.hasAlphaChannel, true);
							if (pixels == null)
							{
								return;
							}
							alpha = Renderer.effectAlpha;
							width = Renderer.effectWidth;
							height = Renderer.effectHeight;
							Renderer.drawRGB(g, pixels, 0, width, x, y, width, height, alpha, alpha, 0);
							drawn = true;
							drawHeight = height;
							drawWidth = width;
							flip = 0;
						}
						else
						{
							drawn = false;
						}
						if (cachePool >= 0)
						{
							if (moduleImages == null)
							{
								moduleImages = new Image[paletteCount][];
								for (int i = 0; i < paletteCount; i++)
								{
									moduleImages[i] = new Image[moduleCount];
								}
							}
							Image created;
							if ((flip & 4) != 0)
							{
								created = Image.createRGBImage(pixels, drawHeight, drawWidth, this.hasTransparency);
							}
							else
							{
								created = Image.createRGBImage(pixels, drawWidth, drawHeight, this.hasTransparency);
							}
							cacheModule(module, created);
							if (!drawn)
							{
								if (created != null)
								{
									if (TileMap.transformTable[flip & 7] == 0)
									{
										g.drawImage(created, x, y, 0);
									}
									else if ((flip & 4) != 0)
									{
										g.drawRegion(created, 0, 0, drawHeight, drawWidth, TileMap.transformTable[flip & 7], x, y, 0);
									}
									else
									{
										g.drawRegion(created, 0, 0, drawWidth, drawHeight, TileMap.transformTable[flip & 7], x, y, 0);
									}
								}
							}
						}
						else if (!drawn)
						{
							Renderer.drawRGB(g, pixels, 0, width, x, y, width, height, alpha, alpha, flip);
						}
					}
				}
				else if ((Renderer.effectFlags & 0x3f7e0) != 0)
				{
					boolean alphaChannel = this.hasAlphaChannel;
					int[] buffer = pickScratchBuffer(null);
					Renderer.getRGB(image, buffer, 0, width, 0, 0, width, height);
					int[] processed = Renderer.applyEffects(g, buffer, x, y, width, height, flip, alpha, alphaChannel, true);
					if (processed != null)
					{
						boolean effectAlpha = Renderer.effectAlpha;
						int effectWidth = Renderer.effectWidth;
						Renderer.drawRGB(g, processed, 0, effectWidth, x, y, effectWidth, Renderer.effectHeight, effectAlpha, true, 0);
					}
				}
				else
				{
					cacheModule(module, image);
					if (image != null)
					{
						if (TileMap.transformTable[flip & 7] == 0)
						{
							g.drawImage(image, x, y, 0);
						}
						else
						{
							g.drawRegion(image, 0, 0, width, height, TileMap.transformTable[flip & 7], x, y, 0);
						}
					}
				}
			}
		}
	}

	final void enableRgbCache()
	{
		options |= 1;
	}

	final void cacheFrameImages()
	{
		int last = 118;
		int first = 117;
		int count = getFrameCount();
		if (118 >= count)
		{
			last = count - 1;
		}
		if ((options & 1) != 0)
		{
			if (frameRgbCache == null)
			{
				frameRgbCache = new int[paletteCount][][];
			}
			if (frameRgbCache[0] == null)
			{
				frameRgbCache[0] = new int[count][];
			}
			for (; first <= last; first++)
			{
				frameRgbCache[0][first] = renderFrameRgb(first, 0, null, 0);
			}
		}
		else
		{
			if (frameImageCache == null)
			{
				frameImageCache = new Image[paletteCount][][];
			}
			int slot = remapIndex + 1;
			if (frameImageCache[0] == null)
			{
				int remaps;
				if (moduleRemaps != null)
				{
					for (remaps = 15; remaps >= 0 && moduleRemaps[remaps] == null; remaps--)
					{
					}
					remaps++;
				}
				else
				{
					remaps = 0;
				}
				remaps++;
				frameImageCache[0] = new Image[remaps][];
			}
			if (frameImageCache[0][slot] == null)
			{
				frameImageCache[0][slot] = new Image[count];
			}
			for (int frame = 117; frame <= last; frame++)
			{
				Image[] images = frameImageCache[0][slot];
				int width = getFrameWidth(frame);
				int height = getFrameHeight(frame);
				if ((Renderer.effectFlags & 0x2000) != 0)
				{
					int scaleX = Renderer.getScaleX();
					int scaleY = Renderer.getScaleY();
					width = width * scaleX / 100;
					height = height * scaleY / 100;
				}
				Image image;
				if (width != 0 && height != 0)
				{
					int[] pixels = renderFrameRgb(frame, 0, null, 0);
					image = pixels == null ? null : Image.createRGBImage(pixels, width, height, renderedHasAlpha);
				}
				else
				{
					image = null;
				}
				images[frame] = image;
			}
		}
	}

	final String wrapString(String s, int maxWidth)
	{
		String result = "";
		short[] lines = wrapText(s, maxWidth, false);
		short start = 0;
		for (int i = 0; i < lines[0]; i++)
		{
			if (start != 0 && (start >= s.length() || s.charAt(start) != '\n'))
			{
				result = result + "\n";
			}
			result = result + s.substring(start, lines[i * 3 + 1]);
			start = lines[i * 3 + 1];
		}
		return result;
	}

	final void setIgnoreFModulePalette(boolean ignore)
	{
		if (ignore)
		{
			options |= 0x10;
		}
		else
		{
			options &= ~0x10;
		}
	}

	final void load(byte[] data)
	{
		if (data != null)
		{
			try
			{
				boolean wasFirst = firstCall;
				this.flags = (data[2] & 0xff) + ((data[3] & 0xff) << 8) + ((data[4] & 0xff) << 16) + ((data[5] & 0xff) << 24);
				int countLow = data[6] & 0xff;
				int pos = 8;
				moduleCount = (short) (countLow + ((data[7] & 0xff) << 8));
				if (moduleCount > 0)
				{
					if ((this.flags & 0x20) != 0)
					{
						this.moduleX = new short[moduleCount];
						this.moduleY = new short[moduleCount];
					}
					this.moduleWidths = new short[moduleCount];
					this.moduleHeights = new short[moduleCount];
					if ((this.flags & 4) != 0)
					{
						modulePaletteSets = new byte[moduleCount];
					}
					boolean hasColor = false;
					boolean hasOffset = false;
					boolean hasSize = false;
					short[][] params = null;
					int paramModules = 0;
					int paramTotal = 0;
					pos = 8;
					for (int m = 0; m < moduleCount; m++)
					{
						boolean hasArc;
						boolean hasGradient;
						boolean hasTriangle;
						int type = data[pos] & 0xff;
						if (type == 0)
						{
							pos++;
							if ((this.flags & 4) != 0)
							{
								modulePaletteSets[m] = data[pos];
								pos++;
							}
							hasColor = false;
							hasSize = true;
							hasArc = false;
							hasGradient = false;
							hasOffset = true;
							hasTriangle = false;
						}
						else if (type == 255)
						{
							initModuleTypes(moduleCount);
							moduleTypes[m] = 1;
							hasColor = true;
							hasSize = true;
							hasArc = false;
							hasGradient = false;
							pos++;
							hasOffset = false;
							hasTriangle = false;
						}
						else if (type == 254)
						{
							initModuleTypes(moduleCount);
							moduleTypes[m] = 2;
							hasColor = true;
							hasSize = true;
							hasArc = false;
							hasGradient = false;
							pos++;
							hasOffset = false;
							hasTriangle = false;
						}
						else if (type == 253)
						{
							initModuleTypes(moduleCount);
							moduleTypes[m] = 5;
							hasColor = false;
							hasSize = true;
							hasArc = false;
							hasGradient = false;
							pos++;
							hasOffset = false;
							hasTriangle = false;
						}
						else if (type == 252)
						{
							initModuleTypes(moduleCount);
							moduleTypes[m] = 3;
							hasArc = true;
							hasColor = true;
							hasSize = true;
							hasGradient = false;
							pos++;
							hasOffset = false;
							hasTriangle = false;
						}
						else if (type == 251)
						{
							initModuleTypes(moduleCount);
							moduleTypes[m] = 4;
							hasArc = true;
							hasColor = true;
							hasSize = true;
							hasGradient = false;
							pos++;
							hasOffset = false;
							hasTriangle = false;
						}
						else if (type == 250)
						{
							initModuleTypes(moduleCount);
							moduleTypes[m] = 6;
							hasColor = true;
							hasSize = false;
							hasArc = false;
							hasGradient = false;
							pos++;
							hasOffset = false;
							hasTriangle = true;
						}
						else if (type == 249)
						{
							initModuleTypes(moduleCount);
							moduleTypes[m] = 7;
							hasColor = true;
							hasSize = false;
							hasArc = false;
							hasGradient = false;
							pos++;
							hasOffset = false;
							hasTriangle = true;
						}
						else if (type == 248)
						{
							initModuleTypes(moduleCount);
							moduleTypes[m] = 8;
							hasColor = true;
							hasSize = true;
							hasArc = false;
							hasGradient = false;
							pos++;
							hasOffset = false;
							hasTriangle = false;
						}
						else if (type == 247)
						{
							initModuleTypes(moduleCount);
							moduleTypes[m] = 9;
							hasColor = true;
							hasSize = true;
							hasArc = false;
							hasGradient = true;
							pos++;
							hasOffset = false;
							hasTriangle = false;
						}
						else
						{
							hasTriangle = false;
							hasGradient = false;
							hasArc = false;
						}
						if (hasColor)
						{
							moduleColors[m] = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8) + ((data[pos + 2] & 0xff) << 16) + ((data[pos + 3] & 0xff) << 24);
							pos += 4;
						}
						if (hasGradient)
						{
							if (params == null)
							{
								params = new short[moduleCount][];
							}
							short[] values = new short[3];
							int color = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8) + ((data[pos + 2] & 0xff) << 16) + ((data[pos + 3] & 0xff) << 24);
							values[0] = (short) color;
							values[1] = (short) (color >> 16);
							values[2] = (short) data[pos + 4];
							pos += 5;
							params[m] = values;
							paramModules++;
							paramTotal += 3;
						}
						if (hasOffset && (this.flags & 0x20) != 0)
						{
							this.moduleX[m] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
							this.moduleY[m] = (short) (((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff));
							pos += 4;
						}
						if (hasSize)
						{
							if ((this.flags & 0x10) == 0)
							{
								this.moduleWidths[m] = (short) (data[pos] & 0xff);
								this.moduleHeights[m] = (short) (data[pos + 1] & 0xff);
								pos += 2;
							}
							else
							{
								this.moduleWidths[m] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
								this.moduleHeights[m] = (short) (((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff));
								pos += 4;
							}
						}
						if (hasArc)
						{
							if (params == null)
							{
								params = new short[moduleCount][];
							}
							short[] values = new short[2];
							values[0] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
							values[1] = (short) (((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff));
							pos += 4;
							params[m] = values;
							paramModules++;
							paramTotal += 2;
						}
						if (hasTriangle)
						{
							if (params == null)
							{
								params = new short[moduleCount][];
							}
							short[] values = new short[4];
							values[0] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
							values[1] = (short) (((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff));
							values[2] = (short) (((data[pos + 5] & 0xff) << 8) + (data[pos + 4] & 0xff));
							values[3] = (short) (((data[pos + 7] & 0xff) << 8) + (data[pos + 6] & 0xff));
							pos += 8;
							params[m] = values;
							paramModules++;
							paramTotal += 4;
						}
					}
					if (paramModules > 0)
					{
						// flatten the shape parameters, indexed by (module, offset) pairs
						moduleParams = new short[paramTotal];
						moduleParamIndex = new short[paramModules << 1];
						int entry = 0;
						int offset = 0;
						for (short m = 0; m < moduleCount; m++)
						{
							int paramCount;
							if (moduleTypes[m] != 3 && moduleTypes[m] != 4)
							{
								if (moduleTypes[m] != 6 && moduleTypes[m] != 7)
								{
									if (moduleTypes[m] == 9)
									{
										paramCount = 3;
									}
									else
									{
										paramCount = -1;
									}
								}
								else
								{
									paramCount = 4;
								}
							}
							else
							{
								paramCount = 2;
							}
							if (paramCount > 0)
							{
								moduleParamIndex[entry << 1] = m;
								moduleParamIndex[(entry << 1) + 1] = (short) offset;
								for (int k = 0; k < paramCount; k++)
								{
									moduleParams[offset] = params[m][k];
									offset++;
									offset = (short) offset;
								}
								params[m] = null;
								entry++;
							}
						}
					}
				}
				short fmoduleCount = (short) (((data[pos + 1] & 0xff) << 8) + (data[pos] & 0xff));
				pos += 2;
				if (fmoduleCount > 0)
				{
					if ((this.flags & 0x100000) != 0)
					{
						this.fmoduleIds16 = new short[fmoduleCount];
					}
					else
					{
						fmoduleIds8 = new byte[fmoduleCount];
					}
					if ((this.flags & 0x400) != 0)
					{
						this.fmoduleX16 = new short[fmoduleCount];
						this.fmoduleY16 = new short[fmoduleCount];
					}
					else
					{
						this.fmoduleX8 = new byte[fmoduleCount];
						this.fmoduleY8 = new byte[fmoduleCount];
					}
					fmoduleFlags = new byte[fmoduleCount];
					if ((this.flags & 0x4000) != 0)
					{
						this.fmodulePalettes = new byte[fmoduleCount];
					}
					for (int i = 0; i < fmoduleCount; i++)
					{
						if ((this.flags & 0x100000) != 0)
						{
							this.fmoduleIds16[i] = (short) (((data[pos + 1] & 0xff) << 8) + (data[pos] & 0xff));
							pos += 2;
						}
						else
						{
							fmoduleIds8[i] = data[pos];
							pos++;
						}
						if ((this.flags & 0x400) != 0)
						{
							this.fmoduleX16[i] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
							this.fmoduleY16[i] = (short) (((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff));
							pos += 4;
						}
						else
						{
							this.fmoduleX8[i] = data[pos];
							this.fmoduleY8[i] = data[pos + 1];
							pos += 2;
						}
						if ((this.flags & 0x4000) != 0)
						{
							this.fmodulePalettes[i] = data[pos];
							pos++;
						}
						fmoduleFlags[i] = data[pos];
						pos++;
					}
				}
				if ((this.flags & 0x8000) != 0)
				{
					short rectCount = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
					pos += 2;
					if ((this.flags & 0x400) == 0)
					{
						collisionRects8 = new byte[rectCount << 2];
						System.arraycopy(data, pos, collisionRects8, 0, rectCount << 2);
						pos = (rectCount << 2) + pos;
					}
					else
					{
						this.collisionRects16 = new short[rectCount << 2];
						short[] rects = this.collisionRects16;
						int total = rectCount << 2;
						for (int i = 0; i < total; i++)
						{
							rects[i] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
							pos += 2;
						}
					}
				}
				short frameCount = (short) (((data[pos + 1] & 0xff) << 8) + (data[pos] & 0xff));
				pos += 2;
				if (frameCount > 0)
				{
					if ((this.flags & 0x800) != 0)
					{
						this.frameModuleCounts16 = new short[frameCount];
					}
					else
					{
						frameModuleCounts8 = new byte[frameCount];
					}
					this.frameFirstModule = new short[frameCount];
					if ((this.flags & 0x8000) != 0)
					{
						collisionStart = new short[frameCount + 1];
					}
					short rectTotal = 0;
					for (int i = 0; i < frameCount; i++)
					{
						if ((this.flags & 0x800) != 0)
						{
							this.frameModuleCounts16[i] = (short) (((data[pos + 1] & 0xff) << 8) + (data[pos] & 0xff));
							pos += 2;
						}
						else
						{
							frameModuleCounts8[i] = data[pos];
							pos++;
						}
						this.frameFirstModule[i] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
						pos += 2;
						if ((this.flags & 0x8000) != 0 && (this.flags & 0x8000) != 0)
						{
							collisionStart[i] = rectTotal;
							rectTotal += data[pos];
							pos++;
						}
					}
					if ((this.flags & 0x8000) != 0)
					{
						collisionStart[collisionStart.length - 1] = rectTotal;
					}
					if ((this.flags & 0x1000) == 0)
					{
						int total = frameCount << 2;
						if ((this.flags & 0x400) == 0)
						{
							this.frameRects8 = new byte[total];
							for (int i = 0; i < total; i++)
							{
								this.frameRects8[i] = data[pos];
								pos++;
							}
						}
						else
						{
							this.frameRects16 = new short[total];
							for (int i = 0; i < total; i++)
							{
								this.frameRects16[i] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
								pos += 2;
							}
						}
					}
				}
				short aframeCount = (short) (((data[pos + 1] & 0xff) << 8) + (data[pos] & 0xff));
				pos += 2;
				if (aframeCount > 0)
				{
					if ((this.flags & 0x200000) != 0)
					{
						this.aframeIds16 = new short[aframeCount];
					}
					else
					{
						aframeIds8 = new byte[aframeCount];
					}
					this.aframeTimes = new byte[aframeCount];
					if ((this.flags & 0x40000) != 0)
					{
						this.aframeX16 = new short[aframeCount];
						this.aframeY16 = new short[aframeCount];
					}
					else
					{
						this.aframeX8 = new byte[aframeCount];
						this.aframeY8 = new byte[aframeCount];
					}
					aframeFlags = new byte[aframeCount];
					for (int i = 0; i < aframeCount; i++)
					{
						if ((this.flags & 0x200000) != 0)
						{
							this.aframeIds16[i] = (short) (((data[pos + 1] & 0xff) << 8) + (data[pos] & 0xff));
							pos += 2;
						}
						else
						{
							aframeIds8[i] = data[pos];
							pos++;
						}
						this.aframeTimes[i] = data[pos];
						pos++;
						if ((this.flags & 0x40000) != 0)
						{
							if ((this.flags & 0x40000) == 0)
							{
								this.aframeX16[i] = (short) data[pos];
								this.aframeY16[i] = (short) data[pos + 1];
								pos += 2;
							}
							else
							{
								this.aframeX16[i] = (short) (((data[pos + 1] & 0xff) << 8) + (data[pos] & 0xff));
								this.aframeY16[i] = (short) (((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff));
								pos += 4;
							}
						}
						else
						{
							this.aframeX8[i] = data[pos];
							this.aframeY8[i] = data[pos + 1];
							pos += 2;
						}
						aframeFlags[i] = data[pos];
						pos++;
					}
				}
				short animCount = (short) (((data[pos + 1] & 0xff) << 8) + (data[pos] & 0xff));
				pos += 2;
				if (animCount > 0)
				{
					this.animFrameCounts = new byte[animCount];
					this.animFirstFrame = new short[animCount];
					for (int i = 0; i < animCount; i++)
					{
						this.animFrameCounts[i] = data[pos];
						this.animFirstFrame[i] = (short) ((data[pos + 1] & 0xff) + ((data[pos + 2] & 0xff) << 8));
						pos += 3;
					}
				}
				if (moduleCount <= 0)
				{
					boolean stillFirst = firstCall;
				}
				else
				{
					if ((this.flags & 0x1000000) != 0 && (this.flags & 0x1000000) != 0 && pos < data.length)
					{
						short paletteFormat = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
						pos += 2;
						byte setCount;
						if ((this.flags & 0x40000000) != 0)
						{
							setCount = data[pos];
							pos++;
						}
						else
						{
							setCount = 1;
						}
						if (paletteColorCounts == null)
						{
							paletteColorCounts = new int[setCount];
						}
						for (int set = 0; set < setCount; set++)
						{
							paletteCount = data[pos] & 0xff;
							int colors = data[pos + 1] & 0xff;
							pos += 2;
							if (colors == 0)
							{
								colors = 256;
							}
							paletteColorCounts[set] = colors;
							if (palettes == null)
							{
								int[] dimensions = {setCount, 16};
								palettes = (int[][][]) Array.newInstance(int[].class, dimensions);
							}
							for (int p = 0; p < paletteCount; p++)
							{
								palettes[set][p] = new int[colors];
								int[] palette = palettes[set][p];
								if (paletteFormat == -30712)
								{
									hasAlphaChannel = false;
									for (int c = 0; c < colors; c++)
									{
										int color = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8) + ((data[pos + 2] & 0xff) << 16);
										pos += 3;
										// magenta marks the transparent colour
										if (color == 16711935)
										{
											hasTransparency = true;
										}
										else
										{
											color |= 0xff000000;
										}
										palette[c] = color;
									}
								}
							}
						}
						pixelFormat = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
						int cursor = pos + 2;
						if (pixelFormat == -23198 || pixelFormat == 1443)
						{
							hasTransparency = true;
							hasAlphaChannel = true;
						}
						if (moduleCount > 0)
						{
							moduleDataOffsets = new int[moduleCount];
							int total = 0;
							int read = cursor;
							for (int m = 0; m < moduleCount; m++)
							{
								int size;
								if ((this.flags & 0x80) != 0)
								{
									size = (data[read] & 0xff) + ((data[read + 1] & 0xff) << 8) + ((data[read + 2] & 0xff) << 16) + ((data[read + 3] & 0xff) << 24);
									read += 4;
								}
								else
								{
									size = (short) (((data[read + 1] & 0xff) << 8) + (data[read] & 0xff));
									read += 2;
								}
								moduleDataOffsets[m] = total;
								total += size;
								read += size;
							}
							moduleData = new byte[total];
							for (int m = 0; m < moduleCount; m++)
							{
								int size;
								if ((this.flags & 0x80) != 0)
								{
									size = (data[cursor] & 0xff) + ((data[cursor + 1] & 0xff) << 8) + ((data[cursor + 2] & 0xff) << 16) + ((data[cursor + 3] & 0xff) << 24);
									cursor += 4;
								}
								else
								{
									size = (short) ((data[cursor] & 0xff) + ((data[cursor + 1] & 0xff) << 8));
									cursor += 2;
								}
								System.arraycopy(data, cursor, moduleData, getModuleDataOffset(m), size);
								cursor += size;
							}
						}
					}
					moduleRemaps = new short[16][];
					remapIndex = -1;
					if ((this.flags & 0x1000) != 0)
					{
						// frame rectangles are not stored; compute them from the modules
						int frames = getFrameCount();
						if (frames > 0)
						{
							int out = 0;
							if ((this.flags & 0x400) == 0 && (options & 4) == 0)
							{
								this.frameRects8 = new byte[frames << 2];
								for (int f = 0; f < frames; f++)
								{
									computeFrameRect(tempRect, f);
									this.frameRects8[out++] = (byte) tempRect[0];
									this.frameRects8[out++] = (byte) tempRect[1];
									this.frameRects8[out++] = (byte) (tempRect[2] - tempRect[0]);
									this.frameRects8[out++] = (byte) (tempRect[3] - tempRect[1]);
								}
							}
							else
							{
								this.frameRects16 = new short[frames << 2];
								for (int f = 0; f < frames; f++)
								{
									computeFrameRect(tempRect, f);
									this.frameRects16[out++] = (short) tempRect[0];
									this.frameRects16[out++] = (short) tempRect[1];
									this.frameRects16[out++] = (short) (tempRect[2] - tempRect[0]);
									this.frameRects16[out++] = (short) (tempRect[3] - tempRect[1]);
								}
							}
						}
					}
					else if ((options & 4) != 0)
					{
						options &= ~4;
					}
					boolean stillFirst = firstCall;
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	final int getAFrameTime(int anim, int aframe)
	{
		return aframeTimes[animFirstFrame[anim] + aframe] & 0xff;
	}

	final void enableCachePool(int cachePool)
	{
		int i = 0;
		this.cachePool = cachePool;
		if ((options & 1) != 0)
		{
			if (moduleRgbCache == null)
			{
				moduleRgbCache = new int[paletteCount][][];
				for (; i < paletteCount; i++)
				{
					moduleRgbCache[i] = new int[moduleCount][];
				}
			}
		}
		else if (moduleImages == null)
		{
			moduleImages = new Image[paletteCount][];
			for (; i < paletteCount; i++)
			{
				moduleImages[i] = new Image[moduleCount];
			}
		}
	}

	final int getAnimFrameCount(int anim)
	{
		return animFrameCounts[anim] & 0xff;
	}

	final int getAFrameFlags(int anim, int aframe)
	{
		return aframeFlags[animFirstFrame[anim] + aframe] & 0xf;
	}

	final boolean hasRgbCache(int palette)
	{
		return palette >= 0 && moduleRgbCache != null && palette < moduleRgbCache.length && moduleRgbCache[palette] != null;
	}

	final void unload()
	{
		int i = 0;
		moduleY = null;
		moduleX = null;
		moduleWidths = null;
		moduleHeights = null;
		fmoduleIds16 = null;
		fmoduleIds8 = null;
		frameModuleCounts16 = null;
		frameModuleCounts8 = null;
		aframeIds16 = null;
		aframeIds8 = null;
		animFrameCounts = null;
		frameFirstModule = null;
		frameRects8 = null;
		frameRects16 = null;
		collisionRects8 = null;
		collisionRects16 = null;
		collisionStart = null;
		animFirstFrame = null;
		if (moduleRemaps != null)
		{
			for (int r = 0; r < moduleRemaps.length; r++)
			{
				moduleRemaps[r] = null;
			}
			moduleRemaps = null;
		}
		if (palettes != null)
		{
			for (; i < palettes.length; i++)
			{
				palettes[i] = null;
			}
			palettes = null;
		}
		freeModuleCache();
	}

	final void setPaletteColors(int[] colors)
	{
		palettes[0][0] = colors;
	}

	final void freeModuleCache()
	{
		int i = 0;
		if ((options & 1) != 0)
		{
			if (moduleRgbCache != null)
			{
				for (int p = 0; p < moduleRgbCache.length; p++)
				{
					if (moduleRgbCache[p] != null)
					{
						for (int m = 0; m < moduleRgbCache[p].length; m++)
						{
							moduleRgbCache[p][m] = null;
						}
						moduleRgbCache[p] = null;
					}
				}
				moduleRgbCache = null;
			}
		}
		else if (moduleImages != null)
		{
			for (; i < moduleImages.length; i++)
			{
				moduleImages[i] = null;
			}
			moduleImages = null;
		}
	}

	final int getAFrameX(int anim, int aframe)
	{
		return aframeXAt(animFirstFrame[anim] + aframe);
	}

	final void freeFrameCache()
	{
		int i = 0;
		if ((options & 1) != 0)
		{
			if (frameRgbCache != null)
			{
				for (; i < frameRgbCache.length; i++)
				{
					frameRgbCache[i] = null;
				}
			}
		}
		else if (frameImageCache != null)
		{
			for (int p = 0; p < frameImageCache.length; p++)
			{
				if (frameImageCache[p] != null)
				{
					for (int r = 0; r < frameImageCache[p].length; r++)
					{
						frameImageCache[p][r] = null;
					}
					frameImageCache[p] = null;
				}
			}
			frameImageCache = null;
		}
	}

	final int getAFrameY(int anim, int aframe)
	{
		return aframeYAt(animFirstFrame[anim] + aframe);
	}

	final void buildModuleCache(int palette, int firstModule, int lastModule)
	{
		if ((options & 1) != 0)
		{
			if (moduleRgbCache == null)
			{
				moduleRgbCache = new int[paletteCount][][];
			}
			if (moduleRgbCache[palette] == null)
			{
				moduleRgbCache[palette] = new int[moduleCount][];
			}
		}
		else
		{
			if (moduleImages == null)
			{
				moduleImages = new Image[paletteCount][];
			}
			if (moduleImages[palette] == null)
			{
				moduleImages[palette] = new Image[moduleCount];
			}
		}
		if (moduleCount != 0)
		{
			if (lastModule == -1)
			{
				lastModule = moduleCount - 1;
			}
			if ((flags & 0x1000008) != 0)
			{
				int oldPalette = this.currentPalette;
				this.currentPalette = palette;
				boolean wasFirst = firstCall;
				for (; firstModule <= lastModule; firstModule++)
				{
					if ((moduleTypes != null ? moduleTypes[firstModule] : (byte) 0) == 0)
					{
						int width = moduleWidths[firstModule] & 0xffff;
						int height = moduleHeights[firstModule] & 0xffff;
						if (width > 0 && height > 0)
						{
							int[] pixels = decodeModule(firstModule);
							if (pixels != null)
							{
								if ((Renderer.effectFlags & 0x3f7e0) != 0)
								{
									pixels = Renderer.applyEffects(null, pixels, 0, 0, width, height, 0, hasTransparency, hasAlphaChannel, false);
									width = Renderer.bufferWidth;
									height = Renderer.bufferHeight;
								}
								int total = width * height;
								if ((options & 1) == 0)
								{
									boolean alpha = false;
									for (int i = 0; i < total; i++)
									{
										if ((pixels[i] & ~0xffffff) != -16777216)
										{
											alpha = true;
											break;
										}
									}
									moduleImages[palette][firstModule] = Image.createRGBImage(pixels, width, height, alpha);
									continue;
								}
								if (moduleRgbCache[palette][firstModule] == null || moduleRgbCache[palette][firstModule].length != total)
								{
									moduleRgbCache[palette][firstModule] = new int[total];
								}
								System.arraycopy(pixels, 0, moduleRgbCache[palette][firstModule], 0, total);
							}
						}
					}
				}
				boolean stillFirst = firstCall;
				this.currentPalette = oldPalette;
			}
			boolean endFirst = firstCall;
		}
	}

	final void updateLineSpacing()
	{
		lineSpacing = getFModuleY(0, 2) - getFModuleY(0, 1);
	}

	final void setPalette(int palette)
	{
		if (palette < paletteCount && palette >= 0)
		{
			this.currentPalette = palette;
		}
	}

	final void updateFontHeight()
	{
		fontHeight = -getFModuleY(0, 0) + getFModuleY(0, 1);
	}

	final int getFrameCount()
	{
		int count = 0;
		if ((flags & 0x800) != 0)
		{
			if (frameModuleCounts16 != null)
			{
				count = frameModuleCounts16.length;
			}
		}
		else if (frameModuleCounts8 != null)
		{
			count = frameModuleCounts8.length;
		}
		return count;
	}

	final int getAFrameId(int anim, int aframe)
	{
		int index = animFirstFrame[anim] + aframe;
		return (flags & 0x200000) != 0 ? (int) aframeIds16[index] : aframeIds8[index] & 0xff;
	}
}
