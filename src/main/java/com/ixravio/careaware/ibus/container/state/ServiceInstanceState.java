package com.ixravio.careaware.ibus.container.state;

import com.ixravio.careaware.datamodel.configuration.ConfigurationPath;
import com.ixravio.careaware.ibus.core.IBusUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The state for a service instance.
 * 
 */
public class ServiceInstanceState {
	private final String instanceID;
	private final String name;
	private final String instanceNumber;
	private final LifecycleState state;
	private final StatusMessage status;
	private final boolean standby;
	private final Long startTime;
	private final Long startDuration;
	private final Long stopTime;
	private final Long stopDuration;
	private final List<ConfigurationPath> paths;

	/**
	 * {@link Deprecated} Constructs a new service instance state.
	 * 
	 * @param instanceID the instance id
	 * @param name the name
	 * @param state the state
	 * @param status the status
	 */
	@Deprecated
	public ServiceInstanceState(String instanceID, String name, LifecycleState state, StatusMessage status) {
		// This legacy form leaves instanceNumber, all times and paths null and standby false, so
		// every time getter on such an instance returns -1.
		this.instanceID = instanceID;
		this.name = name;
		this.instanceNumber = null;
		this.state = state;
		this.status = status;
		this.standby = false;
		this.stopDuration = null;
		this.stopTime = null;
		this.startDuration = null;
		this.startTime = null;
		this.paths = null;
	}

	/**
	 * Constructs a new service instance state.
	 * 
	 * @param builder the builder
	 */
	private ServiceInstanceState(Builder builder) {
		this.instanceID = builder.instanceID;
		this.name = builder.name;
		this.instanceNumber = builder.instanceNumber;
		this.state = builder.state;
		this.status = builder.status;
		this.standby = builder.standby;
		this.startTime = builder.startTime;
		this.startDuration = builder.startDuration;
		this.stopTime = builder.stopTime;
		this.stopDuration = builder.stopDuration;
		// This goes through copyListOrNullIfEmpty instead of taking builder.paths as is, because
		// addPaths can still add to the builder's list after build().
		this.paths = IBusUtils.copyListOrNullIfEmpty(builder.paths);
	}

	/**
	 * Gets the instance id.
	 * 
	 * @return the instance id
	 */
	public String getInstanceID() {
		return instanceID;
	}

	/**
	 * Gets the name.
	 * 
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the instance number.
	 * 
	 * @return the instance number
	 */
	public String getInstanceNumber() {
		return instanceNumber;
	}

	/**
	 * Gets the state.
	 * 
	 * @return the state
	 */
	public LifecycleState getState() {
		return state;
	}

	/**
	 * Gets the status.
	 * 
	 * @return the status
	 */
	public StatusMessage getStatus() {
		return status;
	}

	/**
	 * Returns true if this process is on standby.
	 * 
	 * @return true if this process is on standby.
	 */
	public boolean isStandby() {
		return standby;
	}

	/**
	 * Gets the start time in milliseconds since January 1, 1970.
	 * 
	 * @return the start time in milliseconds since January 1, 1970
	 */
	public long getStartTimeMillis() {
		// -1 is the sentinel for "never set". A real epoch time of -1 ms cannot be told apart from
		// it.
		return startTime != null ? startTime : -1;
	}

	/**
	 * Gets the start time since January 1, 1970 in the {@link TimeUnit} specified.
	 * 
	 * @param unit the time unit
	 * @return the start time since January 1, 1970
	 */
	public long getStartTime(TimeUnit unit) {
		// TimeUnit.convert truncates toward zero, so the -1 sentinel survives only for
		// MILLISECONDS and finer. For example, SECONDS turns -1 ms into 0, not -1.
		return unit.convert(getStartTimeMillis(), TimeUnit.MILLISECONDS);
	}

	/**
	 * Gets the start duration in milliseconds.
	 * 
	 * @return the start duration in milliseconds
	 */
	public long getStartDurationMillis() {
		// -1 means the duration was never set, matching the time getters.
		return startDuration != null ? startDuration : -1;
	}

	/**
	 * Gets the start duration in the {@link TimeUnit} specified.
	 * 
	 * @param unit the time unit
	 * @return the start duration
	 */
	public long getStartDuration(TimeUnit unit) {
		return unit.convert(getStartDurationMillis(), TimeUnit.MILLISECONDS);
	}

	/**
	 * Gets the stop time in milliseconds since January 1, 1970.
	 * 
	 * @return the stop time in milliseconds since January 1, 1970
	 */
	public long getStopTimeMillis() {
		return stopTime != null ? stopTime : -1;
	}

