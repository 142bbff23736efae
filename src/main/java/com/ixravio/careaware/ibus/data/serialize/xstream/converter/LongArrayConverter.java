/*
 * Turns long arrays into a single Base64 text value for XStream, and back again. marshal packs
 * each long as 8 bytes into an in-memory buffer and writes the Base64 form inside a child node
 * named values. unmarshal enters that child, decodes the text and reads the longs back in the same
 * order, so both methods must agree on the node name and the 8-byte width.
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

public class LongArrayConverter implements Converter {
   /**
    * Error reporter for this class
    */
   private static final ErrorReporter ERROR = ErrorReporterManager.getManager().getErrorReporter(LongArrayConverter.class);

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean canConvert(final Class clazz) {
      // Matches only the exact long[] class; a null class gives false.
      return clazz != null && clazz.equals(long[].class);
   }

   @SuppressWarnings("deprecation")
   @Override
   public void marshal(final Object value, final HierarchicalStreamWriter writer, final MarshallingContext context) {
      final long[] arr = (long[]) value;
      writer.startNode("values");

      final ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
      final DataOutputStream dataOut = new DataOutputStream(bytesOut);

      // DataOutputStream writes each long as 8 big-endian bytes, so a two-element array fills a
      // 16-byte buffer.
      for (final long l : arr) {
         try {
            dataOut.writeLong(l);
         }
         catch (IOException e) {
            // A failed write is reported and the loop moves on to the next element.
            ERROR.report("com.ixravio.careaware.core.bindings.marshalling.impl.xml.converters.error.marshall", e, value);
         }
      }

      // The encoded bytes become the node text through UTF-8, and unmarshal turns the text back
      // into bytes the same way before decoding.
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
      // Integer division sets the element count: 16 bytes give 2 longs, 19 bytes also give 2 with
      // the last 3 bytes ignored, and empty text gives an empty array.
      final int longs = data.length / 8;

      final ByteArrayInputStream bytesIn = new ByteArrayInputStream(data);
      final DataInputStream dataIn = new DataInputStream(bytesIn);
      long[] retVal = new long[longs];
      for (int i = 0; i < longs; i++) {
         try {
            retVal[i] = dataIn.readLong();
         }
         catch (IOException e) {
            ERROR.report("com.ixravio.careaware.core.bindings.marshalling.impl.xml.converters.error.unmarshall", e);
         }
      }

      // Must pair with the earlier moveDown so the reader returns to the element XStream passed
      // in.
      reader.moveUp();

      IBusUtils.close(bytesIn, dataIn);

      return retVal;
   }
}
