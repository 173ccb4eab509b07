/*
 * Loads a packed string table from a stream and wraps text into lines by measured width. The table
 * is a count, count+1 short offsets, a byte length and UTF-8 text. The offsets index characters of
 * the decoded text, not bytes, so string i is the slice between offsets i and i+1.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class StringTable {

    public int count;
    private static String punctuation = ".,;。，；？！?!、)]}>）'`”";
    private String[] strings;

    public StringTable(DataInputStream dataStream)
            throws IOException {

        count = dataStream.readUnsignedShort();
        // The extra offset closes the last string.
        short[] offsets = new short[count + 1];

        // 读取偏移数组
        for (int i = 0; i <= count; ++i) {
            offsets[i] = dataStream.readShort();
        }

        // 获取字符串缓冲区
        int length = dataStream.readInt();
        byte[] bytes = new byte[length];
        dataStream.readFully(bytes, 0, length);

        // 转码为UNICODE
        String allStrings = new String(bytes, 0, length, "UTF-8");

        // 获取字符串数组
        strings = new String[count];
        for (int i = 0; i < count; ++i) {
            strings[i] = allStrings.substring(offsets[i], offsets[i + 1]);
        }

        System.gc();
    }

    public final String getString(int index) {
        if (index < 0 || index >= count) {
            // An out-of-range index yields an empty string rather than an exception.
            return "";
        }
        return strings[index];
    }

    /**
     * Returns line lengths in characters, with the line count in element 0. Each line starts at
     * MAX_NUM_PER_LINE characters and grows while one more character still fits the width, so no
     * line but the last is shorter than MAX_NUM_PER_LINE. With MAX 10 and a width fitting 12
     * characters, 11 and 12 fit but 13 does not, so the line gets 12.
     */
    public static byte[] splitLines(String line, int width, int MAX_NUM_PER_LINE) {
        int length = line.length();
        int maxNumPerLine = MAX_NUM_PER_LINE;
        int lines = 0;
        int beginIndex = 0;


        byte[] lineLengths = new byte[line.length() / MAX_NUM_PER_LINE + 2];
        outter:
        while (true) {
            while (length > beginIndex + maxNumPerLine) {
                if (GameCanvas2.font.substringWidth(line, beginIndex, maxNumPerLine + 1) > width) {
                    // When the next character is punctuation it is pulled onto this line, even
                    // past the width, so no line starts with it.
                    if ((beginIndex + maxNumPerLine) < length && punctuation.indexOf(line.charAt(
                            beginIndex + maxNumPerLine)) >= 0) // 新的一行以标点开头，则向后延展                        
                    {
                        ++maxNumPerLine;
                    }

                    lineLengths[++lines] = (byte) maxNumPerLine;
                    beginIndex += maxNumPerLine;
                    maxNumPerLine = MAX_NUM_PER_LINE; // 重置每行字符数
                    continue outter;
                }
                ++maxNumPerLine; // 每行能容纳的字符数                 
            }

            // 剩下的字符处理成一行        
            if (length - beginIndex != 0) {
                // Only a non-empty remainder becomes a final line.
                lineLengths[++lines] = (byte) (length - beginIndex);
            }
            lineLengths[0] = (byte) lines;
            return lineLengths;
        }
    }
}
