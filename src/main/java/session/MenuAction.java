/*
 * The six menu commands, such as renaming the device, changing the password and exiting.
 */
package session;

public enum MenuAction {
    ChangeDeviceName,
    Exit,
    GetUserFile,
    InitializeOutput,
    ChangeIPAddress,
    ChangePassword
}
