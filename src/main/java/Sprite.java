import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Images and fonts of the game.
 * Placeholder art: frames are filled rectangles, text is drawn with the small system font.
 * Entry format: see tools/pack_sprites.py (frames of parts x,y,w,h,argb; animations; palettes).
 */
class Sprite
{
	/** Size of the last text measured by prepareText. */
	public static int textWidth, textHeight;
	/** Extra pixels between wrapped lines. */
	public int spacing;
	/** Glyph map from /font.bin; the system font does not need it. */
	public byte[] fontData;

	private int[][] frames;   // per frame: x, y, w, h, argb for each part
	private byte[][] anims;   // per animation: frame indices
	private int[] timers;     // step counter per animation
	private int[] palettes;
	private int palette;

	void load(byte[] data, int flags)
	{
		int p = 0;
		frames = new int[data[p++] & 0xFF][];
		for (int f = 0; f < frames.length; f++)
		{
			int[] parts = frames[f] = new int[(data[p++] & 0xFF) * 5];
			for (int i = 0; i < parts.length; i += 5)
			{
				for (int k = 0; k < 4; k++, p += 2)
					parts[i + k] = (short) ((data[p] & 0xFF) | (data[p + 1] << 8));
				parts[i + 4] = readInt(data, p);
				p += 4;
			}
		}
		anims = new byte[data[p++] & 0xFF][];
		timers = new int[anims.length];
		for (int a = 0; a < anims.length; a++)
		{
			anims[a] = new byte[data[p++] & 0xFF];
			System.arraycopy(data, p, anims[a], 0, anims[a].length);
			p += anims[a].length;
		}
		palettes = new int[data[p++] & 0xFF];
		for (int i = 0; i < palettes.length; i++, p += 4)
			palettes[i] = readInt(data, p);
		palette = 0;
	}

	private static int readInt(byte[] d, int p)
	{
		return (d[p] & 0xFF) | (d[p + 1] & 0xFF) << 8 | (d[p + 2] & 0xFF) << 16 | d[p + 3] << 24;
	}

	private int[] frame(int f)
	{
		return f >= 0 && f < frames.length ? frames[f] : new int[0];
	}

	/** Field k (0 x, 1 y, 2 w, 3 h) of a part, 0 if the part does not exist. */
	private int part(int f, int part, int k)
	{
		int[] fr = frame(f);
		return part >= 0 && part * 5 < fr.length ? fr[part * 5 + k] : 0;
	}

	void drawFrame(Graphics g, int frame, int x, int y, int flags)
	{
		int[] fr = frame(frame);
		int c = g.getColor();
		for (int i = 0; i < fr.length; i += 5)
		{
			if ((fr[i + 4] >>> 24) != 0)
			{
				g.setColor(fr[i + 4] & 0xFFFFFF);
				g.fillRect(x + fr[i], y + fr[i + 1], fr[i + 2], fr[i + 3]);
			}
		}
		g.setColor(c);
	}

	void getFrameRect(int[] out, int frame, int x, int y, int flags)
	{
		int[] fr = frame(frame);
		int x1 = 0, y1 = 0, x2 = 0, y2 = 0;
		for (int i = 0; i < fr.length; i += 5)
		{
			if (i == 0 || fr[i] < x1) x1 = fr[i];
			if (i == 0 || fr[i + 1] < y1) y1 = fr[i + 1];
			if (i == 0 || fr[i] + fr[i + 2] > x2) x2 = fr[i] + fr[i + 2];
			if (i == 0 || fr[i + 1] + fr[i + 3] > y2) y2 = fr[i + 1] + fr[i + 3];
		}
		out[0] = x + x1;
		out[1] = y + y1;
		out[2] = x + x2;
		out[3] = y + y2;
	}

	int getFrameHeight(int frame)
	{
		int[] r = new int[4];
		getFrameRect(r, frame, 0, 0, 0);
		return r[3] - r[1];
	}

	int getPartX(int frame, int part) { return part(frame, part, 0); }
	int getPartY(int frame, int part) { return part(frame, part, 1); }
	int getPartWidth(int frame, int part) { return part(frame, part, 2); }
	int getPartHeight(int frame, int part) { return part(frame, part, 3); }

	// Animations. The counter t counts drawn steps; drawAnimation shows step min(t, L-1), then t++.
	// getAnimLength = L = number of steps: "t == L" is then one full cycle shown (loading loops reset
	// there), "t < L + 1" also holds the last step one call, and setAnimFrame(a, L) means finished.

	void drawAnimation(int anim, Graphics g, int x, int y, boolean loop)
	{
		int n = getAnimLength(anim);
		if (n == 0)
			return;
		int t = timers[anim];
		drawFrame(g, anims[anim][t < n ? (t < 0 ? 0 : t) : n - 1] & 0xFF, x, y, 0);
		timers[anim] = loop && t + 1 >= n ? 0 : t + 1;
	}

