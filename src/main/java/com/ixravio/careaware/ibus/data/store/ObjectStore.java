package com.ixravio.careaware.ibus.data.store;

import com.ixravio.careaware.ibus.core.expression.ObjectQualifier;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Store for object
 */
public interface ObjectStore<O>
{
    /**
     * Returns the name of this object store
     * 
     * @return name, not null
     */
    public String getName();

    /**
     * Returns the group of this object store
     * 
     * @return group, not null
     */
    public String getGroup();

    /**
     * Adds an index onto this object store.
     * 
     * @param attribute, not null
     * @param klass, not null
     * @param unique denoting whether the corresponding values of the index must be unique
     */
    public void addIndex(final String attribute, final Class<? extends Comparable> klass, final boolean unique);

    /**
     * Returns the number of entries within the store
     * 
     * @return size
     * @throws ObjectStorageException
     */
    public long size()
        throws ObjectStorageException;

    /**
     * Returns true if this store has an object for the given key
     * 
     * @param key
     * @return true if this store has an object bound to key
     * @throws ObjectStorageException
     */
    public boolean containsKey(String key)
        throws ObjectStorageException;

    /**
     * Returns a set of unique keys for objects that match the qualifier
     * 
     * @param qualifier
     * @return set of unique keys, not null
     * @throws ObjectStorageException
     */
    public Set<String> keySet(ObjectQualifier<O> qualifier)
        throws ObjectStorageException;

    /**
     * Returns an object using the specified key
     * 
     * @param key, not null
     * @return object
     * @throws ObjectStorageException
     */
    public O get(String key)
        throws ObjectStorageException;

    /**
     * Returns mapping of keys to objects, where there are objects
     * 
     * @param keys, not null
     * @return map of objects
     * @throws ObjectStorageException
     */
    public Map<String, O> get(Collection<String> keys)
        throws ObjectStorageException;

    /**
     * Returns mapping of keys to objects, that match the qualifier
     * 
     * @param qualifier, not null
     * @return map of objects
     * @throws ObjectStorageException
     */
    public Map<String, O> get(ObjectQualifier<O> qualifier)
        throws ObjectStorageException;

    /**
     * Stores object to the specified key, and returning the previous value if any
     * 
     * @param key, not null
     * @param value, not null
     * @return previous
     * @throws ObjectStorageException
     */
    public O put(String key, O value)
        throws ObjectStorageException;

    /**
     * Stores object to the specified key
     * 
     * @param key, not null
     * @param value, not null
     * @throws ObjectStorageException
     */
    public void set(String key, O value)
        throws ObjectStorageException;

    /**
     * Stores all objects to their specified keys
     * 
     * @param map, not null
     * @throws ObjectStorageException
     */
    public void setAll(Map<String, O> map)
        throws ObjectStorageException;

    /**
     * Stores object to the specified key, if currently undefined
     * 
     * @param key, not null
     * @param value, not null
     * @throws ObjectStorageException
     */
    public void setIfAbsent(String key, O value)
        throws ObjectStorageException;

    /**
     * Stores objects to the specified keys, if currently undefined
     * 
     * @param map, not null
     * @throws ObjectStorageException
     */
    public void setIfAbsent(Map<String, O> map)
        throws ObjectStorageException;

    /**
     * Replaces object to the specified key.
     * 
     * @param key, not null
     * @param oldValue
     * @param newValue, not null
     * @return true if successful
     * @throws ObjectStorageException
     */
    public boolean replace(String key, O oldValue, O newValue)
        throws ObjectStorageException;

    /**
     * Clears the object store
     * 
     * @throws ObjectStorageException
     */
    public void clear()
        throws ObjectStorageException;

    /**
     * Deletes the object for the given key
     * 
     * @param key, not null
     * @return object that was deleted
     * @throws ObjectStorageException
     */
    public O remove(String key)
        throws ObjectStorageException;

    /**
     * Deletes the objects for the given ID
     * 
     * @param key, not null
     * @throws ObjectStorageException
     */
    public void delete(String key)
        throws ObjectStorageException;

    /**
     * Deletes the objects for the given list of IDs, returning mapping of ID to object
     * 
     * @param keys, not null
     * @throws ObjectStorageException
     */
    public Map<String, O> remove(Collection<String> keys)
        throws ObjectStorageException;

    /**
     * Deletes the objects for the given list of IDs
     * 
     * @param keys, not null
     * @throws ObjectStorageException
     */
    public void delete(Collection<String> keys)
        throws ObjectStorageException;

    /**
     * Deletes the objects for the given query, returning the mapping of ID to object
     * 
     * @param qualifier
     * @return old
     * @throws ObjectStorageException
     */
    public Map<String, O> remove(ObjectQualifier<O> qualifier)
        throws ObjectStorageException;

    /**
     * Deletes the objects for the given query
     * 
     * @param qualifier
     * @throws ObjectStorageException
     */
    public void delete(ObjectQualifier<O> qualifier)
        throws ObjectStorageException;

    /**
     * Deletes object, only if current value matches expected
     * 
     * @param key, not null
     * @param value, not null
     * @return true if successful
     * @throws ObjectStorageException
     */
    public boolean remove(String key, O value)
        throws ObjectStorageException;

    /**
     * Updates an object of the given ID
     * 
     * @param key, not null
     * @param processor, not null
     * @return result, not null
     * @throws ObjectStorageException
     */
    public <R> R
    execute(String key, ObjectStoreProcessor<O, R> processor)
        throws ObjectStorageException;

    /**
     * Updates all object of the given IDs
     * 
     * @param keys, not null
     * @param processor, not null
     * @return result, not null
     * @throws ObjectStorageException
     */
    public <R> Map<String, R>
    execute(Collection<String> keys, ObjectStoreProcessor<O, R> processor)
        throws ObjectStorageException;

    /**
     * Updates all object of the given query
     * 
     * @param qualifier
     * @param processor, not null
     * @return result, not null
     * @throws ObjectStorageException
     */
    public <R> Map<String, R>
    execute(ObjectQualifier<O> qualifier, ObjectStoreProcessor<O, R> processor)
        throws ObjectStorageException;

}
