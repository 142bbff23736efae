/*
 * Serializes objects with pooled Kryo instances. Each call obtains an instance from the pool, sets
 * its class loader, reads or writes, and frees it in finally even on failure. Null or empty input
 * deserializes to null, and Kryo failures are wrapped in DataSerializationException.
 */
package com.ixravio.careaware.ibus.data.serialize.kryo;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.DefaultInstantiatorStrategy;
import com.esotericsoftware.kryo.util.Pool;
import com.ixravio.careaware.ibus.data.serialize.DataSerializationException;
import com.ixravio.careaware.ibus.data.serialize.impl.AbstractDataSerializer;

import org.objenesis.strategy.StdInstantiatorStrategy;

/**
 * Serializes objects with Kryo 5: class names written with each object, no registration, references kept.
 */
public class KryoV1Serializer extends AbstractDataSerializer {
    /** encoding descriptor */
    public static final String ENCODING = "KryoV1";

    /**
     * Pool arguments: thread-safe, no soft references, at most 8 idle instances kept. Each call
     * uses its own Kryo, and instances freed beyond 8 are dropped.
     */
    private final Pool<Kryo> pool = new Pool<Kryo>(true, false, 8) {
        @Override
        protected Kryo create() {
            Kryo kryo = new Kryo();
            // With registration off, any class can be written and read by name. With references
            // on, shared and cyclic objects come back as the same instance.
            kryo.setRegistrationRequired(false);
            kryo.setReferences(true);
            // Classes without a no-arg constructor are created without one.
            kryo.setInstantiatorStrategy(new DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
            return kryo;
        }
    };

    public KryoV1Serializer() {
        super(ENCODING);
    }

    private Kryo obtain() {
        Kryo kryo = pool.obtain();
        // Set on every obtain, so a change to the inherited classLoader applies from the next
        // call.
        kryo.setClassLoader(classLoader != null ? classLoader : KryoV1Serializer.class.getClassLoader());
        return kryo;
    }

    @Override
    public byte[] serialize(Object object) throws DataSerializationException {
        Kryo kryo = obtain();
        try {
            // Starts with a 256-byte buffer that grows without limit (-1); toBytes returns only
            // the bytes written.
            Output out = new Output(256, -1);
            kryo.writeClassAndObject(out, object);
            return out.toBytes();
        } catch (KryoException e) {
            throw new DataSerializationException("Unable to serialize " + object, e);
        } finally {
            pool.free(kryo);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <O> O deserialize(byte[] bytes) throws DataSerializationException {
        // Returns early without taking a Kryo from the pool.
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        Kryo kryo = obtain();
        try {
            // The cast is unchecked, so a type mismatch shows up as a ClassCastException where the
            // caller uses the result.
            return (O) kryo.readClassAndObject(new Input(bytes));
        } catch (KryoException | IllegalArgumentException e) {
            throw new DataSerializationException("Unable to deserialize Kryo data", e);
        } finally {
            pool.free(kryo);
        }
    }
}
