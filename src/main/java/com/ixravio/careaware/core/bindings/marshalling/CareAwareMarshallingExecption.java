/*
 * Exception type for marshalling failures, declared by the custom serializer, custom deserializer
 * and marshaller methods; each constructor passes its message, cause and error code unchanged to
 * CareAwareException.
 */
package com.ixravio.careaware.core.bindings.marshalling;

import com.ixravio.careaware.core.CareAwareException;

public class CareAwareMarshallingExecption extends CareAwareException {

   /**
    * Changing this id makes earlier serialized instances fail to deserialize with this class.
    */
   static final long serialVersionUID = 8067303959968225719L;

   public CareAwareMarshallingExecption() {
      super();
   }

   public CareAwareMarshallingExecption(String message) {
      super(message);
   }

   /**
    * Use this when only a numeric error code is known, with no message.
    */
   public CareAwareMarshallingExecption(long errorCode) {
      super(errorCode);
   }

   public CareAwareMarshallingExecption(String message, long errorCode) {
      super(message, errorCode);
   }

   public CareAwareMarshallingExecption(Throwable cause) {
      super(cause);
   }

   public CareAwareMarshallingExecption(String message, Throwable cause) {
      super(message, cause);
   }
   
   public CareAwareMarshallingExecption(String message, Throwable cause, long errorCode) {
      super(message, cause, errorCode);
   }
}
