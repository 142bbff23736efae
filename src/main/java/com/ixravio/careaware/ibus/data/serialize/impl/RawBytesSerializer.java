/*
 * Passes byte arrays through unchanged: serialize casts the object to byte[] and deserialize
 * returns its input. The inherited two-argument serialize and deserialize reduce to these, with
 * serialize also recording the payload class name. Copy is overridden to duplicate the array
 * directly.
 */
package com.ixravio.careaware.ibus.data.serialize.impl;

import com.ixravio.careaware.ibus.data.serialize.DataSerializationException;

import java.util.Arrays;

/**
 * Pass through implementation of the Data Serializer.
 */
public class RawBytesSerializer extends AbstractDataSerializer
{
    public static final String ENCODING = "RawBytes";
    public static final RawBytesSerializer INSTANCE = new RawBytesSerializer();

    /**
     * Constructor.
     */
    public RawBytesSerializer()
    {
        super(ENCODING);
    }

    /*
     * (non-Javadoc)
     * @see com.ixravio.careaware.ibus.data.serialize.DataSerializer#serialize(java.lang.Object)
     */
    @Override
    public byte[] serialize(Object object)
        throws DataSerializationException
    {
        // A null object yields null; any non-byte[] object throws ClassCastException here rather
        // than DataSerializationException.
        return (byte[]) object;
    }

    /*
     * (non-Javadoc)
     * @see com.ixravio.careaware.ibus.data.serialize.DataSerializer#deserialize(byte[])
     */
    @Override
    public byte[] deserialize(byte[] bytes)
        throws DataSerializationException
    {
        // Returns the same array instance, so caller and result share it.
        return bytes;
    }

    /*
     * (non-Javadoc)
     * @see com.ixravio.careaware.ibus.data.serialize.DataSerializer#copy(java.lang.Object)
     */
    @Override
    public byte[] copy(Object object)
        throws DataSerializationException
    {
        // Builds a new array of equal length, so later changes to the copy leave the original
        // untouched.
        return (object != null) ? Arrays.copyOf((byte[]) object, ((byte[]) object).length) : null;
    }
}
