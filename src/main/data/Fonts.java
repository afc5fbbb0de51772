import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The bitmap fonts and the images that carry words, drawn after tables.py has run.
 *
 * Run from the project root after tables.py:  java src/main/data/Fonts.java
 *
 * 1. Fonts (ResourcePaths 39 and 40), read by GameCanvas.loadSmallFont / loadLargeFont and drawn by
 *    FontRenderer.drawGlyph: s32 count, then count glyphs of 12 rows (12-px font) or 16 rows (16-px font),
 *    each row two bytes, high byte first, bit 15 = leftmost pixel. Glyph k is the character at index k of
 *    the string literal in GameCanvas.smallGlyph / largeGlyph (the game looks glyphs up with indexOf).
 *    Both strings are read from GameCanvas.java, so the fonts follow the code.
 * 2. Label images: tables.py writes them as plain colour; this program writes the same pictures with their
 *    words (start-menu strip 52, battle command labels, menu header, soft keys ...), drawn in the same font.
 *
 * Check the result with:  java src/main/data/Fonts.java --show 12 攻击   (prints glyphs as ASCII art)
 */
public class Fonts {

    /**
     * WenQuanYi Zen Hei (Debian fonts-wqy-zenhei). Its "Sharp" face, in the same font file, carries the
     * hand-tuned 12 and 16 px bitmaps, which Java uses when antialiasing is off; the outline face is the
     * fallback (its unhinted outlines give ragged 12 px glyphs).
     */
    static final String FONT_NAME = pickFont("WenQuanYi Zen Hei Sharp", "WenQuanYi Zen Hei");

    /**
     * Java's Font falls back to another family when the named one is not installed, so the family
     * is compared with the name asked for. The first installed name wins. The error names the last
     * (outline) face.
     */
    static String pickFont(String... names) {
        for (String name : names) {
            if (new Font(name, Font.PLAIN, 12).getFamily().equals(name)) {
                return name;
            }
        }
        throw new IllegalStateException("font " + names[names.length - 1] + " not installed (fonts-wqy-zenhei)");
    }
    /**
     * Every path hangs off the working directory, so the program must be started from the project
     * root.
     */
    static final Path ROOT = Paths.get(System.getProperty("user.dir"));
    static final Path JAVA = ROOT.resolve("src/main/java/unnamed");
    static final Path RESOURCES = ROOT.resolve("src/main/resources");

    public static void main(String[] args) throws Exception {
        String canvas = new String(Files.readAllBytes(JAVA.resolve("GameCanvas.java")), StandardCharsets.UTF_8);
        List<String> paths = resourcePaths();
        // The glyph order comes from these literals: glyph k of each font file is character k of
        // its string.
        String small = methodLiteral(canvas, "smallGlyph");
        String large = methodLiteral(canvas, "largeGlyph");

        if (args.length >= 3 && args[0].equals("--show")) {
            int size = Integer.parseInt(args[1]);
            // Any size other than 12 reads the 16-px font. The second argument is bytes per glyph,
            // two per row: 12 rows give 24, 16 rows give 32.
            short[][] glyphs = readFont(paths.get(size == 12 ? 39 : 40), size == 12 ? 24 : 32);
            String chars = size == 12 ? small : large;
            for (int i = 0; i < args[2].length(); i++) {
                String c = args[2].substring(i, i + 1);
                // A character outside the set gives -1, so only its header line is printed. Taking
                // one char at a time means characters outside the BMP are never found.
                int k = chars.indexOf(c);
                System.out.println(c + " (glyph " + k + ")");
                if (k >= 0) {
                    System.out.print(ascii(glyphs[k]));
                }
            }
            return;
        }

        // The fonts are written before the read-back check at the end, which reads the files just
        // written.
        byte[] font12 = font(small, 12);
        byte[] font16 = font(large, 16);
        write(paths.get(39), font12);
        write(paths.get(40), font16);
        System.out.println("font: " + FONT_NAME);
        System.out.println(paths.get(39) + ": " + small.length() + " glyphs, " + font12.length + " bytes");
        System.out.println(paths.get(40) + ": " + large.length() + " glyphs, " + font16.length + " bytes");

        for (Map.Entry<Integer, String[]> label : labels(canvas).entrySet()) {
            int index = label.getKey();
            String path = paths.get(index);
            byte[] data = labelImage(path, label.getValue());
            write(path, data);
            System.out.println(path + ": " + String.join("/", label.getValue()) + ", " + data.length + " bytes");
        }

        // print a few glyphs of each font
        short[][] check12 = readFont(paths.get(39), 24);
        short[][] check16 = readFont(paths.get(40), 32);
        System.out.println("12-px 攻:");
        // The check assumes 攻 is in the small set and 龙 in the large one; otherwise indexOf gives
        // -1 and the array access throws.
        System.out.print(ascii(check12[small.indexOf("攻")]));
        System.out.println("16-px 龙:");
        System.out.print(ascii(check16[large.indexOf("龙")]));
    }

