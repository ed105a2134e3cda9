package de.fenmenex.signs;

import static org.junit.jupiter.api.Assertions.fail;

import com.hypixel.hytale.server.core.HytaleServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/** The stand-in server with the built plugin jar in its mods/, driven by console lines as a user would. */
final class TestServer implements AutoCloseable {
    final Path dir;
    final Path config;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private HytaleServer server;

    /** settings = extra config.json members; the delays before showing a picture are set to 0 */
    static TestServer start(Path dir, String settings) throws Exception {
        return new TestServer(dir, "{\"assetSettleMs\":0,\"textureSettleMs\":0,\"testCommands\":true"
                + (settings.isEmpty() ? "" : "," + settings) + "}");
    }

    TestServer(Path dir, String configFile) throws Exception {
        this.dir = dir;
        Path mods = Files.createDirectories(dir.resolve("mods"));
        try (Stream<Path> files = Files.list(Path.of("target"))) {
            Path jar = files.filter(p -> p.toString().endsWith(".jar")).findFirst().orElseThrow();
            Files.copy(jar, mods.resolve(jar.getFileName()));
        }
        config = mods.resolve("de.fenmenex_FenmenexSigns/config.json");
        Files.createDirectories(config.getParent());
        Files.writeString(config, configFile);
        restart();
    }

    /** Stops the running server, if any, and starts it again on the same folder. */
    void restart() throws Exception {
        if (server != null) server.stop();
        server = HytaleServer.start(dir, new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    TestServer run(String... lines) {
        for (String line : lines) server.console(line);
        return this;
    }

    /** everything printed so far */
    String log() { return out.toString(StandardCharsets.UTF_8); }

    /** everything printed since the log had the given length */
    String since(int mark) { return log().substring(mark); }

    /** Waits until the text was printed after the mark and returns what was printed since. */
    String await(int mark, String text) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (since(mark).contains(text)) return since(mark);
            Thread.sleep(100);
        }
        return fail("not printed: " + text + "\n" + since(mark));
    }

    /** Writes the sign through its editor as that player: opens it, fills the lines, saves. */
    TestServer write(String player, String pos, String... lines) {
        run("use " + player + " " + pos);
        for (int i = 0; i < lines.length; i++) run("type " + player + " #Line" + (i + 1) + " " + lines[i]);
        return run("click " + player + " #SaveButton");
    }

    /** Alice joins, places a small sign at 2 64 2 and writes it; returns once her client shows it. */
    TestServer aliceShowsSign(String text) throws InterruptedException {
        run("join Alice 0 64 0", "place Alice Fenmenex_Sign_Oak_Small 2 64 2");
        write("Alice", "2 64 2", text).await(0, "[client Alice] spawn");
        return this;
    }

    @Override
    public void close() throws Exception {
        if (server != null) server.stop();
        server = null;
    }
}
