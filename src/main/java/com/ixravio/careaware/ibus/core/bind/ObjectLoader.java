package com.ixravio.careaware.ibus.core.bind;

import com.ixravio.careaware.ibus.core.EnvironmentDetails;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.annotation.Environment;
import com.ixravio.careaware.ibus.core.bind.annotation.BindToNameAnnotation;
import com.ixravio.careaware.ibus.core.bind.annotation.DefaultBinding;
import com.ixravio.careaware.ibus.core.bind.annotation.InjectValue;
import com.ixravio.careaware.ibus.core.bind.annotation.InjectableAnnotation;
import com.ixravio.careaware.ibus.core.bind.annotation.NamedAnnotation;
import com.ixravio.careaware.ibus.core.bind.annotation.SharedInstance;
import com.ixravio.careaware.ibus.core.bind.exception.FailedInstantiationException;
import com.ixravio.careaware.ibus.core.bind.exception.MissingBindingException;
import com.ixravio.careaware.ibus.core.bind.hook.LifecycleHook;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;
import com.ixravio.icommand.ContextData;
import com.ixravio.icommand.ContextKey;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

/**
 * Creates and wires objects. A loader holds bindings by type, by name and by value annotation; a child loader from
 * {@link #newLoader()} sees its parent's bindings, while its own stay with it.
 * <p>
 * A type resolves to the nearest binding, else a {@link CustomLoader} plug-in, else the implementation a bound
 * {@link ContextData} names under the type's class name, else the qualifier's or the type's {@link DefaultBinding}.
 * Created objects get constructor, field ({@link InjectValue}, value annotations) and {@link PostConstruct}
 * parameter injection; {@link SharedInstance} objects are kept once per scope value for all loaders until released.
 */
public class ObjectLoader {
    private static final I18N I18N = I18NFactory.createI18N(ObjectLoader.class);

    /** Calls the constructor, of any visibility */
    public static final CustomInstantiator DEFAULT_INSTANTIATOR = new CustomInstantiator() {
        @Override
        public Object newInstance(ObjectLoader loader, CustomLoader.LoaderContext context, Constructor<?> constructor,
                Object... params) throws Exception {
            constructor.setAccessible(true);
            try {
                return constructor.newInstance(params);
            } catch (InvocationTargetException e) {
                throw (e.getCause() instanceof Exception) ? (Exception) e.getCause() : e;
            }
        }
    };
    /** The root loader, with no bindings */
    public static final ObjectLoader DEFAULT = new ObjectLoader(null);

    private static final Map<Shared, Shared> SHARED = new ConcurrentHashMap<>();
    /** Created objects that need a release: those with a PreDestroy method or kept by a hook */
    private static final Map<Object, List<LifecycleHook>> TRACKED = Collections.synchronizedMap(new IdentityHashMap<>());
    private static final ThreadLocal<ObjectLoader> CURRENT = new ThreadLocal<>();

    /** The instantiator this loader creates objects with */
    CustomInstantiator INSTANTIATOR = DEFAULT_INSTANTIATOR;

    private final ObjectLoader parent;
    private final Map<Key, Object> bindings = new ConcurrentHashMap<>();
    private final Map<Class<?>, Object> annotations = new ConcurrentHashMap<>();
    private final List<Object> objects = new CopyOnWriteArrayList<>();
    private final List<LifecycleHook> hooks = new CopyOnWriteArrayList<>();

    private ObjectLoader(ObjectLoader parent) {
        this.parent = parent;
    }

    /** @return a new loader for the environment: {@link Environment} and the name "baseEnvironment" bound */
    public static ObjectLoader init(String environment) {
        ObjectLoader loader = DEFAULT.newLoader();
        loader.bindToAnnotation(Environment.class, environment);
        loader.bindToName("baseEnvironment", EnvironmentDetails.getBaseEnvironment(environment));
        return loader;
    }

    /** @return a child loader */
    public ObjectLoader newLoader() {
        return new ObjectLoader(this);
    }

    /** Tells the hook of every object this loader and its children create; @return this */
    public ObjectLoader register(LifecycleHook hook) {
        hooks.add(hook);
        return this;
    }

    /** Binds the value by its runtime class (also found for its supertypes); @return the previous binding */
    public Object bind(Object value) {
        objects.add(0, value);
        return bind(value.getClass(), value);
    }