    // ---------------------------------------------------------------------------------------------
    // fonts

    /** The bitmap font file: s32 count, then per glyph `size` rows of 2 bytes. */
    static byte[] font(String chars, int size) throws IOException {
        Font font = new Font(FONT_NAME, Font.PLAIN, size);
        // one baseline for the whole set: the union of all glyph boxes is fitted into size x size
        int pad = size;
        int canvasSize = size * 3;
        boolean[][][] bitmaps = new boolean[chars.length()][][];
        // If no glyph sets a pixel, the bounds keep these start values and every row then falls
        // outside the canvas and is written as 0.
        int top = Integer.MAX_VALUE, bottom = -1, left = Integer.MAX_VALUE, right = -1;
        for (int k = 0; k < chars.length(); k++) {
            bitmaps[k] = render(font, chars.substring(k, k + 1), canvasSize, pad);
            for (int y = 0; y < canvasSize; y++) {
                for (int x = 0; x < canvasSize; x++) {
                    if (bitmaps[k][y][x]) {
                        top = Math.min(top, y);
                        bottom = Math.max(bottom, y);
                        left = Math.min(left, x);
                        right = Math.max(right, x);
                    }
                }
            }
        }
        // This centres the union box in size x size. When the union is larger than size, the
        // max(0, ...) pins its top or left edge and the overflow is cut off. Example, size 12:
        // union rows 14..23 (10 high) gives (12 - 10) / 2 = 1, so offY = 13 and there is one blank
        // row above.
        int offY = top - Math.max(0, (size - (bottom - top + 1)) / 2);
        int offX = left - Math.max(0, (size - (right - left + 1)) / 2);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(chars.length());
        for (int k = 0; k < chars.length(); k++) {
            for (int row = 0; row < size; row++) {
                int bits = 0;
                // A row is one short, so at most 16 columns are stored. In the 12-px font the low
                // 4 bits stay 0.
                for (int col = 0; col < size && col < 16; col++) {
                    int x = col + offX, y = row + offY;
                    if (y >= 0 && y < canvasSize && x >= 0 && x < canvasSize && bitmaps[k][y][x]) {
                        // Column 0 is bit 15 (0x8000); column 11 is 0x0010.
                        bits |= 0x8000 >>> col;
                    }
                }
                // writeShort writes the high byte first, which is the order readFont and ascii
                // expect.
                out.writeShort(bits);
            }
        }
        out.flush();
        return bytes.toByteArray();
    }

    /** One character, black on white, antialiasing off (a crisp 1-bit glyph). */
    static boolean[][] render(Font font, String c, int canvasSize, int pad) {
        BufferedImage image = new BufferedImage(canvasSize, canvasSize, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, canvasSize, canvasSize);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        g.setFont(font);
        g.setColor(Color.BLACK);
        // drawString takes the baseline, so adding the ascent puts the top of the line at pad.
        g.drawString(c, pad, pad + g.getFontMetrics().getAscent());
        g.dispose();
        boolean[][] bits = new boolean[canvasSize][canvasSize];
        for (int y = 0; y < canvasSize; y++) {
            for (int x = 0; x < canvasSize; x++) {
                // The glyph is black on white, so a pixel counts as ink when its low (blue) byte
                // is under 128.
                bits[y][x] = (image.getRGB(x, y) & 0xFF) < 128;
            }
        }
        return bits;
    }

