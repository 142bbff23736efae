package com.ixravio.careaware.ibus.container.state.qualifier;

import com.ixravio.careaware.ibus.container.state.ContainerAgentState;
import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.careaware.ibus.core.expression.AbstractQualifier;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

/**
 * A container agent state qualifier. This qualifier checks to see if at least one value in a collection matches a
 * corresponding value in the {@link ContainerAgentState}. If the collection is {@code null} or empty, then the value is
 * assumed to be a match. If any of the values in the collections match, then all of the collection is considered to
 * match. {@link ContainerAgentStateQualifier} is mutable and the state is not shared.
 * 
 */
public class ContainerAgentStateQualifier extends AbstractQualifier<ContainerAgentState> {
	/**
	 * A field stays null until its setter receives a non-empty collection, as copySetOrNullIfEmpty
	 * decides.
	 */
	private Set<String> ids;
	private Set<String> names;
	private Set<String> states;
	private Set<String> versions;

	/**
	 * Gets the IDs.
	 * 
	 * @return the IDs
	 */
	public Set<String> getIds() {
		return IBusUtils.unmodifiable(ids);
	}

	/**
	 * Gets the names.
	 * 
	 * @return the names
	 */
	public Set<String> getNames() {
		return IBusUtils.unmodifiable(names);
	}

	/**
	 * Gets the states.
	 * 
	 * @return the states
	 */
	public Set<String> getStates() {
		return IBusUtils.unmodifiable(states);
	}

	/**
	 * Gets the versions.
	 * 
	 * @return the versions
	 */
	public Set<String> getVersions() {
		return IBusUtils.unmodifiable(versions);
	}

	/**
	 * Sets the entire ID qualifier to be the collection of items specified.
	 * 
	 * @param ids the IDs
	 * @return this qualifier
	 */
	public ContainerAgentStateQualifier id(String... ids) {
		return id(Arrays.asList(ids));
	}

	/**
	 * Sets the entire ID qualifier to be the collection of items specified.
	 * 
	 * @param ids the IDs
	 * @return this qualifier
	 */
	public ContainerAgentStateQualifier id(Collection<String> ids) {
		// Replaces the whole ID set. Passing null or an empty collection clears the restriction,
		// as far as copySetOrNullIfEmpty yields null.
		this.ids = IBusUtils.copySetOrNullIfEmpty(ids);
		return this;
	}

	/**
	 * Adds the items specified to the set of IDs.
	 * 
	 * @param ids the IDs
	 * @return this qualifier
	 */
	public ContainerAgentStateQualifier addId(String... ids) {
		return addId(Arrays.asList(ids));
	}

	/**
	 * Adds the items specified to the set of IDs.
	 * 
	 * @param ids the IDs
	 * @return this qualifier
	 */
	public ContainerAgentStateQualifier addId(Collection<String> ids) {
		// With no set held yet, this falls back to id() so the first batch goes through
		// copySetOrNullIfEmpty. Later batches are added in place, which requires that set to be
		// mutable.
		if (this.ids == null) {
			return id(ids);
		}
		// A null collection is ignored here, leaving the current IDs unchanged.
		if (ids != null) {
			this.ids.addAll(ids);
		}
		return this;
	}

	/**
	 * Sets the entire name qualifier to be the collection of items specified.
	 * 
	 * @param names the names
	 * @return this qualifier
	 */
	public ContainerAgentStateQualifier name(String... names) {
		return name(Arrays.asList(names));
	}

	/**
	 * Sets the entire name qualifier to be the collection of items specified.
	 * 
	 * @param names the names
	 * @return this qualifier
	 */
	public ContainerAgentStateQualifier name(Collection<String> names) {
		this.names = IBusUtils.copySetOrNullIfEmpty(names);
		return this;
	}

	/**
	 * Adds the items specified to the set of names.
	 * 
	 * @param names the names
	 * @return this qualifier
	 */
	public ContainerAgentStateQualifier addName(String... names) {
		return addName(Arrays.asList(names));
	}

	/**
	 * Adds the items specified to the set of names.
	 * 
	 * @param names the names
	 * @return this qualifier
	 */
	public ContainerAgentStateQualifier addName(Collection<String> names) {
		if (this.names == null) {
			return name(names);
		}
		if (names != null) {
			this.names.addAll(names);
		}
		return this;
	}

	/**
	 * Sets the entire state qualifier to be the collection of items specified.
	 * 
	 * @param states the states
	 * @return this qualifier
	 */
	public ContainerAgentStateQualifier state(String... states) {
		return state(Arrays.asList(states));
	}

