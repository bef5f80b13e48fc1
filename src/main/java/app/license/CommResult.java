/*
 * Coarse outcome categories for a communication attempt.
 */
package app.license;

public enum CommResult {
    Success, Rejected, CommFailure, CommDisabled, DuplicateLicensedUser;
}
