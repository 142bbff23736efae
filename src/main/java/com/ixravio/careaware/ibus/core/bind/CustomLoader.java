package com.ixravio.careaware.ibus.core.bind;

import java.lang.annotation.Annotation;

/**
 * A plug-in that resolves types for an {@link ObjectLoader}. Plug-ins are listed in
 * {@code META-INF/services/com.ixravio.careaware.ibus.core.bind.CustomLoader} and asked in listed order.
 */
public abstract class CustomLoader {
    /**
     * @return the object for the type, or null so other loaders can answer
     */
    protected abstract <C> C lookup(Class<C> klass, ObjectLoader loader, LoaderContext context) throws Exception;

    /**
     * Hands an object this plug-in made to the lifecycle tracking (hooks, release) of the loader that asked for it.
     *
     * @return the object
     */
    protected <T> T onInstantiate(T object) {
        return ObjectLoader.onInstantiate(object);
    }

    /**
     * The injection point a value is resolved for.
     */
    public static class LoaderContext {
        private final Class<?> ownerClass;
        private final Annotation[] annotations;

        LoaderContext(Class<?> ownerClass, Annotation[] annotations) {
            this.ownerClass = ownerClass;
            this.annotations = annotations;
        }

        /** @return the class that receives the value, null when none */
        public Class<?> getOwnerClass() {
            return ownerClass;
        }

        /** @return the annotation on the injection point or, failing that, on the owner class; null if absent */
        public <A extends Annotation> A discoverAnnotation(Class<A> annotation) {
            for (Annotation a : annotations) {
                if (a.annotationType() == annotation)
                    return annotation.cast(a);
            }
            return (ownerClass == null) ? null : ObjectLoader.DEFAULT.discoverAnnotation(ownerClass, annotation);
        }
    }

    /**
     * Rarely needed details of the loading machinery.
     */
    public static final class Advanced {
        private Advanced() {
        }

        /** @return the class loader that sees the whole application: the thread's context loader, else this one's */
        public static ClassLoader getEyeOfProvidence() {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            return (loader != null) ? loader : CustomLoader.class.getClassLoader();
        }

        /** @return "scope=value" of the shared scope holding the object, null if it is not shared */
        public static String getScopeName(Object object) {
            return ObjectLoader.getScopeName(object);
        }

        /** @return true when loaded by an OSGi bundle class loader */
        public static boolean isOsgi() {
            for (Class<?> c = CustomLoader.class.getClassLoader().getClass(); c != null; c = c.getSuperclass()) {
                for (Class<?> type : c.getInterfaces()) {
                    if (type.getName().equals("org.osgi.framework.BundleReference"))
                        return true;
                }
            }
            return false;
        }
    }
}
