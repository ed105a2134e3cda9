// Stand-in for the Hytale game server (not the real API): why an entity was added.
package com.hypixel.hytale.component;

public enum AddReason { SPAWN, LOAD }
