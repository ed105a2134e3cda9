// Stand-in for the Hytale game server (not the real API): a registered asset pack, a folder or a jar root.
package com.hypixel.hytale.assetstore;

public class AssetPack {
    public enum PackSource { MODS }
}