    /** @return the previous binding */
    public Object bind(Class<?> type, Object value) {
        return put(bindings, new Key(type, null), value);
    }

    /** @return the previous binding */
    public Object bindToName(String name, Object value) {
        return put(bindings, new Key(null, name), value);
    }

    /** Binds by (generic) type and name, a null name binding by type alone; @return the previous binding */
    public Object bindToName(Type type, String name, Object value) {
        return put(bindings, new Key(type, name), value);
    }

    /** Binds a value annotation, for {@link NamedAnnotation}s also by their name; @return the previous binding */
    public Object bindToAnnotation(Class<? extends Annotation> annotation, Object value) {
        String name = nameOf(annotation);
        if (name != null)
            bindToName(name, value);
        return put(annotations, annotation, value);
    }

    /** Removes the type binding if it is still the value; @return the removed value or null */
    public Object unbind(Class<?> type, Object value) {
        objects.remove(value);
        return bindings.remove(new Key(type, null), value) ? value : null;
    }

    public <T> T get(Class<T> type) throws MissingBindingException, FailedInstantiationException {
        return get(type, new BindingQualifier());
    }

    public <T> T get(Class<T> type, BindingQualifier qualifier) throws MissingBindingException, FailedInstantiationException {
        return type.cast(resolve(type, type, null, new CustomLoader.LoaderContext(null, new Annotation[0]), qualifier, false));
    }

    public <T> T getByName(String name) throws MissingBindingException {
        return require(lookupByName(name), name);
    }

    public <T> T getByAnnotation(Class<? extends Annotation> annotation) throws MissingBindingException {
        return require(lookupByAnnotation(annotation), "@" + annotation.getName());
    }

    /** @return the named binding, null if absent */
    @SuppressWarnings("unchecked")
    public <T> T lookupByName(String name) {
        return (T) find(new Key(null, name));
    }

    /** @return the value annotation's binding (for {@link NamedAnnotation}s else the named one), null if absent */
    @SuppressWarnings("unchecked")
    public <T> T lookupByAnnotation(Class<? extends Annotation> annotation) {
        for (ObjectLoader loader = this; loader != null; loader = loader.parent) {
            Object value = loader.annotations.get(annotation);
            if (value != null)
                return (T) value;
        }
        String name = nameOf(annotation);
        return (name == null) ? null : lookupByName(name);
    }

    /** Creates exactly this class (shared if it is a {@link SharedInstance}) */
    public <T> T newInstance(Class<T> type) throws FailedInstantiationException {
        try {
            return type.cast(create(type, new CustomLoader.LoaderContext(null, new Annotation[0]), null));
        } catch (MissingBindingException e) {
            throw new FailedInstantiationException(e.getMessage(), e);
        }
    }

    /** Runs the {@link PreDestroy} methods of the created objects, once each, and removes them from their scopes */
    public void release(Object... objects) {
        release(Arrays.asList(objects));
    }

    public void release(Collection<?> objects) {
        for (Object object : objects) {
            if (object == null)
                continue;
            SHARED.values().removeIf(shared -> shared.value == object);
            List<LifecycleHook> keptBy = TRACKED.remove(object);
            if (keptBy == null)
                continue;
            for (LifecycleHook hook : keptBy)
                hook.released(object);
            for (Method method : discoverMethodsWith(object.getClass(), PreDestroy.class)) {
                try {
                    method.setAccessible(true);
                    method.invoke(object);
                } catch (Exception | LinkageError e) {
                    I18N.error("error.preDestroy", "Failed to release {0}", (e instanceof InvocationTargetException) ? e.getCause() : e, object);
                }
            }
        }
    }

    /** Releases the shared objects of the scope value; @return them */
    public Collection<Object> releaseScope(String scopeName, Object value) {
        List<Object> released = new ArrayList<>();
        SHARED.values().removeIf(shared -> shared.scope.equals(scopeName) && IBusUtils.equal(shared.scopeValue, value)
                && shared.value != null && released.add(shared.value));
        release(released);
        return released;
    }

    @SuppressWarnings("unchecked")
    public <T> Class<T> loadClass(String name) throws ClassNotFoundException {
        return (Class<T>) Class.forName(name, true, CustomLoader.Advanced.getEyeOfProvidence());
    }

