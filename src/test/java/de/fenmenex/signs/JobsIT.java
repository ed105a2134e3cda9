/*
 * Drives the built plugin end to end. Each test starts a TestServer in a fresh temporary folder
 * with extra config members and sends it console lines: join, place, use, type, click, hit, break,
 * move, wait and /gsign commands. It then asserts on the printed log, the rewritten config.json,
 * saved chunk files or pictures uploaded to a client folder. Work the server does later, such as
 * baking, uploading and spawning, is caught with await, which polls the log; a mark taken from the
 * log length limits a check to output printed after it. The static helpers compute expected
 * values: a player's id, a picture's file name through SignFont, and substring counts.
 */
package de.fenmenex.signs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job, through the plugin as the stand-in server loads it and its console drives it. */
class JobsIT {
    /**
     * Block type ids the tests place; a WIDE sign placed at 2 64 2 also covers 3 64 2, the cell
     * the editor test reaches it through.
     */
    static final String SMALL = "Fenmenex_Sign_Oak_Small";
    static final String WIDE = "Fenmenex_Sign_Birch_Wide";
    /**
     * Exact chat notices for a refused player; they are matched verbatim, so a change to the
     * wording must be made here too.
     */
    static final String DENY_CHANGE = "Only the owner of this sign can change it.";
    static final String DENY_REMOVE = "Only the owner of this sign can remove it.";
    /**
     * Captures the despawned entity id in the brackets and the id spawned after it: "despawn [7],
     * spawn 8" gives groups 7 and 8. Ids may be negative, and find reads only the first such pair
     * in the text it is given.
     */
    static final Pattern SWAP = Pattern.compile("despawn \\[(-?\\d+)], spawn (-?\\d+)");

    /**
     * JUnit gives each test its own empty folder, so mods, config, world saves and client files
     * never carry over between tests.
     */
    @TempDir
    Path dir;

