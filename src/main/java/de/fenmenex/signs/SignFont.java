package de.fenmenex.signs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;

/**
 * A small pure-Java sign font rasteriser: loads pre-baked glyph alpha masks from a
 * resource and renders sign lines into an RGBA PNG.
 */
final class SignFont {

    /** Padding around the text on the canvas, in pixels per side. */
    static final int MARGIN_X = 8;
    static final int MARGIN_Y = 6;

    static final class Glyph {
        int advance, offX, offY, w, h;
        byte[] alpha;
    }

    private final Map<Integer, Glyph> glyphs = new HashMap<>();
    private int lineHeight;

    // ===== font choice ==========================================
    static final String[] FONT_IDS = {"classic", "pixel", "cute"};
    static final String[] FONT_LABELS = {"Classic", "Pixel", "Cute"};

    /** Stored value -> a known id. Unknown or blank means the default. */
    static String normalize(String stored) {
        if (stored != null) {
            // Matching ignores case and surrounding whitespace, so " Pixel " becomes "pixel".
            for (String id : FONT_IDS) if (id.equalsIgnoreCase(stored.trim())) return id;
        }
        return "classic";
    }

    static String label(String norm) {
        String id = normalize(norm);
        for (int i = 0; i < FONT_IDS.length; i++) if (FONT_IDS[i].equals(id)) return FONT_LABELS[i];
        return FONT_LABELS[0];
    }

    /** The id of the loaded font. */
    final String id;

    SignFont() throws Exception {
        this("classic");
    }

    SignFont(String font) throws Exception {
        this.id = normalize(font);
        String res = "classic".equals(id) ? "/glymerasigns/font.bin"
            : "pixel".equals(id) ? "/glymerasigns/font_pixel.bin"
            : "/glymerasigns/font_cutepixel.bin";
        try (InputStream in = SignFont.class.getResourceAsStream(res);
             DataInputStream d = in == null ? null : new DataInputStream(new GZIPInputStream(in))) {
            // Layout after gzip: magic "GSF1", an unused int, the line height, an unused short,
            // the glyph count, then per glyph a code point, five shorts and w * h alpha bytes.
            if (in == null) throw new IllegalStateException(res + " missing in jar");
            byte[] magic = new byte[4];
            d.readFully(magic);
            if (!"GSF1".equals(new String(magic, StandardCharsets.US_ASCII))) {
                throw new IllegalStateException("bad font.bin");
            }
            d.readInt();
            lineHeight = d.readShort();
            d.readShort();
            int count = d.readInt();
            for (int i = 0; i < count; i++) {
                int cp = d.readInt();
                Glyph g = new Glyph();
                // Read as signed 16-bit values, so offsets may be negative.
                g.advance = d.readShort();
                g.offX = d.readShort();
                g.offY = d.readShort();
                g.w = d.readShort();
                g.h = d.readShort();
                g.alpha = new byte[g.w * g.h];
                d.readFully(g.alpha);
                glyphs.put(cp, g);
            }
        }
    }

    boolean has(int codePoint) {
        return glyphs.containsKey(codePoint);
    }

    private Glyph glyph(int cp) {
        Glyph g = glyphs.get(cp);
        // Unknown code points draw as '?', so every font file needs a '?' glyph or the lookup
        // returns null.
        return g != null ? g : glyphs.get((int) '?');
    }

