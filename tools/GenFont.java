// GenFont: rasterises a TrueType/OpenType font with java.awt into the gzip-compressed "GSF1"
// glyph-mask file that src/main/java/de/fenmenex/signs/SignFont.java loads: printable ASCII, the
// Latin-1 characters the font has and the euro sign, each cropped to its ink bounding box.
// Usage: java tools/GenFont.java <font.ttf|otf> <pixelSize> <out.bin> [blowUp]
//   Without blowUp the glyphs are antialiased outlines at pixelSize. With it the face is treated
//   as a pixel font: filled without antialiasing at its native pixelSize (or a multiple of it), so
//   every pixel is either in or out, then each pixel is enlarged to blowUp x blowUp (1 = as is).
import java.awt.*;
import java.awt.font.GlyphVector;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class GenFont {
    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int size = Integer.parseInt(args[1]);
        int k = args.length > 3 ? Integer.parseInt(args[3]) : 1;
        Font font = Font.createFont(Font.TRUETYPE_FONT, new File(args[0])).deriveFont((float) size);
        int c = 4 * size; // scratch canvas side; the glyph origin sits at (size, 2 * size)
        BufferedImage img = new BufferedImage(c, c, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, args.length > 3
            ? RenderingHints.VALUE_ANTIALIAS_OFF : RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        FontMetrics fm = g.getFontMetrics(font);
        List<Integer> cps = new ArrayList<>();
        for (int cp = 0x20; cp <= 0xFF; cp++) {
            if ((cp < 0x7F || cp >= 0xA0) && font.canDisplay(cp)) cps.add(cp);
        }
        if (font.canDisplay(0x20AC)) cps.add(0x20AC);
        try (var out = new DataOutputStream(new GZIPOutputStream(new FileOutputStream(args[2])))) {
            out.writeBytes("GSF1");
            out.writeInt(1);
            out.writeShort(fm.getHeight() * k);
            out.writeShort(fm.getAscent() * k);
            out.writeInt(cps.size());
            for (int cp : cps) {
                GlyphVector gv = font.createGlyphVector(g.getFontRenderContext(), Character.toChars(cp));
                g.setComposite(AlphaComposite.Clear);
                g.fillRect(0, 0, c, c);
                g.setComposite(AlphaComposite.SrcOver);
                g.setColor(Color.WHITE);
                g.fill(gv.getOutline(size, 2 * size));
                int x0 = c, y0 = c, x1 = -1, y1 = -1; // ink bounding box
                for (int y = 0; y < c; y++) {
                    for (int x = 0; x < c; x++) {
                        if (img.getRGB(x, y) >>> 24 == 0) continue;
                        x0 = Math.min(x0, x);
                        y0 = Math.min(y0, y);
                        x1 = Math.max(x1, x);
                        y1 = Math.max(y1, y);
                    }
                }
                int w = x1 < 0 ? 0 : x1 - x0 + 1, h = x1 < 0 ? 0 : y1 - y0 + 1;
                out.writeInt(cp);
                out.writeShort(Math.round(gv.getGlyphMetrics(0).getAdvance()) * k);
                out.writeShort(w == 0 ? 0 : (x0 - size) * k);
                out.writeShort(w == 0 ? 0 : (y0 - 2 * size + fm.getAscent()) * k);
                out.writeShort(w * k);
                out.writeShort(h * k);
                for (int y = 0; y < h * k; y++) {
                    for (int x = 0; x < w * k; x++) out.writeByte(img.getRGB(x0 + x / k, y0 + y / k) >>> 24);
                }
            }
        }
        System.out.println(args[2] + ": " + cps.size() + " glyphs, line height " + fm.getHeight() * k
            + ", ascent " + fm.getAscent() * k);
    }
}
