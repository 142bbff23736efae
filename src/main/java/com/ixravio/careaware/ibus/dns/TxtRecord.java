package com.ixravio.careaware.ibus.dns;

import com.ixravio.careaware.ibus.core.IBusUtils;

import java.util.List;

/**
 * Represents an DNS TXT record.
 */
public class TxtRecord {

    /**
     * name is stored as given. values is a private copy, so later changes to the caller's list do
     * not affect this record.
     */
    private final String name;
    private final List<String> values;

    /**
     * Basic constructor
     *
     * @param name
     *            <String> The DNS name
     * @param values
     *            <List<String>> The DNS TXT values
     */
    public TxtRecord(final String name, final List<String> values) {
        this.name = name;
        this.values = IBusUtils.copyList(values); // make giving, getting, and storing safe
    }

    /**
     * Get the DNS name
     *
     * @return The name
     */
    public String getName() {
        return name;
    }

    /**
     * Get the value(s) for this TXT Record
     *
     * @return The values
     */
    public List<String> getValues() {
        return IBusUtils.unmodifiable(values); // if passed to the client, it cannot be allowed to alter the record
    }

    @Override
    public int hashCode() {
        // Hash and equality both depend on the name and the values together.
        return IBusUtils.hashCode(name, values);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // getClass() rather than instanceof: a subclass instance is never equal to a plain
        // TxtRecord.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final TxtRecord o = (TxtRecord) obj;
        return IBusUtils.equal(name, o.name) && IBusUtils.equal(values, o.values);
    }

    @Override
    public String toString() {
        return "TxtRecord[name=" + name + ", values=" + values + "]";
    }

}