    /**
     * Reads the whole file and parses it; content that is not a JSON object makes getAsJsonObject
     * throw and the test fail.
     */
    static JsonObject json(Path file) throws Exception {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    /**
     * The name-based UUID of "player:" plus the name; the ownership test expects the saved Owner
     * to equal it, so joined players must get their ids the same way.
     */
    static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("player:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Expected picture name for a 256 by 128 sign in the given font and colour; the trailing 0 is
     * the counter the refresh test expects to be 1 after one refresh, so this name fits only signs
     * never refreshed.
     */
    static String texture(String font, int rgb, String... lines) {
        return SignFont.textureName(lines, rgb, 256, 128, font, 0);
    }

    /**
     * Counts occurrences: the limit -1 keeps trailing empty pieces, so "xAxA" split on "A" gives
     * three pieces and a count of 2. Pattern.quote makes brackets and dots match literally.
     */
    static int count(String text, String part) { return text.split(Pattern.quote(part), -1).length - 1; }

    @Test
    void startRewritesTheConfigWithSaneValues() throws Exception {
        // Every value here is out of range or malformed: hideRadius 10 is below showRadius 20,
        // benchId and benchCategory are empty, joinGraceMs is negative, the font has spaces and
        // capitals, and _info differs from the default. The asserts expect 28, 20, the two bench
        // defaults, 0, "pixel" and the default text.
        try (TestServer s = TestServer.start(dir, "\"showRadius\":20,\"hideRadius\":10,\"preloadRadius\":5,"
                + "\"benchId\":\"\",\"benchCategory\":\"\",\"joinGraceMs\":-5,\"defaultFont\":\" PIXEL \",\"_info\":\"x\"")) {
            assertTrue(s.log().contains("[server] loaded de.fenmenex:FenmenexSigns 1.0.0"));
            JsonObject c = json(s.config);
            assertEquals(28, c.get("hideRadius").getAsInt());
            assertEquals(20, c.get("preloadRadius").getAsInt());
            assertEquals("Furniture_Bench", c.get("benchId").getAsString());
            assertEquals("Furniture_Misc", c.get("benchCategory").getAsString());
            assertEquals(0, c.get("joinGraceMs").getAsLong());
            assertEquals("pixel", c.get("defaultFont").getAsString());
            assertEquals(new FenmenexSigns.Config()._info, c.get("_info").getAsString());
            assertEquals(0.2083, c.get("textScale").getAsDouble());   // missing keys are written
            // A command as a player who has not joined answers with a console line, not chat.
            assertTrue(s.run("as Alice /gsign").log().contains("no player Alice"));
        }
    }

    @Test
    void anUnparsableConfigIsLeftAsItIs() throws Exception {
        // Built with the constructor rather than start, so the file holds only the broken text;
        // the plugin must leave it untouched and still load and answer /gsign.
        try (TestServer s = new TestServer(dir, "{ broken")) {
            assertEquals("{ broken", Files.readString(s.config));
            assertTrue(s.run("join Alice 0 64 0", "as Alice /gsign").log().contains("[chat Alice] FenmenexSigns 1.0.0"));
        }
    }

    @Test
    void recipesFollowThePlankRuleOrTheirOwnListAndGoWhenSwitchedOff() throws Exception {
        // planksSmall 0 still yields one plank, planksWide 3 gives three Birch planks, and the
        // native oak sign keeps its own inputs with nails; craftSeconds 0 leaves TimeSeconds out
        // of the recipe file.
        try (TestServer s = TestServer.start(dir, "\"planksSmall\":0,\"planksWide\":3,\"planksLarge\":5,\"craftSeconds\":0")) {
            Path recipes = dir.resolve("mods/FenmenexSignsRecipes/Server/Item/Recipes/FenmenexSigns");
            assertEquals("[{\"ItemId\":\"Wood_Oak_Planks\",\"Quantity\":1}]",
                    json(recipes.resolve(SMALL + ".json")).get("Input").toString());
            assertEquals("[{\"ItemId\":\"Wood_Birch_Planks\",\"Quantity\":3}]",
                    json(recipes.resolve(WIDE + ".json")).get("Input").toString());
            assertEquals("[{\"ItemId\":\"Wood_Oak_Planks\",\"Quantity\":2},{\"ResourceTypeId\":\"Metal_Nails\",\"Quantity\":1}]",
                    json(recipes.resolve("Fenmenex_Sign_Oak_Native.json")).get("Input").toString());
            assertFalse(json(recipes.resolve(SMALL + ".json")).has("TimeSeconds"));
            s.run("/gsign test recipes 0 0 0");
            assertTrue(s.log().contains("recipes for signs: 4/4 (Redwood_Large costs Wood_Redwood_Planks x5 at Furniture_Bench/[Furniture_Misc])"));
            // The server is stopped before the config is edited, and restart reuses the same
            // folder. The replace needs the written file's "key": value spacing; if it matches
            // nothing, recipes stay on and the checks below fail.
            s.close();
            Files.writeString(s.config, Files.readString(s.config).replace("\"recipesEnabled\": true", "\"recipesEnabled\": false"));
            s.restart();
            assertFalse(Files.exists(dir.resolve("mods/FenmenexSignsRecipes")));
            assertTrue(s.run("/gsign test recipes 0 0 0").log().contains("recipes for signs: 0/4"));
        }
    }

    @Test
    void placingMakesThePlacerTheOwner() throws Exception {
        try (TestServer s = TestServer.start(dir, "")) {
            s.run("join Alice 0 64 0", "place Alice " + SMALL + " 2 64 2");
        }
        // The try block has stopped the server, so the save for chunk 0_0 is on disk; the owner is
        // stored as the placer's UUID string.
        String saved = Files.readString(dir.resolve("universe/worlds/default/0_0.json"));
        assertTrue(saved.contains("\"Owner\":\"" + uuid("Alice") + "\""), saved);
    }

    @Test
    void usingASignOpensTheEditorOfItsOriginForItsOwnerAndOps() throws Exception {
        try (TestServer s = TestServer.start(dir, "")) {
            s.run("join Alice 0 64 0", "join Bob 0 64 0", "place Alice " + WIDE + " 2 64 2");
            s.write("Alice", "3 64 2", "Hi");   // the filler cell of the wide sign
            // The use of the filler cell is cancelled, yet the text lands on the origin sign, as
            // the next use of 2 64 2 shows.
            assertTrue(s.log().contains("[world] use Alice 3 64 2: cancelled"));
            // A mark is the log length now; since(mark) then holds only what the following
            // commands print.
            int mark = s.log().length();
            s.run("use Alice 2 64 2");
            assertTrue(s.since(mark).contains("set #Line1.Value = Hi"), s.since(mark));
            mark = s.log().length();
            s.run("use Bob 2 64 2");
            assertTrue(s.since(mark).contains("[chat Bob] " + DENY_CHANGE));
            assertFalse(s.since(mark).contains("[client Bob] page open"));
            // After op, Bob opens the editor even from the filler cell, and the page named is the
            // wide variant's.
            s.run("op Bob", "use Bob 3 64 2");
            assertTrue(s.since(mark).contains("[client Bob] page open FenmenexSigns/SignEditor4.ui"));
            // every variant's editor view holds the elements the page sets and binds
            s.run("place Alice Fenmenex_Sign_Redwood_Large 10 64 2", "use Alice 11 65 2",
                    "place Alice Fenmenex_Sign_Oak_Native 20 64 2", "use Alice 20 65 2");
            // The large and native signs are used through cells above their origins, and each
            // opens its own editor page.
            assertTrue(s.log().contains("page open FenmenexSigns/SignEditor8.ui") && s.log().contains("page open FenmenexSigns/SignEditor5.ui"));
            assertFalse(s.log().contains("refused"));
        }
    }

    @Test
    void colourAndFontButtonsReopenTheEditorKeepingTheTypedLines() throws Exception {
        try (TestServer s = TestServer.start(dir, "")) {
            // A colour button reopens the page; the typed but unsaved Line1 text must be set again
            // on the new page.
            s.run("join Alice 0 64 0", "place Alice " + SMALL + " 2 64 2", "use Alice 2 64 2",
                    "type Alice #Line1 Hello", "click Alice #ColorBlue");
            String out = s.await(0, "Text colour: Blue");
            // await(0, ...) scans the whole log, so lastIndexOf picks the newest page open and
            // only its settings are checked.
            assertTrue(out.substring(out.lastIndexOf("page open")).contains("set #Line1.Value = Hello"));
            int mark = s.log().length();
            s.run("type Alice #Line2 there", "click Alice #FontPixel");
            out = s.await(mark, "Font: Pixel");
            // Finding "Text colour: Blue" after the mark shows the earlier colour choice survives
            // the font button's reopening.
            assertTrue(out.contains("set #Line2.Value = there") && out.contains("Text colour: Blue"), out);
        }
    }

    @Test
    void savingCleansTheLinesAndShowsThePictureInTheChosenColourAndFont() throws Exception {
        try (TestServer s = TestServer.start(dir, "")) {
            // Line1 has 20 letters and Line3 has spaces around x, so the saved lines must come out
            // cut and trimmed.
            s.run("join Alice 0 64 0", "place Alice " + SMALL + " 2 64 2", "use Alice 2 64 2",
                    "type Alice #Line1 ABCDEFGHIJKLMNOPQRST", "type Alice #Line3   x  ", "click Alice #ColorRed");
            s.await(0, "Text colour: Red");
            s.run("click Alice #FontCute");
            s.await(0, "Font: Cute");
            s.run("click Alice #SaveButton");
            // Saving closes the page before anything else is printed, so the close line is the
            // last output at this point.
            assertTrue(s.log().endsWith("page closed\n"));
            // Line1 cut to 16 characters, the empty Line2 kept between texts, Line3 trimmed to x,
            // in red 0xC62828 and the cute font.
            String name = texture("cute", 0xC62828, "ABCDEFGHIJKLMNOP", "", "x");
            s.await(0, "[client Alice] spawn");
            assertTrue(s.log().contains("asset upload " + name));
            // The uploaded file is decoded and must hold over 100 fully opaque pixels of the
            // chosen red.
            assertTrue(SignFontTest.count(ImageIO.read(dir.resolve("clients/Alice/" + name).toFile()), 0xC62828, 255) > 100);
        }
    }

    @Test
    void thePictureIsPreloadedShownAndHiddenByDistance() throws Exception {
        try (TestServer s = TestServer.start(dir, "\"showRadius\":10,\"hideRadius\":20,\"preloadRadius\":30")) {
            // With the sign at 0 64 0, Alice starts 25 away, inside preload 30 but outside show
            // 10; Bob at 40 is outside all three radii.
            s.run("join Alice 25 64 0", "join Bob 40 64 0", "place Alice " + SMALL + " 0 64 0");
            s.write("Alice", "0 64 0", "Hello");
            // Inside the preload radius the picture reaches Alice's assets without the model
            // spawning.
            s.await(0, "[client Alice] common-assets rebuild");
            s.run("wait 1");
            assertFalse(s.log().contains("[client Alice] spawn"));
            s.run("move Alice 5 64 0");
            s.await(0, "[client Alice] spawn");
            // At 15, between show 10 and hide 20, the shown model stays; only at 25, past hide 20,
            // does it despawn.
            s.run("move Alice 15 64 0", "wait 1");
            assertFalse(s.log().contains("despawn"));
            s.run("move Alice 25 64 0");
            s.await(0, "[client Alice] despawn");
            // Bob at 40 is beyond every radius and gets nothing.
            assertFalse(s.log().contains("[client Bob]"));
        }
    }

    @Test
    void aRewrittenSignSwapsItsModelAndAClearedOrBrokenOneDespawns() throws Exception {
        try (TestServer s = TestServer.start(dir, "")) {
            s.aliceShowsSign("one");
            int mark = s.log().length();
            s.write("Alice", "2 64 2", "two");
            Matcher m = SWAP.matcher(s.await(mark, "despawn ["));
            // Rewriting the text gives a new model: the old id is despawned and a different one
            // spawned, which the unequal groups confirm.
            assertTrue(m.find() && !m.group(1).equals(m.group(2)), s.since(mark));
            mark = s.log().length();
            // Saving all-empty lines despawns the model spawned for "two", matched by its id from
            // the swap.
            s.write("Alice", "2 64 2", "").await(mark, "[client Alice] despawn [" + m.group(2) + "]");
            mark = s.log().length();
            s.write("Alice", "2 64 2", "three").await(mark, "[client Alice] spawn");
            mark = s.log().length();
            s.run("break Alice 2 64 2").await(mark, "[client Alice] despawn");
        }
    }

    @Test
    void joinGraceDelaysAFreshPlayer() throws Exception {
        // joinGraceMs 2500 holds back uploads to a player who joined less than 2.5 s ago.
        try (TestServer s = TestServer.start(dir, "\"joinGraceMs\":2500")) {
            s.run("join Alice 0 64 0", "place Alice " + SMALL + " 2 64 2");
            // 1.5 s after joining, no upload may have happened yet; await then polls up to about
            // 10 s for it.
            s.write("Alice", "2 64 2", "Hello").run("wait 1.5");
            assertFalse(s.log().contains("[client Alice] asset upload"));
            s.await(0, "[client Alice] asset upload");
        }
    }

    @Test
    void foreignSignsCannotBeHitOrBrokenButByTheOwnerAndOps() throws Exception {
        try (TestServer s = TestServer.start(dir, "")) {
            // Bob, not the owner, hits twice and breaks once, all cancelled; Alice's own hit goes
            // through.
            s.run("join Alice 0 64 0", "join Bob 0 64 0", "place Alice " + SMALL + " 2 64 2",
                    "hit Bob 2 64 2", "hit Bob 2 64 2", "break Bob 2 64 2", "hit Alice 2 64 2");
            String out = s.log();
            assertEquals(2, count(out, "hit Bob 2 64 2: cancelled"));
            assertTrue(out.contains("break Bob 2 64 2: cancelled") && out.contains("hit Alice 2 64 2: done"));
            assertEquals(1, count(out, DENY_REMOVE));   // one notice per burst
            // The self-test places 4 signs at 100 64 0 that Bob can break even before op.
            s.run("/gsign test all 100 64 0").await(0, "[TEST] placed 4/4");
            // After op, Bob may break Alice's sign.
            s.run("break Bob 100 64 0", "op Bob", "break Bob 2 64 2", "use Bob 2 64 2");
            out = s.log();
            assertTrue(out.contains("break Bob 100 64 0: done") && out.contains("break Bob 2 64 2: done"));
            assertTrue(out.contains("use Bob 2 64 2: done"));   // the sign is gone
        }
    }

    @Test
    void withoutOwnerProtectionAnyoneMayChangeOrBreakASign() throws Exception {
        // ownerProtection false lets a non-owner open the editor and break the sign.
        try (TestServer s = TestServer.start(dir, "\"ownerProtection\":false")) {
            s.run("join Alice 0 64 0", "join Bob 0 64 0", "place Alice " + SMALL + " 2 64 2", "use Bob 2 64 2", "break Bob 2 64 2");
            assertTrue(s.log().contains("[client Bob] page open") && s.log().contains("break Bob 2 64 2: done"));
        }
    }

    @Test
    void writtenSignsSurviveARestart() throws Exception {
        try (TestServer s = TestServer.start(dir, "")) {
            s.run("join Alice 0 64 0", "place Alice " + SMALL + " 2 64 2", "use Alice 2 64 2", "type Alice #Line1 Persist",
                    "click Alice #ColorBlue");
            s.await(0, "Text colour: Blue");
            s.run("click Alice #FontPixel");
            s.await(0, "Font: Pixel");
            // The short wait lets the save finish before restart stops the server.
            s.run("click Alice #SaveButton", "wait 0.2");
            s.restart();
            int mark = s.log().length();
            s.run("join Alice 0 64 0", "join Bob 0 64 0");
            s.await(mark, "[client Alice] spawn");
            // The texture name rebuilt from the saved text, blue 0x1E4FC2 and pixel font proves
            // all three were stored; Bob's later denial shows the owner was too.
            assertTrue(s.since(mark).contains("texture " + texture("pixel", 0x1E4FC2, "Persist")));
            s.run("use Alice 2 64 2", "use Bob 2 64 2");
            String out = s.since(mark);
            assertTrue(out.contains("set #Line1.Value = Persist") && out.contains("Text colour: Blue")
                    && out.contains("Font: Pixel") && out.contains(DENY_CHANGE), out);
        }
    }

    @Test
    void aPlayerWhoLeavesIsDroppedFromTheDisplay() throws Exception {
        try (TestServer s = TestServer.start(dir, "")) {
            s.aliceShowsSign("Hi");
            // One viewer while Alice sees the sign; after she leaves, both the viewer and the
            // shown count fall to 0.
            assertTrue(s.run("/gsign stats").log().contains("viewers=1"));
            assertTrue(s.run("leave Alice", "/gsign stats").log().contains("viewers=0, shown now=0"));
        }
    }

    @Test
    void gsignGivesAPlayerTheVersionAndHelp() throws Exception {
        try (TestServer s = TestServer.start(dir, "")) {
            s.run("join Alice 0 64 0", "as Alice /gsign");
            assertTrue(s.log().contains("[chat Alice] FenmenexSigns 1.0.0 - place a sign and click it to write."
                    + " OP tools: /gsign stats, /gsign refresh, /gsign tune <key> <value>"));
        }
    }

    @Test
    void statsAreForOpsAndTheConsoleOnly() throws Exception {
        try (TestServer s = TestServer.start(dir, "")) {
            // Alice is refused before op and answered in chat after it; the console may always
            // ask. With no signs every counter is 0.
            s.run("join Alice 0 64 0", "as Alice /gsign stats", "/gsign stats", "op Alice", "as Alice /gsign stats");
            String out = s.log();
            assertTrue(out.contains("[chat Alice] This command is OP-only."));
            assertTrue(out.contains("[console] signs loaded=0 (with text 0), viewers=0, shown now=0, textures cached=0,"
                    + " bakes=0, texture pushes=0, rebuilds=0, spawns=0, despawns=0"));
            assertTrue(out.contains("[chat Alice] signs loaded=0"));
        }
    }

    @Test
    void refreshSendsEveryPictureAgainUnderAFreshName() throws Exception {
        try (TestServer s = TestServer.start(dir, "")) {
            s.aliceShowsSign("Hi");
            int mark = s.log().length();
            // Alice's refresh is refused; the console's refresh bakes the picture again under a
            // name whose counter is 1, in the default colour since none was chosen.
            s.run("as Alice /gsign refresh", "/gsign refresh");
            String fresh = SignFont.textureName(new String[] {"Hi"}, FenmenexSigns.DEFAULT_COLOR, 256, 128, "classic", 1);
            assertTrue(s.since(mark).contains("[chat Alice] This command is OP-only."));
            // Both the texture change and the upload under the fresh name must reach the client.
            assertTrue(s.await(mark, "texture " + fresh).contains("asset upload " + fresh));
        }
    }

    @Test
    void tuneSetsClampsSavesAndRespawnsEverySign() throws Exception {
        try (TestServer s = TestServer.start(dir, "")) {
            s.aliceShowsSign("Hi");
            int mark = s.log().length();
            // Alice is refused; then textScale 0.5 is accepted, settleMs -3 is clamped to 0,
            // joinGraceMs 1499.5 rounds to 1500, and the unknown key is answered with the key
            // list.
            s.run("as Alice /gsign tune textScale 1", "/gsign tune textScale 0.5", "/gsign tune settleMs -3",
                    "/gsign tune joinGraceMs 1499.5", "/gsign tune nope 1");
            String out = s.since(mark);
            assertTrue(out.contains("[chat Alice] This command is OP-only."));
            // The summary after the joinGraceMs step shows all accepted changes at once;
            // assetSettleMs is still 0 from start.
            assertTrue(out.contains("[console] textScale=0.5 textForward=-0.394 textUp=0.0 assetSettleMs=0 settleMs=0"
                    + " joinGraceMs=1500 (saved, signs refreshed)"), out);
            assertTrue(out.contains("Unknown key. Keys: textScale textForward textUp assetSettleMs settleMs joinGraceMs"));
            assertEquals(0.5, json(s.config).get("textScale").getAsDouble());
            // Changing a value respawns shown signs, seen as a swap of model ids.
            assertTrue(SWAP.matcher(s.await(mark, "despawn [")).find());
        }
    }

    @Test
    void theSelfTestModesLogTheirResults() throws Exception {
        try (TestServer s = TestServer.start(dir, "")) {
            // The all mode places and writes the 4 variants at 100 64 0; the later modes act on
            // those signs, so this wait comes first.
            s.run("/gsign test all 100 64 0").await(0, "[TEST] origin check done (tall native signs 1/1)");
            s.run("/gsign test describe 100 64 0", "/gsign test own 100 64 0", "/gsign test disown 100 64 0",
                    "/gsign test recipes 0 0 0", "/gsign test bench 100 64 0", "/gsign test clear 100 64 0");
            s.await(0, "[TEST] after clear: signs loaded=0");
            s.run("/gsign test showcase 0 80 40").await(0, "[TEST] showcase: wrote 12/12");
            s.run("/gsign test showcaseclear 0 80 40").await(0, "[TEST] showcase: cleared 12");
            s.run("/gsign test mass 0 100 100").await(0, "[TEST] mass: wrote 1000 signs");
            String out = s.log();
            // Each line is a result a mode prints when it passes; the owner id is what the own
            // mode set on the sign.
            for (String line : new String[] {"[TEST] wrote 4/4, packets ok 4/4", "describe: 4/4 variants carry their text",
                    "own @100,64,0 -> owner=00000000-0000-0000-0000-00000000beef", "disown @100,64,0 -> owner=null",
                    "recipes for signs: 4/4", "bench: bake L (512x512)", "showcase: placed 12/12", "mass: placed 1000 signs"}) {
                assertTrue(out.contains(line), line);
            }
            // A mismatch line from any mode fails the test.
            assertFalse(out.contains("MISMATCH"));
        }
    }

    @Test
    void theSelfTestNeedsTestCommands() throws Exception {
        // The settings add a second testCommands member after the true one start writes; the test
        // expects the later false to take effect, so nothing prints [TEST].
        try (TestServer s = TestServer.start(dir, "\"testCommands\":false")) {
            assertFalse(s.run("/gsign test all 100 64 0").log().contains("[TEST]"));
        }
    }
}
