/*
 * Lists six file modes as plain enum constants with no fields or behavior.
 */
package util;

public enum FileMode {
    CreateNew,
    Create,
    Open,
    OpenOrCreate,
    Truncate,
    Append
}
