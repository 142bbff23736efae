package com.ixravio.careaware.ibus.data.store;

/**
 * Processor for object store entries
 */
public interface ObjectStoreProcessor<O, R>
{
    /**
     * Processes the given entry, determining the given result.
     * 
     * <br> <br>
     * 
     * Note: Keep the execution of this to minimum, else all other processes will be held up.
     * 
     * @param entry, not null
     * @return result, not null
     */
    public R process(ObjectStoreEntry<O> entry);
}
