/*
 * Holds the framing byte sequences and the server version that picks the field delimiter;
 * delimiterChar returns tab for versions up to MEPServerVersion7_7 in ServerVersion's declaration
 * order and 0x4 after.
 */
package app.license;

public final class Protocol
{
    public static char delimiterChar()
    {
        return serverVersion.ordinal() <= ServerVersion.MEPServerVersion7_7.ordinal()
                ? (char) 0x9
                : (char) 0x4;
    }

    public final static boolean hasTab(String param)
    {
        return (param.indexOf((char) 0x9) >= 0);
    }

    public final static byte[] shortTerminator = new byte[]{(byte) 0x7e, (byte) 0x45};
    /**
     * headerTerminator is 0x1E followed by the two bytes of shortTerminator.
     */
    public final static byte[] headerTerminator = new byte[]{(byte) 0x1e, (byte) 0x7e, (byte) 0x45};
    public static ServerVersion serverVersion = ServerVersion.MEPServerVersionLatest;

}