	int getAnimFrame(int anim)
	{
		return anim >= 0 && anim < timers.length ? timers[anim] : 0;
	}

	int getAnimLength(int anim)
	{
		return anim >= 0 && anim < anims.length ? anims[anim].length : 0;
	}

	void resetTimer(int anim)
	{
		setAnimFrame(anim, 0);
	}

	void setAnimFrame(int anim, int t)
	{
		if (anim >= 0 && anim < timers.length)
			timers[anim] = t;
	}

	boolean isAnimDone(int anim)
	{
		return getAnimFrame(anim) >= getAnimLength(anim);
	}

	void setPalette(int pal)
	{
		palette = pal;
	}

	// Text, drawn with the small system font in the colour of the current palette.

	private static Font font()
	{
		return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	int getHeight()
	{
		return font().getHeight();
	}

	int getLineHeight(int k)
	{
		return font().getHeight();
	}

	int getCharWidth(int k)
	{
		return font().charWidth('W');
	}

	void drawString(String s, int x, int y, int anchor)
	{
		drawString(GameScreen.graphics, s, x, y, anchor);
	}

	void drawString(Graphics g, String s, int x, int y, int anchor)
	{
		drawLines(g, s, wrapText(s, Integer.MAX_VALUE, 0), x, y, 0, -1, anchor);
	}

	void prepareText(byte[] s)
	{
		char[] info = wrapText(new String(s), Integer.MAX_VALUE, 0);
		textWidth = 0;
		for (int i = 0; i < info[0]; i++)
			textWidth = Math.max(textWidth, info[2 * i + 2]);
		textHeight = info[0] * (getLineHeight(0) + spacing) - (info[0] > 0 ? spacing : 0);
	}

	/**
	 * Breaks s into lines at most width pixels wide (a longer word stays whole) and at '\n' or '|'.
	 * Returns {lines, end0, width0, end1, width1, ...}; line i+1 starts at end i. h is not used.
	 */
	char[] wrapText(String s, int width, int h)
	{
		Font f = font();
		String m = s.replace((char) 0, ' ');   // (char)0 is a blank that does not break
		int n = s.length();
		char[] info = new char[1 + 2 * (n + 1)];
		int lines = 0, start = 0;
		while (start < n)
		{
			int end = n, cut = n, space = -1;
			for (int j = start; j < n; j++)
			{
				char c = s.charAt(j);
				if (c == '\n' || c == '|')
				{
					end = j + 1;
					cut = j;
					break;
				}
				if (c == ' ' && j > start)
					space = j;
				if (space > start && f.substringWidth(m, start, j + 1 - start) > width)
				{
					cut = c == ' ' ? j : space;
					for (end = cut; end < n && s.charAt(end) == ' '; end++)
						;
					break;
				}
			}
			while (cut > start && m.charAt(cut - 1) == ' ')
				cut--;
			info[2 * lines + 1] = (char) end;
			info[2 * lines + 2] = (char) f.substringWidth(m, start, cut - start);
			lines++;
			start = end;
		}
		info[0] = (char) lines;
		char[] r = new char[1 + 2 * lines];
		System.arraycopy(info, 0, r, 0, r.length);
		return r;
	}

	/** Draws lines first..first+count-1 (count -1: all) of a wrapped text; s is the wrapped string's getBytes(). */
	void drawWrapped(Graphics g, byte[] s, char[] info, int x, int y, int first, int count, int anchor)
	{
		drawLines(g, new String(s), info, x, y, first, count, anchor);
	}

	private void drawLines(Graphics g, String s, char[] info, int x, int y, int first, int count, int anchor)
	{
		if (first < 0)
			first = 0;
		int last = count < 0 ? info[0] : Math.min(info[0], first + count);
		if (last <= first)
			return;
		Font f = font();
		int pitch = f.getHeight() + spacing;
		int height = (last - first) * pitch - spacing;
		if ((anchor & Graphics.VCENTER) != 0)
			y -= height / 2;
		else if ((anchor & Graphics.BOTTOM) != 0)
			y -= height;
		else if ((anchor & Graphics.BASELINE) != 0)
			y -= f.getBaselinePosition();
		int c = g.getColor();
		g.setColor(palettes.length == 0 ? 0xFFFFFF : palettes[Math.max(0, Math.min(palette, palettes.length - 1))]);
		g.setFont(f);
		s = s.replace((char) 0, ' ');
		for (int i = first; i < last; i++, y += pitch)
		{
			int a = Math.min(i == 0 ? 0 : info[2 * i - 1], s.length());
			int b = Math.min(info[2 * i + 1], s.length());
			while (b > a && (s.charAt(b - 1) == ' ' || s.charAt(b - 1) == '\n' || s.charAt(b - 1) == '|'))
				b--;
			String line = s.substring(a, b);
			int w = f.stringWidth(line);
			int lx = (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : (anchor & Graphics.RIGHT) != 0 ? x - w : x;
			g.drawString(line, lx, y, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(c);
	}
}
