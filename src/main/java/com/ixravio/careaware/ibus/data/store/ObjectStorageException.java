package com.ixravio.careaware.ibus.data.store;

/**
 * Failure of an {@link ObjectStore} operation.
 */
public class ObjectStorageException extends Exception {
    private static final long serialVersionUID = 1L;
}
