package com.ixravio.careaware.ibus.connection.impl;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Abstract class for subscription types.
 */
public abstract class AbstractSubscription {

    /**
     * Unique key for subscriptions using a {@link Set} of channels and their {@link Map} of filters to guarantee
     * uniqueness in a {@link Set} or {@link Map}.
     */
    @SuppressWarnings({"checkstyle:memberName", "checkstyle:HiddenField"})
    public static class ChannelFilterKey {
        // The constructor taking a subscription uses its getters, which return copies. The
        // two-argument constructor keeps the given references, so those collections must not
        // change while the key sits in a hash set or map.
        private final Set<String> channels;
        private final Map<String, Set<String>> filters;

        /**
         * @param subscription The subscription instance to use for keys
         */
        public ChannelFilterKey(AbstractSubscription subscription) {
            this(subscription.getChannels(), subscription.getFilters());
        }

        /**
         * @param channels The channels
         * @param filters The filters
         */
        public ChannelFilterKey(Set<String> channels, Map<String, Set<String>> filters) {
            this.channels = channels;
            this.filters = filters;
        }

        /**
         * @return the channels
         */
        public Set<String> getChannels() {
            return channels;
        }

        /**
         * @return the filters
         */
        public Map<String, Set<String>> getFilters() {
            return filters;
        }

        @Override
        public int hashCode() {
            return IBusUtils.hashCode(channels, filters);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (obj != null && getClass().equals(obj.getClass())) {
                ChannelFilterKey o = (ChannelFilterKey) obj;
                return IBusUtils.equal(channels, o.channels) && IBusUtils.equal(filters, o.filters);
            }
            return false;
        }
    }

    private static final I18N I18N = I18NFactory.createI18N(AbstractSubscription.class);

    @SuppressWarnings("checkstyle:visibilitymodifier")
    protected final Set<String> channels = new LinkedHashSet<>(2);
    @SuppressWarnings("checkstyle:visibilitymodifier")
    protected final Map<String, Set<String>> filters = new LinkedHashMap<>(2);

    protected AbstractSubscription(Builder<?> builder) {
        if (builder.channels != null) {
            channels.addAll(builder.channels);
        }
        // Channels are checked again at build time because the builder's collection can change
        // after it was verified. An empty channel set passes.
        verifyChannels(channels);

        if (builder.filters != null) {
            for (Map.Entry<String, Set<String>> entry : builder.filters.entrySet()) {
                // Each value set is copied, so later changes to the builder do not reach the built
                // subscription. A builder holding a null filter map yields no filters.
                filters.put(entry.getKey(), new LinkedHashSet<>(entry.getValue()));
            }
        }
    }

    /**
     * @return the channels
     */
    public Set<String> getChannels() {
        if (channels == null) {
            return IBusUtils.emptySet();
        }
        // A new set is returned on each call, so callers cannot change the subscription's
        // channels.
        return new LinkedHashSet<>(channels);
    }

    /**
     * @return the filters
     */
    public Map<String, Set<String>> getFilters() {
        if (filters == null) {
            return IBusUtils.emptyMap();
        }
        // A new map is built on each call, so callers cannot add or remove filter names on this
        // subscription.
        Map<String, Set<String>> retVal = new LinkedHashMap<>(filters.size());
        for (Map.Entry<String, Set<String>> entry : filters.entrySet()) {
            IBusUtils.addToSet(retVal, entry.getKey(), entry.getValue().toArray(new String[entry.getValue().size()]));
        }
        return retVal;
    }

    /**
     * @return the number of filter names
     */
    public int getFilterNameSize() {
        return filters == null ? 0 : filters.size();
    }

    private static void verifyChannels(Collection<String> channels) {
        for (String channel : channels) {
            // Blank is judged after trimming, so "  " is rejected. The length limit uses the
            // untrimmed length: 256 characters pass, 257 are rejected.
            if (channel == null || channel.trim().length() == 0) {
                throw new IllegalArgumentException(I18N.translate("error.emptyChannel", "Channel cannot be empty"));
            } else if (channel.length() > 256) {
                throw new IllegalArgumentException(I18N.translate("error.longChannel",
                                                                  "Channel must be <= 256 characters"));
            }
        }
    }