    /** @return true if the class or a supertype declares a method with any of the annotations */
    @SafeVarargs
    public final boolean hasMethodWith(Class<?> type, Class<? extends Annotation>... annotations) {
        for (Class<? extends Annotation> annotation : annotations) {
            if (!discoverMethodsWith(type, annotation).isEmpty())
                return true;
        }
        return false;
    }

    /** @return the methods of the class and its supertypes with the annotation, supertypes first, overrides once */
    public List<Method> discoverMethodsWith(Class<?> type, Class<? extends Annotation> annotation) {
        Map<Object, Method> methods = new LinkedHashMap<>();
        for (Class<?> c : hierarchy(type)) {
            for (Method method : c.getDeclaredMethods()) {
                if (!method.isSynthetic() && method.isAnnotationPresent(annotation)) {
                    methods.put(Modifier.isPrivate(method.getModifiers()) ? method
                            : method.getName() + Arrays.toString(method.getParameterTypes()), method);
                }
            }
        }
        return new ArrayList<>(methods.values());
    }

    /** @return the annotation on the class, a superclass or an interface; null if absent */
    public <A extends Annotation> A discoverAnnotation(Class<?> type, Class<A> annotation) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            A found = c.getAnnotation(annotation);
            for (int i = 0; found == null && i < c.getInterfaces().length; i++)
                found = discoverAnnotation(c.getInterfaces()[i], annotation);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Invokes the method with parameters resolved from this loader */
    @SuppressWarnings("unchecked")
    public <T> T invokeMethod(Object target, Method method)
            throws InvocationTargetException, MissingBindingException, FailedInstantiationException {
        Object[] params = parameters(method, target.getClass());
        try {
            method.setAccessible(true);
            return (T) method.invoke(target, params);
        } catch (IllegalAccessException e) {
            throw new InvocationTargetException(e);
        }
    }

    /** Invokes every method of the target with the annotation, supertypes first */
    public void invokeMethodsWith(Object target, Class<? extends Annotation> annotation)
            throws InvocationTargetException, MissingBindingException, FailedInstantiationException {
        for (Method method : discoverMethodsWith(target.getClass(), annotation))
            invokeMethod(target, method);
    }

    /** @return the values for parameters of these types and annotations */
    public Object[] loadParameters(Object target, Class<?> type, Class<?>[] parameterTypes, Annotation[][] parameterAnnotations)
            throws MissingBindingException, FailedInstantiationException {
        Object[] values = new Object[parameterTypes.length];
        for (int i = 0; i < values.length; i++)
            values[i] = inject(parameterTypes[i], parameterTypes[i], null, parameterAnnotations[i], type, null);
        return values;
    }

    static <T> T onInstantiate(T object) {
        ObjectLoader loader = CURRENT.get();
        if (loader != null && object != null)
            loader.created(object);
        return object;
    }

    static String getScopeName(Object object) {
        for (Shared shared : SHARED.values()) {
            if (shared.value == object)
                return shared.scope + "=" + shared.scopeValue;
        }
        return null;
    }

    /** Resolves one injection point; a missing value throws MissingBindingException */
    private Object inject(Class<?> type, Type generic, String name, Annotation[] marks, Class<?> owner, InjectValue inject)
            throws MissingBindingException, FailedInstantiationException {
        if (type == ObjectLoader.class)
            return this;
        if (inject != null && !inject.value().isEmpty()) {
            Object value = find(new Key(null, inject.value()), new Key(generic, inject.value()));
            return require(value, inject.value());
        }
        ObjectLoader loader = this;
        for (Annotation mark : marks) {
            Class<? extends Annotation> markType = mark.annotationType();
            if (markType.isAnnotationPresent(NamedAnnotation.class))
                return getByAnnotation(markType);
            if (markType.isAnnotationPresent(BindToNameAnnotation.class)) {
                loader = (loader == this) ? newLoader() : loader;
                for (Method element : markType.getDeclaredMethods()) {
                    NamedAnnotation named = element.getAnnotation(NamedAnnotation.class);
                    if (named != null) {
                        try {
                            loader.bindToName(named.value().isEmpty() ? element.getName() : named.value(), element.invoke(mark));
                        } catch (ReflectiveOperationException e) {
                            throw new FailedInstantiationException(e.toString(), e);
                        }
                    }
                }
            }
        }
        return loader.resolve(type, generic, name, new CustomLoader.LoaderContext(owner, marks), new BindingQualifier(), loader != this);
    }