	/**
	 * Gets the stop time since January 1, 1970 in the {@link TimeUnit} specified.
	 * 
	 * @param unit the time unit
	 * @return the stop time since January 1, 1970
	 */
	public long getStopTime(TimeUnit unit) {
		return unit.convert(getStopTimeMillis(), TimeUnit.MILLISECONDS);
	}

	/**
	 * Gets the stop duration in milliseconds.
	 * 
	 * @return the stop duration in milliseconds
	 */
	public long getStopDurationMillis() {
		return stopDuration != null ? stopDuration : -1;
	}

	/**
	 * Gets the stop duration in the {@link TimeUnit} specified.
	 * 
	 * @param unit the time unit
	 * @return the stop duration
	 */
	public long getStopDuration(TimeUnit unit) {
		return unit.convert(getStopDurationMillis(), TimeUnit.MILLISECONDS);
	}

	/**
	 * Gets the paths.
	 * 
	 * @return the paths
	 */
	public List<ConfigurationPath> getPaths() {
		return IBusUtils.unmodifiable(paths);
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
		return "ServiceInstanceState [instanceID=" + instanceID + ", name=" + name + ", instanceNumber=" + instanceNumber + ", state=" + state + ", status=" + status
				+ ", standby=" + standby + ", startTime=" + startTime + ", startDuration=" + startDuration + ", stopTime=" + stopTime + ", stopDuration=" + stopDuration
				+ ", paths=" + paths + "]";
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
		// This hashes the same eleven fields that equals compares. Keep the two lists in step when
		// adding a field.
		return IBusUtils.hashCode(instanceID, name, instanceNumber, state, status, standby, startTime, startDuration, stopTime, stopDuration, paths);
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
		// Uses getClass instead of instanceof, so an instance of a subclass is never equal to a
		// plain ServiceInstanceState.
		if ((object == null) || (getClass() != object.getClass())) {
			return false;
		}
		ServiceInstanceState o = (ServiceInstanceState) object;
		// standby is boxed to call IBusUtils.equal. The Long fields compare null to null as equal,
		// so two "unset" times match.
		return IBusUtils.equal(instanceID, o.instanceID) && IBusUtils.equal(name, o.name) && IBusUtils.equal(instanceNumber, o.instanceNumber) && IBusUtils.equal(state, o.state)
				&& IBusUtils.equal(status, o.status) && IBusUtils.equal(standby, o.standby) && IBusUtils.equal(startTime, o.startTime) && IBusUtils.equal(startDuration, o.startDuration)
				&& IBusUtils.equal(stopTime, o.stopTime) && IBusUtils.equal(stopDuration, o.stopDuration) && IBusUtils.equal(paths, o.paths);
	}

	/**
	 * A builder for {@link ServiceInstanceState}.
	 * 
	 */
	public static class Builder {
		private String instanceID;
		private String name;
		private String instanceNumber;
		private LifecycleState state;
		private StatusMessage status;
		private boolean standby;
		private Long startTime;
		private Long startDuration;
		private Long stopTime;
		private Long stopDuration;
		private List<ConfigurationPath> paths;

		/**
		 * Constructs an empty {@link Builder} instance.
		 */
		public Builder() {
		}

		/**
		 * Constructs a {@link Builder} instance from a copy of the provided {@link ServiceInstanceState}.
		 * 
		 * @param copy the service instance state to copy
		 */
		public Builder(ServiceInstanceState copy) {
			// Reads the fields, not the getters, so unset times stay null in the new builder. The
			// getters would have turned them into -1.
			instanceID(copy.instanceID);
			name(copy.name);
			instanceNumber(copy.instanceNumber);
			state(copy.state);
			status(copy.status);
			standby(copy.standby);
			startTimeMillis(copy.startTime);
			startDurationMillis(copy.startDuration);
			stopTimeMillis(copy.stopTime);
			stopDurationMillis(copy.stopDuration);
			paths(copy.paths);
		}

		/**
		 * Sets the instance ID.
		 * 
		 * @param instanceID the instance ID
		 * @return this builder
		 */
		public Builder instanceID(String instanceID) {
			this.instanceID = instanceID;
			return this;
		}

		/**
		 * Sets the name.
		 * 
		 * @param name the name
		 * @return this builder
		 */
		public Builder name(String name) {
			this.name = name;
			return this;
		}

		/**
		 * Sets the instance number.
		 * 
		 * @param instanceNumber the instance number
		 * @return this builder
		 */
		public Builder instanceNumber(String instanceNumber) {
			this.instanceNumber = instanceNumber;
			return this;
		}

		/**
		 * Sets the state.
		 * 
		 * @param state the state
		 * @return this builder
		 */
		public Builder state(LifecycleState state) {
			this.state = state;
			return this;
		}

		/**
		 * Sets the status.
		 * 
		 * @param status the status
		 * @return this builder
		 */
		public Builder status(StatusMessage status) {
			this.status = status;
			return this;
		}

