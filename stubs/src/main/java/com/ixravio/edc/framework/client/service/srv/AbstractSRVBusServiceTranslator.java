// Stand-in for the maker's com.ixravio.edc framework client library (bus service status and SRV translators).
package com.ixravio.edc.framework.client.service.srv;

import com.ixravio.edc.framework.client.service.BusServiceStatus;
import com.ixravio.system.enterprise.data.DecoderFactory;
import com.ixravio.system.enterprise.data.Encoding;
import com.ixravio.system.enterprise.data.Instance;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.TimeZone;

/**
 * Translates one payload class to and from SRV_3 bytes. Subclasses map the payload to an {@link Instance} and
 * back; a reply is a struct holding a "status_block" struct (status, desc, code, class) and the payload struct.
 */
public abstract class AbstractSRVBusServiceTranslator {
    private static final TimeZone GMT = TimeZone.getTimeZone("GMT");

    /**
     * Called once after construction.
     */
    public void initialize() throws Exception {
    }

    /**
     * @param payload the payload
     * @return its struct
     */
    protected abstract Instance marshall(Object payload) throws Exception;

    /**
     * @param instance a struct written by {@link #marshall(Object)}
     * @return the payload
     */
    public abstract Object unmarshall(Instance instance) throws Exception;

    /**
     * @return the SRV_3 bytes of the payload
     */
    public Object serialize(Object payload) throws Exception {
        return encode(marshall(payload));
    }

    /**
     * @return the SRV_3 bytes of a reply holding the status and the payload
     */
    public Object serialize(Object payload, BusServiceStatus status) throws Exception {
        Instance block = new Instance("status_block").setShort("status", status.getStatus())
                .setString("desc", status.getDetail()).setLong("code", status.getErrorCode())
                .setString("class", status.getPayloadClass());
        return encode(new Instance("reply").setStruct(block).setStruct(marshall(payload)));
    }

    /**
     * @param bytes bytes written by {@link #serialize(Object)}
     * @return the payload
     */
    public Object deserialize(byte[] bytes) throws Exception {
        Instance instance = DecoderFactory.getFactory()
                .createDecoder(new ByteArrayInputStream(bytes), Encoding.SRV_3, GMT).readInstance();
        if (instance == null) {
            throw new IOException("No SRV_3 instance");
        }
        return unmarshall(instance);
    }

    private static byte[] encode(Instance instance) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DecoderFactory.getFactory().createEncoder(out, Encoding.SRV_3, GMT).writeInstance(instance);
        return out.toByteArray();
    }
}
