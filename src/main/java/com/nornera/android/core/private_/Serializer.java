/*
 * Converts values to bytes and back with Java object serialization.
 */
package com.nornera.android.core.private_;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java serialization of event values to and from a BLOB.
 */
public final class Serializer {

    private Serializer() {
    }

    public static byte[] serialize(Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream is closed before toByteArray(), which flushes its buffered data; reading the
        // bytes any earlier could lose the tail.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        return bytes.toByteArray();
    }

    public static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            // The stored class must still be loadable, otherwise ClassNotFoundException is thrown.
            return in.readObject();
        }
    }
}
