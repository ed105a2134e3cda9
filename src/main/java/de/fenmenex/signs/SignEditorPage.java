/*
 * Shows one player an editor for a sign's text lines, text colour and font. build fills the line
 * fields and binds each colour button, font button and Save to an event that also carries the
 * current line contents. handleDataEvent decodes these events through Data.CODEC. A colour or font
 * click passes the unsaved lines and the new choice to plugin.reopenLater, since this page's rgb
 * and font are final. Save schedules a write on the world's thread and closes the page straight
 * away.
 */
package de.fenmenex.signs;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import org.joml.Vector3i;

/** The sign editor page: text lines, text colour and font of one sign. */
class SignEditorPage extends InteractiveCustomUIPage<SignEditorPage.Data> {

    private final FenmenexSigns plugin;
    private final PlayerRef playerRef;
    private final String worldName;
    private final Vector3i pos;
    private final FenmenexSigns.Variant variant;
    /**
     * Initial text for the line fields. It may be shorter than variant.lines; build then fills the
     * remaining fields with empty strings.
     */
    private final String[] lines;
    /**
     * Fixed for the page's lifetime, like font. A colour or font change goes through reopenLater
     * instead of mutating this page.
     */
    private final int rgb;
    private final String font;

    /**
     * One codec for every event the editor sends: every binding also sends the variant's
     * line fields so a half-typed line survives a colour or font click.
     */
    public static class Data {
        public static final BuilderCodec<Data> CODEC = BuilderCodec.<Data>builder(Data.class, Data::new)
            .append(new KeyedCodec<>("Action", Codec.STRING, true), (d, v) -> d.action = v, d -> d.action).add()
            .append(new KeyedCodec<>("Key", Codec.STRING, true), (d, v) -> d.key = v, d -> d.key).add()
            .append(new KeyedCodec<>("@L1", Codec.STRING, true), (d, v) -> d.l1 = v, d -> d.l1).add()
            .append(new KeyedCodec<>("@L2", Codec.STRING, true), (d, v) -> d.l2 = v, d -> d.l2).add()
            .append(new KeyedCodec<>("@L3", Codec.STRING, true), (d, v) -> d.l3 = v, d -> d.l3).add()
            .append(new KeyedCodec<>("@L4", Codec.STRING, true), (d, v) -> d.l4 = v, d -> d.l4).add()
            .append(new KeyedCodec<>("@L5", Codec.STRING, true), (d, v) -> d.l5 = v, d -> d.l5).add()
            .append(new KeyedCodec<>("@L6", Codec.STRING, true), (d, v) -> d.l6 = v, d -> d.l6).add()
            .append(new KeyedCodec<>("@L7", Codec.STRING, true), (d, v) -> d.l7 = v, d -> d.l7).add()
            .append(new KeyedCodec<>("@L8", Codec.STRING, true), (d, v) -> d.l8 = v, d -> d.l8).add()
            .append(new KeyedCodec<>("@L9", Codec.STRING, true), (d, v) -> d.l9 = v, d -> d.l9).add()
            .build();

        String action, key, l1, l2, l3, l4, l5, l6, l7, l8, l9;

        /** The first {@code n} line values, with missing ones as empty strings. */
        String[] lines(int n) {
            // n must be at most 9, or all[i] overflows the array. Example: n = 3 with l2 null
            // gives {l1, "", l3}.
            String[] all = {l1, l2, l3, l4, l5, l6, l7, l8, l9};
            String[] out = new String[n];
            for (int i = 0; i < n; i++) out[i] = all[i] == null ? "" : all[i];
            return out;
        }
    }

