package com.ixravio.careaware.ibus.data.task.impl;

import com.ixravio.careaware.ibus.core.bind.CustomLoader;
import com.ixravio.careaware.ibus.core.bind.ObjectLoader;
import com.ixravio.careaware.ibus.data.task.annotation.InjectTaskBoard;

/**
 * Loads the {@link MemoryTaskBoard} of the data group and name that an {@link InjectTaskBoard} injection point binds
 * (as "dataGroup" and "dataName").
 */
@SuppressWarnings("deprecation")
public class TaskBoardLoader extends CustomLoader {
    @Override
    protected <C> C lookup(Class<C> klass, ObjectLoader loader, LoaderContext context) throws Exception {
        if (context == null || context.discoverAnnotation(InjectTaskBoard.class) == null
                || !klass.isAssignableFrom(MemoryTaskBoard.class)) {
            return null;
        }
        return klass.cast(MemoryTaskBoard.getBoard(loader, (String) loader.lookupByName("dataGroup"),
                (String) loader.lookupByName("dataName")));
    }
}
