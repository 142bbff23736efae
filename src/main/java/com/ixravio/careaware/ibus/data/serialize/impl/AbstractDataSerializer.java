package com.ixravio.careaware.ibus.data.serialize.impl;

import com.ixravio.careaware.ibus.core.bind.CustomLoader;
import com.ixravio.careaware.ibus.data.serialize.DataSerializationException;
import com.ixravio.careaware.ibus.data.serialize.DataSerializer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base implementation of all Data Serializers.
 * 
 */
public abstract class AbstractDataSerializer
    implements DataSerializer
{
    public static final String PAYLOAD_CLASS = "PARAM_PAYLOAD_CLASS";
    private final String encoding;
    protected ClassLoader classLoader;

    /**
     * Constructor.
     * 
     * @param encoding - the encoding for this serializer
     */
    public AbstractDataSerializer(String encoding)
    {
        // Subclasses read the protected classLoader field directly. It starts at this default, and
        // setClassLoader falls back to the same default.
        this.classLoader = CustomLoader.Advanced.getEyeOfProvidence();
        this.encoding = encoding;
    }

    /**
     * Sets the classloader for serialization ops
     * 
     * @param classLoader
     */
    public void setClassLoader(ClassLoader classLoader)
    {
        // Passing null resets the loader to the constructor's default rather than clearing the
        // field.
        this.classLoader = (classLoader != null) ? classLoader : CustomLoader.Advanced.getEyeOfProvidence();
    }

    /**
     * Returns the classloader
     * 
     * @return classLoader
     */
    public ClassLoader getClassLoader()
    {
        return this.classLoader;
    }

    /*
     * (non-Javadoc)
     * @see com.ixravio.careaware.ibus.data.serialize.DataSerializer#getEncoding()
     */
    @Override
    public String getEncoding()
    {
        return this.encoding;
    }

    /*
     * (non-Javadoc)
     * @see com.ixravio.careaware.ibus.data.serialize.DataSerializer#serialize(java.lang.Object, java.util.Map)
     */
    @Override
    public byte[] serialize(Object object, Map<String, String> properties)
        throws DataSerializationException
    {
        // Serialization runs first, so a failure throws before the properties map is touched.
        byte[] bytes = serialize(object);

        // A null object or null map leaves the properties unchanged. Otherwise the runtime class
        // name is stored, e.g. "java.lang.String" for a String.
        if (object != null && properties != null) {
            properties.put(PAYLOAD_CLASS, getClassName(object));
        }
        return bytes;
    }

    /*
     * (non-Javadoc)
     * @see com.ixravio.careaware.ibus.data.serialize.DataSerializer#deserialize(byte[], java.util.Map)
     */
    @Override
    public <O> O deserialize(byte[] bytes, Map<String, String> properties)
        throws DataSerializationException
    {
        // The properties are ignored here, so only an override can use PAYLOAD_CLASS.
        return deserialize(bytes);
    }

    /*
     * (non-Javadoc)
     * @see com.ixravio.careaware.ibus.data.serialize.DataSerializer#copy(O)
     */
    @SuppressWarnings("unchecked")
    @Override
    public <O> O copy(O object)
        throws DataSerializationException
    {
        // The copy is a round trip through bytes. The same map is passed to both calls so that
        // PAYLOAD_CLASS, written by serialize, reaches deserialize.
        Map<String, String> properties = new LinkedHashMap<String, String>();
        byte[] bytes = serialize(object, properties);
        return (O) deserialize(bytes, properties);
    }

    /**
     * Returns the class name for selection during serialization
     * 
     * @param object, not null
     * @return name, not null
     */
    protected static String getClassName(Object object)
    {
        return object.getClass().getName();
    }
}
