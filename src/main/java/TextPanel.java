/*
 * Word-wraps a string into lines that fit a pixel width, using the owner canvas's glyph metrics,
 * then draws a scrollable window of those lines. Layout always uses alignment 3, which under MIDP
 * Graphics is HCENTER plus VCENTER, so every line is centered both ways. setFontGlyphs is called
 * before measuring and again before drawing, because widths and heights come from the owner's
 * current glyph set. scroll keeps scrollOffset between 0 and lines.length minus visibleCount, and
 * drawWithArrows paints exactly visibleCount lines starting there.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextPanel
{
	private int lineHeight = 0, startY = 0;

	private int []lineX;

	private int x,y,width,height;
	private int visibleCount = 0;

	private int scrollOffset = 0;

	private String[] lines;
	private SpriteFrame[] items;
	private MainCanvas owner;

	static
	{
		new Vector();
	}

	public TextPanel(MainCanvas mainCanvas, SpriteFrame[] src, String text, int x, int y, int width, int height, int wrapEnabled)
	{
		layoutText(mainCanvas, src, text, x, y, width, height, 3, true);
	}

	private void layoutText(MainCanvas mainCanvas, SpriteFrame[] src, String text, int x, int y, int width, int height, int alignment, boolean gcEnabled)
	{
		owner = mainCanvas;

		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;

		items = src;

		owner.setFontGlyphs(items);

		Vector lineHeights = new Vector();

		int lineWidth = 0;
		int spaceIndex = -1;
		int ch = 0;

		int readIndex = 0;
		for(int i = 0; i < text.length(); i++)
		{
			// remember the last break point: a space, or after '.', '/' or '@'
			if(text.charAt(i) == ' ' && i < text.length()-1
					&& text.charAt(i+1) != '?' && text.charAt(i+1) != '!' && text.charAt(i+1) != ':')
			{
				// With ch 0 the break consumes the space; with ch 1 the punctuation stays at the
				// end of the current line.
				spaceIndex = i;
				ch = 0;
			}

			if((text.charAt(i) == '.' || text.charAt(i) == '/' || text.charAt(i) == '@') && i < text.length()-1
			   && text.charAt(i+1) != '?' && text.charAt(i+1) != '!' && text.charAt(i+1) != ':')
			{
				spaceIndex = i;
				ch = 1;
			}



			lineWidth += owner.charWidth(text.charAt(i));

			if(text.charAt(i) == '\n')
			{
				// A newline forces a break at this position.
				lineWidth = width + 1;
				spaceIndex = i;
				ch = 0;
			}

			if(lineWidth > width)
			{
				// no break point since the last line: break before this character
				if(spaceIndex < readIndex)
				{
					// If no break point was seen since readIndex, the line breaks before the
					// current character. For example, six 10-pixel characters in width 50 give
					// "abcde", then "f".
					spaceIndex = i-1;
					ch = 1;
				}
				if(ch!=0)
					spaceIndex++;

				String result = text.substring(readIndex, spaceIndex);

				// Strips a trailing carriage return left by CRLF text.
				if(result.length() > 0 && result.charAt(result.length()-1) == '\r')
					result = result.substring(0, result.length()-1);

				lineHeights.addElement(result);

				if(ch!=0)
					readIndex = spaceIndex;
				else
					readIndex = spaceIndex+1;
				// The loop's i++ resumes scanning just after the break point.
				i = spaceIndex;
				spaceIndex = readIndex-1;

						lineWidth = 0;
				ch = 0;
			}
		}

		lineHeights.addElement(text.substring(readIndex, text.length()));

		lines = new String[lineHeights.size()];

		for(int i = 0; i < lineHeights.size(); i++)
			lines[i] = (String)lineHeights.elementAt(i);

		lineHeight = owner.getFontHeight();
		// The visible count is capped by panel height, e.g. height 100 and font height 16 give 6
		// lines.
		visibleCount = Math.min(height/lineHeight, lines.length);
		lineX = new int[lines.length];

		if((alignment & Graphics.VCENTER) != 0)
			startY = (height - visibleCount*lineHeight) >> 1;
		else
		if((alignment & Graphics.BOTTOM) != 0)
			startY -= visibleCount*lineHeight;

		for(int i = 0; i < lines.length; i++)
			if((alignment & Graphics.HCENTER) != 0)
				lineX[i] = (width - owner.stringWidth(lines[i])) >> 1;
			else
			if((alignment & Graphics.RIGHT) != 0)
				lineX[i] = width - owner.stringWidth(lines[i]);
	}

	public final void draw(Graphics g)
	{
		drawWithArrows(g, null, null);
	}

	public final void drawWithArrows(Graphics g, SpriteFrame imageUpArrow, SpriteFrame imagDownArrow)
	{
		owner.setFontGlyphs(items);
		for(int i = scrollOffset; i < visibleCount+scrollOffset; i++)
			owner.drawString(g, lines[i], x + lineX[i], y + startY + (i-scrollOffset)*lineHeight, 0);

		if(scrollOffset > 0 && imageUpArrow != null)
			imageUpArrow.draw(g, x + width/2, y, 0);
		if(scrollOffset + visibleCount < lines.length && imagDownArrow != null)
			imagDownArrow.draw(g, x + width/2, y+height, 0);
	}

	public final void scroll(int keyState)
	{
		if(keyState == 1 && scrollOffset > 0)
			scrollOffset--;
		// Key state 1 scrolls up and 2 scrolls down, both clamped to the available lines.
		if(keyState == 2 && scrollOffset + visibleCount < lines.length)
			scrollOffset++;
	}
}
