// Stand-in for the Hytale game server (not the real API): encodes an object field by field through
// its KeyedCodecs into a JSON object and decodes it back; absent or null fields are left out.
package com.hypixel.hytale.codec.builder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Fields are written and read in the order their append(...) calls were completed with add(); an
 * append never followed by add() is dropped, and build() copies the list, so adds made on the
 * builder afterwards do not reach a codec already built.
 */
public class BuilderCodec<T> implements Codec<T> {
    private final Supplier<T> factory;
    private final List<Field<T, ?>> fields;

    private BuilderCodec(Supplier<T> factory, List<Field<T, ?>> fields) {
        this.factory = factory;
        this.fields = fields;
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> factory) { return new Builder<>(factory); }

    @Override
    public JsonElement encode(T value) {
        JsonObject o = new JsonObject();
        for (Field<T, ?> f : fields) f.write(value, o);
        return o;
    }

    @Override
    public T decode(JsonElement json) {
        T value = factory.get();
        JsonObject o = json.getAsJsonObject();
        for (Field<T, ?> f : fields) f.read(o, value);
        return value;
    }

    private record Field<T, F>(KeyedCodec<F> key, BiConsumer<T, F> setter, Function<T, F> getter) {
        void write(T value, JsonObject o) {
            F v = getter.apply(value);
            if (v != null) o.add(key.getKey(), key.getCodec().encode(v));
        }

        void read(JsonObject o, T value) {
            JsonElement e = o.get(key.getKey());
            if (e != null && !e.isJsonNull()) setter.accept(value, key.getCodec().decode(e));
        }
    }

    public static class Builder<T> {
        private final Supplier<T> factory;
        private final List<Field<T, ?>> fields = new ArrayList<>();

        Builder(Supplier<T> factory) { this.factory = factory; }

        public <F> FieldBuilder<T, F> append(KeyedCodec<F> key, BiConsumer<T, F> setter, Function<T, F> getter) {
            return new FieldBuilder<>(this, new Field<>(key, setter, getter));
        }

        public BuilderCodec<T> build() { return new BuilderCodec<>(factory, List.copyOf(fields)); }
    }

    public static class FieldBuilder<T, F> {
        private final Builder<T> parent;
        private final Field<T, F> field;

        FieldBuilder(Builder<T> parent, Field<T, F> field) {
            this.parent = parent;
            this.field = field;
        }

        public Builder<T> add() {
            parent.fields.add(field);
            return parent;
        }
    }
}
