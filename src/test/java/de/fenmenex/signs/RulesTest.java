package de.fenmenex.signs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

/** The text, colour, id and font rules that placement, editor and display rest on. */
class RulesTest {

    @Test
    void cleanLinesClampsLinesCharactersAndControlCharacters() {
        // at most maxLines lines, maxChars code points each, control characters dropped before counting
        assertArrayEquals(new String[] {"abc", "x\uD83D\uDE00y"},
                FenmenexSigns.cleanLines(new String[] {"a\tb\u0007c\u007F", "x\uD83D\uDE00yz", "dropped"}, 2, 3));
        // strip after the cut: leading spaces use up the limit
        assertArrayEquals(new String[] {"abc"}, FenmenexSigns.cleanLines(new String[] {"  abcdef"}, 4, 5));
        // empty lines between texts stay, trailing ones go, null counts as empty
        assertArrayEquals(new String[] {"a", "", "b"},
                FenmenexSigns.cleanLines(new String[] {"a", null, "b", " ", ""}, 9, 9));
        assertArrayEquals(new String[0], FenmenexSigns.cleanLines(new String[] {" ", "\n"}, 9, 9));
    }

    @Test
    void splitLinesIsTheInverseOfTheStoredJoin() {
        assertArrayEquals(new String[0], FenmenexSigns.splitLines(null));
        assertArrayEquals(new String[0], FenmenexSigns.splitLines(""));
        assertArrayEquals(new String[] {"a", "", ""}, FenmenexSigns.splitLines("a\n\n"));
    }

    @Test
    void parseColorFallsBackToTheVariantThenToTheDefault() {
        FenmenexSigns.Variant v = new FenmenexSigns.Variant();
        v.defaultColor = "f2e6c8";
        assertEquals(0xC62828, FenmenexSigns.parseColor("C62828", v));
        assertEquals(0xF2E6C8, FenmenexSigns.parseColor("", v));
        assertEquals(0xF2E6C8, FenmenexSigns.parseColor(null, v));
        assertEquals(FenmenexSigns.DEFAULT_COLOR, FenmenexSigns.parseColor(null, null));
        assertEquals(FenmenexSigns.DEFAULT_COLOR, FenmenexSigns.parseColor("zz", v));
        assertEquals(FenmenexSigns.DEFAULT_COLOR, FenmenexSigns.parseColor("FFFFFFFF", v));
        assertEquals(0xFFFFFF, FenmenexSigns.parseColor("-1", v));
    }

    @Test
    void colorNameNamesThePaletteAndPrintsOthersAsHex() {
        assertEquals("Black", FenmenexSigns.colorName(FenmenexSigns.DEFAULT_COLOR));
        assertEquals("Brown", FenmenexSigns.colorName(0x6B4423));
        assertEquals("#12ab34", FenmenexSigns.colorName(0x12AB34));
    }

    @Test
    void baseIdStripsTheStateMarkers() {
        assertEquals("Foo", FenmenexSigns.baseId("*Foo_State_Definitions_Bar"));
        assertEquals("Foo", FenmenexSigns.baseId("Foo"));
        assertEquals("_State_Definitions_X", FenmenexSigns.baseId("_State_Definitions_X"));
        assertEquals("", FenmenexSigns.baseId(null));
    }

    @Test
    void fontIdsNormalizeAndName() {
        assertEquals("pixel", SignFont.normalize(" Pixel "));
        assertEquals("classic", SignFont.normalize("comic"));
        assertEquals("classic", SignFont.normalize(null));
        assertEquals("Cute", SignFont.label("CUTE"));
        assertEquals("Classic", SignFont.label("unknown"));
    }

    @Test
    void textureNameChangesWithEverythingThatChangesThePixels() {
        String[] lines = {"Shop"};
        String base = SignFont.textureName(lines, 0x2B1A0E, 256, 128, "classic", 0);
        assertEquals(base, SignFont.textureName(lines, 0xFF2B1A0E, 256, 128));   // alpha bits ignored
        assertEquals(base, SignFont.textureName(lines, 0x2B1A0E, 256, 128, "nonsense"));
        assertNotEquals(base, SignFont.textureName(lines, 0x2B1A0E, 256, 128, "pixel"));
        assertNotEquals(base, SignFont.textureName(lines, 0x2B1A0E, 256, 128, "classic", 1));
        assertNotEquals(base, SignFont.textureName(lines, 0x2B1A0F, 256, 128));
        assertNotEquals(base, SignFont.textureName(lines, 0x2B1A0E, 512, 128));
        assertNotEquals(base, SignFont.textureName(new String[] {"Shop", ""}, 0x2B1A0E, 256, 128));
        assertEquals(true, base.matches("NPC/Fenmenex/Signs/T_[0-9a-f]{16}\\.png"));
    }
}
