/*
 * Draws placeholder art with Java2D and writes it into the files the game loads. main loads the
 * font first, because every text drawing uses it, then writes the logo and three packs. pics makes
 * card faces, card backs, suit marks, opponent faces, notes and backgrounds; parts makes white
 * figure pieces; sounds has sox make short silent clips. Each map is a LinkedHashMap, so pack
 * writes the header and then the data in the same order, and each offset points at its own entry's
 * bytes.
 */
import javax.imageio.ImageIO;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Makes the game's placeholder art and packs: logo.png, PICS.bin, IMG.bin and SNDS.bin in
 * src/main/assets. Run from the project's root: java tools/MakeAssets.java (sox makes the silent
 * sounds). A pack is a big-endian int count, then per entry its name (writeUTF), offset and
 * length, then the entries' bytes.
 */
public class MakeAssets {
    /**
     * The path is relative, so the program must run from the project's root.
     */
    static final File OUT = new File("src/main/assets");
    /**
     * Set once in main before any drawing; text derives every size from it, so drawing before main
     * has loaded it fails.
     */
    static Font font;

    public static void main(String[] args) throws Exception {
        font = Font.createFont(Font.TRUETYPE_FONT, new File("src/main/assets/impact.ttf"));
        Files.write(new File(OUT, "logo.png").toPath(), png(logo()));
        pack("PICS.bin", pics());
        pack("IMG.bin", parts());
        pack("SNDS.bin", sounds());
    }

