/*
 * Exercises the SignDisplay registry with no world behind it. Each test puts signs at one cell of
 * world "w" and checks how a new put links to the sign it replaces. It also checks when older ones
 * are marked gone, and that remove empties the registry.
 */
package de.fenmenex.signs;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/** The sign registry: replacing a sign keeps its old model until the new one shows. */
class SignDisplayTest {

    /**
     * A minimal variant: only an id and a 256 by 128 texture size are set.
     */
    private static final FenmenexSigns.Variant V = new FenmenexSigns.Variant();

    static {
        V.id = "Sign";
        V.texW = 256;
        V.texH = 128;
    }

    private final SignDisplay display = new SignDisplay(null);

    private SignDisplay.Sign put(String... lines) {
        // Every put uses the same cell, colour 0 and font classic, so each call replaces the sign
        // put before it.
        return display.put("w", 1, 64, 1, 0, lines, 0, "classic", V);
    }

    @Test
    void aRewrittenSignReplacesTheOldOneAndTheChainKeepsThreeOlderModels() {
        SignDisplay.Sign a = put("a"), b = put("b");
        assertSame(a, b.replaces);
        assertSame(b, a.replacedBy);
        assertFalse(a.gone);
        SignDisplay.Sign c = put("c"), d = put("d");
        assertSame(a, d.replaces.replaces.replaces);
        SignDisplay.Sign e = put("e");
        // the fifth link is cut off and marked gone
        assertTrue(a.gone);
        assertNull(b.replaces);
        assertSame(b, e.replaces.replaces.replaces);
        assertFalse(b.gone || c.gone || d.gone);
    }

    @Test
    void aClearedSignDespawnsTheWholeChainAtOnce() {
        SignDisplay.Sign a = put("a"), b = put("b");
        // A put with no lines gets no texture and no predecessor, and every earlier model in the
        // chain is marked gone.
        SignDisplay.Sign empty = put();
        assertNull(empty.texture);
        assertNull(empty.replaces);
        assertTrue(a.gone && b.gone);
    }

    @Test
    void removeForgetsTheSign() {
        SignDisplay.Sign a = put("a");
        display.remove("w", 1, 64, 1);
        assertTrue(a.gone);
        assertTrue(display.isIdle());
        assertTrue(display.describe("w", 1, 64, 1).equals("registry: no sign"));
    }
}
