package com.ixravio.careaware.ibus.core.bind.hook;

import com.ixravio.careaware.ibus.core.bind.ObjectLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.PreDestroy;

/**
 * Told of the objects a loader, or any loader below it, creates and of their release.
 */
public interface LifecycleHook {
    /**
     * @param loader the loader that created the object
     * @param object the new, initialised object
     * @return true if the hook keeps the object
     */
    boolean created(ObjectLoader loader, Object object);

    /**
     * @param object a kept object that was released
     */
    void released(Object object);

    /**
     * Keeps, in creation order, the created objects it accepts until they are released.
     */
    class BasicLifecycleHook implements LifecycleHook {
        private final List<Object> objects = Collections.synchronizedList(new ArrayList<>());

        @Override
        public boolean created(ObjectLoader loader, Object object) {
            return accept(loader, object) && objects.add(object);
        }

        @Override
        public void released(Object object) {
            synchronized (objects) {
                objects.removeIf(o -> o == object);
            }
        }

        /** @return true for objects that need releasing, those with a {@link PreDestroy} method */
        protected boolean accept(ObjectLoader loader, Object object) {
            return loader.hasMethodWith(object.getClass(), PreDestroy.class);
        }

        /** @return a copy of the kept objects in creation order */
        public List<Object> getObjects() {
            synchronized (objects) {
                return new ArrayList<>(objects);
            }
        }
    }
}
