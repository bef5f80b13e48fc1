/*
 * Known server versions, ordered oldest to newest by declaration order, which every comparison
 * method relies on.
 */
package app.license;

public enum ServerVersion {
    MEPServerVersion7_7, MEPServerVersion7_8, MEPServerVersion7_9,
    MEPServerVersion8_0, MEPServerVersion8_1, MEPServerVersion8_2,
    MEPServerVersion8_2SP, MEPServerVersion8_5, MEPServerVersion9_0_ToSP3,
    MEPServerVersionLatest;

    /**
     * Comparisons use ordinal(), so a new version must be inserted at its place in the list; for
     * example, MEPServerVersion8_0.isOlderThan(MEPServerVersion8_5) is true.
     */
    public boolean isOlderThan(ServerVersion otherServerVersion) {
        return ordinal() < otherServerVersion.ordinal();
    }

    public boolean isAtLeast(ServerVersion otherServerVersion) {
        return this == otherServerVersion || isNewerThan(otherServerVersion);
    }

    public boolean isNewerThan(ServerVersion otherServerVersion) {
        return ordinal() > otherServerVersion.ordinal();
    }
}
