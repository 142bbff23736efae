/*
 * Exercises ObjectLoader binding and scoping. A child loader sees its parent's annotation bindings
 * and adds its own, and the resulting values are injected into constructor parameters, annotated
 * fields and @PostConstruct parameters. Serializers are found by encoding name. Instances marked
 * @SharedInstance are cached per value of a bound annotation until that scope is released.
 */
package com.ixravio.careaware.ibus.core.bind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixravio.careaware.ibus.core.annotation.Environment;

import com.ixravio.careaware.ibus.core.bind.annotation.InjectValue;
import com.ixravio.careaware.ibus.core.bind.annotation.SharedInstance;
import com.ixravio.careaware.ibus.core.bind.exception.MissingBindingException;
import com.ixravio.careaware.ibus.data.serialize.DataSerializer;
import com.ixravio.careaware.ibus.data.serialize.annotation.Encoding;
import com.ixravio.careaware.ibus.data.serialize.impl.DataSerializerLoader;
import com.ixravio.careaware.ibus.data.serialize.impl.RawBytesSerializer;
import com.ixravio.careaware.ibus.data.serialize.impl.RawStringSerializer;
import com.ixravio.careaware.ibus.service.annotation.inject.ContainerName;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.junit.jupiter.api.Test;

class ObjectLoaderTest {
    static class Consumer {
        @Encoding("RawBytes")
        @InjectValue
        DataSerializer serializer;
    }

    /**
     * Cached per distinct containerName value, so loaders bound to the same name share one
     * instance.
     */
    @SharedInstance("containerName")
    static class PerContainer {
        static int released;

        @PreDestroy
        private void close() {
            released++;
        }
    }

    static class Wired {
        final ObjectLoader loader;
        @ContainerName
        String containerName;
        @InjectValue(required = false)
        Runnable absent;
        String environment;

        /**
         * The loader parameter is expected to receive the loader that builds the object, the child
         * in the test.
         */
        private Wired(ObjectLoader loader) {
            this.loader = loader;
        }

        @PostConstruct
        private void init(@Environment String environment) {
            this.environment = environment;
        }
    }

    @Test
    void childLoaderWiresConstructorFieldsAndPostConstruct() throws Exception {
        // The argument becomes the parent's environment name, readable later as "environment".
        ObjectLoader parent = ObjectLoader.init("DEV");
        parent.bindToAnnotation(ContainerName.class, "c1");
        ObjectLoader child = parent.newLoader();
        child.bindToAnnotation(Environment.class, "DEV:svc");

        // Binds through the qualifier's default binding; the child supplies Environment itself and
        // reaches ContainerName through its parent.
        Wired wired = child.get(Wired.class, new BindingQualifier().defaultBinding(Wired.class));
        assertSame(child, wired.loader);
        assertEquals("c1", wired.containerName);
        assertEquals("DEV:svc", wired.environment);
        assertNull(wired.absent);
        // The child's own Environment binding ("DEV:svc") leaves the parent's value as "DEV".
        assertEquals("DEV", parent.lookupByName("environment"));
        // Requested from the parent without the qualifier, the same type is expected to raise
        // MissingBindingException.
        assertThrows(MissingBindingException.class, () -> parent.get(Wired.class));
    }

    @Test
    void serializersComeFromTheServicesFilesAndThePlugIn() throws Exception {
        // Looked up by encoding name; the field injection below resolves RawBytes from the
        // @Encoding on Consumer.
        ObjectLoader loader = ObjectLoader.DEFAULT.newLoader();
        assertInstanceOf(RawStringSerializer.class, DataSerializerLoader.newInstance(loader, "RawString"));
        assertInstanceOf(RawBytesSerializer.class, loader.newInstance(Consumer.class).serializer);
    }

    @Test
    void sharedInstanceLivesPerScopeValueUntilTheScopeIsReleased() throws Exception {
        ObjectLoader c1 = container("c1");
        PerContainer shared = c1.newInstance(PerContainer.class);
        // A different loader bound to the same name c1, even a further child, gets the same cached
        // object, while c2 gets its own.
        assertSame(shared, container("c1").newLoader().newInstance(PerContainer.class));
        assertNotSame(shared, container("c2").newInstance(PerContainer.class));

        // Releasing the c1 scope on DEFAULT returns what it held, exactly the one shared instance,
        // so the cache lives there and not in the child loaders.
        assertEquals(List.of(shared), new ArrayList<>(ObjectLoader.DEFAULT.releaseScope("containerName", "c1")));
        // release runs @PreDestroy on the object, raising the count to 1.
        c1.release(shared);
        assertEquals(1, PerContainer.released);
        // With the scope released, the next request builds a fresh instance.
        assertNotSame(shared, c1.newInstance(PerContainer.class));
    }

    /**
     * A fresh child of DEFAULT bound to the given container name.
     */
    private static ObjectLoader container(String name) {
        ObjectLoader loader = ObjectLoader.DEFAULT.newLoader();
        loader.bindToAnnotation(ContainerName.class, name);
        return loader;
    }
}
