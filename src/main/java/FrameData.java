import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * A sprite's tables, read from its decompressed payload (big-endian): the set count (byte); per
 * set its rect count (short) and four shorts a rect; the frame count (short); per frame its part
 * count (short) and five shorts a part; the sequence count (short); per sequence its length
 * (short) and its frame ids.
 */
public final class FrameData {
	/** The rect count of each rect set. */
	public short[] rectCounts;
	/** [set][rect]: x, y, width, height in the atlas. */
	public short[][][] rects;
	/** [frame]: the part count, then set, rect, flip, dx, dy for each part. */
	public short[][] frames;
	/** [sequence]: frame ids. */
	public short[][] sequences;

	public FrameData(byte[] payload) {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
		try {
			int sets = in.readUnsignedByte();
			rectCounts = new short[sets];
			rects = new short[sets][][];
			for (int s = 0; s < sets; s++) {
				rectCounts[s] = in.readShort();
				rects[s] = new short[rectCounts[s]][4];
				for (int r = 0; r < rectCounts[s]; r++) {
					for (int k = 0; k < 4; k++) {
						rects[s][r][k] = in.readShort();
					}
				}
			}
			frames = new short[in.readShort()][];
			for (int f = 0; f < frames.length; f++) {
				short parts = in.readShort();
				frames[f] = new short[1 + parts * 5];
				frames[f][0] = parts;
				for (int k = 1; k < frames[f].length; k++) {
					frames[f][k] = in.readShort();
				}
			}
			sequences = new short[in.readShort()][];
			for (int q = 0; q < sequences.length; q++) {
				sequences[q] = new short[in.readShort()];
				for (int k = 0; k < sequences[q].length; k++) {
					sequences[q][k] = in.readShort();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
