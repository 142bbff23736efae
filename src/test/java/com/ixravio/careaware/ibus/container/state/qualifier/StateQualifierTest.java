/*
 * Checks two state qualifiers against hand-built states. A service group qualifier matches a list
 * when any group has one of the named types, and a container qualifier needs both the lifecycle
 * state and the required groups.
 */
package com.ixravio.careaware.ibus.container.state.qualifier;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixravio.careaware.ibus.container.state.ContainerState;
import com.ixravio.careaware.ibus.container.state.LifecycleState;
import com.ixravio.careaware.ibus.container.state.ServiceGroupState;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class StateQualifierTest {

    private final ServiceGroupState auth = new ServiceGroupState("Auth", "auth/main");
    private final ServiceGroupState config = new ServiceGroupState("Config", "config/main");

    @Test
    void serviceGroupQualifierMatchesAnyGroup() {
        // Splitting "Config,Other" gives two types; the list with config matches through Config,
        // while auth alone matches neither.
        ServiceGroupStateQualifier qualifier = new ServiceGroupStateQualifier().serviceType("Config,Other".split(","));
        assertTrue(qualifier.anyApply(Arrays.asList(auth, config)));
        assertFalse(qualifier.anyApply(Collections.singletonList(auth)));
        // A copied qualifier given a null list answers false rather than throwing.
        assertFalse(qualifier.copy().anyApply(null));
    }

    @Test
    void containerQualifierMatchesStateAndGroups() {
        ContainerStateQualifier qualifier = new ContainerStateQualifier().state(LifecycleState.STARTED).groups(config);
        ContainerState.Builder started = new ContainerState.Builder().state(LifecycleState.STARTED).groups(auth, config);
        assertTrue(qualifier.apply(started.build()));
        // The builder is reused, so only the state changes here, to STOPPED; that state mismatch
        // alone makes the match fail.
        assertFalse(qualifier.apply(started.state(LifecycleState.STOPPED).build()));
        // STARTED matches, but the groups lack config, so the match fails.
        assertFalse(qualifier.apply(new ContainerState.Builder().state(LifecycleState.STARTED).groups(auth).build()));
    }
}
