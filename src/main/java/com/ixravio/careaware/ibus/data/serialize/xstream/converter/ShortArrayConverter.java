/*
 * Turns short arrays into a single Base64 text value for XStream, and back again. marshal writes
 * each short as 2 bytes into an in-memory buffer and places the encoded buffer inside a child node
 * named values. unmarshal enters that child, decodes it and reads the shorts back in the same
 * order, so both methods must keep the node name and the 2-byte width in step.
 */
package com.ixravio.careaware.ibus.data.serialize.xstream.converter;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.system.instrument.logging.ErrorReporter;
import com.ixravio.system.instrument.logging.ErrorReporterManager;
import com.ixravio.system.util.Base64;
import com.ixravio.system.util.io.ByteArrayInputStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

public class ShortArrayConverter implements Converter {
   /**
    * Error reporter for this class
    */
   private static final ErrorReporter ERROR = ErrorReporterManager.getManager().getErrorReporter(ShortArrayConverter.class);

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean canConvert(final Class clazz) {
      // Accepts only the exact short[] class; a null class returns false.
      return clazz != null && clazz.equals(short[].class);
   }

   @SuppressWarnings("deprecation")
   @Override
   public void marshal(final Object value, final HierarchicalStreamWriter writer, final MarshallingContext context) {
      final short[] arr = (short[]) value;
      // Opens the values child that unmarshal later moves down into; the endNode call below closes
      // it.
      writer.startNode("values");

      final ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
      final DataOutputStream dataOut = new DataOutputStream(bytesOut);

      for (int i = 0; i < arr.length; i++) {
         try {
            // writeShort emits 2 big-endian bytes per element, so three shorts make a 6-byte
            // buffer.
            dataOut.writeShort(arr[i]);
         }
         catch (IOException e) {
            // The failure is reported and the remaining elements are still written.
            ERROR.report("com.ixravio.careaware.core.bindings.marshalling.impl.xml.converters.error.marshall", e, value);
         }
      }

      @SuppressWarnings("deprecation")
      final String encodedData = new String(Base64.encodeData(bytesOut.toByteArray()), Charset.forName("UTF-8"));
      writer.setValue(encodedData);

      writer.endNode();

      IBusUtils.close(bytesOut, dataOut);
   }

   @Override
   public Object unmarshal(final HierarchicalStreamReader reader, final UnmarshallingContext context) {
      reader.moveDown();

      final byte[] data = Base64.decodeData(reader.getValue().getBytes(Charset.forName("UTF-8")));
      // Each short takes 2 bytes: a 6-byte buffer gives 3 shorts, and an odd trailing byte is
      // dropped by the integer division.
      final int shorts = data.length / 2;

      final ByteArrayInputStream bytesIn = new ByteArrayInputStream(data);
      final DataInputStream dataIn = new DataInputStream(bytesIn);
      short[] retVal = new short[shorts];
      for (int i = 0; i < shorts; i++) {
         try {
            retVal[i] = dataIn.readShort();
         }
         catch (IOException e) {
            // If a read fails, that slot keeps its default value of 0 and the loop continues.
            ERROR.report("com.ixravio.careaware.core.bindings.marshalling.impl.xml.converters.error.unmarshall", e);
         }
      }

      // Balances the moveDown above so the reader ends at the element it started on.
      reader.moveUp();

      IBusUtils.close(bytesIn, dataIn);

      return retVal;
   }
}
