/*
 * Models a configuration address made of a type, a slash-separated path kept in normalized form,
 * and a version number. Every path goes through setPath, so a stored path never starts or ends
 * with a slash and never contains "//". getKey relies on that to join the type ID and path with
 * "//", and fromKey splits on the last "//" to reverse it. Sub and parent paths share this type
 * object and start at version 0, while clonePath copies both the type and the version.
 */
package com.ixravio.careaware.datamodel.configuration;

import com.ixravio.careaware.ibus.core.IBusUtils;

/**
 * Configuration path and type and version.
 */
public class ConfigurationPath {

	private ConfigurationType type;
	private String path;
	/**
	 * Defaults to 0 and is not part of getKey, so a path rebuilt with fromKey always has version
	 * 0.
	 */
	private int version;

	public ConfigurationPath(String typeID, String path) {
		this(new ConfigurationType(typeID), path);
	}

	public ConfigurationPath(ConfigurationType type, String path) {
		this.setType(type);
		this.setPath(path);
	}

	public ConfigurationType getType() {
		return this.type;
	}

	public String getTypeID() {
		return (this.type != null) ? this.type.getTypeID() : "";
	}

	public void setType(ConfigurationType type) {
		this.type = type;
	}

	public String getPath() {
		return (this.path != null) ? this.path : "";
	}

	public String getName() {
		// A stored path never starts with a slash, so any index above zero means there is a
		// parent: "a/b/c" gives "c", and "c" gives "c".
		int indexOf = this.path.lastIndexOf('/');
		return (indexOf > 0) ? this.path.substring(indexOf + 1) : this.getPath();
	}

	public void setPath(String path) {
		this.path = (path != null) ? path : "";
		// replaceAll replaces non-overlapping matches, so one pass turns "///" into "//". The loop
		// repeats until none remain: "//a///b/" becomes "/a//b/", then "/a/b/", and trimming
		// leaves "a/b".
		while (this.path.contains("//")) {
			this.path = this.path.replaceAll("//", "/");
		}
		while (this.path.endsWith("/")) {
			this.path = this.path.substring(0, this.path.length() - 1);
		}
		while (this.path.startsWith("/")) {
			this.path = this.path.substring(1);
		}
	}

	public int getVersion() {
		return this.version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getKey() {
		return this.getTypeID() + "//" + this.getPath();
	}

	public final ConfigurationPath clonePath() {
		ConfigurationType _type = this.getType();
		ConfigurationPath copy = new ConfigurationPath((_type != null) ? _type.cloneType() : null, this.path);
		copy.setVersion(this.version);
		return copy;
	}

	public ConfigurationPath createSubPath(String subPath) {
		return new ConfigurationPath(this.getType(),
				(this.path.length() > 0) ? this.path + "/" + subPath : subPath);
	}

	public ConfigurationPath getParentPath() {
		// Parent of "a/b/c" is "a/b", parent of "a" is the root "", and the root has no parent, so
		// it returns null.
		int indexOf = this.path.lastIndexOf("/");
		if (indexOf > 0)
			return new ConfigurationPath(this.getType(), path.substring(0, indexOf));
		else if (this.path.length() > 0)
			return new ConfigurationPath(this.getType(), "");
		else
			return null;
	}

	public static ConfigurationPath fromKey(String key) {
		if (key == null)
			return null;
		int indexOf = key.lastIndexOf("//");
		// Taking the substring from indexOf + 1 keeps one leading slash, which setPath strips:
		// "t//a/b" gives type "t" and path "a/b".
		return (indexOf >= 0) ? new ConfigurationPath(key.substring(0, indexOf), key.substring(indexOf + 1)) : null;
	}

	@Override
	public String toString() {
		return "ConfigurationPath [type=" + type + ", path=" + path + ", version=" + version + "]";
	}

	@Override
	public int hashCode() {
		return IBusUtils.hashCode(type, path, version);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		ConfigurationPath that = (ConfigurationPath) o;
		return IBusUtils.equal(type, that.type) && IBusUtils.equal(path, that.path) && IBusUtils.equal(version, that.version);
	}
}