		/**
		 * Sets whether or not this process is on standby.
		 * 
		 * @param standby the standby flag
		 * @return this builder
		 */
		public Builder standby(boolean standby) {
			this.standby = standby;
			return this;
		}

		/**
		 * Sets the start time in milliseconds since January 1, 1970.
		 * 
		 * @param startTime the start time in milliseconds since January 1, 1970
		 * @return this builder
		 */
		public Builder startTimeMillis(Long startTime) {
			this.startTime = startTime;
			return this;
		}

		/**
		 * Sets the start time since January 1, 1970 for the {@link TimeUnit} provided.
		 * 
		 * @param startTime the start time since January 1, 1970
		 * @param unit the time unit
		 * @return this builder
		 */
		public Builder startTime(long startTime, TimeUnit unit) {
			// TimeUnit.toMillis truncates finer units and saturates at Long.MAX_VALUE or
			// Long.MIN_VALUE on overflow. For example, 90 SECONDS stores 90000 and 1500
			// MICROSECONDS stores 1.
			this.startTime = unit.toMillis(startTime);
			return this;
		}

		/**
		 * Sets the start duration in milliseconds.
		 * 
		 * @param startDuration the start duration in milliseconds
		 * @return this builder
		 */
		public Builder startDurationMillis(Long startDuration) {
			this.startDuration = startDuration;
			return this;
		}

		/**
		 * Sets the start duration for the {@link TimeUnit} provided.
		 * 
		 * @param startDuration the start duration
		 * @param unit the time unit
		 * @return this builder
		 */
		public Builder startDuration(long startDuration, TimeUnit unit) {
			// Same conversion as startTime: 2 MINUTES stores 120000 ms.
			this.startDuration = unit.toMillis(startDuration);
			return this;
		}

		/**
		 * Sets the stop time in milliseconds since January 1, 1970.
		 * 
		 * @param stopTime the stop time in milliseconds since January 1, 1970
		 * @return this builder
		 */
		public Builder stopTimeMillis(Long stopTime) {
			this.stopTime = stopTime;
			return this;
		}

		/**
		 * Sets the stop time since January 1, 1970 for the {@link TimeUnit} provided.
		 * 
		 * @param stopTime the stop time since January 1, 1970
		 * @param unit the time unit
		 * @return this builder
		 */
		public Builder stopTime(long stopTime, TimeUnit unit) {
			this.stopTime = unit.toMillis(stopTime);
			return this;
		}

		/**
		 * Sets the stop duration in milliseconds.
		 * 
		 * @param stopDuration the stop duration in milliseconds
		 * @return this builder
		 */
		public Builder stopDurationMillis(Long stopDuration) {
			this.stopDuration = stopDuration;
			return this;
		}

		/**
		 * Sets the stop duration for the {@link TimeUnit} provided.
		 * 
		 * @param stopDuration the stop duration
		 * @param unit the time unit
		 * @return this builder
		 */
		public Builder stopDuration(long stopDuration, TimeUnit unit) {
			this.stopDuration = unit.toMillis(stopDuration);
			return this;
		}

		/**
		 * Sets the paths.
		 * 
		 * @param paths the paths
		 * @return this builder
		 */
		public Builder paths(ConfigurationPath... paths) {
			// Arrays.asList throws NullPointerException if an explicit null array is passed here.
			return paths(Arrays.asList(paths));
		}

		/**
		 * Sets the paths.
		 * 
		 * @param paths the paths
		 * @return this builder
		 */
		public Builder paths(Collection<ConfigurationPath> paths) {
			// The result of copyListOrNullIfEmpty replaces any earlier paths entirely. Use
			// addPaths to extend them instead.
			this.paths = IBusUtils.copyListOrNullIfEmpty(paths);
			return this;
		}

		/**
		 * Adds the paths.
		 * 
		 * @param paths the paths
		 * @return this builder
		 */
		public Builder addPaths(ConfigurationPath... paths) {
			return addPaths(Arrays.asList(paths));
		}

		/**
		 * Adds the paths.
		 * 
		 * @param paths the paths
		 * @return this builder
		 */
		public Builder addPaths(Collection<ConfigurationPath> paths) {
			// With nothing held yet, this hands over to paths(Collection), so the same
			// null-or-empty handling applies to the first batch.
			if (this.paths == null) {
				return paths(paths);
			}
			if (paths != null) {
				// From here on the held list is extended in place, so it must be mutable.
				// Duplicates are kept and order follows the calls.
				this.paths.addAll(paths);
			}
			return this;
		}

		/**
		 * Creates a new service instance state from this builder.
		 * 
		 * @return a new service instance state
		 */
		public ServiceInstanceState build() {
			return new ServiceInstanceState(this);
		}
	}
}
