// Stand-in for the Hytale game server (not the real API): a file the client loads, named by path and hash.
package com.hypixel.hytale.server.core.asset.common;

import com.hypixel.hytale.protocol.Asset;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;

public abstract class CommonAsset {
    private final String name;
    private final String hash;

    protected CommonAsset(String name, String hash, byte[] bytes) {
        this.name = name;
        this.hash = hash;
    }

    public static String hash(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public Asset toPacket() { return new Asset(hash, name); }

    protected abstract CompletableFuture<byte[]> getBlob0();
}