    /** @param named true for a {@link BindToNameAnnotation} injection point: the plug-ins answer, not bound objects */
    private Object resolve(Class<?> type, Type generic, String name, CustomLoader.LoaderContext context, BindingQualifier qualifier,
            boolean named) throws MissingBindingException, FailedInstantiationException {
        Object value = named ? null : find(new Key(generic, name), new Key(generic, null), new Key(type, null));
        for (ObjectLoader loader = this; value == null && !named && loader != null; loader = loader.parent) {
            for (Object object : loader.objects) {
                if (type.isInstance(object)) {
                    value = object;
                    break;
                }
            }
        }
        if (value != null)
            return value;
        ObjectLoader previous = CURRENT.get();
        CURRENT.set(this);
        try {
            for (CustomLoader plugin : Plugins.LIST) {
                value = plugin.lookup(type, this, context);
                if (value != null)
                    return value;
            }
        } catch (MissingBindingException | FailedInstantiationException e) {
            throw e;
        } catch (Exception e) {
            throw new FailedInstantiationException(I18N.translate("error.plugin", "Unable to load {0}", type.getName()), e);
        } finally {
            CURRENT.set(previous);
        }
        Class<?> impl = qualifier.defaultBinding;
        ContextData config = (ContextData) find(new Key(ContextData.class, null));
        Object configured = (config == null) ? null : config.get(ContextKey.of(type.getName()));
        if (configured instanceof String) {
            try {
                impl = loadClass((String) configured);
            } catch (ClassNotFoundException e) {
                throw new FailedInstantiationException(I18N.translate("error.noClass", "Unable to load {0} configured for {1}",
                        configured, type.getName()), e);
            }
        }
        DefaultBinding defaultBinding = type.getAnnotation(DefaultBinding.class);
        if (impl == null && defaultBinding != null)
            impl = defaultBinding.value();
        if (impl == null) {
            throw new MissingBindingException(I18N.translate("error.missing", "No binding for {0}", generic.getTypeName()));
        }
        return create(impl, context, qualifier.sharedInstance);
    }

    /** Creates the class, or returns the instance shared in its scope */
    private Object create(Class<?> impl, CustomLoader.LoaderContext context, String scope)
            throws MissingBindingException, FailedInstantiationException {
        SharedInstance sharedInstance = discoverAnnotation(impl, SharedInstance.class);
        scope = (scope != null) ? scope : (sharedInstance != null) ? sharedInstance.value() : null;
        if (scope == null)
            return construct(impl, context);
        Shared key = new Shared(impl, scope, lookupByName(scope));
        while (true) {
            Shared shared = SHARED.computeIfAbsent(key, k -> k);
            synchronized (shared) {
                if (SHARED.get(key) != shared)
                    continue;
                if (shared.value == null) {
                    try {
                        shared.value = construct(impl, context);
                    } finally {
                        if (shared.value == null)
                            SHARED.remove(key, shared);
                    }
                }
                return shared.value;
            }
        }
    }

    private Object construct(Class<?> impl, CustomLoader.LoaderContext context)
            throws MissingBindingException, FailedInstantiationException {
        Constructor<?>[] constructors = impl.getDeclaredConstructors();
        if (impl.isInterface() || Modifier.isAbstract(impl.getModifiers()) || constructors.length == 0) {
            throw new FailedInstantiationException(I18N.translate("error.abstract", "Unable to instantiate {0}", impl.getName()));
        }
        Constructor<?> constructor = constructors[0];
        for (Constructor<?> c : constructors) {
            if (c.getParameterCount() == 0)
                constructor = c;
        }
        Object object;
        try {
            object = INSTANTIATOR.newInstance(this, context, constructor, parameters(constructor, impl));
        } catch (MissingBindingException | FailedInstantiationException e) {
            throw e;
        } catch (Exception | LinkageError e) {
            throw new FailedInstantiationException(I18N.translate("error.create", "Unable to create {0}", impl.getName()), e);
        }
        for (Class<?> c : hierarchy(object.getClass())) {
            for (Field field : c.getDeclaredFields()) {
                InjectValue inject = field.getAnnotation(InjectValue.class);
                if (Modifier.isStatic(field.getModifiers()) || (inject == null && !isInjectionPoint(field.getAnnotations())))
                    continue;
                try {
                    Object value = inject(field.getType(), field.getGenericType(), field.getName(), field.getAnnotations(), impl, inject);
                    field.setAccessible(true);
                    field.set(object, value);
                } catch (MissingBindingException e) {
                    if (inject == null || inject.required())
                        throw e;
                } catch (IllegalAccessException e) {
                    throw new FailedInstantiationException(e.toString(), e);
                }
            }
        }
        try {
            invokeMethodsWith(object, PostConstruct.class);
        } catch (InvocationTargetException e) {
            throw new FailedInstantiationException(I18N.translate("error.postConstruct", "Unable to initialise {0}: {1}",
                    impl.getName(), e.getCause()), e.getCause());
        }
        return created(object);
    }

