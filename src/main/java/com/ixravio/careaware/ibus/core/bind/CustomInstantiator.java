package com.ixravio.careaware.ibus.core.bind;

import java.lang.reflect.Constructor;

/**
 * Creates the objects an {@link ObjectLoader} builds, from the chosen constructor and its resolved arguments.
 */
public abstract class CustomInstantiator {
    /**
     * @param loader the loader building the object
     * @param context the injection point the object is built for
     * @param constructor the constructor to call
     * @param params its resolved arguments
     * @return the new object
     */
    public abstract Object newInstance(ObjectLoader loader, CustomLoader.LoaderContext context, Constructor<?> constructor,
            Object... params) throws Exception;
}
