package com.ixravio.careaware.core.bindings.marshalling;

/**
 * CareAware Marshaller does marshalling/unmarshalling, including the serialization and deserialization of data.
 * 
 * <p>
 * Custom serializer and deserializer classes are loaded through the <b>loadCustomClassSerializer</b> and <b>loadCustomClassDeserializer</b>
 * methods.
 * 
 * @see CustomSerializer
 * @see CustomDeserializer
 */

public interface ServiceMarshaller {
   /**
    * This method is used to serialize data to target format.
    * 
    * @param data
    *           to be serialized.
    * @param clazz
    *           Target class. Need to be handled for serialization.
    * @return Serialized data/value.
    * @throws CareAwareMarshallingExecption
    *            for errors
    */
   public Object serialize(Object data, Class clazz) throws CareAwareMarshallingExecption;

   /**
    * This method is used to deserialize data to target format.
    * 
    * @param data
    *           stream to be deserialized.
    * @param clazz
    *           Target class. Need to be handled for deserialization.
    * @return deserialized data/value.
    * @throws CareAwareMarshallingExecption
    *            for errors
    */
   public Object deserialize(Object data, Class clazz) throws CareAwareMarshallingExecption;

   /**
    * This method is used to serialize data to target format for the given tenant.
    * 
    * @param data
    *           to be serialized.
    * @param clazz
    *           Target class. Need to be handled for serialization.
    * @param tenant
    *           id to support multitenant.
    * @return Serialized data/value.
    * @throws CareAwareMarshallingExecption
    *            for errors
    */
   public Object serialize(Object data, Class clazz, String tenant) throws CareAwareMarshallingExecption;

   /**
    * This method is used to deserialize data to target format for the given tenant.
    * 
    * @param data
    *           stream to be deserialized.
    * @param clazz
    *           Target class. Need to be handled for deserialization.
    * @param tenant
    *           id to support multitenant.
    * @return deserialized data/value.
    * @throws CareAwareMarshallingExecption
    *            for errors
    */
   public Object deserialize(Object data, Class clazz, String tenant) throws CareAwareMarshallingExecption;

   /**
    * Loads the Custom serialization class.
    * 
    * @param clazz
    *           - class to load the custom serializer for
    * @throws CareAwareMarshallingExecption
    *            - for errors
    */
   public void loadCustomClassSerializer(Class clazz) throws CareAwareMarshallingExecption;

   /**
    * Loads the Custom deserialization class.
    * 
    * @param clazz
    *           - class to load the custom deserializer for
    * @throws CareAwareMarshallingExecption
    *            - for errors
    */
   public void loadCustomClassDeserializer(Class clazz) throws CareAwareMarshallingExecption;

   /**
    * Loads the Custom serialization class for the given tenant.
    * 
    * @param clazz
    *           - class to load the custom serializer for
    * @param tenant
    *           - id to support multitenant.
    * @throws CareAwareMarshallingExecption
    *            - for errors
    */
   public void loadCustomClassSerializer(Class clazz, String tenant) throws CareAwareMarshallingExecption;

   /**
    * Loads the Custom deserialization class for the given tenant.
    * 
    * @param clazz
    *           - class to load the custom deserializer for
    * @param tenant
    *           - id to support multitenant.
    * @throws CareAwareMarshallingExecption
    *            - for errors
    */
   public void loadCustomClassDeserializer(Class clazz, String tenant) throws CareAwareMarshallingExecption;
}
