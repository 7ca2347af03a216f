/*
 * Reads values and strings from a serialized ByteBuffer, little-endian, with -1 marking a missing
 * value. Strings are either UTF-8 bytes or, when a base string is given, a slice of that base. The
 * list and map readers call readStringWithBase once per element, so elements can share one base.
 * Every read advances the buffer, so callers must read fields in exactly the order they were
 * written.
 */
package app.antivirus.privatebrowsing.adblocker.filter;

import android.support.v4.util.ArrayMap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BufferReader {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static int readInt(ByteBuffer buffer) {
        // Sets the buffer's own byte order, which stays little-endian after the call; readByte and
        // every int read go through here.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getInt();
    }

    public static byte readByte(ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        return buffer.get();
    }

    public static Boolean readBoolean(ByteBuffer buffer) {
        byte b = readByte(buffer);
        // A byte of -1 stands for null, 1 for true, and any other value for false.
        return (int)b == -1 ? null : b == 1;
    }

    public static String readStringWithBase(ByteBuffer buffer, String base) {
        int length = readInt(buffer);
        if (length == -1)
            return null;
        else if (base != null && (length & 65536) == 65536) {
            // With a base, bit 0x10000 of the length marks a slice of base: the next int holds the
            // start offset in its upper 16 bits and the slice length in its lower 16. For example
            // 0x00050003 yields base.substring(5, 8).
            int offsets = readInt(buffer);
            int offset = offsets >> 16;
            return base.substring(offset, (offsets & '\uffff') + offset);
        } else if (length < 0x20000) {
            // Otherwise the length counts UTF-8 bytes; a length of 0x20000 or more reads nothing
            // further and returns null.
            byte[] bytes = new byte[length];
            buffer.get(bytes);
            return new String(bytes, UTF8);
        } else
            return null;
    }

    public static String readString(ByteBuffer buffer) {
        return readStringWithBase(buffer, null);
    }

    public static List<String> readStringList(ByteBuffer buffer, String base) {
        int size = readInt(buffer);
        // A size of -1 or above 0x20000 returns null without reading elements; each element may
        // itself be null or a slice of base.
        if (size != -1 && size <= 0x20000) {
            ArrayList<String> results = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                results.add(readStringWithBase(buffer, base));
            }
            return results;
        } else
            return null;
    }

    public static Map<String, Boolean> readBooleanMap(ByteBuffer bb, String base) {
        int size = readInt(bb);
        if (size != -1 && size <= 0x20000) {
            ArrayMap<String, Boolean> results = new ArrayMap<>(size);
            for (int i = 0; i < size; i++) {
                // Each entry is stored value first, then key, so the reads must keep this order; a
                // repeated key keeps the later value.
                Boolean value = readBoolean(bb);
                String key = readStringWithBase(bb, base);
                results.put(key, value);
            }
            return results;
        } else
            return null;
    }
}
