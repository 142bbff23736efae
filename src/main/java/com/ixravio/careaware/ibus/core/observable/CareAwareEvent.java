package com.ixravio.careaware.ibus.core.observable;

import java.util.EnumMap;
import java.util.Map;

/**
 * An event of a category with attributes, reported through {@link Observers#notify(Object)}.
 */
public class CareAwareEvent {
    /**
     * Attributes an event can carry.
     */
    public enum EventAttribute {
        ACTION, TARGET
    }

    private final String category;
    private final Map<EventAttribute, String> attributes = new EnumMap<EventAttribute, String>(EventAttribute.class);

    private CareAwareEvent(String category) {
        this.category = category;
    }

    /**
     * @param category the event category
     * @return a new event
     */
    public static CareAwareEvent newInstance(String category) {
        return new CareAwareEvent(category);
    }

    /**
     * @param attribute the attribute
     * @param value its value
     * @return this event
     */
    public CareAwareEvent addAttribute(EventAttribute attribute, String value) {
        attributes.put(attribute, value);
        return this;
    }

    @Override
    public String toString() {
        return "CareAwareEvent[" + category + ", " + attributes + "]";
    }
}
