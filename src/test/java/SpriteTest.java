/*
 * Writes sprite resources in the "slh!" layout and checks what Sprite reads and draws from them.
 * The cases cover tables unpacked from LZSS data, flipped and turned parts, looping up to a limit,
 * clipping to a band, a large resource read from a jar, shared caches and a missing resource. Each
 * test draws on a 30x30 black screen and reads pixels back as ARGB. In the atlas only the named
 * rect is not OUTSIDE, so an OUTSIDE pixel on screen means something beyond the rect was drawn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 5: sprites from "slh!" data and an atlas.
 */
public class SpriteTest {
	static final int A = 0xffff0000;
	static final int B = 0xff00ff00;
	static final int C = 0xff0000ff;
	static final int D = 0xffffffff;
	static final int OUTSIDE = 0xffffff00;
	static final int BLACK = 0xff000000;
	/** An 8x4 atlas whose rect (2, 1, 3, 2) has A, B in its top corners and C, D below them. */
	static Image atlas;
	Image screen;
	Graphics g;

	@BeforeClass
	public static void startPhone() {
		PhoneTest.startPhone(null);
		int[] argb = new int[32];
		for (int i = 0; i < argb.length; i++) {
			// Index i is row i / 8, column i % 8. Rows 1 and 2, columns 2 to 4, form the grey rect
			// (2, 1, 3, 2).
			argb[i] = i / 8 >= 1 && i / 8 <= 2 && i % 8 >= 2 && i % 8 <= 4 ? 0xff808080 : OUTSIDE;
		}
		// Index 10 is row 1, column 2 and index 12 is row 1, column 4: the rect's top corners.
		// Indices 18 and 20 are the same columns in row 2.
		argb[10] = A;
		argb[12] = B;
		argb[18] = C;
		argb[20] = D;
		atlas = Image.createRGBImage(argb, 8, 4, true);
		GameScreen.screenWidth = 176;
		GameScreen.screenHeight = 220;
	}

