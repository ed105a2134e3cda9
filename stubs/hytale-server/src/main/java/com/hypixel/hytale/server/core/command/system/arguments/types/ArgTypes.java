// Stand-in for the Hytale game server (not the real API): argument types that parse typed words.
package com.hypixel.hytale.server.core.command.system.arguments.types;

import java.util.function.Function;

public final class ArgTypes {
    private ArgTypes() { }

    public static final ArgType<String> STRING = new ArgType<>(String.class, Function.identity());
    public static final ArgType<Double> DOUBLE = new ArgType<>(Double.class, Double::valueOf);

    public record ArgType<T>(Class<T> type, Function<String, T> parser) {
        /** throws on a word that is no value of this type */
        public T parse(String word) { return parser.apply(word); }
    }
}