    private int width(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            w += glyph(cp).advance;
        }
        return w;
    }

    /**
     * The texture resource name for the given content + target size, built from a hash
     * of everything that affects the pixels.
     */
    static String textureName(String[] lines, int rgb, int w, int h) {
        return textureName(lines, rgb, w, h, "classic");
    }

    static String textureName(String[] lines, int rgb, int w, int h, String font) {
        return textureName(lines, rgb, w, h, font, 0);
    }

    /** A generation above zero is folded into the hashed key. */
    static String textureName(String[] lines, int rgb, int w, int h, String font, int generation) {
        // The classic font adds no prefix to the key.
        String fontKey = ("classic".equals(normalize(font)) ? "" : normalize(font) + "|")
            + (generation > 0 ? "r" + generation + "|" : "");
        // Example: the pixel font with generation 4 prefixes the key with "pixel|r4|"; classic with
        // generation 0 adds nothing. The colour is masked to 24 bits, so its top byte never changes
        // the name.
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            // Everything that influences the pixels goes into the hash, plus a rasteriser version tag.
            sha.update((fontKey + "v3|" + w + "x" + h + "|" + Integer.toHexString(rgb & 0xFFFFFF)
                + "|" + String.join("\n", lines)).getBytes(StandardCharsets.UTF_8));
            // Only the first 8 of the 32 digest bytes are used, giving 16 hex characters.
            byte[] d = sha.digest();
            StringBuilder hex = new StringBuilder(16);
            for (int i = 0; i < 8; i++) hex.append(String.format("%02x", d[i] & 0xFF));
            return "NPC/Fenmenex/Signs/T_" + hex + ".png";
        } catch (Exception e) {
            // Fallback name should SHA-256 be unavailable.
            return "NPC/Fenmenex/Signs/T_" + Integer.toHexString(String.join("\n", lines).hashCode())
                + Integer.toHexString(rgb) + ".png";
        }
    }

    /** Renders the lines into a transparent RGBA PNG of exactly {@code w x h}. */
    byte[] render(String[] lines, int rgb, int w, int h) {
        int n = lines.length;
        // Starting at 1 keeps the scale finite when every line is empty; contentH is floored at 1
        // for the same reason.
        int contentW = 1;
        int[] lineW = new int[n];
        for (int i = 0; i < n; i++) {
            lineW[i] = width(lines[i]);
            contentW = Math.max(contentW, lineW[i]);
        }
        int contentH = Math.max(1, n * lineHeight);
        // Fill the canvas: as large as it fits in BOTH directions, keeping the aspect ratio.
        double scale = Math.min((w - 2.0 * MARGIN_X) / contentW, (h - 2.0 * MARGIN_Y) / contentH);
        double offX = (w - contentW * scale) / 2.0;
        double offY = (h - contentH * scale) / 2.0;

        // Coverage mask of all lines, each glyph scaled once per target size.
        byte[] mask = new byte[w * h];
        Map<Long, byte[]> scaled = new HashMap<>(); // scaled glyph masks by code point and size
        for (int li = 0; li < n; li++) {
            // Each line is centred within the widest line, in unscaled font units.
            double x = (contentW - lineW[li]) / 2.0;
            double baseline = (double) li * lineHeight;
            for (int i = 0; i < lines[li].length(); ) {
                int cp = lines[li].codePointAt(i);
                i += Character.charCount(cp);
                Glyph g = glyph(cp);
                if (g.w > 0 && g.h > 0) {
                    int tw = Math.max(1, (int) Math.round(g.w * scale));
                    int th = Math.max(1, (int) Math.round(g.h * scale));
                    // The cache key puts the code point in the high 32 bits, the width in bits 16
                    // to 31 and the height in the low 16, so both sizes must stay below 65536 or
                    // keys collide.
                    byte[] src = scaled.computeIfAbsent(((long) cp << 32) | ((long) tw << 16) | th,
                        k -> scale < 1.0
                            ? areaDownscale(g.alpha, g.w, g.h, tw, th)  // shrinking: area average
                            : bilinearUpscale(g.alpha, g.w, g.h, tw, th, scale));
                    int px = (int) Math.round(offX + (x + g.offX) * scale);
                    // The glyph's bottom edge is placed first and the box raised by th, so the
                    // rounded height does not move that edge off the line.
                    int py = (int) Math.round(offY + (baseline + g.offY + g.h) * scale) - th;
                    for (int yy = 0; yy < th; yy++) {
                        int gy = py + yy;
                        if (gy < 0 || gy >= h) continue;
                        for (int xx = 0; xx < tw; xx++) {
                            int gx = px + xx;
                            if (gx < 0 || gx >= w) continue;
                            int a = src[yy * tw + xx] & 0xFF;
                            // Taking the maximum rather than a sum keeps overlapping glyphs from
                            // exceeding full coverage.
                            if (a > (mask[gy * w + gx] & 0xFF)) mask[gy * w + gx] = (byte) a;
                        }
                    }
                }
                x += g.advance;
            }
        }

        // Colour the mask; light text colours also get a dark drop shadow.
        int cr = (rgb >> 16) & 0xFF, cg = (rgb >> 8) & 0xFF, cb = rgb & 0xFF;
        // These are the Rec. 601 luma weights; white gives 255 and gets a shadow, pure red gives
        // 76 and does not.
        int lum = (cr * 299 + cg * 587 + cb * 114) / 1000;
        boolean lightText = lum > 150;
        // Example: at scale 2.0 the shadow sits 12 pixels down and right.
        int so = Math.max(1, (int) Math.round(scale * 6.0)); // shadow offset in pixels
        byte[] rgba = new byte[w * h * 4];
        // Transparent pixels still carry the text colour rather than black.
        for (int i = 0, n4 = w * h; i < n4; i++) {
            rgba[i * 4] = (byte) cr;
            rgba[i * 4 + 1] = (byte) cg;
            rgba[i * 4 + 2] = (byte) cb;
            // alpha stays 0
        }
        if (lightText) {
            // Dark drop-shadow, offset down-right, at ~2/3 opacity.
            for (int y = 0; y < h - so; y++) {
                for (int x = 0; x < w - so; x++) {
                    int sa = mask[y * w + x] & 0xFF;
                    if (sa == 0) continue;
                    int idx = ((y + so) * w + (x + so)) * 4;
                    rgba[idx] = 20;
                    rgba[idx + 1] = 16;
                    rgba[idx + 2] = 12;
                    // 170 / 255 is about two thirds; the max keeps the strongest of overlapping
                    // shadow samples.
                    rgba[idx + 3] = (byte) Math.max(rgba[idx + 3] & 0xFF, sa * 170 / 255);
                }
            }
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int a = mask[y * w + x] & 0xFF;
                if (a == 0) continue;
                int idx = (y * w + x) * 4;
                int da = rgba[idx + 3] & 0xFF;
                if (da == 0) {
                    // Nothing underneath: store the text colour with the mask as straight alpha.
                    rgba[idx] = (byte) cr;
                    rgba[idx + 1] = (byte) cg;
                    rgba[idx + 2] = (byte) cb;
                    rgba[idx + 3] = (byte) a;
                } else {
                    // Straight-alpha "over": text a = 128 on shadow da = 170 gives oa = 128 + 170
                    // * 127 / 255 = 212.
                    int oa = a + da * (255 - a) / 255;
                    rgba[idx] = (byte) ((cr * a + (rgba[idx] & 0xFF) * da * (255 - a) / 255) / Math.max(1, oa));
                    rgba[idx + 1] = (byte) ((cg * a + (rgba[idx + 1] & 0xFF) * da * (255 - a) / 255) / Math.max(1, oa));
                    rgba[idx + 2] = (byte) ((cb * a + (rgba[idx + 2] & 0xFF) * da * (255 - a) / 255) / Math.max(1, oa));
                    rgba[idx + 3] = (byte) oa;
                }
            }
        }
        return encodePng(rgba, w, h);
    }

    /**
     * Bilinear magnification of an alpha mask, with the coverage stretched around its
     * midpoint by a gain that grows with the scale, so edges stay sharp.
     */
    static byte[] bilinearUpscale(byte[] src, int sw, int sh, int tw, int th, double scale) {
        byte[] out = new byte[tw * th];
        // The gain stays 1 up to scale 1.25; at scale 2.5 it is 2, pushing coverage 0.75 to 1.0
        // and 0.25 to 0 while 0.5 stays.
        double gain = Math.max(1.0, scale / 1.25);
        for (int y = 0; y < th; y++) {
            // Target pixel centres map to source pixel centres; neighbours outside the mask are
            // clamped to the edge.
            double sy = (y + 0.5) * sh / th - 0.5, fy = sy - Math.floor(sy);
            int y0 = Math.max(0, Math.min(sh - 1, (int) Math.floor(sy))),
                y1 = Math.max(0, Math.min(sh - 1, (int) Math.floor(sy) + 1));
            for (int x = 0; x < tw; x++) {
                double sx = (x + 0.5) * sw / tw - 0.5, fx = sx - Math.floor(sx);
                int x0 = Math.max(0, Math.min(sw - 1, (int) Math.floor(sx))),
                    x1 = Math.max(0, Math.min(sw - 1, (int) Math.floor(sx) + 1));
                double s = ((src[y0 * sw + x0] & 0xFF) * (1 - fx) * (1 - fy)
                    + (src[y0 * sw + x1] & 0xFF) * fx * (1 - fy)
                    + (src[y1 * sw + x0] & 0xFF) * (1 - fx) * fy
                    + (src[y1 * sw + x1] & 0xFF) * fx * fy) / 255.0;
                s = 0.5 + (s - 0.5) * gain;
                out[y * tw + x] = (byte) Math.max(0, Math.min(255, (int) Math.round(s * 255)));
            }
        }
        return out;
    }

    /** Box-filter downscale: each source pixel is weighted by its exact overlap in target space. */
    static byte[] areaDownscale(byte[] src, int sw, int sh, int tw, int th) {
        // Same size returns the glyph's own array, which then also sits in the render cache, so
        // callers must not write to the result.
        if (tw == sw && th == sh) return src;
        double fx = (double) sw / tw, fy = (double) sh / th;
        // Two separable passes: widths first into col, then heights.
        double[] col = new double[tw * sh]; // pass 1: sum over x, kept per source row
        for (int x = 0; x < tw; x++) {
            double x0 = x * fx, x1 = Math.min(sw, (x + 1) * fx);
            int i0 = (int) Math.floor(x0), i1 = (int) Math.ceil(x1);
            for (int y = 0; y < sh; y++) {
                double s = 0;
                for (int i = i0; i < i1 && i < sw; i++) {
                    double ox = Math.min(x1, i + 1) - Math.max(x0, i);
                    if (ox > 0) s += (src[y * sw + i] & 0xFF) * ox;
                }
                // Example: sw = 10, tw = 4 gives fx = 2.5; target x = 1 spans 2.5 to 5.0, taking
                // half of pixel 2 and all of pixels 3 and 4, divided by 2.5.
                col[y * tw + x] = s / (x1 - x0);
            }
        }
        byte[] out = new byte[tw * th];
        for (int y = 0; y < th; y++) {
            double y0 = y * fy, y1 = Math.min(sh, (y + 1) * fy);
            int j0 = (int) Math.floor(y0), j1 = (int) Math.ceil(y1);
            for (int x = 0; x < tw; x++) {
                double s = 0;
                for (int j = j0; j < j1 && j < sh; j++) {
                    double oy = Math.min(y1, j + 1) - Math.max(y0, j);
                    if (oy > 0) s += col[j * tw + x] * oy;
                }
                out[y * tw + x] = (byte) Math.max(0, Math.min(255, (int) Math.round(s / (y1 - y0))));
            }
        }
        return out;
    }

    // ---- minimal PNG encoder (RGBA8, no interlace) ----

    static byte[] encodePng(byte[] rgba, int w, int h) {
        // Each row gets one leading filter byte, left 0 (no filter), so a row is w * 4 + 1 bytes.
        byte[] raw = new byte[(w * 4 + 1) * h];
        for (int y = 0; y < h; y++) {
            System.arraycopy(rgba, y * w * 4, raw, y * (w * 4 + 1) + 1, w * 4);
        }
        Deflater def = new Deflater(Deflater.BEST_COMPRESSION);
        def.setInput(raw);
        def.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream(4096);
        byte[] buf = new byte[8192];
        while (!def.finished()) idat.write(buf, 0, def.deflate(buf));
        def.end();

        ByteArrayOutputStream out = new ByteArrayOutputStream(idat.size() + 64);
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        // Bytes 10 to 12 (compression, filter, interlace) stay zero.
        byte[] ihdr = new byte[13];
        putInt(ihdr, 0, w);
        putInt(ihdr, 4, h);
        ihdr[8] = 8;  // bit depth
        ihdr[9] = 6;  // RGBA
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] len = new byte[4];
        putInt(len, 0, data.length);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        byte[] crcBytes = new byte[4];
        // The CRC covers the type and data but not the length.
        putInt(crcBytes, 0, (int) crc.getValue());
        out.writeBytes(len);
        out.writeBytes(name);
        out.writeBytes(data);
        out.writeBytes(crcBytes);
    }
}