    /** Reports a new object to the hooks of this loader and its parents, tracking it for release */
    private Object created(Object object) {
        List<LifecycleHook> keptBy = new ArrayList<>();
        for (ObjectLoader loader = this; loader != null; loader = loader.parent) {
            for (LifecycleHook hook : loader.hooks) {
                if (hook.created(this, object))
                    keptBy.add(hook);
            }
        }
        if (!keptBy.isEmpty() || hasMethodWith(object.getClass(), PreDestroy.class))
            TRACKED.put(object, keptBy);
        return object;
    }

    private Object[] parameters(Executable executable, Class<?> owner) throws MissingBindingException, FailedInstantiationException {
        Parameter[] parameters = executable.getParameters();
        Object[] values = new Object[parameters.length];
        for (int i = 0; i < values.length; i++) {
            Parameter p = parameters[i];
            values[i] = inject(p.getType(), p.getParameterizedType(), p.isNamePresent() ? p.getName() : null,
                    p.getAnnotations(), owner, null);
        }
        return values;
    }

    /** @return the nearest binding under the first key found */
    private Object find(Key... keys) {
        for (ObjectLoader loader = this; loader != null; loader = loader.parent) {
            for (Key key : keys) {
                Object value = loader.bindings.get(key);
                if (value != null)
                    return value;
            }
        }
        return null;
    }

    private static boolean isInjectionPoint(Annotation[] marks) {
        for (Annotation mark : marks) {
            if (mark.annotationType().isAnnotationPresent(NamedAnnotation.class)
                    || mark.annotationType().isAnnotationPresent(InjectableAnnotation.class))
                return true;
        }
        return false;
    }

    /** @return the binding name of a {@link NamedAnnotation}: its value or its simple name, first letter lower case */
    private static String nameOf(Class<? extends Annotation> annotation) {
        NamedAnnotation named = annotation.getAnnotation(NamedAnnotation.class);
        if (named == null)
            return null;
        String name = annotation.getSimpleName();
        return named.value().isEmpty() ? Character.toLowerCase(name.charAt(0)) + name.substring(1) : named.value();
    }

    /** @return the class and its superclasses, topmost first */
    private static List<Class<?>> hierarchy(Class<?> type) {
        List<Class<?>> classes = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass())
            classes.add(0, c);
        return classes;
    }

    private static <K> Object put(Map<K, Object> map, K key, Object value) {
        return (value == null) ? map.remove(key) : map.put(key, value);
    }

    @SuppressWarnings("unchecked")
    private static <T> T require(Object value, String what) throws MissingBindingException {
        if (value == null)
            throw new MissingBindingException(I18N.translate("error.missing", "No binding for {0}", what));
        return (T) value;
    }

    /** A binding key: a (generic) type, a name, or both */
    private record Key(Type type, String name) {
    }

    /** An instance shared per class, scope name and scope value */
    private static final class Shared {
        private final Class<?> type;
        private final String scope;
        private final Object scopeValue;
        private volatile Object value;

        private Shared(Class<?> type, String scope, Object scopeValue) {
            this.type = type;
            this.scope = scope;
            this.scopeValue = scopeValue;
        }

        @Override
        public boolean equals(Object o) {
            return (o instanceof Shared) && type == ((Shared) o).type && scope.equals(((Shared) o).scope)
                    && IBusUtils.equal(scopeValue, ((Shared) o).scopeValue);
        }

        @Override
        public int hashCode() {
            return IBusUtils.hashCode(type, scope, scopeValue);
        }
    }

    /** The registered plug-ins, loaded on first use */
    private static final class Plugins {
        private static final List<CustomLoader> LIST = SPILoader.using(CustomLoader.class).load();
    }
}
