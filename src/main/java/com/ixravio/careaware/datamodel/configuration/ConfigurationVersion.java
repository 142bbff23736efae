/*
 * An immutable record of one saved version of a configuration, holding its path, version number,
 * author, epoch-millisecond timestamp and a comment. Equality, hashing and ordering use only the
 * path key and the version number, so two records with the same key and number are equal even when
 * author, time or comment differ. Sorting puts records in order of path key first, then by
 * ascending version.
 */
package com.ixravio.careaware.datamodel.configuration;

import java.util.GregorianCalendar;

/**
 * Configuration metadata version details
 */
public class ConfigurationVersion implements Comparable<ConfigurationVersion> {

	private final ConfigurationPath path;
	private final int version;
	private final long time;
	private final String username;
	private final String comment;

	public ConfigurationVersion(ConfigurationPath path, int version, String username, long time) {
		// The comment defaults to the empty string rather than null.
		this(path, version, username, time, "");
	}

	public ConfigurationVersion(ConfigurationPath path, int version, String username, long time, String comment) {
		this.path = path;
		this.version = version;
		this.username = username;
		this.time = time;
		this.comment = comment;
	}

	public ConfigurationPath getPath() {
		return this.path;
	}

	public int getVersion() {
		return this.version;
	}

	public long getTimeMillis() {
		return this.time;
	}

	/**
	 * A new calendar on each call, in the default time zone, so callers may change it freely.
	 */
	public GregorianCalendar getTime() {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(this.time);
		return cal;
	}

	public String getUsername() {
		return this.username;
	}

	public String getComment() {
		return this.comment;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder("Configuration {");
		// Requires a non-null path.
		b.append("path=").append(this.path.getKey()).append(", ");
		b.append("version=").append(this.version);
		return b.append("}").toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ConfigurationVersion)) {
			return false;
		}
		return this.compareTo((ConfigurationVersion) obj) == 0;
	}

	@Override
	public int hashCode() {
		int hash = 7;
		// Hashes the same two fields that compareTo compares, keeping hashCode consistent with
		// equals.
		hash = 31 * hash + (null == this.path ? 0 : this.path.getKey().hashCode());
		hash = 31 * hash + Integer.valueOf(this.version).hashCode();
		return hash;
	}

	@Override
	public int compareTo(ConfigurationVersion o) {
		if (o == null) {
			// A null argument sorts before any instance.
			return 1;
		}
		else if (path.getKey().equals(o.path.getKey())) {
			// Same key, so version decides: versions 3 and 5 give -1, and 5 and 5 give 0.
			return (this.version < o.version) ? -1 : ((this.version == o.version) ? 0 : 1);
		}
		else {
			// With different keys, the order comes from the keys alone and version numbers play no
			// part.
			return path.getKey().compareTo(o.path.getKey());
		}
	}

}
