package com.ixravio.careaware.ibus.connection.impl;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.data.serialize.DataSerializer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Represents an {@code IBusMessage} or {@code IBusReply}. The only differences between the two structurally is really whether this
 * payload is a reply to some other request or message. The payload is simply a dump of bytes and a {@link Map} of key/value pairs of
 * strings.
 */
public class IBusPayload {
  /**
   * These are the property keys payloads are read and written by. Changing a value, including its
   * spelling, changes which property existing payloads are read from.
   */
  public static final String ENCODING            = "PROTOCAL_ENCODING_PARAM";
  public static final String PAYLOAD_CLASS       = "PARAM_PAYLOAD_CLASS";
  public static final String ID                  = "IBUS_ID";
  public static final String CONNECTION_VERSION  = "IBUS_CONNECTION_VERSION";
  public static final String CONNECTION_ID       = "IBUS_CONNECTION_ID";
  public static final String STACKTRACE          = "IBUS_STACKTRACE";
  public static final String TENANT_KEY          = "IBUS_TENANT_KEY";
  public static final String TENANT_SHORT_NAME   = "IBUS_TENANT_SHORT_NAME";
  public static final String PRIORITY            = "IBUS_PRIORITY";
  public static final String TIME_TO_LIVE        = "IBUS_TTL";
  public static final String CORRELATION_ID      = "Ixravio-Correlation-Id";
  public static final String SECURITY_CONTEXT    = "IBUS_SECURITY_CONTEXT";
  public static final String DELIVERY_MODE       = "IBUS_DELIVERY_MODE";
  public static final String DELIVERY_COUNT      = "IBUS_DELIVERY_COUNT";
  public static final String SEND_TIMESTAMP      = "IBUS_SEND_TS";

  /**
   * Utility method that takes a collection of any {@link IBusPayload} object and maps it to the id of the message. This is useful for
   * faster retrieval of {@code IBusMessage} or {@code IBusPayload} objects stored in collections for processing.
   *
   * @param <T>
   * @param payloads
   *          the payloads to map by id
   * @return a {@link Map} instance that maps the id to the payload.
   */
  public static <T extends IBusPayload> Map<String, T> mapById(Collection<T> payloads) {
    // LinkedHashMap keeps the collection's order. If two payloads share an id, the later one wins.
    // A null collection gives an empty map, but a null element throws NullPointerException.
    Map<String, T> map = new LinkedHashMap<>();
    if(payloads != null) {
      for(T message : payloads) {
        map.put(message.getId(), message);
      }
    }
    return map;
  }

  /**
   * Utility method that takes a collection of any {@link IBusPayload} object and returns a list of ids for the associated payload
   * objects.
   *
   * @param payloads
   *          the payloads to obtain the ids from
   * @return a {@link List} of Strings representing the id of the payload
   */
  public static List<String> getIds(Collection<? extends IBusPayload> payloads) {
    // A null collection gives an empty list. Duplicate ids are kept.
    List<String> ids = new ArrayList<>();
    if(payloads != null) {
      for(IBusPayload payload : payloads) {
        ids.add(payload.getId());
      }
    }
    return ids;
  }

  protected final byte[] bytes;
  protected final Map<String,String> properties;

  protected IBusPayload(Builder<?> builder) {
    bytes = builder.bytes;
    // Properties are copied, so later builder changes do not alter this payload. The byte array,
    // however, is shared with the builder, not copied.
    properties = new LinkedHashMap<>(builder.properties.size() + 1);
    properties.putAll(builder.properties);
    // Check that the ID is present. You shouldn't be able to send a message without an ID since it is your best means for correlating
    // logs.
    if(!properties.containsKey(ID)) {
      // A random UUID is added only when the builder had no ID. An ID set on the builder,
      // including one carried over by Builder(IBusPayload), is kept.
      properties.put(ID, UUID.randomUUID().toString());
    }
  }

  /**
   * @return the id of this payload
   */
  public String getId() {
    return getProperty(ID);
  }

  /**
   * @return the payload of this message in it's native binary representation
   */
  public byte[] getBytes() {
    // Returns the internal array, which is null when no or empty bytes were set. Changing it
    // alters equals and hashCode.
    return bytes;
  }

  /**
   * Deserializes whatever bytes received. Uses the {@code PROTOCAL_ENCODING_PARAM} property for determining what encoding has been
   * used for deserialization.
   *
   * @return the deserialized payload object
   */
  public <O> O deserializePayload() {
    return deserializePayload((DataSerializer)null);
  }

  /**
   * Deserializes whatever bytes received. Uses the provided {@code DataSerializer} for deserialization of the payload.
   *
   * @param cust
   *          the {@link DataSerializer} to utilize for deserialization of the payload
   * @return the deserialized payload object
   */
  @SuppressWarnings("unchecked")
  public <O> O deserializePayload(DataSerializer cust) {
    DataSerializer serializer = cust != null ? cust : SerializerCache.getSerializer(getEncoding());
    return (O)serializer.deserialize(getBytes(), getProperties());
  }

  /**
   * @return the map of any arbitrary properties on this payload, primarily concerning message headers, but not necessarily a one to
   *         one map to message headers sent to iBus.
   */
  public Map<String, String> getProperties() {
    if(properties == null) {
      return IBusUtils.emptyMap();
    }
    // Returns a copy, so callers may change it freely. getPrintableProps relies on this to drop
    // STACKTRACE without touching the payload.
    return new LinkedHashMap<>(properties);
  }

  /**
   * @return the associated property value for any header in the payload
   */
  public String getProperty(String key) {
    return properties != null ? properties.get(key) : null;
  }

