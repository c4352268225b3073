/*
 * Builds and reads FLV files at the byte level for the push tests. write lays out a header, two
 * config tags and alternating video and audio frame tags. read walks any FLV file tag by tag and
 * keeps the audio and video tags as hex strings made by tag, so a file written here and one
 * recorded by a server can be compared as lists.
 */
package com.mirarex.usbcamlive.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/** Test helper: writes a small H.264/AAC FLV file and reads FLV audio/video tags as "type+payload" hex. */
public class FlvTags {

    /**
     * The type byte goes in front of the payload and the whole is printed as an unsigned hex
     * number, so leading zero digits vanish: tag(8, {0xAF, 1}) gives "8af01".
     */
    public static String tag(int type, byte[] payload) {
        byte[] b = new byte[payload.length + 1];
        b[0] = (byte) type;
        System.arraycopy(payload, 0, b, 1, payload.length);
        return new BigInteger(1, b).toString(16);
    }

    /** Audio (8) and video (9) tags in file order; identical consecutive tags (nginx repeats headers) count once. */
    public static List<String> read(File file) throws IOException {
        List<String> tags = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // 9-byte file header plus the 4-byte size field that precedes the first tag.
            in.skipBytes(13);
            int type;
            while ((type = in.read()) >= 0) {
                // The rest of the 11-byte tag header after the type: 3 size bytes, 4 timestamp
                // bytes and 3 stream id bytes.
                byte[] h = new byte[10];
                in.readFully(h);
                byte[] payload = new byte[((h[0] & 0xff) << 16) | ((h[1] & 0xff) << 8) | (h[2] & 0xff)];
                in.readFully(payload);
                // Skips the size field that follows each tag.
                in.readInt();
                String t = tag(type, payload);
                // Script and other tag types are skipped; a duplicate is dropped only when it
                // equals the last kept tag.
                if ((type == 8 || type == 9) && (tags.isEmpty() || !t.equals(tags.get(tags.size() - 1)))) {
                    tags.add(t);
                }
            }
        }
        return tags;
    }

    /** Writes an FLV file of AVC/AAC headers and frames, one video and one audio frame every 40 ms. */
    public static void write(File file, int frames) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Flags 5 declare audio and video; the header length is 9, then a zero first size field.
        b.write(new byte[]{'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0});
        put(b, 9, 0, new byte[]{0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1e, -1, -31, 0, 4, 0x67, 0x42, 0, 0x1e, 1, 0, 2, 0x68, -50});
        put(b, 8, 0, new byte[]{(byte) 0xAF, 0, 0x12, 0x10});
        for (int i = 0; i < frames; i++) {
            // Frames 0, 10, 20 and so on start with 0x17 and the others with 0x27; the frame index
            // in the payload keeps consecutive tags distinct, so read keeps them all.
            put(b, 9, i * 40, new byte[]{(byte) (i % 10 == 0 ? 0x17 : 0x27), 1, 0, 0, 0, 0, 0, 0, 3, 0x65, (byte) i, 7});
            put(b, 8, i * 40 + 20, new byte[]{(byte) 0xAF, 1, 0x21, (byte) i});
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.toByteArray());
        }
    }

    private static void put(ByteArrayOutputStream b, int type, int ts, byte[] p) throws IOException {
        // Only the low byte of the data size is written, so payloads must stay under 256 bytes;
        // the timestamp fills three bytes, with a zero extension byte.
        b.write(new byte[]{(byte) type, 0, 0, (byte) p.length, (byte) (ts >> 16), (byte) (ts >> 8), (byte) ts, 0, 0, 0, 0});
        b.write(p);
        // Trailing size field, tag header plus payload, again in one byte.
        b.write(new byte[]{0, 0, 0, (byte) (p.length + 11)});
    }
}
