import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Job 6: a font read in TileFont's layout, and text drawn with it.
 */
public class TileFontTest {
	// A skipped byte, 2 symbols of six bytes, line height 7, a skipped byte, baseline 6, a
	// skipped byte, then 2 chars: 'A' with glyph {0}, 'B' with glyph {1, 0}.
	static final byte[] FONT = {9, 2, 0, 0, 3, 5, -1, 2, 4, 0, 3, 5, 0, 0, 7, 0, 6, 0, 2,
		0, 'A', 1, 0, 0, 'B', 2, 1, 0};

	@Test
	public void readsTheTablesAndDrawsText() {
		PhoneTest.startPhone(null);
		TileFont font = new TileFont(new DataInputStream(new ByteArrayInputStream(FONT)));
		assertEquals(2, font.symbolCount);
		assertArrayEquals(new short[] {0, 0, 3, 5, -1, 2}, font.symbolMetrics[0]);
		assertEquals(7, font.lineHeight);
		assertEquals(6, font.baseline);
		assertArrayEquals(new char[] {'A', 'B'}, font.charCodes);
		assertArrayEquals(new byte[] {1, 0}, font.charGlyphs[1]);

		// A new mutable image is white; the text is drawn in black.
		Image screen = Image.createImage(60, 20);
		Graphics g = screen.getGraphics();
		g.setColor(0);
		assertEquals(2, TileFont.drawString(g, "AB", 0, 0, Graphics.TOP | Graphics.LEFT));
		int[] argb = new int[60 * 20];
		screen.getRGB(argb, 0, 60, 0, 0, 60, 20);
		boolean drawn = false;
		for (int i = 0; i < argb.length; i++) {
			drawn |= (argb[i] & 0xffffff) != 0xffffff;
		}
		assertTrue(drawn);
	}

	@Test
	public void aShortStreamLeavesTheLaterFieldsUnset() {
		byte[] cut = new byte[15];
		System.arraycopy(FONT, 0, cut, 0, cut.length);
		TileFont font = new TileFont(new DataInputStream(new ByteArrayInputStream(cut)));
		assertEquals(7, font.lineHeight);
		assertEquals(0, font.baseline);
		assertNull(font.charCodes);
	}
}
