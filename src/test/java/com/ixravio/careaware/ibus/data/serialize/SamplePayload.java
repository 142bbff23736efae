/*
 * A mutable value object with public fields, compared by name and array contents, used as the
 * round-trip payload. Its nested translator maps it to and from an Instance for the SRV encoding,
 * keeping only the name and first long.
 */
package com.ixravio.careaware.ibus.data.serialize;

import com.ixravio.edc.framework.client.service.srv.AbstractSRVBusServiceTranslator;
import com.ixravio.system.enterprise.data.Instance;

import java.util.Arrays;
import java.util.Objects;

/** A payload for the serializer round trips. */
public class SamplePayload {
    public String name;
    public long[] longs;
    public short[] shorts;

    public SamplePayload() {
    }

    public SamplePayload(String name, long[] longs, short[] shorts) {
        this.name = name;
        this.longs = longs;
        this.shorts = shorts;
    }

    @Override
    public boolean equals(Object o) {
        // Arrays.equals compares contents and treats two null arrays as equal, which the lossy SRV
        // result depends on for shorts.
        return o instanceof SamplePayload && Objects.equals(name, ((SamplePayload) o).name)
                && Arrays.equals(longs, ((SamplePayload) o).longs) && Arrays.equals(shorts, ((SamplePayload) o).shorts);
    }

    @Override
    public int hashCode() {
        // Hashing the name alone stays consistent with equals, since equal payloads always have
        // equal names.
        return Objects.hash(name);
    }

    /** Its SRV translator (named in the test registry.properties); carries the name and the first long. */
    public static class Translator extends AbstractSRVBusServiceTranslator {
        @Override
        protected Instance marshall(Object payload) {
            SamplePayload p = (SamplePayload) payload;
            // Needs at least one long; an empty longs array throws ArrayIndexOutOfBoundsException
            // here.
            return new Instance("sample").setString("name", p.name).setLong("first", p.longs[0]);
        }

        @Override
        public Object unmarshall(Instance instance) {
            // Rebuilds a one-element longs array and leaves shorts null, the exact shape the
            // round-trip test expects.
            return new SamplePayload(instance.getString("name"), new long[] {instance.getLong("first")}, null);
        }
    }
}
