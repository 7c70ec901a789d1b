package com.zensadex.beaconstac.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Turns an event dictionary into bytes for a BLOB column and back, with Java serialization.
 */
public class SerializableInterface {

    /**
     * Returns null when the map cannot be written.
     */
    public static byte[] serialize(HashMap<String, String> map) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(map);
            out.close();
        } catch (IOException e) {
            MSLogger.error("Could not serialize the event info: " + e);
            return null;
        }
        return bytes.toByteArray();
    }

    /**
     * Returns null for null bytes or bytes that do not hold a serialized map.
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, String> deserialize(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            HashMap<String, String> map = (HashMap<String, String>) in.readObject();
            in.close();
            return map;
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            MSLogger.error("Could not deserialize the event info: " + e);
            return null;
        }
    }
}
