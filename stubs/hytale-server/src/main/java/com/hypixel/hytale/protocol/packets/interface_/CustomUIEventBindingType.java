// Stand-in for the Hytale game server (not the real API): what a page element reports.
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomUIEventBindingType { Activating }
