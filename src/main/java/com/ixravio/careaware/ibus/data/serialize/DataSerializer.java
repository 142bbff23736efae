package com.ixravio.careaware.ibus.data.serialize;

import java.util.Map;

/**
 * A definition of a serializer for data.
 */
public interface DataSerializer
{
    /**
     * Returns the encoding supported by this serializer.
     * 
     * @return the encoding of this serializer.
     */
    public String getEncoding();

    /**
     * Serializes object into byte array.
     * 
     * @param object - the object to serialize
     * @return the serialized object as a byte array
     * @throws DataSerializationException - when failing to serialize
     */
    public byte[] serialize(Object object)
        throws DataSerializationException;

    /**
     * Serializes object into byte array with optional properties passed in/out via the properties map
     * 
     * @param object - the object to serialize
     * @param properties - the properties for passing in/out information about how/what is serialized
     * @return the serialized object as a byte array
     * @throws DataSerializationException - when failing to serialize
     */
    public byte[] serialize(Object object, Map<String, String> properties)
        throws DataSerializationException;

    /**
     * De-serializes a byte array into an object.
     * 
     * @param bytes - the byte array
     * @return the object instance
     * @throws DataSerializationException - when failing to de-serialize
     */
    public <O> O deserialize(byte[] bytes)
        throws DataSerializationException;

    /**
     * De-serializes a byte array into an object.
     * 
     * @param bytes - the byte array
     * @param properties - the properties for passing in information about how to de-serialize into an object
     * @return the object instance
     * @throws DataSerializationException - when failing to de-serialize
     */
    public <O> O deserialize(byte[] bytes, Map<String, String> properties)
        throws DataSerializationException;

    /**
     * Copies an object.
     * 
     * @param object - the object to copy
     * @return a copy of the given object.
     * @throws DataSerializationException - when failing to copy
     */
    public <O> O copy(O object)
        throws DataSerializationException;
}
