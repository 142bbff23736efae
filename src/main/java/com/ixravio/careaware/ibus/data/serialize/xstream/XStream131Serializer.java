package com.ixravio.careaware.ibus.data.serialize.xstream;

import com.ixravio.careaware.ibus.data.serialize.DataSerializationException;
import com.ixravio.careaware.ibus.data.serialize.impl.AbstractDataSerializer;
import com.ixravio.careaware.ibus.data.serialize.impl.RawStringSerializer;
import com.ixravio.careaware.ibus.data.serialize.xstream.converter.LongArrayConverter;
import com.ixravio.careaware.ibus.data.serialize.xstream.converter.ShortArrayConverter;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.io.xml.CompactWriter;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;

import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serializes objects to XStream XML (UTF-8), one shared XStream per class loader and reference mode. Converters
 * registered with {@link #registerConverter(Converter)} apply to every one of them.
 */
public class XStream131Serializer extends AbstractDataSerializer {
    /** encoding descriptor */
    public static final String ENCODING = "XStream131";

    private static final List<Converter> CONVERTERS = new CopyOnWriteArrayList<Converter>();
    private static final Map<ClassLoader, XStream[]> XSTREAMS = new ConcurrentHashMap<ClassLoader, XStream[]>();

    static {
        registerConverter(new LongArrayConverter());
        registerConverter(new ShortArrayConverter());
    }

    /** Write no references: repeated objects are written again in full. */
    protected boolean noReferences;
    /** Write indented XML. */
    protected boolean prettyPrint;

    /**
     * Creates a serializer for {@link #ENCODING}.
     */
    public XStream131Serializer() {
        this(ENCODING);
    }

    /**
     * @param encoding the encoding this serializer is registered for
     */
    public XStream131Serializer(String encoding) {
        super(encoding);
    }

    /**
     * Registers a converter with every XStream, present and future.
     *
     * @param converter the converter
     */
    public static void registerConverter(Converter converter) {
        synchronized (XSTREAMS) {
            CONVERTERS.add(converter);
            for (XStream[] modes : XSTREAMS.values()) {
                for (XStream xstream : modes) {
                    xstream.registerConverter(converter);
                }
            }
        }
    }

    private static XStream getXStream(boolean noRefs, ClassLoader classLoader) {
        ClassLoader cl = classLoader != null ? classLoader : XStream131Serializer.class.getClassLoader();
        synchronized (XSTREAMS) {
            XStream[] modes = XSTREAMS.get(cl);
            if (modes == null) {
                modes = new XStream[] {newXStream(cl, false), newXStream(cl, true)};
                XSTREAMS.put(cl, modes);
            }
            return modes[noRefs ? 1 : 0];
        }
    }

    private static XStream newXStream(ClassLoader cl, boolean noRefs) {
        XStream xstream = new XStream();
        // Beside XStream's standard types (and the JDK's immutable collections), only the project's own and those
        // named by ibus.data.xstream.allowTypes (comma-separated, e.g. "demo.**") are read. Allowed before the first
        // read: a type refused once stays refused.
        xstream.allowTypesByWildcard(("com.ixravio.**,java.util.CollSer,"
                + System.getProperty("ibus.data.xstream.allowTypes", "")).split(","));
        xstream.setClassLoader(cl);
        if (noRefs) {
            xstream.setMode(XStream.NO_REFERENCES);
        }
        for (Converter converter : CONVERTERS) {
            xstream.registerConverter(converter);
        }
        return xstream;
    }

    /**
     * @param object the object
     * @return its compact XML, with references
     */
    public static String toXML(Object object) {
        return toXML(object, false, false, null);
    }

    /**
     * @param object the object
     * @param noRefs true to write no references
     * @param prettyPrint true to indent
     * @param classLoader the class loader of the XStream to use (null for this class's)
     * @return the XML
     */
    protected static String toXML(Object object, boolean noRefs, boolean prettyPrint, ClassLoader classLoader) {
        try {
            StringWriter out = new StringWriter();
            getXStream(noRefs, classLoader).marshal(object,
                    prettyPrint ? new PrettyPrintWriter(out) : new CompactWriter(out));
            return out.toString();
        } catch (RuntimeException e) {
            throw new DataSerializationException("Unable to serialize " + object, e);
        }
    }

    @Override
    public byte[] serialize(Object object) throws DataSerializationException {
        return RawStringSerializer.getBytes(toXML(object, noReferences, prettyPrint, classLoader));
    }

    @SuppressWarnings("unchecked")
    @Override
    public <O> O deserialize(byte[] bytes) throws DataSerializationException {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        try {
            return (O) getXStream(noReferences, classLoader).fromXML(RawStringSerializer.getString(bytes));
        } catch (RuntimeException e) {
            throw new DataSerializationException("Unable to deserialize XML", e);
        }
    }
}
