package session;

/**
 * Possible Session login operation result codes.
 */
public enum LogonResult {
	LOGON_FAILED,
	LOGON_SUCCEEDED,
	LOGON_REQUIRES_INSTANCE_SELECTION
}
