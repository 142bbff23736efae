package com.ixravio.careaware.core.bindings.marshalling;

/**
 * A CareAware Custom Deserializer is a special deserialization approach used to modify default deserialization. Its <b>deserialize</b> method
 * receives the input and returns the custom deserialized result.
 * 
 * @see ServiceMarshaller
 * @see CustomSerializer
 */
public interface CustomDeserializer {

   /**
    * @param data
    *           - input Object
    * @return Custom defined Deserialization of the given input
    * @throws CareAwareMarshallingExecption
    *            for errors
    */
   public Object deserialize(Object data) throws CareAwareMarshallingExecption;

}
