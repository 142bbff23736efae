package com.ixravio.careaware.ibus.connection;

import com.ixravio.careaware.ibus.core.IBusUtils;
import com.ixravio.common.i18n.I18N;
import com.ixravio.common.i18n.I18NFactory;

/**
 * Represents the subscription mode for subscribers of this iBus.
 * 
 */
public class SubscriptionMode {
	private static final I18N I18N = I18NFactory.createI18N(SubscriptionMode.class);

	private final boolean shared;
	private final boolean durable;
	private final String subName;

	/**
	 * Creates a non-shared and non-durable subscriber
	 * 
	 * @return a non-shared and non-durable subscriber
	 */
	public static SubscriptionMode nonSharedNonDurable() {
		return new SubscriptionMode(false, false, "");
	}

	/**
	 * Creates a non-shared and durable subscriber
	 * 
	 * @param subscriptionName
	 *            the subscriptionName
	 * @return a non-shared and durable subscriber
	 */
	public static SubscriptionMode nonSharedDurable(String subscriptionName) {
		return new SubscriptionMode(false, true, subscriptionName);
	}

	/**
	 * Creates a shared and non-durable subscriber
	 * 
	 * @param groupName
	 *            the group name
	 * @return a shared and non-durable subscriber
	 */
	public static SubscriptionMode sharedNonDurable(String groupName) {
		return new SubscriptionMode(true, false, groupName);
	}

	/**
	 * Creates a shared and durable subscriber
	 * 
	 * @param groupName
	 *            the group name
	 * @return a shared and durable subscriber
	 */
	public static SubscriptionMode sharedDurable(String groupName) {
		return new SubscriptionMode(true, true, groupName);
	}

	/**
	 * The subscription name and group name share one field. Only the shared and durable flags tell
	 * them apart.
	 */
	private SubscriptionMode(boolean shared, boolean durable, String subName) {
		this.shared = shared;
		this.durable = durable;
		this.subName = subName;

		// A shared or durable mode needs a non-empty name; null or "" throws. The non-shared,
		// non-durable mode passes "" and skips the check. The object never escapes when the check
		// throws, even though the fields are already set.
		if (shared || durable) {
			if (subName == null || subName.isEmpty()) {
				throw new IllegalArgumentException(I18N.translate("error.empty",
						"Must specify a valid subscription name"));
			}
		}
	}

	/**
	 * Returns if this subscriber mode is shared or not.
	 * 
	 * @return if this subscriber mode is shared or not
	 */
	public boolean isShared() {
		return shared;
	}

	/**
	 * Returns if this subscriber mode is durable, which indicates the iBus will
	 * keep messages on the queue for this subscriber if they disconnect.
	 * 
	 * @return if this subscriber mode is durable or not
	 */
	public boolean isDurable() {
		return durable;
	}

	/**
	 * Returns the subscription name of this subscriber.
	 * 
	 * @return the subscription name
	 */
	public String getSubscriptionName() {
		return subName;
	}

	@Override
	public int hashCode() {
		return IBusUtils.hashCode(durable, shared, subName);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final SubscriptionMode other = (SubscriptionMode) obj;
		// All three fields count, so sharedDurable("a") and nonSharedDurable("a") are not equal.
		return durable == other.durable && shared == other.shared && IBusUtils.equal(subName, other.subName);
	}

	@Override
	public String toString() {
		return "SubscriptionMode[shared=" + shared + ", durable=" + durable + ", subName=" + subName + "]";
	}
}
