/*
 * Holds one file's hash as raw bytes, which Jackson writes and reads as a Base64 string.
 */
package it.ralvanex.armpclient.update.bean.manifest;

import java.io.Serializable;

/**
 * A file installed by a module, known by its hash.
 */
public class ProductFile implements Serializable {

    private byte[] hash;

    public byte[] getHash() {
        return hash;
    }

    public void setHash(byte[] hash) {
        this.hash = hash;
    }
}
