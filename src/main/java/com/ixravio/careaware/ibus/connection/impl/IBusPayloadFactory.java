package com.ixravio.careaware.ibus.connection.impl;

import com.ixravio.careaware.ibus.data.serialize.DataSerializationException;
import com.ixravio.careaware.ibus.data.serialize.DataSerializer;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Abstract factory used by all other factory objects used throughout this library. To send a payload, you must supply it with
 * a {@link DataSerializer}, so that it knows how to serialize the bytes that will be sent and what the correct
 * {@link IBusPayload#ENCODING} property should be.
 *
 * @param <F>
 *          the type of factory being used
 */
public abstract class IBusPayloadFactory<F extends IBusPayloadFactory<?>> {
  private final static I18N I18N = I18NFactory.createI18N(IBusPayloadFactory.class);

  protected final Map<String, String> properties = new LinkedHashMap<>(8);
  protected DataSerializer serializer;

  /**
   * @return a copied instance of the factory. Clones over the {@link DataSerializer} and the message properties
   */
  public abstract F copy();

  /**
   * Set's the {@link DataSerializer} that will both be used to serialize the payload and set the appropriate
   * {@link IBusPayload#ENCODING} once this factory is used to obtain a payload.
   */
  @SuppressWarnings("unchecked")
  public F serializer(DataSerializer serializer) {
    this.serializer = serializer;
    return (F)this;
  }

  /**
   * Set's the {@link DataSerializer} that will both be used to serialize the payload and set the appropriate
   * {@link IBusPayload#ENCODING} once this factory is used to obtain a payload.
   */
  @SuppressWarnings("unchecked")
  public F encoding(String encoding) {
    // Replaces any serializer set earlier; whichever of serializer and encoding is called last
    // wins.
    this.serializer = SerializerCache.getSerializer(encoding);
    return (F)this;
  }

  /**
   * A property on the factory that will be sent with every message or reply that the factory produces.
   */
  @SuppressWarnings("unchecked")
  public F property(String key, String value) {
    // A null value is stored here. When added to a builder, it removes that key instead.
    this.properties.put(key, value);
    return (F)this;
  }

  /**
   * Add or replace all payload properties in a map to be sent with every message produced by this factory.
   */
  @SuppressWarnings("unchecked")
  public F properties(Map<String, String> properties) {
    if(properties != null) {
      this.properties.putAll(properties);
    }
    return (F)this;
  }

  /**
   * Method meant to be called by {@link #copy()} to converge all relevant properties to a new copy of the factory.
   */
  protected F copyTo(F copy) {
    // The copy shares this serializer reference and gains these properties. Properties already on
    // the copy under other keys remain.
    copy.serializer(serializer).properties(properties);
    return copy;
  }

  /**
   * Updates the builder with any properties and the possible payload and payload encoding.
   */
  protected <B extends IBusPayload.Builder<?>> B update(B builder, DataSerializer serializer, Object payload) {
    builder.addProperties(properties);

    // A serializer passed to this call takes precedence over the factory's.
    if(serializer == null) {
      serializer = this.serializer;
    }

    // A null payload with no serializer is allowed. The builder then gets no bytes and no ENCODING
    // from this method.
    if(serializer == null && payload != null) {
      throw new DataSerializationException(I18N.translate("error.noSerializer",
          "No data serializer specified. You must choose a DataSerializer/encoding to use."));
    }

    // When a serializer is present, even a null payload is passed to it.
    if(serializer != null) {
      builder.payload(payload, serializer);
    }
    // Drop any id taken from the factory properties so each produced payload gets its own.
    builder.removeProperty(IBusPayload.ID);
    return builder;
  }
}
