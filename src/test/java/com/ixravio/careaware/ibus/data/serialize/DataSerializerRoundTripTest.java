/*
 * Round-trips one sample payload through every serializer encoding, each loaded by name from the
 * default loader. It checks that the lossy SRV3 encoding keeps only what SamplePayload.Translator
 * carries, and that an empty reply keeps its status. It also checks that XML writes primitive
 * arrays as nested values elements, and that unreadable input raises DataSerializationException.
 */
package com.ixravio.careaware.ibus.data.serialize;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixravio.careaware.core.messages.EmptyPayload;
import com.ixravio.careaware.core.messages.ServiceReplyMessage;
import com.ixravio.careaware.core.messages.ServiceTransactionStatus;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.data.serialize.impl.DataSerializerLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DataSerializerRoundTripTest {
    /**
     * "a<b" holds a character that XML must escape, and the longs include a negative and
     * Long.MAX_VALUE.
     */
    private static final SamplePayload PAYLOAD = new SamplePayload("a<b", new long[] {1, -2, Long.MAX_VALUE},
            new short[] {7, -8});

    /**
     * Asserts that the loaded serializer reports the requested encoding, then passes the same
     * properties map to serialize and deserialize, so anything written during serialization is
     * visible when reading back.
     */
    private static <O> O roundTrip(String encoding, Object object) throws Exception {
        DataSerializer serializer = DataSerializerLoader.newInstance(ObjectLoader.DEFAULT, encoding);
        assertEquals(encoding, serializer.getEncoding());
        Map<String, String> properties = new HashMap<String, String>();
        return serializer.deserialize(serializer.serialize(object, properties), properties);
    }

    @Test
    void everyEncodingRoundTrips() throws Exception {
        assertArrayEquals(new byte[] {1, 2}, (byte[]) roundTrip("RawBytes", new byte[] {1, 2}));
        assertEquals("text", roundTrip("RawString", "text"));
        assertEquals(PAYLOAD, roundTrip("ENCODING_XML", PAYLOAD));
        assertEquals(List.of(PAYLOAD), roundTrip("XStream131", List.of(PAYLOAD)));
        // Each assertEquals relies on SamplePayload.equals comparing arrays by content.
        assertEquals(PAYLOAD, roundTrip("KryoV1", PAYLOAD));

        ServiceReplyMessage reply = roundTrip("ENCODING_SRV3",
                new ServiceReplyMessage(new ServiceTransactionStatus((short) 1, "partial", 42), PAYLOAD));
        assertEquals(new ServiceTransactionStatus((short) 1, "partial", 42), reply.getStatus());
        // The translator keeps only the name and the first long, so {1, -2, Long.MAX_VALUE} comes
        // back as {1} and the shorts as null.
        assertEquals(new SamplePayload("a<b", new long[] {1}, null), reply.getPayload());

        // an empty reply (an error reply's EmptyPayload, read back as null) is its status alone
        ServiceReplyMessage empty = roundTrip("ENCODING_SRV3", roundTrip("ENCODING_SRV3",
                new ServiceReplyMessage(new ServiceTransactionStatus((short) 1, "failed", 8), new EmptyPayload())));
        // The outer round trip re-encodes a reply whose payload is already null, so a null payload
        // must survive as well.
        assertEquals(new ServiceTransactionStatus((short) 1, "failed", 8), empty.getStatus());
        assertNull(empty.getPayload());
    }

    @Test
    void xmlWritesPrimitiveArraysThroughTheConverters() throws Exception {
        String xml = new String(DataSerializerLoader.newInstance(ObjectLoader.DEFAULT, "ENCODING_XML")
                .serialize(PAYLOAD), "UTF-8");
        // The whole XML text is the failure message, so a mismatch shows what was written.
        assertTrue(xml.contains("<longs><values>") && xml.contains("<shorts><values>"), xml);
    }

    @Test
    void unreadableBytesFailToDeserialize() throws Exception {
        DataSerializer srv = DataSerializerLoader.newInstance(ObjectLoader.DEFAULT, "ENCODING_SRV3");
        // Bytes that are not SRV3 content fail with DataSerializationException rather than another
        // exception type.
        assertThrows(DataSerializationException.class, () -> srv.deserialize("SRV4 not srv".getBytes("UTF-8")));
        // XML names only standard and the project's own types
        DataSerializer xml = DataSerializerLoader.newInstance(ObjectLoader.DEFAULT, "ENCODING_XML");
        assertThrows(DataSerializationException.class, () -> xml.deserialize("<java.util.Timer/>".getBytes("UTF-8")));
    }
}
