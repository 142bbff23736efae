package com.ixravio.careaware.ibus.container.state;

import com.ixravio.careaware.ibus.core.IBusUtils;

/**
 * The status message for a {@link ServiceInstanceState}.
 * 
 */
public class StatusMessage {
	private final String message;

	/**
	 * {@link Deprecated} Constructs a new status message.
	 * 
	 * @param message the message
	 */
	@Deprecated
	public StatusMessage(String message) {
		this.message = message;
	}

	/**
	 * Constructs a new status message.
	 * 
	 * @param builder the builder
	 */
	private StatusMessage(Builder builder) {
		this.message = builder.message;
	}

	/**
	 * Gets the message.
	 * 
	 * @return the message
	 */
	public String getMessage() {
		return message;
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
		return "StatusMessage [message=" + message + "]";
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
		// The array is built explicitly so the single message is hashed as one element, matching
		// the one field compared in equals.
		return IBusUtils.hashCode(new Object[] { message });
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
		StatusMessage o = (StatusMessage) object;
		return IBusUtils.equal(message, o.message);
	}

	/**
	 * A builder for {@link StatusMessage}.
	 * 
	 */
	public static class Builder {
		private String message;

		/**
		 * Constructs an empty {@link Builder} instance.
		 */
		public Builder() {
		}

		/**
		 * Constructs a {@link Builder} instance from a copy of the provided {@link StatusMessage}.
		 * 
		 * @param copy the status message to copy
		 */
		public Builder(StatusMessage copy) {
			// Reads the field directly, so a null message is carried over unchanged.
			message(copy.message);
		}

		/**
		 * Sets the message.
		 * 
		 * @param message the message
		 * @return this builder
		 */
		public Builder message(String message) {
			this.message = message;
			return this;
		}

		/**
		 * Creates a new status message.
		 * 
		 * @return a new status message
		 */
		public StatusMessage build() {
			return new StatusMessage(this);
		}
	}
}
