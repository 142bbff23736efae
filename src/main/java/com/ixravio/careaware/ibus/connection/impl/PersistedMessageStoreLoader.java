package com.ixravio.careaware.ibus.connection.impl;

import com.ixravio.careaware.ibus.core.bind.CustomLoader;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;

/**
 * Supplies a {@link FilePersistedMessageStore} wherever a {@link PersistedMessageStore} is asked for, built
 * by the asking loader so it sees the {@code persistedMessageStoreLocation} binding.
 */
public class PersistedMessageStoreLoader extends CustomLoader {

    @Override
    protected <C> C lookup(Class<C> klass, ObjectLoader loader, LoaderContext context) throws Exception {
        return klass == PersistedMessageStore.class ? klass.cast(loader.newInstance(FilePersistedMessageStore.class))
                : null;
    }
}
