package com.ixravio.careaware.core.bindings.marshalling;

/**
 * A CareAware Custom Serializer is a special serialization approach used to modify default serialization. Its <b>serialize</b> method
 * receives the input and returns the custom serialized result.
 * 
 * @see ServiceMarshaller
 * @see CustomDeserializer
 */
public interface CustomSerializer {

   /**
    * @param data
    *           - input data
    * @return - Custom defined Serialization of the given input
    * @throws CareAwareMarshallingExecption
    *            for errors
    */
   public Object serialize(Object data) throws CareAwareMarshallingExecption;

}
