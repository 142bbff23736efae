// Stand-in for the maker's com.ixravio.system.enterprise.data library (SRV structured data and its binary encoding).
package com.ixravio.system.enterprise.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TimeZone;

/**
 * Creates SRV_3 encoders and decoders. An instance is the magic "SRV3" and a struct; a struct is its name and
 * element count followed by the elements, each a type tag ('S' short, 'L' long, 'T' string, 'N' null string,
 * 'X' struct), its name and its big-endian value. Names and strings are a length and UTF-8 bytes. The form
 * holds no dates, so the time zone is not used.
 */
public class DecoderFactory {
    private static final DecoderFactory FACTORY = new DecoderFactory();
    private static final byte[] MAGIC = {'S', 'R', 'V', '3'};

    public static DecoderFactory getFactory() {
        return FACTORY;
    }

    public Decoder createDecoder(final InputStream in, Encoding encoding, TimeZone timeZone) {
        final DataInputStream data = new DataInputStream(in);
        return () -> {
            int first = data.read();
            if (first < 0) {
                return null;
            }
            byte[] magic = new byte[MAGIC.length];
            magic[0] = (byte) first;
            data.readFully(magic, 1, MAGIC.length - 1);
            if (!java.util.Arrays.equals(magic, MAGIC)) {
                throw new IOException("Not SRV_3 data");
            }
            return readStruct(data);
        };
    }

    public Encoder createEncoder(final OutputStream out, Encoding encoding, TimeZone timeZone) {
        final DataOutputStream data = new DataOutputStream(out);
        return instance -> {
            data.write(MAGIC);
            writeStruct(data, instance);
            data.flush();
        };
    }

    private static Instance readStruct(DataInputStream in) throws IOException {
        Instance instance = new Instance(readText(in));
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            int tag = in.readByte();
            String name = readText(in);
            switch (tag) {
                case 'S': instance.setShort(name, in.readShort()); break;
                case 'L': instance.setLong(name, in.readLong()); break;
                case 'T': instance.setString(name, readText(in)); break;
                case 'N': instance.setString(name, null); break;
                case 'X':
                    Instance struct = readStruct(in);
                    instance.values().put(name, struct);
                    break;
                default: throw new IOException("Unknown SRV_3 element type " + tag);
            }
        }
        return instance;
    }

    private static void writeStruct(DataOutputStream out, Instance instance) throws IOException {
        writeText(out, instance.getName());
        out.writeInt(instance.values().size());
        for (Map.Entry<String, Object> e : instance.values().entrySet()) {
            Object v = e.getValue();
            out.writeByte(v == null ? 'N' : v instanceof Short ? 'S' : v instanceof Long ? 'L'
                    : v instanceof Instance ? 'X' : 'T');
            writeText(out, e.getKey());
            if (v instanceof Short) {
                out.writeShort((Short) v);
            } else if (v instanceof Long) {
                out.writeLong((Long) v);
            } else if (v instanceof Instance) {
                writeStruct(out, (Instance) v);
            } else if (v != null) {
                writeText(out, (String) v);
            }
        }
    }

    private static String readText(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > in.available()) {
            throw new EOFException("Bad SRV_3 text length " + length);
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void writeText(DataOutputStream out, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }
}