	@Before
	public void clearScreen() {
		screen = Image.createImage(30, 30);
		g = screen.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 30, 30);
	}

	static Image filled(int width, int height, int colour) {
		int[] argb = new int[width * height];
		for (int i = 0; i < argb.length; i++) {
			argb[i] = colour;
		}
		return Image.createRGBImage(argb, width, height, true);
	}

	int pixel(int x, int y) {
		int[] argb = new int[1];
		screen.getRGB(argb, 0, 1, x, y, 1, 1);
		return argb[0];
	}

	/** Writes an "slh!" resource of this payload, as literal LZSS runs, where Sprite finds it. */
	static String resource(String name, byte[] payload) throws IOException {
		ByteArrayOutputStream lz = new ByteArrayOutputStream();
		// A 0xff flag goes before each group of 8 bytes, so a 10-byte payload becomes ff, 8 bytes,
		// ff, 2 bytes.
		for (int i = 0; i < payload.length; i++) {
			if (i % 8 == 0) {
				lz.write(0xff);
			}
			lz.write(payload[i]);
		}
		return rawResource(name, lz.toByteArray());
	}

	static String rawResource(String name, byte[] lz) throws IOException {
		File dir = new File("target/test-res");
		dir.mkdirs();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, name)));
		out.write(new byte[] {'s', 'l', 'h', '!'});
		out.writeInt(lz.length);
		out.write(lz);
		out.close();
		return "/" + name;
	}

	/** One rect set holding the atlas rect; one frame a flip mode, each one part; one sequence of frames 0, 1. */
	static byte[] flipFrames(int[] flips) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Set count 1 and rect count 1, then the rect: x 2, y 1, width 3, height 2.
		out.writeByte(1);
		out.writeShort(1);
		out.writeShort(2);
		out.writeShort(1);
		out.writeShort(3);
		out.writeShort(2);
		out.writeShort(flips.length);
		for (int i = 0; i < flips.length; i++) {
			// Each frame has part count 1, then set 0, rect 0, the flip mode and offsets 0, 0.
			out.writeShort(1);
			short[] part = {0, 0, (short) flips[i], 0, 0};
			for (int k = 0; k < part.length; k++) {
				out.writeShort(part[k]);
			}
		}
		out.writeShort(1);
		out.writeShort(2);
		out.writeShort(0);
		out.writeShort(1);
		return bytes.toByteArray();
	}

	@Test
	public void unitSpriteDrawsItsFrameFromTheAtlasAndTheTeamImage() {
		// imageA is filled with C and the atlas with A, so each pixel shows which image it came
		// from.
		Sprite.imageA = filled(16, 3, C);
		Sprite sprite = new Sprite(GameData.SPRITE_DATA, filled(16, 16, A));
		sprite.paintFrame(g, 5, 5, 0);
		assertEquals(A, pixel(5, 5));
		assertEquals(A, pixel(20, 17));
		assertEquals(C, pixel(12, 18));
		assertEquals(BLACK, pixel(21, 21));
	}

	@Test
	public void lzssBackReferencesCopyEarlierAndJustWrittenBytes() throws IOException {
		// Rect 0 is 01 then 7 bytes copied from the one just written; rect 2 copies rect 1.
		byte[] lz = {(byte) 0xef, 1, 0, 3, 1, (byte) 0xf1, (byte) 0xf4, 0, 1, 0,
			(byte) 0xdf, 2, 0, 3, 0, 4, (byte) 0xf9, (byte) 0xf5, 0, 0,
			3, 0, 0};
		Sprite sprite = new Sprite(rawResource("backref.slh", lz), atlas);
		short[][] rects = sprite.rects[0];
		assertEquals(3, sprite.rectCounts[0]);
		// 257 is 0x0101: the literal 01 and the byte copied from it read together as one
		// big-endian short.
		assertEquals(257, rects[0][0]);
		assertEquals(257, rects[0][3]);
		assertEquals(1, rects[1][0]);
		assertEquals(4, rects[1][3]);
		assertEquals(1, rects[2][0]);
		assertEquals(4, rects[2][3]);
		assertEquals(0, sprite.commands.length);
	}

	@Test
	public void flipModesPlaceTheRegion() throws IOException {
		Sprite sprite = new Sprite(resource("flips.slh", flipFrames(new int[] {1, 2, 5, 6})), atlas);
		// By these positions, flip 1 mirrors top to bottom and flip 2 left to right. Flip 5 gives
		// a quarter turn clockwise on screen, so A at 0,0 goes to 1,0; flip 6 gives a quarter turn
		// the other way, so A goes to 0,2.
		int[][] expected = {
			// frame, then A, B, C, D as x, y from the drawing point
			{0, 0, 1, 2, 1, 0, 0, 2, 0},
			{1, 2, 0, 0, 0, 2, 1, 0, 1},
			{2, 1, 0, 1, 2, 0, 0, 0, 2},
			{3, 0, 2, 0, 0, 1, 2, 1, 0},
		};
		int[] colours = {A, B, C, D};
		for (int f = 0; f < expected.length; f++) {
			clearScreen();
			sprite.paintFrame(g, 10, 10, expected[f][0]);
			for (int c = 0; c < 4; c++) {
				assertEquals("frame " + f, colours[c], pixel(10 + expected[f][1 + c * 2], 10 + expected[f][2 + c * 2]));
			}
			for (int y = 0; y < 30; y++) {
				for (int x = 0; x < 30; x++) {
					assertTrue(pixel(x, y) != OUTSIDE);
				}
			}
		}
	}

	@Test
	public void nextFrameWrapsAndStopsAtTheLoopLimit() throws IOException {
		Sprite sprite = new Sprite(resource("loop.slh", flipFrames(new int[] {0, 0})), atlas);
		// With two frames, one loop takes two calls. Calls 2 and 4 end the first and second loops
		// and return true, and the fourth, at the limit, leaves 10,10 black.
		sprite.setLoopLimit(2);
		assertFalse(sprite.nextFrame(g, 10, 10));
		assertTrue(sprite.nextFrame(g, 10, 10));
		assertFalse(sprite.nextFrame(g, 10, 10));
		clearScreen();
		assertTrue(sprite.nextFrame(g, 10, 10));
		assertEquals(BLACK, pixel(10, 10));
	}

	@Test
	public void paintClippedTrimsToTheBand() throws IOException {
		Sprite sprite = new Sprite(resource("band.slh", flipFrames(new int[] {0, 5})), atlas);
		// The unflipped 3x2 part: its top row at y 10 stays black, and its bottom row at y 11,
		// starting with C, is drawn.
		sprite.paintClipped(g, 10, 10, 0, 0, 11, 30, 5);
		assertEquals(BLACK, pixel(10, 10));
		assertEquals(C, pixel(10, 11));
		// A rotated part, 2 wide and 3 tall, over a band of one row in its middle.
		clearScreen();
		sprite.paintClipped(g, 10, 10, 1, 0, 11, 30, 1);
		for (int y = 10; y < 13; y++) {
			for (int x = 9; x < 13; x++) {
				assertEquals(x + "," + y, y == 11 && x >= 10 && x < 12 ? 0xff808080 : BLACK, pixel(x, y));
			}
		}
	}

	@Test
	public void aLargeResourceThatAJarHandsOverInSeveralReadsLoadsWhole() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		Random random = new Random(1);
		out.writeByte(1);
		// The payload comes to 240007 bytes: the set count, the rect count, 240000 bytes of rects,
		// then frame and sequence counts of 0. Every value is below 30000, so it fits a signed
		// short.
		out.writeShort(LargeLoad.RECTS);
		for (int i = 0; i < LargeLoad.RECTS * 4; i++) {
			out.writeShort(random.nextInt(30000));
		}
		out.writeShort(0);
		out.writeShort(0);
		resource("large.slh", bytes.toByteArray());
		ZipOutputStream jar = new ZipOutputStream(new FileOutputStream("target/large.jar"));
		jar.putNextEntry(new ZipEntry("large.slh"));
		jar.write(Files.readAllBytes(Paths.get("target/test-res/large.slh")));
		jar.close();
		// The jar is patched into java.base, so the child JVM finds /large.slh inside a jar; its
		// exit code carries the result.
		Process load = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--patch-module",
				"java.base=target/large.jar", "-cp", System.getProperty("java.class.path"), LargeLoad.class.getName())
				.inheritIO().start();
		assertEquals(0, load.waitFor());
	}

	/** Run in a JVM of its own that reads resources from the jar; exits 0 when every rect value came through. */
	public static class LargeLoad {
		static final int RECTS = 30000;

		public static void main(String[] args) {
			short[][] rects = new Sprite("/large.slh", (Image) null).rects[0];
			// The same seed makes the same sequence again, so values are compared in write order:
			// rect i / 4, field i % 4.
			Random random = new Random(1);
			for (int i = 0; i < RECTS * 4; i++) {
				if (rects[i / 4][i % 4] != random.nextInt(30000)) {
					System.exit(1);
				}
			}
			System.exit(0);
		}
	}

	@Test
	public void cachesShareByNameAndAMissingResourceLeavesNoTables() throws IOException {
		String name = resource("shared.slh", flipFrames(new int[] {0}));
		// Two sprites with the same names share one rects array and one atlas Image; the width of
		// 16 shows the atlas was loaded from /unit0.png.
		Sprite first = new Sprite(name, "/unit0.png");
		Sprite second = new Sprite(name, "/unit0.png");
		assertSame(first.rects, second.rects);
		assertSame(first.atlas, second.atlas);
		assertEquals(16, first.atlas.getWidth());

		Sprite missing = new Sprite("/missing.slh", atlas);
		// A missing resource leaves commands null, and painting then draws nothing instead of
		// failing.
		assertNull(missing.commands);
		missing.paintFrame(g, 10, 10, 0);
		assertEquals(BLACK, pixel(10, 10));
	}
}
