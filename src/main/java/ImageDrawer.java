import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws whole images turned or mirrored. The manipulations: 0 none, 8192 mirrored left-right,
 * 16384 mirrored top-bottom, 180 a half turn, 90 a quarter turn counter-clockwise, 270 a quarter
 * turn clockwise.
 */
public final class ImageDrawer {
	private static final int[] MANIPULATIONS = {8192, 16384, 180, 90, 270};
	// The MIDP transforms, named in javax.microedition.lcdui.game.Sprite: TRANS_MIRROR,
	// TRANS_MIRROR_ROT180, TRANS_ROT180, TRANS_ROT270 and TRANS_ROT90 (both clockwise).
	private static final int[] TRANSFORMS = {2, 1, 3, 6, 5};
	private Graphics g;

	public ImageDrawer(Graphics g) {
		this.g = g;
	}

	/** Draws the image with its top left corner at x, y once transformed. */
	public void drawImage(Image image, int x, int y, int manipulation) {
		int transform = 0;
		for (int i = 0; i < MANIPULATIONS.length; i++) {
			if (MANIPULATIONS[i] == manipulation) {
				transform = TRANSFORMS[i];
			}
		}
		g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
