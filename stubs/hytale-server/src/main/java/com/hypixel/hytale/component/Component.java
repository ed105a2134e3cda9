// Stand-in for the Hytale game server (not the real API): a component that an entity of store S carries.
package com.hypixel.hytale.component;

public interface Component<S> extends Cloneable {
    Component<S> clone();
}