    static void pack(String name, Map<String, byte[]> entries) throws IOException {
        // Header size: 4 bytes for the count, then for each entry writeUTF's 2-byte length plus
        // the name's bytes, plus 8 for offset and length. A lone "0.png" gives 4 + 2 + 5 + 8 = 19,
        // so its data starts at 19. The byte count matches writeUTF only while names have no NUL
        // or characters outside the Basic Multilingual Plane.
        int offset = 4;
        for (String n : entries.keySet()) offset += 2 + n.getBytes("UTF-8").length + 8;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(OUT, name)))) {
            out.writeInt(entries.size());
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                out.writeUTF(e.getKey());
                out.writeInt(offset);
                out.writeInt(e.getValue().length);
                // Offsets are absolute file positions, growing by each entry's length in the same
                // order as the data loop below.
                offset += e.getValue().length;
            }
            for (byte[] b : entries.values()) out.write(b);
        }
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bo);
        return bo.toByteArray();
    }

    static byte[] jpg(BufferedImage img) throws IOException {
        // JPEG has no alpha, so the image is first drawn onto an RGB copy; because that copy
        // starts black, transparent pixels come out black.
        BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        rgb.createGraphics().drawImage(img, 0, 0, null);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(rgb, "jpg", bo);
        return bo.toByteArray();
    }

    static BufferedImage image(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    static Graphics2D g(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        return g;
    }

    static void text(Graphics2D g, String s, float size, Color c, int cx, int cy) {
        g.setFont(font.deriveFont(size));
        FontMetrics fm = g.getFontMetrics();
        g.setColor(c);
        // Centres the text on cx by its measured width; the baseline sits (ascent − descent) / 2
        // below cy, so an ascent of 30 and a descent of 6 put it at cy + 12.
        g.drawString(s, cx - fm.stringWidth(s) / 2, cy + (fm.getAscent() - fm.getDescent()) / 2);
    }

    /** A solid colour with a word on it. */
    static BufferedImage plate(int w, int h, int rgb, String word, int word_rgb) {
        BufferedImage img = image(w, h);
        Graphics2D g = g(img);
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        // The word's size is a sixth of the height, so the 480-pixel logo gets 80; a null word
        // leaves a plain plate.
        if (word != null) text(g, word, h / 6f, new Color(word_rgb), w / 2, h / 2);
        return img;
    }

    static BufferedImage logo() {
        return plate(800, 480, 0x1B4D2A, "ДУРАК", 0xFFE080);
    }

    static final String[] RANKS = {"2", "3", "4", "5", "6", "7", "8", "9", "10", "В", "Д", "К", "Т"};
    static final String[] SUITS = {"♦", "♥", "♣", "♠"};
    static final int[] SUIT_BG = {0xFFD9A0, 0xFFB0B8, 0xB8E8B0, 0xB8C8FF};
    static final int[] SUIT_FG = {0xB04000, 0xC00020, 0x105010, 0x101060};
    static final int[] OPP = {0xD2691E, 0x6B8E23, 0x2E8B57, 0x1E3A8A, 0xB0C4DE, 0x505050, 0x8B0000, 0x000000, 0xDAA520};
    static final String[] OPP_LETTER = {"Б", "Г", "С", "М", "А", "З", "Т", "С", "Х"};
    static final int[] MONEY = {10, 50, 100, 200, 500, 1000, 2000, 5000};
    static final int[] MONEY_RGB = {0xC8A060, 0xA0C0E0, 0xB09070, 0x90D090, 0xC090D0, 0x70B0B0, 0x7090E0, 0xE09060};
    static final int[] FON_RGB = {0xC8B090, 0xA8C890, 0x90B8C8, 0x9098B0, 0xD0D8E0, 0x807870, 0x604848, 0x303040, 0xB0A070};

    static BufferedImage card(int c) {
        BufferedImage img = image(120, 180);
        Graphics2D g = g(img);
        // c / 13 picks the suit and c % 13 the rank, so card 18 is the hearts 7.
        g.setColor(new Color(SUIT_BG[c / 13]));
        g.fill(new RoundRectangle2D.Float(0, 0, 120, 180, 14, 14));
        g.setColor(Color.BLACK);
        g.setStroke(new BasicStroke(3));
        // The outline is inset by half its 3-pixel stroke, so the edge is not clipped.
        g.draw(new RoundRectangle2D.Float(1.5f, 1.5f, 117, 177, 14, 14));
        Color fg = new Color(SUIT_FG[c / 13]);
        text(g, RANKS[c % 13], 44, fg, 32, 30);
        text(g, SUITS[c / 13], 28, fg, 32, 66);
        text(g, SUITS[c / 13], 80, fg, 70, 120);
        return img;
    }

    static BufferedImage back(int w, int h, int rgb) {
        BufferedImage img = image(w, h);
        Graphics2D g = g(img);
        g.setColor(new Color(rgb));
        // Corners are rounded by an eighth of the width, and the white frame is inset by w / 20.
        g.fill(new RoundRectangle2D.Float(0, 0, w, h, w / 8f, w / 8f));
        g.setColor(Color.WHITE);
        // max(1, …) keeps a 1-pixel line on the 26-wide small back, where w / 30 is under 1.
        g.setStroke(new BasicStroke(Math.max(1, w / 30f)));
        g.draw(new RoundRectangle2D.Float(w / 20f, w / 20f, w - w / 10f, h - w / 10f, w / 10f, w / 10f));
        return img;
    }

    static Map<String, byte[]> pics() throws IOException {
        Map<String, byte[]> m = new LinkedHashMap<>();
        // Card faces are named by their index, 0 to 51.
        for (int c = 0; c < 52; c++) m.put(c + ".png", png(card(c)));
        for (int i = 0; i < 9; i++) {
            // Each of the nine opponents gets a 120×180 back and a 26×39 small back in the same
            // proportion.
            m.put("r" + i + ".png", png(back(120, 180, OPP[i])));
            m.put("r" + i + "_.png", png(back(26, 39, OPP[i])));
        }
        for (int s = 0; s < 4; s++) {
            BufferedImage img = image(64, 64);
            Graphics2D g = g(img);
            g.setColor(new Color(SUIT_BG[s]));
            g.fillOval(0, 0, 64, 64);
            text(g, SUITS[s], 44, new Color(SUIT_FG[s]), 32, 32);
            m.put("m" + s + ".png", png(img));
        }
        BufferedImage eye = image(60, 30);
        Graphics2D g = g(eye);
        g.setColor(Color.WHITE);
        g.fillOval(1, 1, 58, 28);
        g.setColor(Color.BLACK);
        g.setStroke(new BasicStroke(2));
        g.drawOval(1, 1, 58, 28);
        g.fillOval(21, 6, 18, 18);
        m.put("eye.png", png(eye));
        BufferedImage split = image(120, 50);
        g = g(split);
        // Alpha 170 makes the yellow panel partly see-through.
        g.setColor(new Color(255, 230, 0, 170));
        g.fill(new RoundRectangle2D.Float(0, 0, 120, 50, 12, 12));
        text(g, "⇄", 40, Color.BLACK, 60, 25);
        m.put("splitter.png", png(split));
        m.put("fon_tbl.jpg", jpg(plate(520, 300, 0x1F7A35, null, 0)));
        m.put("mainmenu.jpg", jpg(plate(800, 480, 0x5A1A1A, "ДУРАК", 0xFFD040)));
        for (int i = 0; i < 9; i++) {
            BufferedImage img = image(100, 100);
            g = g(img);
            g.setColor(new Color(OPP[i]));
            g.fillOval(0, 0, 100, 100);
            text(g, OPP_LETTER[i], 56, Color.WHITE, 50, 50);
            m.put("face" + i + ".png", png(img));
        }
        for (int i = 0; i < MONEY.length; i++)
            m.put("rub" + MONEY[i] + ".jpg", jpg(plate(160, 80, MONEY_RGB[i], String.valueOf(MONEY[i]), 0x000000)));
        for (int i = 0; i < 9; i++) {
            BufferedImage img = plate(800, 480, FON_RGB[i], null, 0);
            // Background 6 alone is stored as JPEG and the others as PNG, with the extension
            // chosen to match.
            m.put("fon" + i + (i == 6 ? ".jpg" : ".png"), i == 6 ? jpg(img) : png(img));
        }
        m.put("fon98.png", png(plate(800, 480, 0xC8A8D8, null, 0)));
        m.put("fon99.png", png(plate(800, 480, 0xA0A0A0, null, 0)));
        return m;
    }

    /* ---- the figures' parts: white shapes with a grey edge, tinted by the game ---- */

    static final int[][] HAND = {{34, 60}, {60, 36}, {58, 60}, {58, 54}, {36, 4}};

    /**
     * The shape is filled white and then edged with a 1.5-pixel grey stroke.
     */
    static BufferedImage part(int w, int h, Shape s) {
        BufferedImage img = image(w, h);
        Graphics2D g = g(img);
        g.setColor(Color.WHITE);
        g.fill(s);
        g.setColor(new Color(0x909090));
        g.setStroke(new BasicStroke(1.5f));
        g.draw(s);
        return img;
    }

    /** A closed polygon through the points x0, y0, x1, y1... */
    static Path2D poly(float... xy) {
        Path2D p = new Path2D.Float();
        p.moveTo(xy[0], xy[1]);
        // Points are read in pairs, so an odd-length array throws at xy[i + 1].
        for (int i = 2; i < xy.length; i += 2) p.lineTo(xy[i], xy[i + 1]);
        p.closePath();
        return p;
    }

    static Area thick(float x1, float y1, float x2, float y2, float w) {
        // Turns a line into a filled area with round caps, so it can be joined with other areas.
        return new Area(new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                .createStrokedShape(new Line2D.Float(x1, y1, x2, y2)));
    }

    static Area legs(int k, int cut) {
        Area a = new Area();
        // k 3 builds the legs from rectangles; k 0 to 2 draw two 11-wide legs from hips at x 11
        // and 25 down to y 43.
        if (k == 3) {
            a.add(new Area(new Rectangle2D.Float(1, 1, 34, 12)));
            a.add(new Area(new Rectangle2D.Float(25, 1, 10, 30)));
            a.add(new Area(new RoundRectangle2D.Float(25, 26, 11, 5, 4, 4)));
        } else {
            // The rows give straight, crossed and spread legs; any k outside 0 to 3 throws.
            float[] l = new float[][]{{11, 0, 11, 43, 25, 0, 25, 43}, {11, 0, 20, 43, 25, 0, 8, 43}, {11, 0, 4, 43, 25, 0, 29, 43}}[k];
            a.add(thick(l[0], l[1], l[2], l[3], 11));
            a.add(thick(l[4], l[5], l[6], l[7], 11));
            // A 12-wide shoe is centred on each foot's x.
            a.add(new Area(new RoundRectangle2D.Float(l[2] - 5, 43, 12, 6, 5, 5)));
            a.add(new Area(new RoundRectangle2D.Float(l[6] - 5, 43, 12, 6, 5, 5)));
        }
        // cut keeps only the part above y = cut: 50 keeps the whole legs, 42 makes pants and 18
        // makes shorts.
        a.intersect(new Area(new Rectangle2D.Float(0, 0, 36, cut)));
        return a;
    }

    static Area arm(int k, float len, float w) {
        // The shoulder is at (32, 32), and len scales the distance to the hand; k 0 with len 0.35
        // ends at (32.7, 41.8).
        float x = 32 + (HAND[k][0] - 32) * len, y = 32 + (HAND[k][1] - 32) * len;
        Area a = thick(32, 32, x, y, w);
        // Only full arms, with len exactly 1, get a round 12-pixel hand.
        if (len == 1) a.add(new Area(new Ellipse2D.Float(HAND[k][0] - 6, HAND[k][1] - 6, 12, 12)));
        return a;
    }

    static Area body(float inset, int neck) {
        Area a = new Area(new RoundRectangle2D.Float(inset, 0, 48 - 2 * inset, 54, 14, 14));
        // Cuts a triangle whose top, at y −1, is neck pixels wide and whose point reaches depth
        // neck at x 24.
        if (neck > 0) a.subtract(new Area(poly(24 - neck / 2f, -1, 24 + neck / 2f, -1, 24, neck)));
        return a;
    }

    static BufferedImage eyes(int k, boolean rings) {
        BufferedImage img = image(30, 12);
        Graphics2D g = g(img);
        // With rings, two white ovals with grey rims are drawn first as the glasses' frames.
        if (rings) {
            g.setColor(Color.WHITE);
            g.fillOval(0, 0, 15, 12);
            g.fillOval(15, 0, 15, 12);
            g.setColor(new Color(0x909090));
            g.setStroke(new BasicStroke(2));
            g.drawOval(1, 1, 13, 10);
            g.drawOval(16, 1, 13, 10);
        }
        g.setStroke(new BasicStroke(1));
        for (int e = 0; e < 2; e++) {
            int x = 2 + 14 * e;
            // k 0 draws closed eyes as a 2-pixel bar and skips the rest of the loop.
            if (k == 0) {
                g.setColor(Color.BLACK);
                g.fillRect(x, 5, 12, 2);
                continue;
            }
            // For k 2, the eye is clipped at y 7 into a half-closed shape.
            Shape s = k == 2 ? new Area(new Ellipse2D.Float(x, 1, 12, 10)) {{
                intersect(new Area(new Rectangle2D.Float(0, 0, 30, 7)));
            }} : new Ellipse2D.Float(x, 1, 12, 10);
            g.setColor(Color.WHITE);
            g.fill(s);
            g.setColor(Color.BLACK);
            g.draw(s);
            if (k >= 3) {
                // For k 3 and 4, a dark triangle sits over each eye; outer_down is true for the
                // left eye at k 3 and the right eye at k 4, so the two k values slope opposite
                // ways.
                boolean outer_down = (k == 3) == (e == 0);
                g.fill(poly(x - 1, outer_down ? 5 : 0, x + 13, outer_down ? 0 : 5, x + 13, 0, x - 1, 0));
            }
        }
        return img;
    }

    static Map<String, byte[]> parts() throws IOException {
        Map<String, byte[]> m = new LinkedHashMap<>();
        for (int k = 0; k < 4; k++) {
            // Each of the four leg poses is saved in three lengths.
            m.put("legs" + k, png(part(36, 50, legs(k, 50))));
            m.put("pants" + k, png(part(36, 50, legs(k, 42))));
            m.put("shorts" + k, png(part(36, 50, legs(k, 18))));
        }
        m.put("bodya0", png(part(48, 56, new RoundRectangle2D.Float(1, 1, 46, 54, 14, 14))));
        m.put("bodyb0", png(part(48, 56, poly(1, 4, 47, 4, 41, 55, 7, 55))));
        m.put("heada0", png(part(40, 40, new Ellipse2D.Float(1, 1, 38, 38))));
        m.put("headb0", png(part(40, 40, new RoundRectangle2D.Float(2, 1, 36, 38, 14, 14))));
        m.put("headc0", png(part(40, 40, new Ellipse2D.Float(6, 0.5f, 28, 39))));
        m.put("hair0", png(part(38, 14, new Area(new Ellipse2D.Float(1, 1, 36, 26)) {{
            intersect(new Area(new Rectangle2D.Float(0, 0, 38, 12)));
        }})));
        Path2D horns = poly(2, 15, 1, 1, 11, 12);
        horns.append(poly(42, 15, 43, 1, 33, 12), false);
        m.put("horns0", png(part(44, 16, horns)));
        for (int k = 0; k < 5; k++) {
            m.put("arm" + k, png(part(64, 64, arm(k, 1, 10))));
            m.put("sleeveL" + k, png(part(64, 64, arm(k, 0.78f, 13))));
            m.put("sleeveS" + k, png(part(64, 64, arm(k, 0.35f, 13))));
            m.put("eyes" + k, png(eyes(k, false)));
            m.put("glasses" + k, png(eyes(k, true)));
            // Mouths for k 0 to 4: a line, a small oval, a curve bending down to y 9, a curve
            // bending up to y 0, and a wide oval.
            Shape mouth = new Shape[]{new Rectangle2D.Float(1, 3, 14, 2.5f), new Ellipse2D.Float(4, 0.5f, 8, 7),
                    new BasicStroke(2.5f).createStrokedShape(new QuadCurve2D.Float(1, 2, 8, 9, 15, 2)),
                    new BasicStroke(2.5f).createStrokedShape(new QuadCurve2D.Float(1, 7, 8, 0, 15, 7)),
                    new Ellipse2D.Float(2, 1, 12, 6.5f)}[k];
            m.put("mouth" + k, png(part(16, 8, mouth)));
            // For odd k the beak is open, and the tip's two halves part by 4 pixels each way.
            float open = k % 2 == 0 ? 0 : 4;
            m.put("beak" + k, png(part(20, 10, poly(0, 2, 19, 5 - open, 0, 5, 19, 5 + open, 0, 8))));
        }
        Area lenses = new Area(new RoundRectangle2D.Float(1, 1, 13, 9, 5, 5));
        lenses.add(new Area(new RoundRectangle2D.Float(16, 1, 13, 9, 5, 5)));
        lenses.add(new Area(new Rectangle2D.Float(13, 3, 4, 2)));
        m.put("sunglasses0", png(part(30, 12, lenses)));
        // The anonymous subclass draws a plain 4×4 black dot while it is built, without the grey
        // edge that part adds.
        m.put("pupil0", png(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB) {{
            Graphics2D g = g(this);
            g.setColor(Color.BLACK);
            g.fillOval(0, 0, 4, 4);
        }}));
        m.put("shirt0", png(part(48, 56, body(1, 12))));
        m.put("tshirt0", png(part(48, 56, new Area(body(1, 0)) {{
            subtract(new Area(new Ellipse2D.Float(16, -8, 16, 16)));
        }})));
        m.put("jacket0", png(part(48, 56, body(0.5f, 26))));
        m.put("vest0", png(part(48, 56, body(7, 22))));
        m.put("pocket0", png(part(48, 56, new Rectangle2D.Float(30, 14, 9, 9))));
        Area stripes = new Area();
        // Four stripes, 5 pixels tall, start at y 8, 20, 32 and 44.
        for (int y = 8; y < 54; y += 12) stripes.add(new Area(new Rectangle2D.Float(2, y, 44, 5)));
        m.put("stripes0", png(part(48, 56, stripes)));
        m.put("tie0", png(part(48, 56, poly(22, 3, 26, 3, 28, 30, 24, 36, 20, 30))));
        m.put("cap0", png(part(44, 20, new Area(new Ellipse2D.Float(2, 1, 38, 30)) {{
            intersect(new Area(new Rectangle2D.Float(0, 0, 44, 15)));
            add(new Area(new RoundRectangle2D.Float(26, 12, 17, 5, 4, 4)));
        }})));
        m.put("tophat0", png(part(32, 30, new Area(new Rectangle2D.Float(6, 1, 20, 24)) {{
            add(new Area(new Rectangle2D.Float(1, 22, 30, 6)));
        }})));
        Path2D hood = new Path2D.Float();
        hood.moveTo(1, 25);
        hood.quadTo(2, 2, 24, 1);
        hood.quadTo(46, 2, 47, 25);
        hood.lineTo(40, 25);
        hood.quadTo(38, 8, 24, 8);
        hood.quadTo(10, 8, 8, 25);
        hood.closePath();
        m.put("hood0", png(part(48, 26, hood)));
        BufferedImage sign = plate(56, 30, 0x8B5A2B, null, 0);
        Graphics2D g = g(sign);
        g.setColor(new Color(0x4A2A10));
        g.setStroke(new BasicStroke(2));
        g.drawRect(1, 1, 54, 28);
        text(g, "ПОДАЙТЕ", 9, Color.WHITE, 28, 15);
        m.put("sign0", png(sign));
        return m;
    }

    static final String[] SOUNDS = {"click0.mp3", "click1.mp3", "click2.ogg", "tic.mp3", "buy.mp3", "show_wind.mp3",
            "hide_wind.mp3", "stuk.mp3", "loss.mp3", "gong.mp3", "wave.mp3", "jump.mp3", "say.mp3", "take.mp3", "aplod.mp3"};

    static Map<String, byte[]> sounds() throws Exception {
        Map<String, byte[]> m = new LinkedHashMap<>();
        File dir = Files.createTempDirectory("snds").toFile();
        for (String s : SOUNDS) {
            File f = new File(dir, s);
            // sox with -n as input makes 0.2 s of silence at 22050 Hz in mono; the file's
            // extension sets the format, so sox must be able to write mp3 and ogg.
            Process p = new ProcessBuilder("sox", "-n", "-r", "22050", "-c", "1", f.getPath(), "trim", "0", "0.2")
                    .inheritIO().start();
            // A non-zero exit from sox stops the run with an IOException naming the sound.
            if (p.waitFor() != 0) throw new IOException("sox failed on " + s);
            m.put(s, Files.readAllBytes(f.toPath()));
        }
        return m;
    }
}
