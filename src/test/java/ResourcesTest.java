import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The packed resources read back as GameCanvas.loadResources, loadSprites and GameScreen read
 * them: /r frame by frame, each reader ending at its frame's end; every image the code asks for
 * decodes; every scene the code can reach has its script.
 */
public class ResourcesTest {

    static int sceneCount;
    static byte[] partners = new byte[42];
    static short[] pageOffsets;
    static byte[] types;
    static byte[] places;

    /** Images decode only on a started phone. */
    @BeforeClass
    public static void start() throws Exception {
        Phone.start(-7);
    }

    /** Fails unless in stands at the end of the given frame of the frame file name. */
    private static void end(String name, DataInputStream in, int frame) throws Exception {
        DataInputStream file = new DataInputStream("".getClass().getResourceAsStream("/" + name));
        int[] offsets = new int[file.readUnsignedByte()];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = file.readInt();
        }
        assertEquals(name + " frame " + frame, offsets[offsets.length - 1] - offsets[frame + 1], in.available());
    }

    /** The scene tables of /r frame 13, read as loadResources reads them. */
    private static void screens(DataInputStream in) throws Exception {
        in.skipBytes(16 * 6);
        in.readFully(partners);
        in.skipBytes(24);
        sceneCount = in.readByte();
        pageOffsets = new short[sceneCount + 1];
        types = new byte[sceneCount + 1];
        places = new byte[sceneCount + 1];
        in.skipBytes(2);
        for (int i = 0; i <= sceneCount; i++) {
            pageOffsets[i] = in.readShort();
            types[i] = in.readByte();
            places[i] = in.readByte();
        }
        for (int i = 0; i < pageOffsets[sceneCount]; i++) {
            int face = in.readByte();
            assertTrue(face >= 0 && face <= 8);
        }
    }

    @Test
    public void rReadsFrameByFrame() throws Exception {
        FrameReader t = new FrameReader('r', 0, 0);
        DataInputStream in = t.advance();
        in.skipBytes(8);
        short[] offsets = new short[88];
        byte[] states = new byte[88];
        for (int i = 0; i < 88; i++) {
            offsets[i] = in.readShort();
            in.readByte();
            states[i] = in.readByte();
        }
        end("r", in, 0);
        // Each strip: frame 0 never picked, every slot state 0-5 tags a frame of some width.
        for (int i = 0; i < 88; i += 11) {
            assertTrue(states[i] < 0 || states[i] > 5);
            for (int state = 0; state <= 5; state++) {
                int k = 1;
                while (k < 11 && states[i + k] != state) {
                    k++;
                }
                assertTrue(k < 11 && offsets[i + k] > offsets[i + k - 1]);
            }
        }
        for (int i = 1; i <= 11; i++) {
            assertNotNull(t.readNextImage());
            end("r", in, i);
        }
        CardLogic.load(t.advance());
        end("r", in, 12);
        screens(t.advance());
        end("r", in, 13);
        int[] counts = {16, 0, 12, 320, 7};
        StringTable[] tables = new StringTable[5];
        for (int i = 0; i < 5; i++) {
            tables[i] = new StringTable(t.advance());
            assertTrue(tables[i].count > 0 && (counts[i] == 0 || tables[i].count == counts[i]));
            end("r", in, 14 + i);
        }
        assertEquals(-1, in.read());
        for (int i = 0; i < 80; i++) {
            assertTrue(CardLogic.fanTable[i * 81] > 0);
            // Deal patterns: fans 1-38 only, at most 13 tiles, at most four of a tile.
            String deal = tables[3].getString(i * 4 + 3);
            assertEquals(i < 38, deal.length() > 0);
            assertTrue(deal.length() <= 13);
            for (int k = 0; k < deal.length(); k++) {
                int tile = deal.charAt(k) - 64;
                int rank = tile & 15;
                assertTrue(tile >> 4 < 3 ? rank > 0 && rank < 10 : tile >> 4 == 3 && rank > 0 && rank < 8);
                assertTrue(deal.length() - deal.replace(deal.substring(k, k + 1), "").length() <= 4);
            }
        }
        // Texts fit: place names, help lines and hints in one line, item texts under the list.
        for (int i = 0; i < 16; i++) {
            assertTrue(tables[0].getString(i).length() <= 5);
        }
        for (int i = 0; i < tables[1].count; i++) {
            assertTrue(GameCanvas2.font.stringWidth(tables[1].getString(i)) <= 220);
        }
        for (int i = 0; i < 12; i++) {
            assertTrue(GameCanvas2.font.stringWidth(tables[2].getString(i)) <= 228);
        }
        for (int i = 0; i < 7; i++) {
            assertTrue(StringTable.splitLines(tables[4].getString(i), 224, 8)[0] <= 5);
        }
    }

    /** A stream may hand over fewer bytes than asked for, as a phone's resource streams do. */
    @Test
    public void aTableReadsInFullFromAStreamThatHandsOverFewBytesAtATime() throws Exception {
        StringTable whole = new StringTable(new FrameReader('r', 0, 0).seekFrame(17));
        StringTable table = new StringTable(new DataInputStream(new FilterInputStream(new FrameReader('r', 0, 0).seekFrame(17)) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 64));
            }
        }));
        for (int i = 0; i < whole.count; i++) {
            assertEquals(whole.getString(i), table.getString(i));
        }
    }

    @Test
    public void everyImageTheCodeAsksForDecodes() throws Exception {
        // /g strips 0-7 are as wide and as tall as /r frame 0 says.
        DataInputStream in = new FrameReader('r', 0, 0).seekFrame(0);
        byte[] heights = new byte[8];
        in.readFully(heights);
        FrameReader g = new FrameReader('g', 18, 3);
        for (int i = 0; i < 8; i++) {
            in.skipBytes(40);
            assertEquals(heights[i], g.getImage(i).getHeight());
            assertEquals(in.readShort(), g.image.getWidth());
            in.skipBytes(2);
        }
        for (int i = 8; i < 18; i++) {
            assertEquals(120, g.getImage(i).getWidth());
        }
        FrameReader b = new FrameReader('b', 32, 3);
        for (int i = 0; i < 32; i++) {
            assertNotNull(b.getImage(i));
        }
        FrameReader s = new FrameReader('s', 57, 9);
        for (int i = 0; i < 57; i++) {
            assertNotNull(s.getImage(i));
        }
    }

    @Test
    public void everySceneTheCodeReachesHasItsScript() throws Exception {
        screens(new FrameReader('r', 0, 0).seekFrame(13));
        FrameReader d = new FrameReader('d', 0, 0);
        // Endings: lines of one screen width; frame 1 has a line per partner.
        for (int i = 0; i < 3; i++) {
            StringTable lines = new StringTable(d.seekFrame(i));
            assertTrue(i == 1 ? lines.count == 6 : lines.count > 0);
            for (int k = 0; k < lines.count; k++) {
                assertTrue(GameCanvas2.font.stringWidth(lines.getString(k)) <= 240);
            }
        }
        // Partners' rounds (2-4, each with a fan value or a fan number) and scene ids.
        for (int p = 0; p < 6; p++) {
            DataInputStream in = d.seekFrame(3 + p);
            int rounds = in.readByte();
            assertTrue(rounds >= 2 && rounds <= 4);
            for (int i = 0; i < rounds; i++) {
                int fan = in.readUnsignedByte();
                int number = in.readByte();
                assertTrue(fan > 0 || number > 0 && number <= 80);
            }
            assertEquals(1, types[partners[p * 7 + 3]]);
            assertEquals(4, types[partners[p * 7 + 4]]);
            assertTrue(partners[p * 7] > 18 && partners[p * 7] < sceneCount);
        }
        assertEquals(9, partners[3]);
        // From 35 on, a place's scenes come three in a row.
        for (int i = 35; i < sceneCount; i++) {
            if (places[i] >= 0) {
                assertEquals(places[i], places[i + 1]);
                assertEquals(places[i], places[i + 2]);
                i += 2;
            }
        }
        for (int i = 0; i < sceneCount; i++) {
            StringTable script = new StringTable(d.seekFrame(9 + i));
            assertEquals("scene " + i, pageOffsets[i + 1] - pageOffsets[i], script.count);
            for (int k = 0; k < script.count; k++) {
                assertTrue(StringTable.splitLines(script.getString(k), 220, 6)[0] <= 2);
            }
        }
    }
}
