/*
 * Builds a Communicator wired to a socket connection whose host, port and timeout come from the
 * device handler's configuration, along with a fresh TransferTask with a progress listener, a
 * ResponseFormatter and a UTF-16 codec.
 */
package app.comm;

import com.brinetia.mobileclient.appmain.AppMain;

import app.net.Connection2;
import app.net.ConnectionSettings;
import app.net.SocketConnection;

import format.ResponseFormatter;

import text.codec.StringCodec;
import text.codec.Utf16Codec;

import transfer.ProgressDialogListener;
import transfer.RequestParameters;
import transfer.TransferTask;

/**
 * Creates a new {@link Communicator} from configuration information. A {@link Messenger} cannot be created
 * without a {@link Communicator}.
 * 
 * 
 */
public class CommunicatorFactory {
	public static Communicator create() {
		String ip = AppMain.controller.deviceHandler.getHostIp();
		int port = Integer.valueOf(AppMain.controller.deviceHandler.getHostPort());
		// The configured timeout is in seconds, so 30 becomes 30000 ms.
		int timeout = AppMain.controller.deviceHandler.getCommTimeOut() * 1000;
		Connection2 connection = new SocketConnection(new ConnectionSettings(ip, port, timeout));

		RequestParameters parameters = new TransferTask(new ProgressDialogListener());
		AppRecordWriter context = new ResponseFormatter();
		StringCodec options = new Utf16Codec();
		// closeAfterUse is left false, so the connection stays open across requests.
		return new Communicator(connection, parameters, context, options);
	}
}
