package com.ixravio.careaware.ibus.connection.impl;

import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.data.serialize.DataSerializationException;
import com.ixravio.careaware.ibus.data.serialize.DataSerializer;
import com.ixravio.careaware.ibus.data.serialize.impl.DataSerializerLoader;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class will hold the {@link DataSerializer}s for performance improvements.
 * 
 */
public class SerializerCache {

  private static final I18N I18N = I18NFactory.createI18N(SerializerCache.class);
  /**
   * Keyed by encoding name, with one serializer per encoding shared by all callers.
   */
  private static final Map<String, DataSerializer> SERIALIZERS = new ConcurrentHashMap<>(8, 0.9f,
      1);

  /**
   * Private constructor.
   */
  private SerializerCache() {
    // Do nothing
  }

  /**
   * Provides a {@link DataSerializer} for the specified encoding. It will attempt to locate one in
   * the cache, otherwise it will build a new one and cache it locally for reuse.
   * 
   * @param encoding the expected encoding.
   * 
   * @return a serializer for the encoding. This will not return null.
   */
  public static DataSerializer getSerializer(final String encoding) {
    // Also keeps null out of computeIfAbsent, which throws NullPointerException on a null key.
    if (encoding == null || encoding.isEmpty()) {
      throw new DataSerializationException(
          I18N.translate("error.noEncoding", "No encoding was specified."));
    }

    // Builds at most one serializer per encoding. When loading throws, nothing is cached, so a
    // later call retries.
    return SERIALIZERS.computeIfAbsent(encoding, e -> {
      try {
        return DataSerializerLoader.newInstance(ObjectLoader.DEFAULT, e);
      } catch (final Exception ex) {
        throw new DataSerializationException(
            I18N.translate("error.unknownEncoding",
                "No DataSerializer found for encoding={0}", e),
            ex);
      }
    });
  }
}
