/*
 * Parses the whole GIF in read, keeping for each frame its geometry, disposal, delay, palette and
 * the offset of its compressed data. Pixels are LZW-decoded only when getNextFrame draws that
 * frame onto one full-size ARGB canvas. Before drawing, it clears or restores the previous frame's
 * area as that frame's disposal asks. The pointer starts at -1, so advance must come before the
 * first getNextFrame.
 */
package com.obtavo.core.photo;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes an animated GIF held in memory one frame at a time: read parses the blocks, advance
 * moves the frame pointer (wrapping after the last frame), getNextFrame draws the frame at the
 * pointer over the frames before it.
 */
public class GifDecoder {
	public static final int STATUS_OK = 0;
	public static final int STATUS_FORMAT_ERROR = 1;

	/**
	 * This is the size of the LZW code table; GIF codes are at most 12 bits wide, which allows
	 * 4096 entries.
	 */
	private static final int MAX_STACK_SIZE = 4096;
	private static final int MIN_DELAY = 20;
	private static final int DEFAULT_DELAY = 100;

	/** One image block of the GIF with the graphic control that precedes it. */
	protected static class GifFrame {
		int ix, iy, iw, ih;
		boolean interlace;
		boolean transparency;
		int transIndex;
		int dispose;
		int delay;
		int[] colorTable;
		int bufferFrameStart;
	}

	protected ByteBuffer rawData;
	protected int status;
	protected int width;
	protected int height;
	protected int frameCount;
	protected int framePointer = -1;
	/** the frame drawn last, its canvas before it was drawn, and the canvas itself */
	protected GifFrame currentFrame;
	protected int[] previousImage;
	protected int[] renderImage;
	protected Bitmap currentImage;

	private final List<GifFrame> frames = new ArrayList<GifFrame>();
	private int[] globalColorTable;

	public int read(byte[] data) {
		frames.clear();
		frameCount = 0;
		status = STATUS_OK;
		rawData = ByteBuffer.wrap(data);
		rawData.order(ByteOrder.LITTLE_ENDIAN);
		try {
			readHeader();
			readBlocks();
		} catch (RuntimeException ex) {
			// Truncated data (BufferUnderflowException) and a bad signature or block both end
			// here. Frames already read still count, but the error status makes getNextFrame
			// return null.
			status = STATUS_FORMAT_ERROR;
		}
		frameCount = frames.size();
		if (frameCount == 0) status = STATUS_FORMAT_ERROR;
		init();
		return status;
	}

	/**
	 * Rewinds to before the first frame and forgets what was drawn.
	 */
	protected void init() {
		framePointer = -1;
		currentFrame = null;
		previousImage = null;
		renderImage = null;
	}

	public void advance() {
		// With 3 frames, the pointer runs -1, 0, 1, 2, 0, and so on.
		if (frameCount > 0) framePointer = (framePointer + 1) % frameCount;
	}

	public int getCurrentFrameIndex() {
		return framePointer;
	}

	/**
	 * The delay of the frame at the pointer in milliseconds; very short delays read as 100 ms, as
	 * browsers show them.
	 */
	public int getNextDelay() {
		if (frameCount == 0 || framePointer < 0) return -1;
		// A frame with no graphic control extension has delay 0 and so gets 100 ms, while a delay
		// of exactly 20 ms is kept.
		int delay = frames.get(framePointer).delay;
		return delay < MIN_DELAY ? DEFAULT_DELAY : delay;
	}

	/**
	 * Draws the frame at the pointer and returns the whole picture as it then stands.
	 */
	public synchronized Bitmap getNextFrame() {
		if (frameCount == 0 || framePointer < 0 || status != STATUS_OK) return null;
		GifFrame frame = frames.get(framePointer);
		// Frame 0 always starts from a fresh, fully transparent canvas, so looping back clears
		// whatever the last frame left.
		if (renderImage == null || framePointer == 0) {
			renderImage = new int[width * height];
		} else if (currentFrame != null) {
			// dispose of the frame drawn before this one
			if (currentFrame.dispose == 2) {
				for (int y = currentFrame.iy; y < Math.min(height, currentFrame.iy + currentFrame.ih); y++) {
					for (int x = currentFrame.ix; x < Math.min(width, currentFrame.ix + currentFrame.iw); x++) {
						renderImage[y * width + x] = 0;
					}
				}
			} else if (currentFrame.dispose == 3 && previousImage != null) {
				System.arraycopy(previousImage, 0, renderImage, 0, renderImage.length);
			}
		}
		if (frame.dispose == 3) {
			previousImage = renderImage.clone();
		}
		drawFrame(frame, decodeIndexes(frame));
		currentFrame = frame;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(renderImage, 0, width, 0, 0, width, height);
		currentImage = bitmap;
		return bitmap;
	}

