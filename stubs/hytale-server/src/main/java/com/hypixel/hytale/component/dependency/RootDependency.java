// Stand-in for the Hytale game server (not the real API): "run after the other systems".
package com.hypixel.hytale.component.dependency;

import java.util.Set;

public final class RootDependency<S> implements Dependency<S> {
    private RootDependency() { }

    public static <S> Set<Dependency<S>> lastSet() { return Set.of(new RootDependency<S>()); }
}
