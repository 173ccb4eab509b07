import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Build tool: packs the text files of a data directory into the game's resources at the root of
 * an output directory, in the formats that FrameReader and StringTable read. Run as
 * {@code java Pack.java src/main/data target/res}.
 */
public class Pack {

    static Path data;
    static Path out;

    /** Placeholder PNGs of art.txt and strips.txt by name: "r1", "g0", "b22", "logo2/bg.png". */
    static Map<String, byte[]> art = new HashMap<>();

    public static void main(String[] args) throws IOException {
        data = Paths.get(args[0]);
        out = Paths.get(args[1]);
        Files.createDirectories(out.resolve("logo2"));
        for (String[] f : table("art.txt")) {
            boolean cells = f[2].indexOf('x') > 0;
            String[] size = f[1].split("x");
            String[] cell = f[cells ? 2 : 1].split("x");
            art.put(f[0], png(num(size[0]), num(size[1]), num(cell[0]), num(cell[1]),
                    Arrays.copyOfRange(f, cells ? 3 : 2, f.length)));
            if (f[0].indexOf('/') > 0) {
                Files.write(out.resolve(f[0]), art.get(f[0]));
            }
        }

        List<String[]> scenes = new ArrayList<>();
        List<List<String>> scripts = sections("scenes.txt", scenes);
        List<byte[]> r = new ArrayList<>();
        r.add(strips());
        r.addAll(images("r", 1, 12));
        r.add(fans());
        r.add(screens(scenes, scripts));
        List<String> names = new ArrayList<>();
        for (String[] f : table("places.txt")) {
            names.add(f[3]);
        }
        r.add(strings(names));
        r.add(strings(Files.readAllLines(data.resolve("help.txt"))));
        r.add(strings(Files.readAllLines(data.resolve("hints.txt"))));
        List<String> fanText = new ArrayList<>();
        for (String[] f : table("fantext.txt")) {
            fanText.addAll(Arrays.asList(f[0], f[1], f[2], f.length > 3 ? f[3] : ""));
        }
        r.add(strings(fanText));
        r.add(strings(Files.readAllLines(data.resolve("items.txt"))));
        frames("r", r);
        frames("g", images("g", 0, 18));
        frames("b", images("b", 0, 32));
        frames("s", images("s", 0, 57));

        List<byte[]> d = new ArrayList<>();
        for (List<String> ending : sections("endings.txt", new ArrayList<>())) {
            d.add(strings(ending));
        }
        for (String[] f : table("partners.txt")) {
            Out o = new Out();
            o.writeByte((f.length - 7) / 2);
            for (int i = 7; i < f.length; i++) {
                o.writeByte(num(f[i]));
            }
            d.add(o.bytes());
        }
        for (List<String> script : scripts) {
            List<String> pages = new ArrayList<>();
            for (String page : script) {
                pages.add(page.substring(2));
            }
            d.add(strings(pages));
        }
        frames("d", d);

        // Silence: a MIDI file of one empty beat, and a WAV of 80 silent 8-bit samples.
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 96, (byte) 0xFF, 0x2F, 0};
        ByteBuffer wav = ByteBuffer.allocate(124).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(116).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(80);
        while (wav.hasRemaining()) {
            wav.put((byte) 0x80);
        }
        for (String name : "gj.mid a1 a2 a3 a5".split(" ")) {
            Files.write(out.resolve(name), midi);
        }
        for (String name : "a104 a110 a111 a112 a113 a114 a120 a121 a122 a123 a124".split(" ")) {
            Files.write(out.resolve(name), wav.array());
        }
    }

    /** Non-empty lines of a data file that are not '#' comments, split at whitespace. */
    static List<String[]> table(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve(file))) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                rows.add(line.trim().split("\\s+"));
            }
        }
        return rows;
    }

    /**
     * Lines of a data file grouped by "@" header lines; each header's words go to headers.
     * Blank lines and '#' comments are skipped.
     */
    static List<List<String>> sections(String file, List<String[]> headers) throws IOException {
        List<List<String>> groups = new ArrayList<>();
        for (String[] f : table(file)) {
            if (f[0].startsWith("@")) {
                headers.add(f);
                groups.add(new ArrayList<>());
            } else {
                groups.get(groups.size() - 1).add(String.join(" ", f));
            }
        }
        return groups;
    }

    static int num(String s) {
        return Integer.parseInt(s);
    }

    /** A data stream into a byte array. */
    static class Out extends DataOutputStream {
        Out() {
            super(new ByteArrayOutputStream());
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }

    /**
     * A PNG of w x h pixels in cells of cw x ch; cell k (row by row) is colour k mod n, each
     * channel darkened by 16 for every full round of the n colours.
     */
    static byte[] png(int w, int h, int cw, int ch, String[] colours) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int k = y / ch * (w / cw) + x / cw;
                int c = Integer.parseInt(colours[k % colours.length], 16);
                int dark = 16 * (k / colours.length);
                int rgb = 0;
                for (int shift = 0; shift < 24; shift += 8) {
                    rgb |= Math.max(0, (c >> shift & 255) - dark) << shift;
                }
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(image, "png", b);
        return b.toByteArray();
    }

    static List<byte[]> images(String prefix, int from, int to) {
        List<byte[]> list = new ArrayList<>();
        for (int i = from; i < to; i++) {
            list.add(art.get(prefix + i));
        }
        return list;
    }

    /**
     * /r frame 0 from strips.txt: the 8 heights, then 11 records per strip (x offset where the
     * frame ends, x on screen, slot state); frame k of a strip spans (k - 1) to k frame widths.
     * Also makes the strip images g0-g7, one cell per frame.
     */
    static byte[] strips() throws IOException {
        Out o = new Out();
        List<String[]> rows = table("strips.txt");
        for (String[] f : rows) {
            o.writeByte(num(f[0]));
        }
        for (int i = 0; i < rows.size(); i++) {
            String[] f = rows.get(i);
            int w = num(f[1]);
            for (int k = 0; k < 11; k++) {
                o.writeShort(k * w);
                o.writeByte(num(f[2]));
                o.writeByte(num(f[4 + k]));
            }
            art.put("g" + i, png(10 * w, num(f[0]), w, num(f[0]), new String[] {f[3]}));
        }
        return o.bytes();
    }

    /** /r frame 12 from fans.txt: 80 rows of 81 bytes, the value, then 1 per excluded fan. */
    static byte[] fans() throws IOException {
        byte[] table = new byte[80 * 81];
        List<String[]> rows = table("fans.txt");
        if (rows.size() != 80) {
            throw new IOException("fans.txt needs 80 rows");
        }
        for (String[] f : rows) {
            int row = (num(f[0]) - 1) * 81;
            table[row] = (byte) num(f[1]);
            for (int i = 2; i < f.length; i++) {
                table[row + num(f[i])] = 1;
            }
        }
        return table;
    }

    /**
     * /r frame 13: places (marker x, y, table colour), partners' scene table, clock offsets and
     * the scene table (first page, type and place per scene, a closing entry, a portrait a page).
     */
    static byte[] screens(List<String[]> scenes, List<List<String>> scripts) throws IOException {
        Out o = new Out();
        for (String[] f : table("places.txt")) {
            o.writeByte(num(f[0]));
            o.writeByte(num(f[1]));
            o.writeInt(Integer.parseInt(f[2], 16));
        }
        for (String[] f : table("partners.txt")) {
            for (int i = 0; i < 7; i++) {
                o.writeByte(num(f[i]));
            }
        }
        List<String[]> clock = table("clock.txt");
        for (int i = 0; i < 24; i++) {
            o.writeByte(num(clock.get(i % 12)[i / 12]));
        }
        o.writeByte(scenes.size());
        int pages = 0;
        for (List<String> script : scripts) {
            pages += script.size();
        }
        o.writeShort(pages);
        pages = 0;
        for (int i = 0; i < scenes.size(); i++) {
            String[] f = scenes.get(i);
            if (num(f[0].substring(1)) != i) {
                throw new IOException("scene " + i + " is numbered " + f[0]);
            }
            o.writeShort(pages);
            o.writeByte(num(f[1]));
            o.writeByte(num(f[2]));
            pages += scripts.get(i).size();
        }
        o.writeShort(pages);
        o.writeShort(-1);
        for (List<String> script : scripts) {
            for (String page : script) {
                o.writeByte(page.charAt(0) - '0');
            }
        }
        return o.bytes();
    }

    /**
     * String table: count, count + 1 offsets in characters, byte length, UTF-8 text.
     */
    static byte[] strings(List<String> list) throws IOException {
        Out o = new Out();
        o.writeShort(list.size());
        int chars = 0;
        o.writeShort(0);
        for (String s : list) {
            o.writeShort(chars += s.length());
        }
        byte[] text = String.join("", list).getBytes(StandardCharsets.UTF_8);
        o.writeInt(text.length);
        o.write(text);
        return o.bytes();
    }

    /**
     * Frame file: the offset count, offsets from the end of the header (one per frame and one
     * for the end), then the frames.
     */
    static void frames(String name, List<byte[]> frames) throws IOException {
        Out o = new Out();
        o.writeByte(frames.size() + 1);
        int at = 0;
        o.writeInt(0);
        for (byte[] f : frames) {
            o.writeInt(at += f.length);
        }
        for (byte[] f : frames) {
            o.write(f);
        }
        Files.write(out.resolve(name), o.bytes());
    }
}
