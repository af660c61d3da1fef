/*
 * Loads game data from one packed resource file, keeps a small saved settings record, and draws
 * bitmap text, scroll bars and triangles. Strings, glyph metrics, images and sounds are all sliced
 * out of the pack by loadResource, which reads the whole file into resourceData on its first call.
 * init sets the order of steps: recordBuffer is filled from the record store before loadStrings
 * reads its first byte to pick a string table, and initGlyphs fills the glyph metrics before font
 * images 43 and 44 are built, because their width comes from those metrics. Font images are
 * rebuilt as PNGs with the current drawing color written into their palette, and getImage caches
 * them per color. Only one sound object is held at a time, in currentSound and currentSoundId.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameResources
{
	public static LevelLoader gameState;
	public static int pendingAction = 0;
	public static int heldAction = 0;
	public static final int LABEL_HEIGHT = 13;
	/**
	 * drawText stops placing glyphs once x reaches this width.
	 */
	public static int screenWidth = 176;
	/**
	 * drawText uses this as the height of each glyph's clip rectangle.
	 */
	public static int screenHeight = 0;
	/**
	 * Starts at -(13 + 2) = -15, since screenHeight starts at 0.
	 */
	public static int bottomY = 0 - (LABEL_HEIGHT + 2);
	public static Random random = new Random();
	public static int sceneId = 0;
	public static int nextSceneId = 0;
	public static boolean switchAllowed = true;
	/**
	 * Settings record of 359 bytes, created in init. Byte 0 selects the string table, a nonzero
	 * byte 1 mutes sounds, and callers store 47-byte string fields at their own offsets.
	 */
	public static byte recordBuffer[];
	/**
	 * Stamped into cacheFrame on each image use; the lowest stamp marks the least recently used
	 * slot.
	 */
	public static int frameCounter = 0;
	public static String labelPair[] = new String[2];
	public static int typedKey = 0;
	public static String strings[];
	/**
	 * Parallel 50-slot arrays: the image, its resource id, its last-use stamp, and for font images
	 * the color it was tinted with.
	 */
	private static Image imageCache[];
	private static int cacheKeys[];
	private static int imageIds[];
	private static int cacheFrame[];
	/**
	 * Entry i spans resourceData[resourceOffsets[i]] up to resourceOffsets[i + 1]; loadedBytes
	 * counts how much of the pack has been read so far.
	 */
	public static int resourceOffsets[];
	public static byte resourceData[];
	public static int loadedBytes;
	public static int totalResourceBytes;
	/**
	 * Indexed by font (0 or 1); the glyph arrays are then indexed by glyph number, 0 to 255.
	 */
	private static int fontFirstChar[];
	private static int fontLastChar[];
	private static int glyphWidths[][];
	private static int glyphOffsets[][];
	public static int fontHeight[];
	/**
	 * Pixels added after each drawn glyph, per font.
	 */
	public static int charSpacing[] = {
		1, 1
	};
	/**
	 * Color of the latest drawText call; font images are tinted with it and cached under it.
	 */
	private static int savedColor;
	/**
	 * Must stay in ascending order, because specialCharIndex stops its scan at the first entry
	 * that is not smaller.
	 */
	private static short specialChars[] = {
		160, 161, 169, 180, 191, 192, 193, 196, 199, 201, 
		202, 205, 211, 214, 218, 220, 223, 224, 225, 226, 
		228, 231, 232, 233, 234, 236, 237, 241, 242, 243, 
		244, 246, 249, 250, 252, 268, 353, 382
	};
	/**
	 * Compared with the first bytes of a resource in loadPngBytes to tell a finished PNG from a
	 * raw image record.
	 */
	public static final byte pngSignature[] = new byte[] {
		-119, 80, 78, 71, 13, 10, 26, 10
	};
	/**
	 * Chunk type tags, each written before its chunk data and included in that chunk's CRC.
	 */
	public static final byte chunkIhdr[] = new byte[] {
		73, 72, 68, 82
	};
	public static final byte chunkPlte[] = new byte[] {
		80, 76, 84, 69
	};
	public static final byte chunkIdat[] = new byte[] {
		73, 68, 65, 84
	};
	public static final byte chunkIend[] = new byte[] {
		73, 69, 78, 68
	};
	public static final byte chunkTrns[] = new byte[] {
		116, 82, 78, 83
	};
	/**
	 * Running CRC register; crcFinish and the static initializer reset it to all ones.
	 */
	public static int crcValue;
	public static final int crcTable[] = new int[256];
	/**
	 * -1 means no sound is current.
	 */
	public static int currentSoundId;
	private static Object currentSound;

	public static final void loadStrings()
	{
		strings = new String[208];
		try
		{
			// Picks table recordBuffer[0] - 1, clamped to 0: a byte of 0 or 1 gives resource 0,
			// and 3 gives resource 2. A failed read leaves the remaining entries null.
			int table = recordBuffer[0];
			if(--table <= 0)
				table = 0;
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(loadResource(0 + table)));
			// Skips a 16-bit value that comes before the strings.
			in.readShort();
			for(int j = 0; j < 208; j++)
				strings[j] = in.readUTF();

		}
		catch(Exception exception)
		{
		}
	}

	public static final void init()
	{
		gameState = new LevelLoader();
		// The buffer must exist before loadRecord copies into it; its size caps how much of a
		// saved record is kept.
		recordBuffer = new byte[359];
		loadRecord();
		// loadStrings reads recordBuffer[0], so it runs after loadRecord; initGlyphs must run
		// before any text is drawn or measured.
		loadStrings();
		initGlyphs();
	}

	public void onInit()
	{
	}

	public void onRender(Graphics g)
	{
	}

	public void onTick() {
	}

	public final void clearCache()
	{
		if(cacheFrame != null)
		{
			// Setting every stamp to -1 makes all slots the first to be evicted; the images stay
			// and still count as hits.
			for(int i = 0; i < cacheFrame.length; i++)
				cacheFrame[i] = -1;

		}
	}

	public static final void setLabelPair(int left, int right)
	{
		// A negative id gives a null label.
		setLabelPair(left < 0 ? null : getString(left), right < 0 ? null : getString(right));
	}

	public static final void setLabelPair(String left, String right)
	{
		// Compares references, so an equal but different String object is still stored.
		if(left == labelPair[0] && right == labelPair[1])
			return;
		labelPair[0] = left;
		labelPair[1] = right;
	}

	public static final void saveRecord()
	{
		RecordStore store = null;
		try
		{
			store = RecordStore.openRecordStore("LineRider", true);
			// Overwrites the record with the highest ID assigned so far, or adds the first record
			// to an empty store.
			if(store.getNumRecords() > 0)
				store.setRecord(store.getNextRecordID() - 1, recordBuffer, 0, recordBuffer.length);
			else
				store.addRecord(recordBuffer, 0, recordBuffer.length);
			store.closeRecordStore();
		}
		catch(Exception exception)
		{
			closeFailedStore(store);
		}
	}

	// After a failed write: closes the store, and drops it if that save created it empty.
	public static final void closeFailedStore(RecordStore store)
	{
		try
		{
			// The count and the name are read first because a closed store can no longer be
			// queried.
			boolean empty = store.getNumRecords() == 0;
			String name = store.getName();
			store.closeRecordStore();
			if(empty)
				RecordStore.deleteRecordStore(name);
		}
		catch(Exception ignored) { }
	}

	public static final void loadRecord()
	{
		try
		{
			// Opens without creating, so a missing store throws and leaves recordBuffer unchanged.
			// A saved record shorter than the buffer fills only its own length, and a longer one
			// is cut to 359 bytes.
			RecordStore store = RecordStore.openRecordStore("LineRider", false);
			byte data[] = store.getRecord(store.getNextRecordID() - 1);
			System.arraycopy(data, 0, recordBuffer, 0, Math.min(recordBuffer.length, data.length));
			store.closeRecordStore();
		}
		catch(Exception exception)
		{
		}
	}

	public static final void writeRecordString(String s, int offset)
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// writeUTF writes a 2-byte length and then the encoded text. Only 47 bytes are copied,
			// so text over 45 encoded bytes is cut short, and readRecordString later hits the end
			// of its window and returns "".
			new DataOutputStream(out).writeUTF(s);
			byte bytes[] = out.toByteArray();
			System.arraycopy(bytes, 0, recordBuffer, offset, Math.min(bytes.length, 47));
		}
		catch(Exception exception) { }
	}

	public static final String readRecordString(int offset)
	{
		try
		{
			// Reads only inside a 47-byte window starting at offset.
			return new DataInputStream(new ByteArrayInputStream(recordBuffer, offset, 47)).readUTF();
		}
		catch(Exception exception)
		{
			return "";
		}
	}

	public static final String[] appendString(String array[], String s)
	{
		// Returns a new array one slot longer, so callers must keep the returned array; null
		// counts as empty.
		if(array == null)
		{
			array = new String[1];
		} else
		{
			String grown[] = new String[array.length + 1];
			System.arraycopy(array, 0, grown, 0, array.length);
			array = grown;
		}
		array[array.length - 1] = s;
		return array;
	}

	public static final int[] concatInts(int first[], int second[])
	{
		int result[];
		// A null first gives a copy of second; second must not be null.
		if(first == null)
		{
			result = new int[second.length];
		} else
		{
			int grown[] = new int[first.length + second.length];
			System.arraycopy(first, 0, grown, 0, first.length);
			result = grown;
		}
		System.arraycopy(second, 0, result, result.length - second.length, second.length);
		return result;
	}

	public static final int[] appendInt(int array[], int value)
	{
		int result[];
		// Same growth rule as appendString.
		if(array == null)
		{
			result = new int[1];
		} else
		{
			int grown[] = new int[array.length + 1];
			System.arraycopy(array, 0, grown, 0, array.length);
			result = grown;
		}
		result[result.length - 1] = value;
		return result;
	}

	public static final short[] concatShorts(short first[], short second[])
	{
		short result[];
		// Same rule as concatInts, for shorts.
		if(first == null)
		{
			result = new short[second.length];
		} else
		{
			short grown[] = new short[first.length + second.length];
			System.arraycopy(first, 0, grown, 0, first.length);
			result = grown;
		}
		System.arraycopy(second, 0, result, result.length - second.length, second.length);
		return result;
	}

	public static final short[] appendShort(short array[], short value)
	{
		short result[];
		if(array == null)
		{
			result = new short[1];
		} else
		{
			short grown[] = new short[array.length + 1];
			System.arraycopy(array, 0, grown, 0, array.length);
			result = grown;
		}
		result[result.length - 1] = value;
		return result;
	}

	public static final String getString(int id)
	{
		// Gives null for ids out of range and before loadStrings has run.
		if(id < 0 || strings == null || id >= strings.length)
			return null;
		else
			return strings[id];
	}

	public static final String replaceAll(String s, String tag, int value)
	{
		// Every occurrence of tag is replaced with the decimal form of value.
		return replace(s, tag, Integer.toString(value));
	}

	public static final String replace(String s, String tag, String value)
	{
		String result;
		// Each pass rebuilds s around the first match until none is left: "%d of %d" with "%d" and
		// "3" becomes "3 of %d" and then "3 of 3".
		for(; s.indexOf(tag) >= 0; s = result)
		{
			int at = s.indexOf(tag);
			String prefix;
			if(at > 0)
				prefix = s.substring(0, at);
			else
				prefix = "";
			result = prefix + value;
			// A suffix is appended only when the tag does not end the string.
			if(at + tag.length() < s.length())
			{
				String suffix = s.substring(at + tag.length());
				result = result + suffix;
			}
		}

		return s;
	}

	public static final int nextRandom(int bound)
	{
		// A bound of zero or less is returned unchanged: 0 gives 0 and -3 gives -3.
		if(bound <= 0)
			return bound;
		else
			return Math.abs(random.nextInt()) % bound;
	}

	public static final void drawImage(Graphics g, int id, int x, int y, int anchor)
	{
		g.drawImage(getImage(id), x, y, anchor);
	}

	public static final int imageHeight(int id)
	{
		return getImage(id).getHeight();
	}

	public static final int imageWidth(int id)
	{
		return getImage(id).getWidth();
	}

	// Images are kept in a 50-slot cache; the least recently used slots are evicted when memory runs low.
	// Font images (43 and 44) are tinted with the current color, so their slots also remember that color.
	public static final Image getImage(int id)
	{
		if(imageCache == null)
		{
			imageCache = new Image[50];
			imageIds = new int[50];
			cacheFrame = new int[50];
			cacheKeys = new int[50];
		}
		int slot = -1;
		// One pass looks for a hit and also remembers the first empty slot. A hit needs the same
		// id and a non-null image, and for ids 43 and 44 it also needs the same tint color.
		for(int j = 0; j < 50; j++)
		{
			if(imageIds[j] != id || imageCache[j] == null || ((id >= 43) && (id <= 44)) && (cacheKeys[j] != savedColor))
			{
				if(slot < 0 && imageCache[j] == null)
					slot = j;
			} else
			{
				cacheFrame[j] = frameCounter;
				return imageCache[j];
			}
		}

		if(slot >= 0)
		{
			try
			{
				imageCache[slot] = createImage(id);
			}
			catch(Throwable ignored) { }
		}
		// Falls back when no slot was empty, when free memory is under 0x4e20 (20000) bytes, or
		// when the image could not be created.
		if(slot < 0 || Runtime.getRuntime().freeMemory() < 0x4e20L || imageCache[slot] == null)
		{
			if(slot < 0)
			{
				// Picks the slot with the smallest stamp; because the comparison is strict, ties
				// go to the lowest index.
				for(int l = 0; l < 50; l++)
				{
					if(slot < 0 || cacheFrame[slot] > cacheFrame[l])
						slot = l;
				}
				imageCache[slot] = null;
			}
			if(imageCache[slot] == null)
			{
				try
				{
					imageCache[slot] = createImage(id);
				}
				catch(Throwable ignored) { }
			}
			// Keeps freeing the oldest other image, collecting garbage and retrying, until memory
			// is above the limit and the image exists, or until no other image is left to free
			// (victim stays -1).
			for(int victim = 0; victim >= 0 && (Runtime.getRuntime().freeMemory() < 0x4e20L || imageCache[slot] == null);)
			{
				victim = -1;
				for(int j = 0; j < 50; j++)
				{
					if(slot != j && (victim < 0 || cacheFrame[victim] > cacheFrame[j]) && imageCache[j] != null)
						victim = j;
				}

				if(victim >= 0)
					imageCache[victim] = null;
				System.gc();
				Thread.yield();
				if(imageCache[slot] == null)
				{
					try
					{
						imageCache[slot] = createImage(id);
					}
					catch(Throwable ignored) { }
				}
			}

		}
		// The slot is tagged even if its image is still null; such a slot never counts as a hit,
		// so the next request tries again.
		imageIds[slot] = id;
		cacheFrame[slot] = frameCounter;
		if((id >= 43) && (id <= 44))
			cacheKeys[slot] = savedColor;
		return imageCache[slot];
	}

	public static final void drawBar(Graphics g, int x, int y, int height, int offset, int length, int total)
	{
		g.setColor(26367);
		g.fillRect(x - 2, y, 1, height);
		// The thumb's start and end are scaled separately and then subtracted, so neighbouring
		// positions meet without rounding gaps. With height 100, total 50, offset 10 and length
		// 20, barY is y + 20 and barLength is 60 - 20 = 40. total must not be zero.
		int barY = y + (offset * height) / total;
		int barLength = ((offset + length) * height) / total - (offset * height) / total;
		g.setColor(0xffffff);
		// White dots above and below the thumb appear only when more content lies before or after
		// it.
		if(offset > 0)
			g.fillRect(x - 2, barY - 1, 1, 1);
		if(offset + length < total)
			g.fillRect(x - 2, barY + barLength, 1, 1);
		g.setColor(26367);
		// The 6-pixel thumb from x - 7 covers the 1-pixel track at x - 2.
		g.fillRect(x - 7, barY, 6, barLength);
	}

	public static final void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3)
	{
		// DirectGraphics takes ARGB, while Graphics colors carry no alpha, so the top byte is set
		// to make the fill opaque.
		DirectUtils.getDirectGraphics(g).fillTriangle(x1, y1, x2, y2, x3, y3, g.getColor() | 0xff000000);
	}

	// The packed resource file "/a" starts with an entry count and entry sizes, followed by all entry data.
	public static final byte[] loadResource(int id)
	{
		DataInputStream in = null;
		byte data[] = null;
		// The pack is read only on the first call; later calls only copy slices.
		if(resourceOffsets == null)
			try
			{
				in = new DataInputStream(LineRider.currentApp.getClass().getResourceAsStream("/a"));
				if(resourceOffsets == null)
				{
					// The entry count is little-endian. The header then holds count - 1
					// little-endian sizes, so entry id spans offsets[id] to offsets[id + 1]. For
					// example, count 3 with sizes 10 and 20 gives offsets 0, 10, 30 and 30 data
					// bytes.
					resourceOffsets = new int[(in.readByte() & 0xff) + ((in.readByte() & 0xff) << 8)];
					// Offset 0 is 0, so the total data size is simply the last offset.
					resourceOffsets[0] = 0;
					for(int k = 1; k < resourceOffsets.length; k++)
						resourceOffsets[k] = resourceOffsets[k - 1] + (in.readByte() & 0xff) + ((in.readByte() & 0xff) << 8);

					totalResourceBytes = resourceOffsets[resourceOffsets.length - 1] - resourceOffsets[0];
					resourceData = new byte[totalResourceBytes];
					loadedBytes = 0;
					do
					{
						if(loadedBytes >= totalResourceBytes)
							break;
						// read may return fewer bytes than asked, so the loop goes on until the
						// buffer is full.
						int read = in.read(resourceData, loadedBytes, totalResourceBytes - loadedBytes);
						if(read > 0)
							loadedBytes += read;
					} while(true);
					in.close();
				}
			}
			catch(Throwable ignored) { }
		// Only ids below count - 1 have data; with count 3, ids 0 and 1 are valid. Each call
		// returns its own new copy.
		if(id + 1 >= resourceOffsets.length)
			return null;
		data = new byte[resourceOffsets[id + 1] - resourceOffsets[id]];
		System.arraycopy(resourceData, resourceOffsets[id], data, 0, resourceOffsets[id + 1] - resourceOffsets[id]);
		return data;
	}

	public static final Image createImage(int id)
	{
		// Other images are decoded straight from the shared pack buffer without copying. Font
		// images go through loadPngBytes so that their palette gets the current color.
		if(resourceData != null && id != 43 && id != 44)
			return Image.createImage(resourceData, resourceOffsets[id], resourceOffsets[id + 1] - resourceOffsets[id]);
		byte data[] = null;
		if(id == 43 || id == 44)
		{
			try
			{
				data = loadPngBytes(id);
			}
			catch(Exception ignored)
			{
			}
		} else
		{
			data = loadResource(id);
		}
		return Image.createImage(data, 0, data.length);
	}

	private static final void initGlyphs()
	{
		glyphWidths = new int[2][];
		glyphOffsets = new int[2][];
		fontFirstChar = new int[2];
		fontLastChar = new int[2];
		fontHeight = new int[2];
		for(int i = 0; i < 2; i++)
		{
			glyphWidths[i] = new int[256];
			glyphOffsets[i] = new int[256];
			// Resource 5 + i holds the first char, the last char and the height, then one width
			// byte per char. Offsets are running sums: with widths 3, 1 and 4, the glyphs start at
			// 0, 3 and 4 in the font strip. Chars outside the range keep width 0.
			byte data[] = loadResource(5 + i);
			fontFirstChar[i] = data[0] & 0xff;
			fontLastChar[i] = data[1] & 0xff;
			fontHeight[i] = data[2] & 0xff;
			int offset = 0;
			for(int c = fontFirstChar[i]; c <= fontLastChar[i]; c++)
			{
				glyphWidths[i][c] = data[3 + c - fontFirstChar[i]];
				glyphOffsets[i][c] = offset;
				offset += glyphWidths[i][c];
			}

		}

	}

	public static final void drawText(Graphics g, String s, int x, int y, int anchor, int font)
	{
		// Font numbers 2 and up fall back to font 0.
		if(font >= 2)
			font = 0;
		// Stored before getImage so the font image is found or built in this color.
		savedColor = g.getColor();
		if((anchor & Graphics.HCENTER) != 0)
			x -= textWidth(s, font) / 2;
		else
		if((anchor & Graphics.RIGHT) != 0)
			x -= textWidth(s, font);
		if((anchor & Graphics.VCENTER) != 0)
			y -= fontHeight[font] / 2;
		else
		if((anchor & Graphics.BOTTOM) != 0)
			y -= fontHeight[font];
		// The caller's clip is saved here and put back after the loop.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		Image image = getImage(43 + font);
		// Each glyph is drawn by clipping its strip out of the font image.
		for(int index = 0; index < s.length() && x < screenWidth; index++)
		{
			// Unknown chars (-1) and zero-width glyphs draw nothing and add no spacing.
			int glyph = specialCharIndex(s.charAt(index), font);
			if(glyph >= 0)
			{
				int width = glyphWidths[font][glyph];
				if(width != 0)
				{
					int offset = glyphOffsets[font][glyph];
					// Clips to the glyph's column, then intersects with the caller's clip so
					// glyphs stay inside it.
					g.setClip(x, 0, width, screenHeight);
					g.clipRect(clipX, clipY, clipWidth, clipHeight);
					// Shifting the strip left by the glyph's offset places that glyph at x.
					g.drawImage(image, x - offset, y, Graphics.TOP | Graphics.LEFT);
					x += width + charSpacing[font];
				}
			}
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public static final int textWidth(String s, int font)
	{
		if(font >= 2)
			font = 0;
		int width = 0;
		for(int index = 0; index < s.length(); index++)
			width += charWidth(s.charAt(index), font);

		// Spacing is counted for each gap between chars: widths 4, 5 and 3 with spacing 1 give 12
		// + 2 = 14.
		return width + charSpacing[font] * (s.length() - 1);
	}

	public static final int charWidth(char c, int font)
	{
		if(font >= 2)
			font = 0;
		int glyph = specialCharIndex(c, font);
		if(glyph < 0)
			return 0;
		else
			return glyphWidths[font][glyph];
	}

	// ASCII maps to itself; the listed extra characters map to glyphs 128 and up.
	public static final int specialCharIndex(int c, int font)
	{
		// The font argument does not change the result.
		if(c < 128)
			return c;
		int index;
		// Scans until the first entry not below c. For example, 233 is found at position 23 and
		// maps to glyph 151; chars that are not listed give -1.
		for(index = 0; index < specialChars.length && specialChars[index] < c; index++);
		if(index < specialChars.length && specialChars[index] == c)
			return 128 + index;
		else
			return -1;
	}

	// Builds an indexed-color PNG from raw image data and a 4-bit-per-channel ARGB palette.
	public static final byte[] buildPng(int width, int height, int bitDepth, byte rawData[], int rawDataOffset, int rawDataSize, 
		byte paletteData[], int paletteDataOffset, int paletteRanges[], int transparentIndex, int alpha)
		throws IOException
	{
		int numColors = 0;
		// A size of -1 means everything from rawDataOffset to the end of rawData. paletteRanges
		// holds (start, count) pairs, and numColors is the sum of the counts.
		if(rawDataSize == -1)
			rawDataSize = rawData.length - rawDataOffset;
		for(int i = 0; i != paletteRanges.length; i += 2)
			numColors += paletteRanges[i + 1];
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		DataOutputStream dataStream = new DataOutputStream(byteStream);
		// Called first to reset the register and throw away any earlier value. Each chunk is
		// written as length, type, data and a CRC over type and data, and the crcFinish after each
		// chunk resets the register for the next one.
		crcFinish();
		dataStream.write(pngSignature);
		dataStream.writeInt(13);
		dataStream.write(chunkIhdr);
		crcUpdate(chunkIhdr);
		dataStream.writeInt(width);
		crcUpdateInt(width);
		dataStream.writeInt(height);
		crcUpdateInt(height);
		dataStream.writeByte(bitDepth);
		crcUpdateByte(bitDepth);
		// Color type 3 is an indexed palette; compression, filter and interlace methods are 0.
		dataStream.writeByte(3);
		crcUpdateByte(3);
		dataStream.writeByte(0);
		crcUpdateByte(0);
		dataStream.writeByte(0);
		crcUpdateByte(0);
		dataStream.writeByte(0);
		crcUpdateByte(0);
		dataStream.writeInt(crcFinish());
		dataStream.writeInt(numColors * 3);
		dataStream.write(chunkPlte);
		crcUpdate(chunkPlte);
		for(int pi = 0; pi != paletteRanges.length; pi += 2)
		{
			for(int ci = paletteRanges[pi]; ci != paletteRanges[pi] + paletteRanges[pi + 1]; ci++)
			{
				int rgb = (paletteData[paletteDataOffset + ci * 2] & 0xff) << 8 | paletteData[paletteDataOffset + ci * 2 + 1] & 0xff;
				int r = rgb >> 8 & 0xf;
				int g = rgb >> 4 & 0xf;
				int b = rgb >> 0 & 0xf;
				// Repeating the nibble scales 0–15 to 0–255: 0xA becomes 0xAA.
				int R = r | r << 4;
				int G = g | g << 4;
				int B = b | b << 4;
				dataStream.writeByte((byte)R);
				crcUpdateByte((byte)R);
				dataStream.writeByte((byte)G);
				crcUpdateByte((byte)G);
				dataStream.writeByte((byte)B);
				crcUpdateByte((byte)B);
			}
		}
		dataStream.writeInt(crcFinish());
		if(transparentIndex >= 0 && alpha == 255)
		{
			dataStream.writeInt(1);
			dataStream.write(chunkTrns);
			crcUpdate(chunkTrns);
			dataStream.writeByte((byte)transparentIndex);
			crcUpdateByte((byte)transparentIndex);
			dataStream.writeInt(crcFinish());
		} else if(transparentIndex >= 0 && alpha != 255)
		{
			dataStream.writeInt(numColors);
			dataStream.write(chunkTrns);
			crcUpdate(chunkTrns);
			// Every entry gets alpha except transparentIndex, which gets 0.
			for(int ci = 0; ci != numColors; ci++)
			{
				if(ci != transparentIndex)
				{
					dataStream.write(alpha);
					crcUpdateByte((byte)alpha);
				} else
				{
					dataStream.write(0);
					crcUpdateByte((byte)0);
				}
			}

			dataStream.writeInt(crcFinish());
		} else if(transparentIndex == -2)
		{
			// Per-entry alpha taken from the palette's top nibble.
			dataStream.writeInt(numColors);
			dataStream.write(chunkTrns);
			crcUpdate(chunkTrns);
			for(int pi = 0; pi != paletteRanges.length; pi += 2)
			{
				for(int i = paletteRanges[pi]; i != paletteRanges[pi] + paletteRanges[pi + 1]; i++)
				{
					int rgb = (paletteData[paletteDataOffset + i * 2] & 0xff) << 8 | paletteData[paletteDataOffset + i * 2 + 1] & 0xff;
					// Each entry's top nibble becomes its alpha, scaled in the same way as the
					// color channels.
					int a = rgb >> 12 & 0xf;
					int A = a | a << 4;
					dataStream.writeByte((byte)A);
					crcUpdateByte((byte)A);
				}
			}

			dataStream.writeInt(crcFinish());
		}
		dataStream.writeInt(rawDataSize);
		dataStream.write(chunkIdat);
		crcUpdate(chunkIdat);
		// The bytes are copied into IDAT unchanged, so they must already be PNG's compressed
		// scanline data.
		dataStream.write(rawData, rawDataOffset, rawDataSize);
		crcUpdateRange(rawData, rawDataOffset, rawDataSize);
		dataStream.writeInt(crcFinish());
		dataStream.writeInt(0);
		dataStream.write(chunkIend);
		crcUpdate(chunkIend);
		dataStream.writeInt(crcFinish());
		dataStream.close();
		return byteStream.toByteArray();
	}

	// Replaces the placeholder palette entry (0xF000) with the current drawing color.
	private static final byte[] loadPatchedImage(int id)
	{
		byte bytes[] = loadResource(id);
		// Byte 3 is the palette count, and entries are 2-byte 4-bit ARGB from byte 4. The new
		// entry keeps alpha F and takes the top nibble of each color channel: 0x3366CC gives 0xF3
		// and 0x6C.
		for(int pi = 0; pi < (bytes[3] & 0xff); pi++)
			if(bytes[4 + pi * 2] == -16 && bytes[4 + pi * 2 + 1] == 0)
			{
				bytes[4 + pi * 2] = (byte)(240 | savedColor >> 20);
				bytes[4 + pi * 2 + 1] = (byte)(((savedColor & 0xf000) >> 8) + ((savedColor & 0xf0) >> 4));
			}

		return bytes;
	}

	public static final byte[] loadPngBytes(int id)
		throws IOException
	{
		byte bytes[];
		if(id == 43 || id == 44)
			bytes = loadPatchedImage(id);
		else
			bytes = loadResource(id);
		int matched;
		for(matched = 0; matched < bytes.length && matched < pngSignature.length && bytes[matched] == pngSignature[matched]; matched++);
		// Resources that already start with the signature are returned as they are.
		if(matched >= pngSignature.length)
		{
			return bytes;
		} else
		{
			// A raw record holds the bit depth, width, height and palette count, then the palette,
			// then the image data.
			byte bitDepth = bytes[0];
			int width = bytes[1] & 0xff;
			int height = bytes[2] & 0xff;
			int numPaletteEntries = bytes[3] & 0xff;
			// Width fits in one byte, so a record longer than expected means 256 is added. With 4
			// entries and a 10 by 10 size the limit is 4 + 8 + 100 + 10 = 122, and a longer record
			// is read as width 266.
			if(bytes.length > 4 + numPaletteEntries * 2 + width * height + 10)
				width += 256;
			if(id == 43 || id == 44)
				width = glyphOffsets[id - 43][fontLastChar[id - 43]] + glyphWidths[id - 43][fontLastChar[id - 43]];
			return buildPng(width, height, bitDepth, bytes, 4 + numPaletteEntries * 2, -1, bytes, 4, new int[] {
				0, numPaletteEntries
			}, -2, 255);
		}
	}

	public static final int crcFinish()
	{
		// Returns the complement and resets the register to all ones for the next chunk.
		int crc = ~crcValue;
		crcValue = 0xffffffff;
		return crc;
	}

	public static final void crcUpdateByte(int value)
	{
		// Table-driven right-shifting CRC step; the mask removes the sign bits that >> copies in.
		crcValue = crcTable[(crcValue ^ (byte)value) & 0xff] ^ crcValue >> 8 & 0xffffff;
	}

	public static final void crcUpdate(byte bytes[])
	{
		crcUpdateRange(bytes, 0, bytes.length);
	}

	public static final void crcUpdateRange(byte bytes[], int offset, int length)
	{
		for(int k = 0; k < length; k++)
			crcUpdateByte(bytes[k + offset]);

	}

	public static final void crcUpdateInt(int value)
	{
		// Bytes go in big-endian order, matching DataOutputStream.writeInt.
		crcUpdateByte((byte)(value >> 24));
		crcUpdateByte((byte)(value >> 16));
		crcUpdateByte((byte)(value >> 8));
		crcUpdateByte((byte)(value >> 0));
	}

	private static final Object createSound(byte data[], int type)
		throws Throwable
	{
		// Type 5 is passed on as 1, and any other type as 5.
		return new Sound(data, type != 5 ? 5 : 1);
	}

	public static final void playSound(int index)
	{
		playSoundIfEnabled(index, false);
	}

	public static final void playSoundIfEnabled(int index, boolean looping)
	{
		// Sounds play only while byte 1 of the settings record is 0.
		if(recordBuffer[1] == 0)
			playSoundNow(index, looping);
	}

	public static final void playSoundNow(int index, boolean looping)
	{
		byte bytes[] = null;
		// Sound index n is resource 70 + n; a missing resource plays nothing.
		if((bytes = loadResource(70 + index)) == null)
			return;
		try
		{
			// The current sound is stopped before a new one is created.
			stopCurrentSound();
			// Sounds 0–3 use type 3 and all others type 5.
			int type = index < 4 ? 3 : 5;
			try
			{
				currentSound = createSound(bytes, type);
			}
			catch(Throwable ignored)
			{
			}
			if(currentSound == null)
				return;
			// A loop count of 0 repeats the sound until stopped.
			((Sound)currentSound).play(looping ? 0 : 1);
			currentSoundId = index;
		}
		catch(Throwable ignored)
		{
			// A failure while playing leaves no sound marked as current.
			currentSoundId = -1;
		}
	}

	public static final void stopCurrentSound()
	{
		stopSound(currentSoundId);
	}

	public static final void stopSound(int id)
	{
		// Does nothing unless id is the sound currently playing, so a stale id cannot stop a newer
		// sound.
		if(id != currentSoundId || currentSound == null || currentSoundId < 0)
			return;
		try
		{
			((Sound)currentSound).stop();
		}
		catch(Throwable ignored)
		{
		}
		currentSound = null;
		currentSoundId = -1;
	}

	static 
	{
		crcValue = -1;
		// CRC-32 lookup table for the PNG chunk checksums.
		int taps[] = {0, 1, 2, 4, 5, 7, 8, 10, 11, 12, 16, 22, 23, 26};
		int poly = 0;
		// Each tap t sets bit 31 - t, which builds the bit-reversed polynomial that the
		// right-shifting table needs: tap 0 sets bit 31, tap 26 sets bit 5.
		for(int j = 0; j < taps.length; j++)
			poly |= 1 << 31 - taps[j];

		for(int k = 0; k < 256; k++)
		{
			int crc = k;
			for(int bit = 0; bit < 8; bit++)
			{
				// The mask clears the sign bit that >> copies in, so the shift acts like >>>.
				int shifted = crc >> 1 & 0x7fffffff;
				if((crc & 1) != 0)
					crc = poly ^ shifted;
				else
					crc = shifted;
			}

			crcTable[k] = crc;
		}

		currentSoundId = -1;
	}
}
