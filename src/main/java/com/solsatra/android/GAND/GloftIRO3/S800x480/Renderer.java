package com.solsatra.android.GAND.GloftIRO3.S800x480;

import a.a.b.Graphics;
import a.a.b.Image;

import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.Arrays;

/**
 * Drawing helpers behind TileMap, and the sprite effects: effect bit n of effectFlags uses
 * effectParams[n]. Bit 9 filters colours, 12 sets the alpha, 13 scales (percent), 14 fills with
 * one colour and 16 rotates (degrees).
 */
final class Renderer
{
	static int effectFlags = 0;
	static int[][] effectParams = new int[17][2];
	// size and alpha of the pixels that applyEffects gave for drawing, or for a cache buffer
	static boolean effectAlpha;
	static int effectWidth;
	static int effectHeight;
	static int bufferWidth;
	static int bufferHeight;
	/**
	 * A quarter turn in degrees: sin(angleBase - a) is the cosine of a.
	 */
	static final int angleBase = 90;
	/**
	 * The screen's Graphics while GameScreen paints.
	 */
	static Graphics graphics;
	// sines of 0 to 359 degrees, 256 standing for 1
	private static final int[] sineTable = new int[360];
	private static final Paint fillPaint = new Paint();

	static
	{
		for (int i = 0; i < 360; i++)
		{
			sineTable[i] = (int) Math.round(Math.sin(Math.toRadians(i)) * 256);
		}
	}

	static int sin(int angle)
	{
		return sineTable[(angle % 360 + 360) % 360];
	}

	static int getScaleX()
	{
		return effectParams[13][0];
	}

	static int getScaleY()
	{
		return effectParams[13][1];
	}

	/**
	 * Size of the box around a width x height box turned by the angle of cos and sin.
	 */
	static void rotateSize(int cos, int sin, int width, int height, int[] out)
	{
		out[0] = Math.abs(width * cos) + Math.abs(height * sin) >> 8;
		out[1] = Math.abs(width * sin) + Math.abs(height * cos) >> 8;
	}

	static void rotatePoint(int cos, int sin, int x, int y, int[] out)
	{
		out[0] = x * cos - y * sin >> 8;
		out[1] = x * sin + y * cos >> 8;
	}

	/**
	 * Tints the colour by the filter colour of effect bit 9, channel by channel; alpha stays.
	 */
	static int filterColor(int color)
	{
		int filter = effectParams[9][0];
		int result = color & 0xFF000000;
		for (int shift = 0; shift < 24; shift += 8)
		{
			result |= ((color >> shift & 0xFF) * (filter >> shift & 0xFF) / 255) << shift;
		}
		return result;
	}

	/**
	 * The 0xAARRGGBB colour of fillRectAlpha.
	 */
	static void setFillColor(int argb)
	{
		fillPaint.setColor(argb);
	}

	static void fillRect(Graphics g, int x, int y, int width, int height)
	{
		g.fillRect(x, y, width, height);
	}

	static void fillRectAlpha(Graphics g, int x, int y, int width, int height)
	{
		g.getCanvas().drawRect(x, y, x + width, y + height, fillPaint);
	}

	/**
	 * The outline covers width + 1 by height + 1 pixels.
	 */
	static void drawRect(Graphics g, int x, int y, int width, int height)
	{
		Paint paint = g.getPaint();
		paint.setStyle(Paint.Style.STROKE);
		g.getCanvas().drawRect(x + 0.5F, y + 0.5F, x + width + 0.5F, y + height + 0.5F, paint);
	}

	static void drawRectAlpha(Graphics g, int x, int y, int width, int height, int argb)
	{
		int color = g.getPaint().getColor();
		g.getPaint().setColor(argb);
		drawRect(g, x, y, width, height);
		g.getPaint().setColor(color);
	}

	static void drawLine(Graphics g, int x1, int y1, int x2, int y2)
	{
		g.getCanvas().drawLine(x1 + 0.5F, y1 + 0.5F, x2 + 0.5F, y2 + 0.5F, g.getPaint());
	}

