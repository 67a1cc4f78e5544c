package com.belnorex.privacyvault.storage;

import java.util.TreeMap;

/**
 * Takes captured bytes. path names the temporary file that holds them; the store may delete it
 * once it has kept the bytes.
 */
public interface ByteStore {
    void store(String path, byte[] data);

    void storeAll(TreeMap<String, byte[]> allData);
}
