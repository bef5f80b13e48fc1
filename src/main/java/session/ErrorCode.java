/*
 * Numeric error codes grouped by hundreds: general errors below 100, destination path at 102,
 * local database in the 200s, payment in the 300s, printing in the 500s, authentication at 600 and
 * notifications in the 700s. getCode returns the value as a double, the type AppState keeps in
 * errorCode.
 */
package session;

public enum ErrorCode {
    UnknownError(0),
    ServerError(1),
    CommunicationError(2),
    DataSetExecutionError(3),

    DestPathDirError(102),

    LocalDbRepFailed(201),
    LocalDbRepException(202),

    PaymentOrgUnitFileError(301),
    PaymentInfoError(302),
    PaymentTokenError(303),
    PaymentDataRecvError(304),
    PaymentPayPalError(307),

    PrintingNoDevices(501),
    PrintingError(502),

    AuthenticationFailed(600),

    SendNotificationSubjectTooLong(701),
    SendNotificationMessageTooLong(702),
    SendNotificationParametersTooLong(703),
    SendNotificationFailed(704),
    MarkNotificationFailed(711);

    private double code;

    private ErrorCode(double code) {
        this.code = code;
    }

    public double getCode() {
        return this.code;
    }
}
