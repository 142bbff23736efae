package com.ixravio.careaware.ibus.data.serialize.impl;

import com.ixravio.careaware.ibus.data.serialize.DataSerializationException;

import java.nio.charset.Charset;

/**
 * Pass through implementation of the Data Serializer.
 */
public class RawStringSerializer
    extends AbstractDataSerializer
{
    public static final String ENCODING = "RawString";
    public static final RawStringSerializer INSTANCE = new RawStringSerializer();

    /**
     * Returns the UTF-8 string of the given bytes
     * 
     * @param chars
     * @return string, null if chars is null
     */
    public static String
    getString(final byte[] chars)
    {
        // UTF-8 is fixed rather than the platform default, so bytes from getBytes decode the same
        // way on any platform.
        return chars != null ? new String(chars, Charset.forName("UTF-8")) : null;
    }

    /**
     * Returns the UTF-8 bytes of the given string
     * 
     * @param name
     * @return bytes, null if name is null
     */
    public static byte[]
    getBytes(final String name)
    {
        return name != null ? name.getBytes(Charset.forName("UTF-8")) : null;
    }

    /**
     * Constructor.
     */
    public RawStringSerializer()
    {
        super(ENCODING);
    }

    @Override
    public byte[]
    serialize(final Object string)
        throws DataSerializationException
    {
        // A non-String object throws ClassCastException. Null gives null.
        return getBytes((String) string);
    }

    @Override
    public String
    deserialize(final byte[] bstring)
        throws DataSerializationException
    {
        return getString(bstring);
    }

    @Override
    public String
    copy(final Object string)
        throws DataSerializationException
    {
        // This bypasses the base byte round trip. new String gives a distinct instance with equal
        // contents.
        return (string != null) ? new String((String) string) : null;
    }
}
