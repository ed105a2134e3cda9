// Stand-in for the Hytale game server (not the real API): names a common asset by its hash and path.
package com.hypixel.hytale.protocol;

public class Asset {
    public String hash, name;

    public Asset(String hash, String name) {
        this.hash = hash;
        this.name = name;
    }
}
