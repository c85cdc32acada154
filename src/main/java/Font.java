import javax.microedition.lcdui.Graphics;

/**
 * Text on the MIDP font. A backslash and a digit in a text is a palette code: it picks the colour
 * of what follows, takes no room and is not drawn. Anchors are MIDP Graphics anchors.
 */
final class Font
{
	/**
	 * A palette code's digit indexes this table, so only 0 and 1 are valid.
	 */
	private static final int[] palette = { 0xffffff, 0x000000 };
	/**
	 * Shared by all fonts, so only the last measure call counts.
	 */
	private static int width;
	private static int height;
	private final javax.microedition.lcdui.Font face;
	private int color;

	Font(javax.microedition.lcdui.Font face)
	{
		this.face = face;
	}

	static int textWidth() { return width; }

	static int textHeight() { return height; }

	void setPalette(int p) { color = palette[p]; }

	void measure(String s)
	{
		width = widthOf(s, 0, s.length());
		height = face.getHeight();
	}

	/** The line count at [0], then where each line starts; lines break between words. */
	short[] wrap(String s, int maxWidth, int start)
	{
		short[] starts = new short[s.length() + 2];
		int count = 0;
		int from = start;
		while (from < s.length())
		{
			// Line starts go in [1..count]. Each start is a distinct character, so length + 2 is
			// always enough room.
			starts[++count] = (short) from;
			int end = from;
			while (end < s.length())
			{
				int wordEnd = s.indexOf(' ', end + 1);
				if (wordEnd < 0)
					wordEnd = s.length();
				// A first word wider than maxWidth still takes a line of its own, so the loop
				// always advances.
				if (end > from && widthOf(s, from, wordEnd) > maxWidth)
					break;
				end = wordEnd;
			}
			from = end;
			// Skipped spaces make the next line start on a word.
			while (from < s.length() && s.charAt(from) == ' ')
				++from;
		}
		starts[0] = (short) count;
		short[] lines = new short[count + 1];
		System.arraycopy(starts, 0, lines, 0, count + 1);
		return lines;
	}

	/** Draws count lines from firstLine; with VCENTER the block of lines is centred on y. */
	void drawLines(Graphics g, String s, short[] lines, int x, int y, int firstLine, int count, int anchor)
	{
		int n = Math.min(count, lines[0] - firstLine);
		if (n <= 0)
			return;
		// Replays the palette codes before the first line, so the colour matches drawing from the
		// start of the text.
		for (int i = 0; i < lines[firstLine + 1]; ++i)
			if (s.charAt(i) == '\\' && i + 1 < s.length())
				setPalette(s.charAt(++i) - '0');
		if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= n * face.getHeight() / 2;
			anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
		}
		for (int i = 0; i < n; ++i)
		{
			int line = firstLine + i;
			// A line ends where the next begins, or at the text's end for the last line.
			int end = line + 1 < lines[0] ? lines[line + 2] : s.length();
			paintRun(g, s, lines[line + 1], end, x, y + i * face.getHeight(), anchor);
		}
	}

	void drawString(Graphics g, String s, int x, int y, int anchor)
	{
		paintRun(g, s, 0, s.length(), x, y, anchor);
	}

	private int widthOf(String s, int from, int to)
	{
		int w = 0;
		for (int i = from; i < to; ++i)
		{
			if (s.charAt(i) == '\\' && i + 1 < to)
				++i;
			else
				w += face.charWidth(s.charAt(i));
		}
		return w;
	}

	private void paintRun(Graphics g, String s, int from, int to, int x, int y, int anchor)
	{
		int w = widthOf(s, from, to);
		if ((anchor & Graphics.HCENTER) != 0)
			x -= w / 2;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= w;
		if ((anchor & Graphics.VCENTER) != 0)
			y -= face.getHeight() / 2;
		else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
			y -= face.getHeight();
		g.setFont(face);
		for (int i = from; i < to; ++i)
		{
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < to)
			{
				setPalette(s.charAt(++i) - '0');
				continue;
			}
			g.setColor(color);
			g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
			x += face.charWidth(c);
		}
	}
}