    private static void verifyFilter(String name,
                                     String... values) {
        // Unlike channels, a whitespace-only filter name passes, since only length is checked.
        // Individual null values are not checked, only that at least one value exists.
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException(I18N.translate("error.nullFilter",
                                                              "Filter name cannot be null or empty"));
        } else if (values == null || values.length == 0) {
            throw new IllegalArgumentException(I18N.translate("error.nullValues",
                                                              "Must provide at least 1 filter value"));
        }
    }

    /**
     * Builder for the abstract subscription.
     *
     * @param <B> The builder subclass type
     */
    public abstract static class Builder<B extends Builder<?>> {
        /**
         * Both collections start empty, so a builder with no calls builds a subscription with no
         * channels and no filters.
         */
        private Collection<String> channels = new LinkedHashSet<>(2);
        private Map<String, Set<String>> filters = new LinkedHashMap<>(2);

        protected Builder() {}

        /**
         * Initializes this {@link Builder} from an existing instance for duplication purposes.
         *
         * @param copy The instance to copy
         */
        protected Builder(AbstractSubscription copy) {
            // Copying goes through the public setters, so the copied channels and filters are
            // verified again.
            this.channels(copy.getChannels());
            this.filters(copy.getFilters());
        }

        /**
         * Sets the {@link #channels} that should be subscribed to.
         *
         * @param channels The channels
         *
         * @return this
         */
        @SuppressWarnings("unchecked")
        public B channels(Collection<String> channels) {
            verifyChannels(channels);

            // The collection is stored by reference, not copied. Later addChannels and
            // removeChannels calls modify this same collection.
            this.channels = channels;
            return (B) this;
        }

        /**
         * Sets the {@link #channels(Collection) channels}.
         *
         * @param channels The channels
         *
         * @return this
         */
        public B channels(String... channels) {
            return channels(IBusUtils.asSet(channels));
        }

        /**
         * Adds {@link #channels} that should be subscribed to.
         *
         * @param channels The channels
         *
         * @return this
         */
        @SuppressWarnings("unchecked")
        public B addChannels(Collection<String> channels) {
            verifyChannels(channels);

            this.channels.addAll(channels);
            return (B) this;
        }

        /**
         * Adds {@link #channels(Collection) channels}.
         *
         * @param channels The channels
         *
         * @return this
         */
        public B addChannels(String... channels) {
            return addChannels(IBusUtils.asSet(channels));
        }

        /**
         * Removes {@link #channels} that this should be subscribed to.
         *
         * @param channels The channels
         *
         * @return this
         */
        @SuppressWarnings("unchecked")
        public B removeChannels(Collection<String> channels) {
            // Removal does no verification. Names that are not present are ignored.
            this.channels.removeAll(channels);
            return (B) this;
        }

        /**
         * Removes {@link #channels(Collection) channels}.
         *
         * @param channels The channels
         *
         * @return this
         */
        public B removeChannels(String... channels) {
            return removeChannels(Arrays.asList(channels));
        }

        /**
         * Sets the {@link #filters} used for this subscription.
         *
         * @param filters The filters
         *
         * @return this
         */
        @SuppressWarnings("unchecked")
        public B filters(Map<String, Set<String>> filters) {
            // A null map is accepted. Like channels, the map is kept by reference.
            if (filters != null) {
                for (Map.Entry<String, Set<String>> entry : filters.entrySet()) {
                    verifyFilter(entry.getKey(), entry.getValue().toArray(new String[entry.getValue().size()]));
                }
            }
            this.filters = filters != null ? filters : new LinkedHashMap<String, Set<String>>(2);
            return (B) this;
        }

        /**
         * Adds to the {@link #filters} used for this subscription.
         *
         * @param filters The filters
         *
         * @return this
         */
        @SuppressWarnings("unchecked")
        public B addFilters(Map<String, Set<String>> filters) {
            for (Map.Entry<String, Set<String>> entry : filters.entrySet()) {
                addFilter(entry.getKey(), entry.getValue());
            }
            return (B) this;
        }

        /**
         * Sets the message {@link #filter(String, Collection) filter} used for this subscription.
         *
         * @param name The property name (or internally prefixed header name) to use for evaluating "filter"
         * @param values The values that the property may contain and trigger delivery to this consumer
         *
         * @return this
         */
        public B filter(String name,
                        String... values) {
            return filter(name, Arrays.asList(values));
        }

        /**
         * Sets the message filter used for this subscription.
         *
         * @param name The property name (or internally prefixed header name) to use for evaluating "filter"
         * @param values The values that the property may contain and trigger delivery to this consumer
         *
         * @return this
         */
        @SuppressWarnings("unchecked")
        public B filter(String name,
                        Collection<String> values) {
            verifyFilter(name, values.toArray(new String[values.size()]));

            // filter replaces any values already held under this name. addFilter merges into them
            // instead.
            filters.put(name, new LinkedHashSet<>(values));
            return (B) this;
        }

        /**
         * Adds a message filter used for this subscription.
         *
         * @param name The property name (or internally prefixed header name) to use for evaluating "filter"
         * @param values The values that the property may contain and trigger delivery to this consumer
         *
         * @return this
         */
        public B addFilter(String name,
                           Collection<String> values) {
            return addFilter(name, values.toArray(new String[values.size()]));
        }

        /**
         * Adds a message filter used for this subscription.
         *
         * @param name The property name (or internally prefixed header name) to use for evaluating "filter"
         * @param values The values that the property may contain and trigger delivery to this consumer
         *
         * @return this
         */
        @SuppressWarnings("unchecked")
        public B addFilter(String name,
                           String... values) {
            verifyFilter(name, values);

            IBusUtils.addToSet(filters, name, values);
            return (B) this;
        }

        /**
         * Builds a subscription instance that can be registered in a container.
         *
         * @return the subscription
         */
        public abstract AbstractSubscription build();
    }

}
