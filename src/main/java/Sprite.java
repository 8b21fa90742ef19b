/*
 * Loads animation data and atlas images from resources and draws frames built from rectangles cut
 * out of those atlases. Images and parsed FrameData live in static arrays keyed by resource name,
 * so sprites built from the same names share one copy. A data resource has an 8-byte header, and
 * its payload is LZSS-decoded when the magic matches magicBang; FrameData then turns the bytes
 * into rect tables, frame commands and sequences. nextFrame walks a sequence and calls paintFrame,
 * which culls each part against the screen and draws it through drawTileRegion; paintClipped does
 * the same within a vertical band.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	/**
	 * Added to the x and y given to the paint methods to form drawX and drawY, which decide
	 * culling and where set-1 parts land.
	 */
	public int    offsetX;
    public int    offsetY;
    public Image  atlas;
    public int    drawX;
    public int    drawY;
    public int    frameId;
    public short[]      rectCounts;
    /**
     * rects[set][rect] gives the source x, y, width and height in the atlas as elements 0 to 3.
     */
    public short[][][]  rects;
    public short[][]    commands;
    /**
     * frameIndex[sequenceIndex][frameStep] is the frame id that nextFrame paints.
     */
    public short[][]    frameIndex;
    public FrameData    data;
    /**
     * When false, the next paintFrame prints a debug line per part; both paint methods set it back
     * to true.
     */
    public boolean      firstDraw = true;
    public int          frameStep = 0;
    public int          sequenceIndex = 0;
    public static int         cacheSize = 30;
    /**
     * Image cache shared by all sprites, filled in load order; imageCacheKeys holds the matching
     * names at the same indices.
     */
    public static Image[]     imageCache = new Image[cacheSize];
    public static String[]    imageCacheKeys = new String[cacheSize];
    public static int         imageCount = 0;
    public static byte          dataCount = 0;
    public static String[]    dataKeys = new String[20];
    public static FrameData[] dataCache = new FrameData[20];
    /**
     * Atlases for rect set 1: imageA is used when variant is 0 and imageB when it is 1.
     */
    public static Image       imageA;
    public static Image       imageB;
    public int    frameCounter = 0;
    /**
     * Four-byte tags compared with a data resource's first four bytes; they share the first three
     * bytes and differ only in the last.
     */
    public static final byte[] magicBang = new byte[] {115, 108, 104, 33};
    public static final byte[] magicDot = new byte[] {115, 108, 104, 46};
    /**
     * Completed passes through the current sequence; -1 means none yet, so the first wrap brings
     * it to 0.
     */
    public byte   loopCount = -1;
    public int    loopLimit = 0;
    /**
     * Chooses the set-1 atlas; values other than 0 and 1 draw no set-1 parts.
     */
    public int    variant = 0;

    /**
     * The atlas goes through the shared image cache and the data through the data cache, and load
     * errors are printed. When no data was found, commands stays null and paintFrame draws
     * nothing.
     */
    public Sprite(String dataName, String imageName) {
        try {
            this.atlas = loadImage(imageName);
            this.data = loadData(dataName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (this.data != null) {
            this.rectCounts = this.data.rectCounts;
            this.rects = this.data.rects;
            this.commands = this.data.frames;
            this.frameIndex = this.data.sequences;
        }
        this.data = null;
    }

    /**
     * Works like the other constructor, but the caller's atlas is used directly and never enters
     * the image cache.
     */
    public Sprite(String dataName, Image atlasImage) {
        try {
            this.atlas = atlasImage;
            this.data = loadData(dataName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (this.data != null) {
            this.rectCounts = this.data.rectCounts;
            this.rects = this.data.rects;
            this.commands = this.data.frames;
            this.frameIndex = this.data.sequences;
        }
        this.data = null;
    }

    /**
     * On a miss the name takes the next slot and a null load is retried once. The slot is counted
     * even if both attempts fail, so later requests for that name return the cached null.
     */
    private static Image loadImage(String name) {
        int idx = -1;
        for (int i = 0; i < imageCount; i++) {
            if (imageCacheKeys[i] != null && name.compareTo(imageCacheKeys[i]) == 0) {
                idx = i;
                break;
            }
        }

        if (idx == -1) {
            imageCacheKeys[imageCount] = name;
            try {
                imageCache[imageCount] = GameScreen.loadImage(name);
                if (imageCache[imageCount] == null) {
                    imageCache[imageCount] = GameScreen.loadImage(name);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            imageCount++;
            return imageCache[imageCount - 1];
        }
        return imageCache[idx];
    }

    /**
     * A resource that cannot be read is not cached, so the next request for that name reads it
     * again.
     */
    private static FrameData loadData(String name) {
        for (int i = 0; i < dataCount; i++) {
            if (name.compareTo(dataKeys[i]) == 0) {
                return dataCache[i];
            }
        }

        byte[] raw;
        if ((raw = readCompressedResource(name)) != null) {
            dataKeys[dataCount] = name;
            dataCache[dataCount] = new FrameData(raw);
            dataCount++;
            return dataCache[dataCount - 1];
        }
        return null;
    }

    // Resource layout: 4-byte magic, 4-byte big-endian payload length, payload.
    // A payload tagged with magicBang is decompressed; any other is returned as read.
    private static byte[] readCompressedResource(String name) {
        if (name != null) {
            if (name.trim().length() > 1) {
                // The lookup goes through String's class, so a name without a leading slash would
                // resolve inside String's package.
                InputStream stream = "o".getClass().getResourceAsStream(name);
                int payloadLen = 0;
                byte[] payload = null;
                byte[] header = new byte[8];

                try {
                    // One read may return fewer bytes than asked for, so both reads fill the buffer.
                    DataInputStream in = new DataInputStream(stream);
                    in.readFully(header);
                    // Bytes 4 to 7 form the big-endian payload length; for example 00 00 01 00
                    // gives 256.
                    payload = new byte[payloadLen = (header[4] & 255) << 24 | (header[5] & 255) << 16 | (header[6] & 255) << 8 | header[7] & 255];
                    in.readFully(payload);
                } catch (Exception ex) {
                    return null;
                } finally {
                    try {
                        stream.close();
                    } catch (Exception ex) {
                    }
                }

                byte[] merged = new byte[payloadLen + 4];
                System.arraycopy(header, 0, merged, 0, 4);
                System.arraycopy(payload, 0, merged, 4, payloadLen);
                int fmt = 0;
                ByteArrayInputStream bis = new ByteArrayInputStream(merged);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                try {
                    byte[] hdr = new byte[4];
                    bis.read(hdr, 0, hdr.length);
                    // fmt 0 means all four bytes match magicBang. fmt 1 means one of the first
                    // three bytes differs, or the last byte matches neither tag; fmt 2 means the
                    // last byte matches magicDot. Only fmt 0 rewrites merged, so fmt 1 and 2
                    // return the bytes with the magic still in front.
                    for (int i = 2; i >= 0; i--) {
                        if (hdr[i] != magicBang[i]) {
                            fmt = 1;
                        }
                    }

                    if (fmt == 0 && hdr[3] != magicBang[3]) {
                        if (hdr[3] == magicDot[3]) {
                            fmt = 2;
                        } else {
                            fmt = 1;
                        }
                    }

                    if (fmt == 0) {
                        // The magic bytes were already consumed from bis, so the decoded output
                        // holds only the payload.
                        decompress(bis, bos, 0);
                        merged = bos.toByteArray();
                    }

                    bis.close();
                    bos.close();
                } catch (Exception ex) {
                }

                return merged;
            }
            return null;
        }
        return null;
    }

    // LZSS-style decoder with a 4096-byte ring buffer; returns the number of bytes written or -1 if none.
    private static int decompress(ByteArrayInputStream inputStream, ByteArrayOutputStream outputStream, int compressionMethod) {
        int decompressed = 0;
        int state = 0;
        int flagByte = 0;
        int dictIdx = 0;
        int outputPos = 0;
        int matchLength = 0;
        int matchOffset = 0;
        // A 4096-byte ring indexed with & 4095 and zero-filled at the start; writing begins 18
        // bytes before its end.
        byte[] dictionary = new byte[4113];
        int dictPos = 4078;

        while (true) {
            // State 2 copies a back-reference one byte per pass and feeds each byte back into the
            // ring. Once dictIdx passes matchLength, the loop falls through to read the next
            // token.
            if (state == 2 && dictIdx <= matchLength) {
                byte b = dictionary[matchOffset + dictIdx & 4095];
                dictionary[dictPos++] = b;
                outputStream.write(b);
                dictPos &= 4095;
                dictIdx++;
                decompressed++;
            } else {
                // Each flag byte is stored with 0xff00 above it and shifted right once per token.
                // When the marker reaching bit 8 runs out after eight tokens, a new flag byte is
                // read. The low bit picks the token: 1 is a literal byte, 0 a two-byte
                // back-reference.
                if (((flagByte >>>= 1) & 256) == 0) {
                    int bi = inputStream.read();
                    if (bi == -1) {
                        break;
                    }

                    flagByte = bi | 0xff00;
                }

                if ((flagByte & 1) == 1) {
                    int bi = inputStream.read();
                    if (bi == -1) {
                        break;
                    }

                    dictionary[dictPos++] = (byte)bi;
                    dictPos &= 4095;
                    outputStream.write(bi);
                    decompressed++;
                    state = 1;
                } else {
                    int bi = inputStream.read();
                    if (bi == -1) {
                        break;
                    }

                    int bj = inputStream.read();
                    if (bj == -1) {
                        break;
                    }

                    // bi gives the low 8 bits of a 12-bit offset and bj's high nibble the top 4.
                    // Because the copy runs while dictIdx <= matchLength, it copies low nibble + 3
                    // bytes, from 3 to 18. For example, bi 0x34 and bj 0xA5 give offset 0xA34 and
                    // 8 bytes.
                    matchOffset = bi | (0xff00 & (bj & 240) << 4);
                    matchLength = (bj & 15) + 2;
                    dictIdx = 0;
                    state = 2;
                }
            }
        }

        if (decompressed == 0) {
            return -1;
        }
        return decompressed;
    }

    /**
     * commands[frame][0] is the part count. Each part then takes five shorts: rect set, rect
     * index, flip mode, x offset and y offset. A rect index at or past rectCounts for its set
     * stops the remaining parts of the frame.
     */
    public final void paintFrame(Graphics g, int x, int y, int frameIdx) {
        // drawX and drawY include the offset and drive culling and set-1 placement, while set-0
        // parts are placed from the raw x and y.
        this.drawX = this.offsetX + x;
        this.drawY = this.offsetY + y;
        if (this.commands != null) {
            // Part i occupies commands[frameIdx][5i+1] to [5i+5]; for example, part 1 reads
            // elements 6 to 10.
            for (int i = 0; i < this.commands[frameIdx][0]; i++) {
                short set = this.commands[frameIdx][i * 5 + 1];
                short rect;
                if ((rect = this.commands[frameIdx][i * 5 + 2]) >= this.rectCounts[set]) {
                    break;
                }


                if (!this.firstDraw) {
                    System.out.println(new StringBuffer().append("drawframe iId = ").append(set).append(" rId = ").append(rect).append(" tileRects[0].length = ").append(this.rects[0].length).append(" e").toString());
                }
                // A part is drawn only if its box overlaps the screen on both axes, taking the box
                // at the offset position with the rect's unrotated width and height.
                if (this.drawX + this.commands[frameIdx][i * 5 + 4] + this.rects[set][rect][2] >= 0 && this.drawX + this.commands[frameIdx][i * 5 + 4] < GameScreen.screenWidth &&
                   this.drawY + this.commands[frameIdx][i * 5 + 5] + this.rects[set][rect][3] >= 0 && this.drawY + this.commands[frameIdx][i * 5 + 5] < GameScreen.screenHeight) {
                    // Set 0 comes from this sprite's atlas and set 1 from imageA or imageB; parts
                    // in any other set pass culling but draw nothing.
                    if (set == 0) {
                        drawTileRegion(g, this.atlas, this.rects[set][rect][0], this.rects[set][rect][1], this.rects[set][rect][2], this.rects[set][rect][3], this.commands[frameIdx][i * 5 + 3], x + this.commands[frameIdx][i * 5 + 4], y + this.commands[frameIdx][i * 5 + 5], 0);
                    }

                    if (this.variant == 0 && set == 1) {
                        drawTileRegion(g, imageA, this.rects[set][rect][0], this.rects[set][rect][1], this.rects[set][rect][2], this.rects[set][rect][3], this.commands[frameIdx][i * 5 + 3], this.drawX + this.commands[frameIdx][i * 5 + 4], this.drawY + this.commands[frameIdx][i * 5 + 5], 0);
                    }

                    if (this.variant == 1 && set == 1) {
                        drawTileRegion(g, imageB, this.rects[set][rect][0], this.rects[set][rect][1], this.rects[set][rect][2], this.rects[set][rect][3], this.commands[frameIdx][i * 5 + 3], this.drawX + this.commands[frameIdx][i * 5 + 4], this.drawY + this.commands[frameIdx][i * 5 + 5], 0);
                    }
                }
            }
        }

        this.firstDraw = true;
    }

    /**
     * Clips to the destination box and draws the whole atlas shifted so the source rect lands
     * under the clip. In mode 0 with srcX 32 and destX 100, the atlas goes to x 68, putting column
     * 32 at 100. Modes 1 to 3 measure the shift from the far edge of the mirrored axis, and modes
     * 5 and 6 swap the axes.
     */
    private static void drawTileRegion(Graphics g, Image atlas, int srcX, int srcY, int srcW, int srcH, int flipMode, int destX, int destY, int anchor) {
        ImageDrawer drawer = new ImageDrawer(g);

        // Modes 4 and above are rotated by 90 degrees, so width and height swap.
        if (flipMode < 4) {
            g.setClip(destX, destY, srcW, srcH);
            g.clipRect(destX, destY, srcW, srcH);
        } else {
            g.setClip(destX, destY, srcH, srcW);
            g.clipRect(destX, destY, srcH, srcW);
        }

        switch (flipMode) {
            default:
                drawer.drawImage(atlas, destX - srcX, destY - srcY, 0);
                break;
            case 1:
                drawer.drawImage(atlas, destX - srcX, destY - (atlas.getHeight() - srcH - srcY), 16384);
                break;
            case 2:
                drawer.drawImage(atlas, destX - (atlas.getWidth() - srcW - srcX), destY - srcY, 8192);
                break;
            case 3:
                drawer.drawImage(atlas, destX - (atlas.getWidth() - srcW - srcX), destY - (atlas.getHeight() - srcH - srcY), 180);
                break;
            case 5:
                drawer.drawImage(atlas, destX - (atlas.getHeight() - srcH - srcY), destY - srcX, 270);
                break;
            case 6:
                drawer.drawImage(atlas, destX - srcY, destY - (atlas.getWidth() - srcW - srcX), 90);
        }

        // Restores a full-screen clip after each part, so any clip the caller had set is lost.
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * frameStep advances before painting, so from step 0 the first call paints step 1; the end of
     * the sequence resets it, counts a loop and returns true. With loopLimit 2, the wrap that
     * brings loopCount to 1 returns without painting. With the defaults, -1 >= -1 already holds,
     * so nothing is painted until loopLimit is -1 or positive.
     */
    public final boolean nextFrame(Graphics g, int x, int y) {
        boolean wrapped = false;
        this.drawX = this.offsetX + x;
        this.drawY = this.offsetY + y;
        if (this.frameStep < this.frameIndex[this.sequenceIndex].length - 1) {
            this.frameStep++;
        } else {
            this.frameStep = 0;
            this.loopCount++;
            wrapped = true;
        }

        if (this.loopLimit != -1 && this.loopCount >= this.loopLimit - 1) {
            return true;
        }
        this.frameId = this.frameIndex[this.sequenceIndex][this.frameStep];
        this.frameCounter++;
        this.paintFrame(g, x, y, this.frameId);
        return wrapped;
    }

    /**
     * Resetting loopCount makes the new limit count from the next wrap; -1 means loop without end.
     */
    public final void setLoopLimit(int limit) {
        this.loopCount = -1;
        this.loopLimit = limit;
    }

    /**
     * Only this sprite's reference is dropped; an atlas loaded through the cache is still held by
     * imageCache.
     */
    public final void releaseImage() {
        if (this.atlas != null) {
            this.atlas = null;
        }
    }

    /**
     * Uses the same walk and culling as paintFrame without the debug print, but trims each part to
     * the band clipY..clipY+clipH and leaves that band as the clip.
     */
    public final void paintClipped(Graphics g, int x, int y, int frameIdx, int clipX, int clipY, int clipW, int clipH) {
        this.drawX = this.offsetX + x;
        this.drawY = this.offsetY + y;
        if (this.commands != null) {
            for (int i = 0; i < this.commands[frameIdx][0]; i++) {
                short set = this.commands[frameIdx][i * 5 + 1];
                short rect;
                if ((rect = this.commands[frameIdx][i * 5 + 2]) >= this.rectCounts[set]) {
                    break;
                }

                if (this.drawX + this.commands[frameIdx][i * 5 + 4] + this.rects[set][rect][2] >= 0 && this.drawX + this.commands[frameIdx][i * 5 + 4] < GameScreen.screenWidth && 
                   this.drawY + this.commands[frameIdx][i * 5 + 5] + this.rects[set][rect][3] >= 0 && this.drawY + this.commands[frameIdx][i * 5 + 5] < GameScreen.screenHeight) {
                    if (set == 0) {
                        drawTileRegionClipped(g, this.atlas, this.rects[set][rect][0], this.rects[set][rect][1], this.rects[set][rect][2], this.rects[set][rect][3], this.commands[frameIdx][i * 5 + 3], x + this.commands[frameIdx][i * 5 + 4], y + this.commands[frameIdx][i * 5 + 5], 0, clipX, clipY, clipW, clipH);
                    }

                    if (this.variant == 0 && set == 1) {
                        drawTileRegionClipped(g, imageA, this.rects[set][rect][0], this.rects[set][rect][1], this.rects[set][rect][2], this.rects[set][rect][3], this.commands[frameIdx][i * 5 + 3], this.drawX + this.commands[frameIdx][i * 5 + 4], this.drawY + this.commands[frameIdx][i * 5 + 5], 0, clipX, clipY, clipW, clipH);
                    }

                    if (this.variant == 1 && set == 1) {
                        drawTileRegionClipped(g, imageB, this.rects[set][rect][0], this.rects[set][rect][1], this.rects[set][rect][2], this.rects[set][rect][3], this.commands[frameIdx][i * 5 + 3], this.drawX + this.commands[frameIdx][i * 5 + 4], this.drawY + this.commands[frameIdx][i * 5 + 5], 0, clipX, clipY, clipW, clipH);
                    }
                }
            }
        }

        this.firstDraw = true;
    }

    private static void drawTileRegionClipped(Graphics g, Image atlas, int srcX, int srcY, int srcW, int srcH, int flipMode, int destX, int destY, int anchor, int clipX, int clipY, int clipW, int clipH) {
        ImageDrawer drawer = new ImageDrawer(g);
        // Modes 4 and above are rotated by 90 degrees, so width and height swap.
        int partW = flipMode < 4 ? srcW : srcH;
        int partH = flipMode < 4 ? srcH : srcW;
        // Trim the tile vertically to the given clip band.
        int rH = partH;
        int rDY = destY;
        // For example, destY 10, partH 20 and clipY 15 give rDY 15 and rH 15, while destY 90,
        // partH 20 and a band from 0 to 100 give rH 10.
        if (destY < clipY) {
            rDY = clipY;
            rH = partH - (clipY - destY);
        }

        if (destY + partH > clipY + clipH) {
            rH = clipY + clipH - rDY;
        }

        g.setClip(destX, rDY, partW, rH);
        g.clipRect(destX, rDY, partW, rH);

        switch (flipMode) {
            default:
                // The per-mode shift is measured from the untrimmed destY, so the trimmed clip
                // still shows the right rows.
                drawer.drawImage(atlas, destX - srcX, destY - srcY, 0);
                break;
            case 1:
                drawer.drawImage(atlas, destX - srcX, destY - (atlas.getHeight() - srcH - srcY), 16384);
                break;
            case 2:
                drawer.drawImage(atlas, destX - (atlas.getWidth() - srcW - srcX), destY - srcY, 8192);
                break;
            case 3:
                drawer.drawImage(atlas, destX - (atlas.getWidth() - srcW - srcX), destY - (atlas.getHeight() - srcH - srcY), 180);
                break;
            case 5:
                drawer.drawImage(atlas, destX - (atlas.getHeight() - srcH - srcY), destY - srcX, 270);
                break;
            case 6:
                drawer.drawImage(atlas, destX - srcY, destY - (atlas.getWidth() - srcW - srcX), 90);
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }
}