	static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3)
	{
		Path path = new Path();
		path.moveTo(x1, y1);
		path.lineTo(x2, y2);
		path.lineTo(x3, y3);
		path.close();
		g.getPaint().setStyle(Paint.Style.FILL);
		g.getCanvas().drawPath(path, g.getPaint());
	}

	/**
	 * Angles are degrees counter-clockwise from three o'clock.
	 */
	static void fillArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle)
	{
		g.getPaint().setStyle(Paint.Style.FILL);
		g.getCanvas().drawArc(new RectF(x, y, x + width, y + height), -startAngle, -arcAngle, true, g.getPaint());
	}

	static void drawArc(Graphics g, int x, int y, int width, int height, int startAngle, int arcAngle)
	{
		g.getPaint().setStyle(Paint.Style.STROKE);
		g.getCanvas().drawArc(new RectF(x, y, x + width, y + height), -startAngle, -arcAngle, false, g.getPaint());
	}

	/**
	 * Mode 4 runs from left to right, 8 from right to left, 16 from top to bottom and 32 from
	 * bottom to top.
	 */
	static void fillGradient(Graphics g, int x, int y, int width, int height, int startColor, int endColor, int mode)
	{
		float x0 = mode == 8 ? x + width : x;
		float x1 = mode == 4 ? x + width : mode == 8 ? x : x0;
		float y0 = mode == 32 ? y + height : y;
		float y1 = mode == 16 ? y + height : mode == 32 ? y : y0;
		Paint paint = new Paint();
		paint.setShader(new LinearGradient(x0, y0, x1, y1, startColor | 0xFF000000, endColor | 0xFF000000, Shader.TileMode.CLAMP));
		g.getCanvas().drawRect(x, y, x + width, y + height, paint);
	}

	static int getClipX(Graphics g)
	{
		return g.getCanvas().getClipBounds().left;
	}

	static int getClipY(Graphics g)
	{
		return g.getCanvas().getClipBounds().top;
	}

	static int getClipWidth(Graphics g)
	{
		return g.getCanvas().getClipBounds().width();
	}

	static int getClipHeight(Graphics g)
	{
		return g.getCanvas().getClipBounds().height();
	}

	static void getRGB(Image image, int[] rgb, int offset, int scanlength, int x, int y, int width, int height)
	{
		image.getBitmap().getPixels(rgb, offset, scanlength, x, y, width, height);
	}

	/**
	 * Draws 0xAARRGGBB pixels flipped as TileMap's flip bits say (1 mirror, 2 upside down, 4 turn).
	 * Without processAlpha they are opaque; blend keeps the callers' form, as a Canvas blends
	 * every pixel that carries alpha.
	 */
	static void drawRGB(Graphics g, int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha, boolean blend, int flip)
	{
		int[] pixels = new int[width * height];
		for (int row = 0; row < height; row++)
		{
			System.arraycopy(rgb, offset + row * scanlength, pixels, row * width, width);
		}
		pixels = TileMap.transformPixels(pixels, width, height, flip);
		if ((flip & 4) != 0)
		{
			int swap = width;
			width = height;
			height = swap;
		}
		g.drawImage(Image.createRGBImage(pixels, width, height, processAlpha), x, y, 0);
	}

	/**
	 * Applies the flip, then the effect bits that are on, to a copy of the pixels. For drawing the
	 * result's size and alpha go to effectWidth, effectHeight and effectAlpha, else to bufferWidth
	 * and bufferHeight. Null when nothing is left to draw.
	 */
	static int[] applyEffects(Graphics g, int[] rgb, int x, int y, int width, int height, int flip, boolean alpha, boolean alphaChannel, boolean forDrawing)
	{
		int[] pixels = Arrays.copyOf(TileMap.transformPixels(rgb, width, height, flip), width * height);
		if ((flip & 4) != 0)
		{
			int swap = width;
			width = height;
			height = swap;
		}
		for (int i = 0; i < pixels.length; i++)
		{
			int p = pixels[i];
			if ((effectFlags & 0x200) != 0)
			{
				p = filterColor(p);
			}
			if ((effectFlags & 0x4000) != 0)
			{
				p = p & 0xFF000000 | effectParams[14][0] & 0xFFFFFF;
			}
			if ((effectFlags & 0x1000) != 0)
			{
				p = (p >>> 24) * effectParams[12][1] / 255 << 24 | p & 0xFFFFFF;
			}
			pixels[i] = p;
		}
		alpha |= (effectFlags & 0x11000) != 0;
		if ((effectFlags & 0x2000) != 0)
		{
			int scaledWidth = width * getScaleX() / 100;
			int scaledHeight = height * getScaleY() / 100;
			int[] scaled = new int[scaledWidth * scaledHeight];
			for (int i = 0; i < scaled.length; i++)
			{
				scaled[i] = pixels[i / scaledWidth * height / scaledHeight * width + i % scaledWidth * width / scaledWidth];
			}
			pixels = scaled;
			width = scaledWidth;
			height = scaledHeight;
		}
		if ((effectFlags & 0x10000) != 0)
		{
			int angle = effectParams[16][0];
			int[] size = new int[2];
			rotateSize(sin(angleBase - angle), sin(angle), width, height, size);
			int[] turned = new int[size[0] * size[1]];
			int[] point = new int[2];
			for (int i = 0; i < turned.length; i++)
			{
				// turn each target pixel back by the angle to find its source pixel
				rotatePoint(sin(angleBase - angle), sin(-angle), i % size[0] - (size[0] >> 1), i / size[0] - (size[1] >> 1), point);
				int sx = point[0] + (width >> 1);
				int sy = point[1] + (height >> 1);
				turned[i] = sx >= 0 && sy >= 0 && sx < width && sy < height ? pixels[sy * width + sx] : 0;
			}
			pixels = turned;
			width = size[0];
			height = size[1];
		}
		if (forDrawing)
		{
			effectWidth = width;
			effectHeight = height;
			effectAlpha = alpha;
		}
		else
		{
			bufferWidth = width;
			bufferHeight = height;
		}
		return width > 0 && height > 0 ? pixels : null;
	}
}