    SignEditorPage(FenmenexSigns plugin, PlayerRef playerRef, String worldName, Vector3i pos,
                   FenmenexSigns.Variant variant, String[] lines, int rgb, String font) {
        super(playerRef, CustomPageLifetime.CanDismiss, Data.CODEC);
        this.plugin = plugin;
        this.playerRef = playerRef;
        this.worldName = worldName;
        this.pos = pos;
        this.variant = variant;
        this.lines = lines;
        this.rgb = rgb;
        // Unknown or blank fonts become "classic" here, so label and the font bindings always see
        // a known id.
        this.font = SignFont.normalize(font);
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    /**
     * Backslash-escapes double quotes before text is set into UI values, so say "hi" becomes say
     * \"hi\". Null becomes the empty string.
     */
    static String esc(String s) {
        return s == null ? "" : s.replace("\"", "\\\"");
    }

    /** Appends the current content of the active variant's line fields to the event data. */
    private EventData withLines(EventData e) {
        // Requests only the variant's first fields, each under key @LN, which Data.CODEC reads
        // into l1..l9. Fields past variant.lines stay null, and lines(n) never reads them.
        for (int i = 1; i <= variant.lines; i++) e = e.append("@L" + i, "#Line" + i + ".Value");
        return e;
    }

    @Override
    public void build(Ref<EntityStore> ref, UICommandBuilder ui, UIEventBuilder ev, Store<EntityStore> store) {
        ui.append(variant.ui);
        ui.set("#PageTitle.Text", "Write on the sign");
        ui.set("#Hint.Text", "Up to " + variant.lines + " lines, "
            + variant.chars + " characters each. Short text is drawn larger.");
        for (int i = 0; i < variant.lines; i++) ui.set("#Line" + (i + 1) + ".Value", esc(i < lines.length ? lines[i] : ""));

        ui.set("#ColorLabel.Text", "Text colour: " + FenmenexSigns.colorName(rgb));
        // The element id is "#Color" plus the name, and the same name travels as Key for
        // handleDataEvent to match.
        for (String c : FenmenexSigns.COLOR_NAMES) {
            ev.addEventBinding(CustomUIEventBindingType.Activating, "#Color" + c,
                withLines(EventData.of("Action", "color").append("Key", c)), false);
        }
        ui.set("#FontLabel.Text", "Font: " + SignFont.label(font));
        // FONT_IDS and FONT_LABELS are parallel arrays: the label picks the button element and the
        // id is sent as Key.
        for (int i = 0; i < SignFont.FONT_IDS.length; i++) {
            ev.addEventBinding(CustomUIEventBindingType.Activating, "#Font" + SignFont.FONT_LABELS[i],
                withLines(EventData.of("Action", "font").append("Key", SignFont.FONT_IDS[i])), false);
        }

        ev.addEventBinding(CustomUIEventBindingType.Activating, "#SaveButton",
            withLines(EventData.of("Action", "save")), false);
    }

    @Override
    public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, Data data) {
        // The cleaned lines are used only by save. Colour and font clicks forward the raw field
        // values to reopenLater instead.
        String[] value = FenmenexSigns.cleanLines(data.lines(variant.lines), variant.lines, variant.chars);
        if ("color".equals(data.action)) {
            int newRgb = rgb;
            // COLOR_NAMES and COLOR_VALUES are parallel. An unmatched key keeps the current
            // colour, and if a name repeats, the last match wins.
            for (int i = 0; i < FenmenexSigns.COLOR_NAMES.length; i++)
                if (FenmenexSigns.COLOR_NAMES[i].equals(data.key)) newRgb = FenmenexSigns.COLOR_VALUES[i];
            plugin.reopenLater(playerRef.getUuid(), worldName, pos, data.lines(variant.lines), newRgb, font);
            return;
        }
        if ("font".equals(data.action)) {
            plugin.reopenLater(playerRef.getUuid(), worldName, pos, data.lines(variant.lines), rgb,
                SignFont.normalize(data.key));
            return;
        }
        // Any other action is ignored and the page stays open.
        if (!"save".equals(data.action)) return;
        World world = Universe.get().getWorld(worldName);
        // An unknown world name returns here without closing the page.
        if (world == null) return;
        UUID uuid = playerRef.getUuid();
        // Runs later on the world's thread, so the sign's existence and the player's rights are
        // checked again at write time. Any Throwable from these steps is caught and dropped, and
        // the player then gets no message.
        world.execute(() -> {
            try {
                if (plugin.textAt(world, pos.x, pos.y, pos.z, true) == null) {
                    playerRef.sendMessage(Message.raw("The sign is gone."));
                    return;
                }
                if (!plugin.mayTouch(world, pos, uuid)) {
                    playerRef.sendMessage(Message.raw("Only the owner of this sign can change it."));
                    return;
                }
                plugin.writeSign(world, pos.x, pos.y, pos.z, value, rgb, font, uuid);
            } catch (Throwable ignored) {
            }
        });
        // Runs right after scheduling, so the page closes before the write has actually happened.
        close();
    }
}
