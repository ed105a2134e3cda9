// Stand-in for the Hytale game server (not the real API): a set of component types; an entity matches when
// it carries all of them, so the empty archetype matches every entity.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

import java.util.Set;

public class Archetype<S> implements Query<S> {
    private final Set<ComponentType<S, ?>> required;

    private Archetype(Set<ComponentType<S, ?>> required) { this.required = required; }

    public static <S> Archetype<S> empty() { return new Archetype<>(Set.of()); }

    @Override
    public boolean test(Set<ComponentType<S, ?>> types) { return types.containsAll(required); }
}