	private void drawFrame(GifFrame frame, byte[] indexes) {
		int[] colors = frame.colorTable;
		// Interlaced rows come in four passes: every 8th row from 0, every 8th from 4, every 4th
		// from 2, then every 2nd from 1. For ih 10, the order is 0, 8, 4, 2, 6, 1, 3, 5, 7, 9.
		int pass = 1, inc = 8, iline = 0;
		for (int i = 0; i < frame.ih; i++) {
			int line = i;
			if (frame.interlace) {
				if (iline >= frame.ih) {
					pass++;
					switch (pass) {
					case 2: iline = 4; break;
					case 3: iline = 2; inc = 4; break;
					case 4: iline = 1; inc = 2; break;
					default: break;
					}
				}
				line = iline;
				iline += inc;
			}
			int y = line + frame.iy;
			// Rows below the canvas are skipped, and columns past its right edge end the row, so
			// an oversized frame is clipped.
			if (y >= height) continue;
			for (int x = 0; x < frame.iw; x++) {
				int dx = frame.ix + x;
				if (dx >= width) break;
				int index = indexes[i * frame.iw + x] & 0xff;
				if (frame.transparency && index == frame.transIndex) continue;
				if (colors != null && index < colors.length) {
					renderImage[y * width + dx] = colors[index];
				}
			}
		}
	}

	/** LZW-decodes the frame's image data into colour indexes. */
	private byte[] decodeIndexes(GifFrame frame) {
		int npix = frame.iw * frame.ih;
		byte[] pixels = new byte[npix];
		ByteBuffer data = rawData.duplicate();
		data.order(ByteOrder.LITTLE_ENDIAN);
		data.position(frame.bufferFrameStart);

		short[] prefix = new short[MAX_STACK_SIZE];
		byte[] suffix = new byte[MAX_STACK_SIZE];
		byte[] stack = new byte[MAX_STACK_SIZE + 1];

		int dataSize = data.get() & 0xff;
		// With a minimum code size of 2, clear is 4, end-of-information is 5, the first free code
		// is 6, and codes start 3 bits wide.
		int clear = 1 << dataSize;
		int endOfInformation = clear + 1;
		int available = clear + 2;
		int oldCode = -1;
		int codeSize = dataSize + 1;
		int codeMask = (1 << codeSize) - 1;
		for (int code = 0; code < clear; code++) {
			prefix[code] = 0;
			suffix[code] = (byte) code;
		}

		int datum = 0, bits = 0, count = 0, first = 0, top = 0, pi = 0;
		byte[] block = new byte[256];
		int bi = 0;
		while (pi < npix) {
			// The stack holds one code's expansion in reverse order. Each loop pops one index to
			// the output, and a new code is read only once the stack is empty.
			if (top == 0) {
				if (bits < codeSize) {
					if (count == 0) {
						// Data comes in sub-blocks of up to 255 bytes, each led by its length. A
						// zero length, or no bytes left, ends decoding and leaves the remaining
						// pixels 0.
						count = data.hasRemaining() ? data.get() & 0xff : 0;
						if (count == 0) break;
						data.get(block, 0, Math.min(count, data.remaining()));
						bi = 0;
					}
					// Bits are packed least significant first, so each new byte goes above the
					// bits already held.
					datum += (block[bi++] & 0xff) << bits;
					bits += 8;
					count--;
					continue;
				}
				int code = datum & codeMask;
				datum >>= codeSize;
				bits -= codeSize;
				if (code > available || code == endOfInformation) break;
				if (code == clear) {
					codeSize = dataSize + 1;
					codeMask = (1 << codeSize) - 1;
					available = clear + 2;
					oldCode = -1;
					continue;
				}
				if (oldCode == -1) {
					stack[top++] = suffix[code];
					oldCode = code;
					first = code;
					continue;
				}
				int inCode = code;
				// This code is not yet in the table; its string is the previous code's string plus
				// that string's own first index.
				if (code == available) {
					stack[top++] = (byte) first;
					code = oldCode;
				}
				while (code > clear) {
					stack[top++] = suffix[code];
					code = prefix[code];
				}
				first = suffix[code] & 0xff;
				if (available >= MAX_STACK_SIZE) break;
				stack[top++] = (byte) first;
				// The new entry is the previous code's string extended by the first index of the
				// current one.
				prefix[available] = (short) oldCode;
				suffix[available] = (byte) first;
				available++;
				// The code width grows by one bit when the next free code needs it: at 8 with
				// 3-bit codes, mask 7 becomes 15.
				if ((available & codeMask) == 0 && available < MAX_STACK_SIZE) {
					codeSize++;
					codeMask += available;
				}
				oldCode = inCode;
			}
			top--;
			pixels[pi++] = stack[top];
		}
		return pixels;
	}

