package app.cache;

/**
 * Storage areas used when building file paths for cached content.
 *
 */
public enum StorageLocation {
	LOCAL,

	REPOSITORY,

	DATABASE,

	/**
	 * PropertyCache builds its cache file paths with this location.
	 */
	OTHER;

}