	/**
	 * Sets the entire state qualifier to be the collection of items specified.
	 * 
	 * @param states the states
	 * @return this qualifier
	 */
	public ContainerAgentStateQualifier state(Collection<String> states) {
		this.states = IBusUtils.copySetOrNullIfEmpty(states);
		return this;
	}

	/**
	 * Adds the items specified to the set of states.
	 * 
	 * @param states the states
	 * @return this qualifier
	 */
	public ContainerAgentStateQualifier addState(String... states) {
		return addState(Arrays.asList(states));
	}

	/**
	 * Adds the items specified to the set of states.
	 * 
	 * @param states the states
	 * @return this qualifier
	 */
	public ContainerAgentStateQualifier addState(Collection<String> states) {
		if (this.states == null) {
			return state(states);
		}
		if (states != null) {
			this.states.addAll(states);
		}
		return this;
	}

	/**
	 * Sets the entire version qualifier to be the collection of items specified.
	 * 
	 * @param versions the versions
	 * @return this qualifier
	 */
	public ContainerAgentStateQualifier version(String... versions) {
		return version(Arrays.asList(versions));
	}

	/**
	 * Sets the entire version qualifier to be the collection of items specified.
	 * 
	 * @param versions the versions
	 * @return this qualifier
	 */
	public ContainerAgentStateQualifier version(Collection<String> versions) {
		this.versions = IBusUtils.copySetOrNullIfEmpty(versions);
		return this;
	}

	/**
	 * Adds the items specified to the set of versions.
	 * 
	 * @param versions the versions
	 * @return this qualifier
	 */
	public ContainerAgentStateQualifier addVersion(String... versions) {
		return addVersion(Arrays.asList(versions));
	}

	/**
	 * Adds the items specified to the set of versions.
	 * 
	 * @param versions the versions
	 * @return this qualifier
	 */
	public ContainerAgentStateQualifier addVersion(Collection<String> versions) {
		if (this.versions == null) {
			return version(versions);
		}
		if (versions != null) {
			this.versions.addAll(versions);
		}
		return this;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @param containerAgentState {@inheritDoc}
	 * @return {@inheritDoc}
	 */
	@Override
	public boolean apply(ContainerAgentState containerAgentState) {
		// A null state never matches, even when every set is empty.
		if (containerAgentState == null) {
			return false;
		}
		// The checks are joined with AND: one mismatching attribute rejects the state. For
		// example, ids {a,b} with names {x} accepts only id a or b whose name is x.
		if (!IBusUtils.isEmpty(ids) && !ids.contains(containerAgentState.getId())) {
			return false;
		}
		if (!IBusUtils.isEmpty(names) && !names.contains(containerAgentState.getName())) {
			return false;
		}
		if (!IBusUtils.isEmpty(states) && !states.contains(containerAgentState.getState())) {
			return false;
		}
		if (!IBusUtils.isEmpty(versions) && !versions.contains(containerAgentState.getVersion())) {
			return false;
		}
		// Reached only when every non-empty set contained the matching attribute, or when all sets
		// are null or empty.
		return true;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return {@inheritDoc}
	 * 
	 * @see com.ixravio.careaware.ibus.core.expression.AbstractQualifier#copy()
	 */
	@Override
	public ContainerAgentStateQualifier copy() {
		// Rebuilds through the setters so each set passes through copySetOrNullIfEmpty again,
		// keeping the copy's sets separate from this qualifier's, as the class rule on unshared
		// state requires.
		return new ContainerAgentStateQualifier().id(ids).name(names).state(states).version(versions);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return {@inheritDoc}
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "ContainerAgentStateQualifier [ids=" + ids + ", names=" + names + ", states=" + states + ", versions=" + versions + "]";
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return {@inheritDoc}
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Hashes the same four sets that equals compares, so equal qualifiers hash alike.
		return IBusUtils.hashCode(new Object[] { ids, names, states, versions });
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @param object {@inheritDoc}
	 * @return {@inheritDoc}
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if ((object == null) || (getClass() != object.getClass())) {
			return false;
		}
		ContainerAgentStateQualifier o = (ContainerAgentStateQualifier) object;
		// Sets are compared as whole values. A null set and an empty set are not treated as equal
		// here, although the setters never store an empty one.
		return IBusUtils.equal(ids, o.ids) && IBusUtils.equal(names, o.names) && IBusUtils.equal(states, o.states) && IBusUtils.equal(versions, o.versions);
	}
}