	private void readHeader() {
		StringBuilder id = new StringBuilder();
		for (int i = 0; i < 6; i++) id.append((char) rawData.get());
		if (!id.toString().startsWith("GIF")) throw new IllegalArgumentException("not a GIF");
		width = rawData.getShort() & 0xffff;
		height = rawData.getShort() & 0xffff;
		// Bit 7 says a global palette follows; the low three bits n give 2^(n+1) entries, so 7
		// means 256.
		int packed = rawData.get() & 0xff;
		rawData.get(); // background colour index
		rawData.get(); // pixel aspect ratio
		if ((packed & 0x80) != 0) {
			globalColorTable = readColorTable(2 << (packed & 7));
		}
	}

	private int[] readColorTable(int entries) {
		int[] table = new int[entries];
		for (int i = 0; i < entries; i++) {
			int r = rawData.get() & 0xff, g = rawData.get() & 0xff, b = rawData.get() & 0xff;
			table[i] = 0xff000000 | (r << 16) | (g << 8) | b;
		}
		return table;
	}

	private void readBlocks() {
		// A graphic control extension fills pending, and the next image descriptor takes it as its
		// frame. Its delay and disposal therefore apply only to that following image.
		GifFrame pending = new GifFrame();
		while (rawData.hasRemaining()) {
			int code = rawData.get() & 0xff;
			if (code == 0x2C) {
				GifFrame frame = pending;
				frame.ix = rawData.getShort() & 0xffff;
				frame.iy = rawData.getShort() & 0xffff;
				frame.iw = rawData.getShort() & 0xffff;
				frame.ih = rawData.getShort() & 0xffff;
				int packed = rawData.get() & 0xff;
				frame.interlace = (packed & 0x40) != 0;
				frame.colorTable = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : globalColorTable;
				// Only the offset is kept here; the data sub-blocks are skipped now and decoded
				// later in getNextFrame.
				frame.bufferFrameStart = rawData.position();
				rawData.get(); // LZW minimum code size
				skipSubBlocks();
				frames.add(frame);
				pending = new GifFrame();
			} else if (code == 0x21) {
				int label = rawData.get() & 0xff;
				if (label == 0xF9) {
					rawData.get(); // block size
					int packed = rawData.get() & 0xff;
					pending.dispose = (packed & 0x1c) >> 2;
					pending.transparency = (packed & 1) != 0;
					// The delay is stored in hundredths of a second, so 5 becomes 50 ms.
					pending.delay = (rawData.getShort() & 0xffff) * 10;
					pending.transIndex = rawData.get() & 0xff;
					rawData.get(); // block terminator
				} else {
					skipSubBlocks();
				}
			} else if (code == 0x3B) {
				break;
			} else if (code != 0) {
				throw new IllegalArgumentException("unknown block " + code);
			}
		}
	}

	private void skipSubBlocks() {
		int size;
		while ((size = rawData.get() & 0xff) > 0) {
			rawData.position(rawData.position() + size);
		}
	}
}