    static short[][] readFont(String path, int glyphBytes) throws IOException {
        byte[] data = Files.readAllBytes(resource(path));
        // The big-endian count written by DataOutputStream.writeInt.
        int count = ((data[0] & 255) << 24) | ((data[1] & 255) << 16) | ((data[2] & 255) << 8) | (data[3] & 255);
        short[][] glyphs = new short[count][glyphBytes];
        for (int k = 0; k < count; k++) {
            for (int i = 0; i < glyphBytes; i++) {
                glyphs[k][i] = data[4 + k * glyphBytes + i]; // as loadSmallFont: readByte into a short
            }
        }
        return glyphs;
    }

    /** The glyph as FontRenderer.drawGlyph draws it. */
    static String ascii(short[] glyph) {
        StringBuilder s = new StringBuilder();
        // Each row is two bytes, high byte first, so there are glyph.length / 2 rows.
        for (int row = 0; row < glyph.length / 2; row++) {
            int bits = ((glyph[row * 2] & 0xFF) << 8) | (glyph[row * 2 + 1] & 0xFF);
            for (int col = 0; col < 16; col++) {
                s.append((bits & (0x8000 >>> col)) != 0 ? '#' : '.');
            }
            s.append('\n');
        }
        return s.toString();
    }

    // ---------------------------------------------------------------------------------------------
    // label images

    /** Image index -> words. Strip 52 holds one 91x16 tile per start-menu item (mainMenuItems order). */
    static Map<Integer, String[]> labels(String canvas) {
        // Insertion order is the write and print order. Putting the same index twice keeps only
        // the later words.
        Map<Integer, String[]> labels = new LinkedHashMap<>();
        // Strip 52 takes its words from GameCanvas, so a change to the menu text follows
        // automatically.
        labels.put(52, stringArray(canvas, "mainMenuItems"));
        // battle command labels GameData.commandImages[wheel index]; the wheel index is the
        // BattleScreen.executeCommand case (0 秒杀, 1 攻击, 2 道具, 3 逃跑, 4 法宝, 5 捕捉, 6 宠物)
        String[] commands = {"秒杀", "攻击", "道具", "逃跑", "法宝", "捕捉", "宠物"};
        // This array runs parallel to commands and must have the same length.
        int[] commandImages = {13, 16, 17, 18, 19, 24, 28};
        for (int i = 0; i < commands.length; i++) {
            labels.put(commandImages[i], new String[] {commands[i]});
        }
        // dialog portraits 43..48 (script op 5 portrait 1..6; fighters' portrait field 45..48)
        String[] portraits = {"李辞云", "村长", "萝卜兔", "金钱豹", "飞速狼", "霸王龙"};
        for (int i = 0; i < portraits.length; i++) {
            labels.put(43 + i, new String[] {portraits[i]});
        }
        labels.put(34, new String[] {"李辞云"});    // start-menu background: the hero's name as a title
        labels.put(35, new String[] {"菜单"});      // header of the game menu and the system menu
        labels.put(41, new String[] {"游戏结束"});  // game over / ending picture
        labels.put(62, new String[] {"载入中"});    // loading screen
        labels.put(75, new String[] {"更多游戏"});  // advert picture
        labels.put(79, new String[] {"进入"});      // more games: left soft key opens the site
        labels.put(76, new String[] {"返回"});      // more games: right soft key goes back
        labels.put(77, new String[] {"进入"});      // exit advert: left soft key opens the site
        labels.put(64, new String[] {"退出"});      // exit advert: right soft key quits
        return labels;
    }

