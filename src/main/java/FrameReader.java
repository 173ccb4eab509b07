/*
 * Reads a frame resource laid out as a one-byte frame count, one int offset per frame, then the
 * frame data. Frames before startIndex are read into memory once and decoded on demand by
 * getImage, through a small least-recently-used cache when cacheSize is above zero. Frames from
 * startIndex on are decoded in order straight from the open stream by readNextImage. seekFrame
 * reopens the resource at any frame, and currentIndex must stay in step with the stream position,
 * because readNextImage sizes each read from it.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * 帧资源读取器，按需加载图像帧，并可缓存
 */
public class FrameReader {

    // header
    private char resourceChar;
    private int frameTotal = 0;
    private int startIndex = 0;
    /**
     * Raw bytes of the frames before startIndex, covering data offsets 0 up to
     * offsets[startIndex]; createRawImage decodes slices of this array.
     */
    private byte[] pixelData;

    // frame storage
    private int[] offsets;

    // current state
    public Image image;
    private DataInputStream stream; // input stream for framer direct reading 
    /**
     * Frame whose bytes the stream will deliver next.
     */
    private int currentIndex;

    // cache
    private short cacheSize = 0;
    private Image[] cache;
    /**
     * Frame index held by each slot, or -1 while the slot is empty.
     */
    private short[] cacheKeys;
    /**
     * Recency rank of each slot, kept as a permutation of 0..cacheSize-1; the slot ranked 0 is
     * evicted next.
     */
    private short[] cacheAge;

    public FrameReader(char resName, int startIndex, int cacheSize)
            throws IOException {
        this.resourceChar = resName;
        this.startIndex = startIndex;
        this.cacheSize = (short) cacheSize;

        // "".getClass() is String's class, used only to reach getResourceAsStream with an absolute
        // path built from the resource char.
        stream = new DataInputStream(
                "".getClass().getResourceAsStream("/" + resName));
        readHeader();

    }

    private void readHeader()
            throws IOException {
        currentIndex = 0;
        frameTotal = stream.readUnsignedByte(); // 获取帧数

        // Offsets are counted from the start of the frame data, and a frame's length is the next
        // offset minus its own, so reading frame i needs entry i+1.
        offsets = new int[frameTotal];
        for (int i = 0; i < frameTotal; i++) {
            offsets[i] = stream.readInt(); // 读取各帧的偏移值
        }

        // 只有在 startIndex > 0 时才读入图形数据
        if (startIndex <= 0) {
            return;
        }

        // 读取 startIndex 之前各帧的全部数据
        pixelData = new byte[offsets[startIndex]];
        // After the header and this read, the stream sits exactly at frame startIndex, which is
        // why currentIndex is set to startIndex below.
        stream.readFully(pixelData);

        // create cache
        if (cacheSize > 0) {
            cache = new Image[cacheSize];
            cacheKeys = new short[cacheSize];
            cacheAge = new short[cacheSize];
            image = null;

            for (short slotIndex = 0; slotIndex < cacheSize; slotIndex++) {
                cacheKeys[slotIndex] = -1;
                // Distinct starting ranks make slot 0 the first eviction victim.
                cacheAge[slotIndex] = slotIndex;
                cache[slotIndex] = null;
            }
        }
        // 设置基帧
        currentIndex = this.startIndex;

    }

    public final DataInputStream seekFrame(int startFrame)
            throws IOException {
        closeStream();
        stream = new DataInputStream(
                "".getClass().getResourceAsStream("/" + resourceChar));
        // The header takes 4 bytes per offset plus the count byte; 5 frames give 21 bytes, so
        // adding offsets[startFrame] lands on that frame's first byte.
        stream.skipBytes((frameTotal << 2) + 1
                + offsets[startFrame]);
        currentIndex = startFrame;
        return stream;
    }

    public final void closeStream() {
        try {
            stream.close();
        } catch (Exception e) {
        }
        stream = null;
    }

    /**
     * Moves the index past one frame without reading it, so the caller must consume exactly that
     * frame's bytes from the returned stream to keep index and position aligned.
     */
    public final DataInputStream advance() {
        currentIndex++; // 设置内部游标加一
        return stream; // 返回目前的输入流
    }

    public final Image readNextImage() {
        try {
            // The length is the gap between consecutive offsets; offsets 120 and 300 give a
            // 180-byte frame. The index moves only after a successful decode.
            byte[] array = new byte[
                    offsets[currentIndex + 1] - offsets[currentIndex]];
            stream.readFully(array);
            Image frame = Image.createImage(array, 0, array.length);
            currentIndex++;
            return frame;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public final Image getImage(int frameIndex) {
        short emptySlotIndex = 0;
        short slotIndex = 0;
        short earliestValue = 0;

        image = null;
        if (cacheSize > 0) {
            // check cache
            for (slotIndex = 0; slotIndex < cacheSize; slotIndex++) {
                // Hit test; on a miss the loop leaves slotIndex equal to cacheSize.
                if (cacheKeys[slotIndex] == frameIndex) {
                    break;
                }
            }

            // missed, create and load a new one
            if (slotIndex >= cacheSize) {
                emptySlotIndex = 0;
                for (slotIndex = 0; slotIndex
                        < cacheSize; slotIndex++) { // replace the least recently used one
                    // On a miss, the least recently used slot, ranked 0, is overwritten.
                    if (cacheAge[slotIndex] == 0) {
                        emptySlotIndex = slotIndex;
                        break;
                    }
                }

                cache[emptySlotIndex] = createRawImage(frameIndex);
                cacheKeys[emptySlotIndex] = (short) frameIndex;
                slotIndex = emptySlotIndex;
            }

            // update slot statistics
            earliestValue = cacheAge[slotIndex];
            // The used slot jumps to cacheSize, and every rank above its old rank drops by one, so
            // it ends at cacheSize-1 and all ranks stay distinct; ranks [0,1,2] become [2,0,1]
            // after slot 0 is used.
            cacheAge[slotIndex] = cacheSize; // max age (used latest)
            for (short counter = 0; counter < cacheSize; counter++) {
                if (cacheAge[counter] > earliestValue) {
                    cacheAge[counter]--;
                }
            }

            image = cache[slotIndex];
        } else {
            // Without a cache, every call decodes a fresh image.
            image = createRawImage(frameIndex);
        }

        return image;
    }

    // 无缓存
    private Image createRawImage(int frameIndex) {
        Image rawImage = null;
        try {
            int offset = offsets[frameIndex];
            int length = offsets[frameIndex + 1] - offsets[frameIndex];
            // A zero-length gap marks an empty frame and returns null; a decoding failure,
            // including a slice beyond pixelData, also yields null.
            if (length == 0) {
                return null;
            }
            rawImage = Image.createImage(pixelData, offset, length);
        } catch (Exception err) {
        }
        return rawImage;
    }

    public FrameReader() {
    }

    /**
     * The cast to T is erased, so any Throwable, checked or not, is thrown unchanged while the
     * compiler sees only a RuntimeException return value.
     */
    private static <T extends Throwable> RuntimeException rethrow(
            Throwable error) throws T {
        throw (T) error;
    }
}
