package com.ixravio.careaware.ibus.data.store;

import com.ixravio.careaware.ibus.core.IBusUtils;

import java.util.Map;

/**
 * Entry to an {@link ObjectStore}.
 */
public class ObjectStoreEntry<O>
{
    private final String key;
    private O object;
    private boolean changed;

    /**
     * Constructor.
     * 
     * @param entry - map entry.
     */
    public ObjectStoreEntry(Map.Entry<String, O> entry)
    {
        // The key and value are read once here, so later changes to the map entry are not seen.
        this(entry.getKey(), entry.getValue());
    }

    /**
     * Constructor.
     * 
     * @param key
     * @param object
     */
    public ObjectStoreEntry(String key, O object)
    {

        this.key = key;
        this.object = object;
    }

    /**
     * Returns the key for this entry.
     * 
     * @return not null
     */
    public String getKey()
    {
        return key;
    }

    /**
     * Returns the object for this entry.
     * 
     * @return object, may be null
     */
    public O getValue()
    {
        return object;
    }

    /**
     * Sets the value to the given updated value and sets the changed state of the entry to "true".
     * 
     * @param value, may be null
     * @return the previous value, may be null.
     */
    public O setValue(O value)
    {
        // changed becomes true on any call, even when the value is the same or null. It is never
        // reset.
        changed = true;
        O temp = this.object;
        object = value;
        return temp;
    }

    /**
     * Returns true if the object in this entry has changed.
     * 
     * @return changed state of the object.
     */
    public boolean isChanged()
    {
        return changed;
    }

    @Override
    public int hashCode()
    {
        // Key and object are used but changed is not. Because setValue alters the hash, an entry
        // held in a hash set or as a map key may no longer be found after it.
        return IBusUtils.hashCode(key, object);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof ObjectStoreEntry<?>)) {
            return false;
        } else {
            ObjectStoreEntry<?> o = (ObjectStoreEntry<?>) obj;
            return IBusUtils.equal(key, o.key) && IBusUtils.equal(object, o.object);
        }
    }

    @Override
    public String toString()
    {
        return getKey() + "=" + getValue();
    }
}