    /** Redraws the plain picture tables.py wrote, with the words centred on it (one row each). */
    static byte[] labelImage(String path, String[] words) throws IOException {
        BufferedImage plain = readDat(path);
        int w = plain.getWidth(), h = plain.getHeight();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.drawImage(plain, 0, 0, null);
        // Each word gets an equal band, and integer division leaves any leftover rows at the
        // bottom. An empty word list divides by zero. Example: 91x16 tiles give rowHeight 16 and
        // font size 14.
        int rowHeight = h / words.length;
        // The band colour is sampled at the image centre. Weights 3:6:1 over 10 give a 0..255
        // luminance: white gives 255 and the dark ink, black gives 0 and the light ink.
        int background = plain.getRGB(w / 2, h / 2) & 0xFFFFFF;
        int luminance = ((background >> 16) * 3 + ((background >> 8) & 255) * 6 + (background & 255)) / 10;
        Color ink = luminance > 128 ? new Color(0x3A2A10) : new Color(0xF8F0D8);
        int size = Math.min(16, rowHeight - 2);
        Font font = new Font(FONT_NAME, Font.PLAIN, size);
        g.setFont(font);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        FontMetrics metrics = g.getFontMetrics();
        for (int i = 0; i < words.length; i++) {
            int x = (w - metrics.stringWidth(words[i])) / 2;
            // The baseline is chosen so a box size pixels high is centred in the band. Half of any
            // extra ascent over size is taken off, and then the text is raised one more pixel.
            int y = i * rowHeight + (rowHeight - size) / 2 + metrics.getAscent() - (metrics.getAscent() - size) / 2 - 1;
            g.setColor(ink);
            g.drawString(words[i], x, y);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        byte[] file = png.toByteArray();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(file.length - 8);    // the .dat image: s32 length, the PNG without its 8-byte signature
        out.write(file, 8, file.length - 8);
        out.flush();
        return bytes.toByteArray();
    }

    static BufferedImage readDat(String path) throws IOException {
        byte[] data = Files.readAllBytes(resource(path));
        if (data.length < 4) {
            throw new IOException(path + ": too short; run tables.py first");
        }
        // This reverses labelImage: the 8-byte PNG signature is put back, and every byte after the
        // 4-byte length is used without checking that length.
        byte[] file = new byte[data.length - 4 + 8];
        byte[] signature = {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};
        System.arraycopy(signature, 0, file, 0, 8);
        System.arraycopy(data, 4, file, 8, data.length - 4);
        return ImageIO.read(new java.io.ByteArrayInputStream(file));
    }

    // ---------------------------------------------------------------------------------------------
    // reading the Java sources

    static List<String> resourcePaths() throws IOException {
        String source = new String(Files.readAllBytes(JAVA.resolve("ResourcePaths.java")), StandardCharsets.UTF_8);
        // Each entry is a literal at the start of a line, then an optional comma, then "// n". The
        // n must count 0, 1, 2... with no gap, so paths.get(n) is entry n; anything else throws.
        Matcher m = Pattern.compile("^\\s*\"([^\"]*)\",?\\s*//\\s*(\\d+)", Pattern.MULTILINE).matcher(source);
        List<String> paths = new ArrayList<>();
        while (m.find()) {
            if (Integer.parseInt(m.group(2)) != paths.size()) {
                throw new IOException("unexpected ResourcePaths.java layout at " + m.group(2));
            }
            paths.add(m.group(1));
        }
        return paths;
    }

    /** The first string literal after "name(" in the method of that name. */
    static String methodLiteral(String source, String method) throws IOException {
        // This takes the method whose parameter list starts with String, then the first literal in
        // its body. [^)]* means the parameter list must hold no ')'.
        Matcher m = Pattern.compile("\\b" + method + "\\s*\\(\\s*String[^)]*\\)\\s*\\{[^\"]*\"((?:[^\"\\\\]|\\\\.)*)\"")
                .matcher(source);
        if (!m.find()) {
            throw new IOException("no literal in " + method);
        }
        return unescape(m.group(1));
    }

    /** The literals of  name = new String[]{"..", ".."}. */
    static String[] stringArray(String source, String name) {
        // The array body ends at the first '}', so a literal containing '}' would cut the list
        // short.
        Matcher m = Pattern.compile("\\b" + name + "\\s*=\\s*new String\\[\\]\\s*\\{([^}]*)\\}").matcher(source);
        if (!m.find()) {
            throw new IllegalStateException("no array " + name);
        }
        Matcher literal = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(m.group(1));
        List<String> items = new ArrayList<>();
        while (literal.find()) {
            items.add(unescape(literal.group(1)));
        }
        return items.toArray(new String[0]);
    }

    static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                if (n == 'u') {
                    while (s.charAt(i) == 'u') {
                        i++;
                    }
                    out.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    // Together with the loop's i++ this steps past the four hex digits. Fewer than
                    // four left throws.
                    i += 3;
                } else {
                    out.append(n == 'n' ? '\n' : n == 't' ? '\t' : n);
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    static Path resource(String path) {
        // ResourcePaths entries start with '/'. The first character is dropped so the path
        // resolves under RESOURCES.
        return RESOURCES.resolve(path.substring(1));
    }

    static void write(String path, byte[] data) throws IOException {
        File file = resource(path).toFile();
        // Creates missing folders. The file is overwritten.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