  /**
   * @return the value of the property of from the payload. If the property is missing then the {@code defaultValue} is returned
   */
  public String getProperty(String key, String defaultValue) {
    String prop = getProperty(key);
    return prop != null ? prop : defaultValue;
  }

  /**
   * @return the value of the property of from the payload. If the property is missing then the {@code defaultValue} is returned
   */
  public boolean getProperty(String key, boolean defaultValue) {
    // Only "true" or "false" in any letter case are recognised. Values such as "yes" or "1" give
    // defaultValue.
    String prop = getProperty(key, String.valueOf(defaultValue));
    if("TRUE".equalsIgnoreCase(prop)) {
      return true;
    } else if("FALSE".equalsIgnoreCase(prop)) {
      return false;
    }
    return defaultValue;
  }

  /**
   * @return the value of the property of from the payload. If the property is missing then the {@code defaultValue} is returned
   */
  public int getProperty(String key, int defaultValue) {
    return IBusUtils.parseInt(getProperty(key), defaultValue);
  }

  /**
   * @return the value of the property of from the payload. If the property is missing then the {@code defaultValue} is returned
   */
  public long getProperty(String key, long defaultValue) {
    return IBusUtils.parseLong(getProperty(key), defaultValue);
  }

  /**
   * @return the encoding used in this payload
   */
  public String getEncoding() {
    return getProperty(ENCODING);
  }

  /**
   * @return the priority of this payload
   */
  public int getPriority() {
    return getProperty(PRIORITY, 4);
  }

  /**
   * @return the key representing the Tenant associated to this payload
   */
  public String getTenantKey() {
    return getProperty(TENANT_KEY);
  }

  /**
   * @return the short name representing the Tenant associated to this payload
   */
  public String getTenantShortName() {
    return getProperty(TENANT_SHORT_NAME);
  }

  /**
   * @return the correlation id associated to this payload
   */
  public String getCorrelationId() {
    return getProperty(CORRELATION_ID);
  }

  /**
   * @return the configured time to live for this payload, or 0 if none is set
   */
  public long getTimeToLive() {
    // The 0L literal selects the long overload; a plain 0 would select the int one.
    return getProperty(TIME_TO_LIVE, 0L);
  }

  @Override
  public String toString() {
    return "IBusPayload[props=" + getPrintableProps() + "]";
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, so equal payloads hash alike.
    return IBusUtils.hashCode(bytes, properties);
  }

  @Override
  public boolean equals(Object object) {
    if(this == object) {
      return true;
    }
    // Requires an exact class match, so a message and a reply with identical content are never
    // equal.
    if(object == null || getClass() != object.getClass()) {
      return false;
    }

    IBusPayload o = (IBusPayload)object;
    // The ID is part of the properties, so payloads that differ only in their generated ID are not
    // equal.
    return IBusUtils.equal(bytes, o.bytes) && IBusUtils.equal(properties, o.properties);
  }

  /**
   * @return a potentially modified version of the properties that will be included in the {@link #toString()} implementations.
   */
  protected Map<String,String> getPrintableProps() {
    Map<String, String> props = getProperties();
    // Stack traces are left out of toString. The removal affects only the copy.
    props.remove(STACKTRACE);
    return props;
  }

  /**
   * Abstract builder pattern text that other IBus payload {@link Builder} objects will extend from.
   *
   * @param <B>
   */
  public static class Builder<B extends Builder<?>> {
    private byte[] bytes;
    private final Map<String, String> properties;

    protected Builder() {
      properties = new LinkedHashMap<>();
    }

    /**
     * Copies the bytes reference and all properties, including the ID. A payload built from this
     * builder keeps the same id unless the ID is removed.
     */
    protected Builder(IBusPayload copy) {
      properties = new LinkedHashMap<>();
      this.bytes = copy.getBytes();
      addProperties(copy.getProperties());
    }

    /**
     * Convenience method to set the payload using the provided {@link DataSerializer} directly rather than having to convert and set
     * the bytes.
     */
    public B payload(Object payload, DataSerializer serializer) {
      // The serializer receives this builder's own property map and may add to it. ENCODING is
      // then set from the serializer's encoding.
      byte[] bytes = serializer.serialize(payload, properties);
      return payload(bytes, serializer.getEncoding());
    }

    /**
     * Explicitly set the payload using the bytes and encoding of the serialized data.
     * <p/>
     * This method will set the ENCODING property to be the same encoding as the {@code encoding} param.
     * <p/>
     * Basically, don't call this if you aren't sure about what you're doing - call {@link #payload(Object, DataSerializer)} instead.
     */
    public B payload(byte[] bytes, String encoding) {
      // An empty array is stored as null, so empty and missing payloads look the same to getBytes
      // and equals.
      this.bytes = bytes == null || bytes.length == 0 ? null : bytes;
      return property(ENCODING, encoding);
    }

    public String getProperty(String key) {
      return properties.get(key);
    }

    @SuppressWarnings("unchecked")
    public B property(String key, String value) {
      // A null value removes the key, so builder properties never hold nulls. addProperties
      // follows the same rule.
      if(value != null) {
        properties.put(key, value);
      } else {
        properties.remove(key);
      }
      return (B)this;
    }

    public B removeProperty(String key) {
      return property(key, null);
    }

    public B addProperties(Map<String, String> props) {
      if(props != null) {
        for(Map.Entry<String, String> entry : props.entrySet()) {
          property(entry.getKey(), entry.getValue());
        }
      }

      @SuppressWarnings("unchecked")
      B b = (B)this;
      return b;
    }
  }
}
