/*
 * Renders lines with SignFont to PNG bytes, decodes them with ImageIO and checks size and pixel
 * colours; count is shared with JobsIT, which uses it on pictures uploaded to a client.
 */
package de.fenmenex.signs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** Baking a sign picture: the text in the chosen colour and font, at the variant's size. */
class SignFontTest {

    static BufferedImage png(byte[] bytes) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(bytes));
    }

    /** pixels of the given colour with at least the given alpha */
    static int count(BufferedImage img, int rgb, int minAlpha) {
        // RGB is compared on the low 24 bits and alpha read with an unsigned shift, so 0xFFC62828
        // counts for rgb 0xC62828 with minAlpha 255, while a pixel of the same colour with alpha
        // 0x80 does not.
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int p = img.getRGB(x, y);
                if ((p & 0xFFFFFF) == rgb && p >>> 24 >= minAlpha) n++;
            }
        }
        return n;
    }

    @Test
    void everyFontDrawsTheLineInTheGivenColour() throws Exception {
        for (String id : SignFont.FONT_IDS) {
            // Each font id draws a line including a euro sign at 256 by 128 with over 200 fully
            // opaque text pixels.
            BufferedImage img = png(new SignFont(id).render(new String[] {"Hallo \u20ac"}, 0xC62828, 256, 128));
            assertEquals(256, img.getWidth());
            assertEquals(128, img.getHeight());
            assertTrue(count(img, 0xC62828, 255) > 200, id);
        }
    }

    @Test
    void emptyLinesGiveABlankPicture() throws Exception {
        BufferedImage img = png(new SignFont().render(new String[] {"", ""}, 0xC62828, 64, 32));
        for (int y = 0; y < 32; y++) for (int x = 0; x < 64; x++) assertEquals(0, img.getRGB(x, y) >>> 24);
    }

    @Test
    void lightTextGetsADarkShadowAndDarkTextNone() throws Exception {
        SignFont f = new SignFont("pixel");
        // 0x14100C is the shadow colour checked: with white text some pixel of it appears, with
        // red text none does.
        assertTrue(count(png(f.render(new String[] {"Hi"}, 0xFFFFFF, 128, 64)), 0x14100C, 1) > 0);
        assertEquals(0, count(png(f.render(new String[] {"Hi"}, 0xC62828, 128, 64)), 0x14100C, 1));
    }

    @Test
    void anUnknownCharacterIsDrawnAsQuestionMark() throws Exception {
        SignFont f = new SignFont("cute");
        assertArrayEquals(f.render(new String[] {"a?"}, 0, 128, 64), f.render(new String[] {"a\u2603"}, 0, 128, 64));
    }
}
