// Stand-in for the message-bus wire protocol: one length-prefixed, Java-serialized frame between a
// LocalIBusConnection (or LocalIBusDirectory) and the LocalBroker.
package com.ixravio.careaware.ibus.connection.local;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A frame. Its type says which fields are used:
 * <ul>
 * <li>HELLO: text = connection id</li>
 * <li>SUBSCRIBE: id, text = kind (PUBLISH or REQUEST), group (null when not shared), channels, filters;
 * the broker sends it back once the subscription is in place</li>
 * <li>UNSUBSCRIBE: id</li>
 * <li>PUBLISH / REQUEST: channels, props, bytes; from the broker also id = subscription id</li>
 * <li>REPLY: text = requester's connection id, props, bytes</li>
 * <li>DIRECTORY: text = operation, channels = [path, entry], bytes = value; the answer carries value</li>
 * </ul>
 */
final class Frame implements Serializable {
    private static final long serialVersionUID = 1L;

    static final char HELLO = 'H';
    static final char SUBSCRIBE = 'S';
    static final char UNSUBSCRIBE = 'U';
    static final char PUBLISH = 'P';
    static final char REQUEST = 'Q';
    static final char REPLY = 'R';
    static final char DIRECTORY = 'D';

    final char type;
    long id;
    String text;
    String group;
    List<String> channels;
    Map<String, Set<String>> filters;
    Map<String, String> props;
    byte[] bytes;
    Object value;

    Frame(char type) {
        this.type = type;
    }

    static Frame read(DataInputStream in) throws IOException {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        try (ObjectInputStream objects = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return (Frame) objects.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }

    void write(DataOutputStream out) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (ObjectOutputStream objects = new ObjectOutputStream(buffer)) {
            objects.writeObject(this);
        }
        synchronized (out) {
            out.writeInt(buffer.size());
            buffer.writeTo(out);
            out.flush();
        }
    }
}
