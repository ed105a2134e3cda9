// Stand-in for the Hytale game server (not the real API): why an entity was removed.
package com.hypixel.hytale.component;

public enum RemoveReason { REMOVE, UNLOAD }
