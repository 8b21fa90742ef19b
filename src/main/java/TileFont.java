/*
 * Parses a font stream into symbol metrics and per-character glyph lists, yet draws text with the
 * platform's Graphics.drawString rather than those tables. The image at the end of the stream is
 * decoded but not kept.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileFont {
	public int            charCount;
    public char[]         charCodes;
    public int            symbolCount;
    public short[][]      symbolMetrics;
    public int            lineHeight;
    public int            baseline;
    public byte[][]       charGlyphs;

    /**
     * Returns the number of characters, not a pixel width; flags go straight to
     * Graphics.drawString as the anchor.
     */
    public static int drawString(Graphics g, String text, int x, int y, int flags) {
        int len = text.length();
        g.drawString(text, x, y, flags);
        return len;
    }

	public TileFont() {
	}

	/**
	 * Reads one skipped byte, the symbol count and six values per symbol (four unsigned bytes,
	 * then two signed), then line height, a skipped byte, baseline and another skipped byte. Next
	 * come the character count and, for each character, a two-byte char and a length-prefixed
	 * glyph list. A read failure is printed and leaves the remaining fields unset.
	 */
	public TileFont(DataInputStream ds) {
		try {
			ds.readByte();
			this.symbolCount = ds.readUnsignedByte();
			System.out.println("numSymbols=" + symbolCount);
			this.symbolMetrics = new short[symbolCount][6];
			for (int i = 0; i < symbolCount; i++) {
				this.symbolMetrics[i][0] = (short) ds.readUnsignedByte();
				this.symbolMetrics[i][1] = (short) ds.readUnsignedByte();
				this.symbolMetrics[i][2] = (short) ds.readUnsignedByte();
				this.symbolMetrics[i][3] = (short) ds.readUnsignedByte();
				this.symbolMetrics[i][4] = (short) ds.readByte();
				this.symbolMetrics[i][5] = (short) ds.readByte();
			}

			this.lineHeight = ds.readUnsignedByte();
			ds.readByte();
			this.baseline = ds.readUnsignedByte();
			ds.readUnsignedByte();
			this.charCount = ds.readUnsignedByte();
			this.charCodes = new char[this.charCount];
			this.charGlyphs = new byte[this.charCount][];
			for (int i = 0; i < this.charCount; i++) {
				this.charCodes[i] = ds.readChar();
				int len = ds.readUnsignedByte();
				this.charGlyphs[i] = new byte[len];
				for (int j = 0; j < len; j++) {
					this.charGlyphs[i][j] = (byte) ds.readUnsignedByte();
				}

			}

			// The rest of the stream is an image; it is decoded but not kept.
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] buf;
			buf = new byte[ds.available()];
			bout.write(buf, 0, ds.read(buf));
			byte[] imgData = bout.toByteArray();
			Image.createImage(imgData, 0, imgData.length);
			bout.close();
			ds.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
