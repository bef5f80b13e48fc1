/*
 * Sends requests to a server and turns its replies into result codes, text and received files.
 * Public request methods check that a user and a host are set, build a Message2 and pass it to
 * execute or sendWithRetry, which go through dispatchRequest either to a Messenger or to
 * sendOverSocket. On the raw socket path, replies are read by readTextReply for text or by
 * receiveBinary for files, then checked by parseReply against the request's type and timestamp.
 * The socket streams, the encrypt flag learned from each reply, the auth token and the static
 * server version are shared by every call, and an invalid-token reply can trigger one log-on and
 * one resend.
 */
package app.comm;

import android.util.Log;

import app.license.AppListRequest;
import app.license.AssetForAppRequest;
import app.license.AssetListRequest;
import app.license.ChangePasswordRequest;
import app.license.CommService;
import app.license.ConnectionMode;
import app.license.DatabaseSyncMessage;
import app.license.DecisionTableFileRequest;
import app.license.DownloadRequest;
import app.license.EmptyRequest;
import app.license.FullUpdateMessage;
import app.license.FunctionCallRequest;
import app.license.GetNotificationRequest;
import app.license.HelpUrlRequest;
import app.license.LogOnRequest;
import app.license.LogPaymentMessage;
import app.license.MarkNotificationRequest;
import app.license.Message2;
import app.license.MessageType;
import app.license.NotificationRegistrationMessage;
import app.license.OneTimeTokensRequest;
import app.license.OutputMessage;
import app.license.ParameterMessage;
import app.license.PlatformsRequest;
import app.license.Protocol;
import app.license.RegistrationCheckRequest;
import app.license.ReplyStatus;
import app.license.RequestCode;
import app.license.ResultCode;
import app.license.ScriptFileRequest;
import app.license.SendEmailRequest;
import app.license.SendFileMessage;
import app.license.SendNotificationRequest;
import app.license.ServerVersion;
import app.license.SignatureCaptureRequest;
import app.license.SpecifiedFileRequest;
import app.license.TableColumnsRequest;
import app.license.TableUpdateRequest;
import app.license.UpdateServerTableRequest;

import app.cache.SessionTracer.TraceCategory;
import app.cache.StorageLocation;
import app.config.AppConfigDataSource;
import app.config.ConfigLoader;
import app.core.ApplicationContext;
import app.configvalues.ConfigValuesRequest;
import app.core2.EncryptionHelper;
import app.core2.SyncDatabase;
import app.definition.AppDownloadItem;
import app.drawing.FileStore;
import app.language.LanguageManager;
import app.notifications.NotificationMessage;
import app.notifications.NotificationMessageStore;
import app.reply.ReplyStatusHolder;
import app.sync.TransferStatus;
import session.ClientSession;
import session.Field2;
import session.UserValidator;
import text.codec.Utf16Codec;
import transfer.ProgressDialogListener;
import util.BooleanHolder;
import util.ByteArrayHolder;
import util.DateUtils;
import util.IntBox;
import util.ServiceRegistry;
import util.StringBox;
import util.StringUtils;
import util.Stopwatch;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.screens.SignatureCapture;
import com.brinetia.mobileclient.shared.metrics.MetricsLoggerHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.GZIPInputStream;

/**
 * Implements CommService so that each request object built with this instance can read the user,
 * device, language, org unit and token it has to carry.
 */
public final class CommClient implements CommService {
	/**
	 * Set to true by parseReply when a successful reply header carries a fifth field; it is
	 * static, so every instance shares it, and this class only ever sets it to true.
	 */
	public static boolean notificationsReceived;
	/**
	 * Server generation learned by getServerVersion. getReadTimeout and receiveBinary use it to
	 * pick the wait and to decide whether an acknowledgement may come before the reply. It is kept
	 * apart from Protocol.serverVersion, which this class passes into request flags.
	 */
	private static ServerVersion serverVersion = ServerVersion.MEPServerVersionLatest;
	/**
	 * Set by writeUpdateLines to true when the reply header names a key; in that case the header
	 * part, rather than the body part, is written to updatelines.txt.
	 */
	private static boolean fileMode = false;

	/**
	 * Reflects the last reply that checkEncryption examined: true when that reply was encrypted.
	 * sendOverSocket and sendUpdateLinesRequest then encrypt the next request, and encodeRequest
	 * puts encryptionKey into its header.
	 */
	private boolean encrypt;
	/**
	 * Logged user name followed by the device name. sendOverSocket and sendUpdateLinesRequest
	 * assign it right before using it to encrypt, and wrapMessage writes it into the frame header
	 * while encrypt is set.
	 */
	private String encryptionKey;

	// created on first use; supplies table information to database requests
	AppConfigDataSource tableCache = null;

	/**
	 * Default wait in seconds, used by the TimeoutTimer instances, by the socket read timeout set
	 * in setTimeoutSeconds, and by the wait that follows an acknowledgement.
	 */
	private int timeoutSeconds = 30;
	/**
	 * Token taken from the decrypted log-on reply. It is cleared at the start of every log-on and
	 * when a relogin starts, so it stays empty until a log-on succeeds.
	 */
	private String authToken = "";
	/**
	 * Login name from the last logOnUser call; when it is non-empty, a relogin logs on by this
	 * name instead of by the session's product.
	 */
	private String loginName = "";
	/**
	 * User name that must be non-empty, together with getEnvironment, before most requests are
	 * sent; checkEncryption also compares it with "*ANONYMOUS".
	 */
	private String userIdentity = "";
	private String language = "";
	private String deviceName = "";
	private String orgUnit = "";

	/**
	 * Connection used with its two streams; closeSocket closes and nulls all three together, and
	 * ensureConnected treats any null one as not connected.
	 */
	private Socket socket = null;
	private OutputStream output = null;
	private InputStream input = null;
	/**
	 * Scratch count of bytes from the last available or read call inside receiveBinary.
	 */
	private int bytesAvailable = 0;
	/**
	 * Ends the reading loop of readNonBinaryReply once the rest of the reply has been handed to
	 * writeUpdateLines.
	 */
	private boolean aborted = false;
	/**
	 * Host and port of the last successful connect; a change to either one makes connect reset
	 * version detection.
	 */
	private String host = "";
	private int port = 0;
	public ConcurrentLinkedQueue<Field2> requestQueue = new ConcurrentLinkedQueue<Field2>();
	public ConcurrentLinkedQueue<Field2> responseQueue = new ConcurrentLinkedQueue<Field2>();
	public ConcurrentLinkedQueue<Field2> retryQueue = new ConcurrentLinkedQueue<Field2>();

	/**
	 * Set once getAssetList receives a non-empty list after a change of server; until then the
	 * list's format is used to settle Protocol.serverVersion.
	 */
	private boolean assetListLoaded = false;

	private static final int MILLIS_TO_SEC_CONVERSION = 1000;

	/**
	 * Resets the shared protocol version, so requests are built for the newest server until
	 * detection says otherwise.
	 */
	public CommClient()
	{
		Protocol.serverVersion = ServerVersion.MEPServerVersionLatest;
	}

	/**
	 * Fills the array with the positions of successive 0x1E separators. The first comes from
	 * findSeparatorIndex, and each later one is searched from the byte after the previous one. The
	 * search stops at the first one not found: that entry is left at -1 and later entries keep
	 * their initial 0. Example: separators at bytes 12 and 40 with an array of three give {12, 40,
	 * -1}.
	 */
	private static void findFieldOffsets(byte[] source, int length, int[] fieldSeparatorIndices) {
		fieldSeparatorIndices[0] = findSeparatorIndex(source, length);

		if (fieldSeparatorIndices[0] >= 0) {
			for (int i = 1; i < fieldSeparatorIndices.length; i++) {
				fieldSeparatorIndices[i] = indexOfByte(source, (byte) 30, fieldSeparatorIndices[i-1] + 1, length);
				if (fieldSeparatorIndices[i] < 0) break;
			}
		}
	}

	/**
	 * Searches backwards from index starting down to 0 and returns the first match, or -1; the
	 * header parsers use it to find the '|' that opens the size field.
	 */
	private static int lastIndexOfByte(byte searchByte, byte[] source, int starting) {
		for (int i = starting; i >= 0; i--) {
			if (source[i] == searchByte) return i;
		}
		return -1;
	}

	// stores in ackSize the number of bytes up to and including the "~E" (UTF-16LE) that ends the acknowledgement
	private void findAcknowledgementEnd(byte[] source, int length, IntBox ackSize) throws UnsupportedEncodingException {
		ServiceRegistry.logger.logError(2, "Finding size of acknowledgement in binary reply ------------", null);
		// The acknowledgement is UTF-16LE text, so "~E" is searched as its four encoded bytes.
		byte[] endBytes = "~E".getBytes("UTF-16LE");
		for (int i = 0; i < length; i++) {
			if (endBytes[0] != source[i] || endBytes[1] != source[i + 1] || endBytes[2] != source[i + 2] || endBytes[3] != source[i + 3]) {
				continue;
			}
			ServiceRegistry.logger.logError(2, "Found ack EOM at ::" + i + "  --------------------", null);
			// Moves past the four terminator bytes so that the size includes them. For a "~E"
			// starting at byte 120, the acknowledgement is 124 bytes long and the real reply
			// begins at byte 124.
			i += 4;
			ServiceRegistry.logger.logError(2, "ACK is  " + new String(source, 0, i, "UTF-16LE") + "  --------------------", null);
			ServiceRegistry.logger.logError(2, "Size of acknowledgement in binary reply is------------" + i, null);
			ackSize.count = i;
			break;
		}
	}

	/**
	 * Frames the request with the current key only while the last reply was encrypted; otherwise
	 * the key field is left empty.
	 */
	private String encodeRequest(String request) {
		if (encrypt) return wrapMessage(request, encryptionKey);
		return wrapMessage(request, null);
	}

	/**
	 * Uploads a file through a Communicator when the new communication layer is on. It sends the
	 * SendFileMessage, streams the file only after a Ready reply, and then requires a Complete
	 * reply. Every failure becomes a result code, and the communicator is closed both before the
	 * exchange and in the finally block.
	 */
	private ResultCode sendFileToServer(String rawFileName, boolean toAll, ArrayList<String> notices, StorageLocation storage) {
		Message2 request = new SendFileMessage(this, rawFileName, FileStore.getFileSize(rawFileName, storage), toAll);

		Communicator comm = CommunicatorFactory.create();
		comm.setCloseAfterUse(false);

		// make sure the connection is closed if already open
		comm.close();

		try {
			// send the request
			String message = comm.sendNamed(ReplyStatusHolder.class, request.serialize());
			StringBuilder response = new StringBuilder();

			// The first reply is parsed as received; a non-OK result stops the upload before any
			// file bytes are sent.
			ResultCode result = parseReply(message, request, response, notices);

			if (result != ResultCode.OK) return result;

			// wait for remote to be ready to accept file
			if (isReadyReply(response.toString())) {
				// File bytes go out only after a Ready reply; otherwise the code goes straight on
				// to read the next reply.
				comm.exchange(new FileUploadPart(rawFileName, storage, new ProgressDialogListener()), new Utf16Codec());
			}

			// The completion reply goes through decryptReply and is then parsed into the same
			// response builder, which is cleared first.
			message = decryptReply(comm.send(ReplyStatusHolder.class));

			response.setLength(0);
			parseReply(message, request, response, notices);
			// wait for remote to finish processing file
			if (!isCompleteReply(response.toString())) {
				// When the Complete status is absent, a localized failure text plus the first
				// notice is thrown, so that the handler below records it and returns ServerError.
				StringBuilder failMsg = new StringBuilder();
				failMsg.append(LanguageManager.getMainString("UnableTransferFile"));
				if (notices.size() > 0) failMsg.append(notices.get(0));
				throw new IllegalStateException(failMsg.toString());
			}
		}catch(IllegalStateException ise) {
			ServiceRegistry.logger.logError(1,"Socket Exception",ise);
			notices.add(ise.getMessage());
			return ResultCode.ServerError;
		}catch ( SocketTimeoutException ste ) {
			ServiceRegistry.logger.logError(1,"Socket Exception",ste);
			notices.add(ste.getMessage());
			return ResultCode.CannotConnect;
		}
		catch (UnsupportedEncodingException uee) {
			ServiceRegistry.logger.logError(1,"UnsupportedEncodingException",uee);
			return ResultCode.ClientProcessError;
		}
		catch (IOException ioe) {
			ServiceRegistry.logger.logError(1,"IOException",ioe);
			return ResultCode.ClientProcessError;
		}catch(Exception iaoe) {
			ServiceRegistry.logger.logError(1,"Exception",iaoe);
			return ResultCode.ClientProcessError;
		}
		finally {
			comm.close();
		}

		return ResultCode.OK;
	}

	public static String wrapMessage(String request, String key) {
		StringBuilder message = new StringBuilder();
		message.append('\ufeff');
		message.append("~S");
		message.append('|');
		if (key != null) message.append(key);
		message.append('|');
		// The length counts the request's UTF-16 characters, which extractMessageLength reads back
		// from incoming headers.
		message.append(Integer.toHexString(request.length()).toUpperCase(Locale.US));
		message.append('\u001e');
		message.append(request);
		message.append("~E");

		return message.toString();
	}

	/**
	 * Sends a request whose reply may be a file, parses text replies, and resends once after a
	 * successful relogin. The tries value seeds the socket retry counter: 0 allows two attempts
	 * and 1 allows one.
	 */
	private ResultCode sendWithRetry(Message2 request, String retFileName, StringBuilder response, ByteArrayHolder streamData, StorageLocation toStorage, ArrayList<String> notices, int tries) {
		ResultCode result = ResultCode.OK;
		response.setLength(0);
		TransferStatus status = dispatchRequest(request, true, retFileName, response, streamData, toStorage, tries);
		if (status == TransferStatus.BytesRead) {
			String tmpResp = response.toString();
			response.setLength(0);
			result = parseReply(tmpResp, request, response, notices);
		}
		else {
			result = status.getStatus();
			// An error reply read during a file transfer arrives as plain text. Its trailing "~E"
			// is removed, the text becomes a notice, and ResultCode.fromMessage may replace the
			// code derived from the status.
			if (status == TransferStatus.ResponseErrorRead && response.length() > 0 && notices != null) {
				String msg = response.toString();
				if (msg.endsWith("~E")) {
					msg = msg.substring(0, msg.length() - 2).trim();
				}
				notices.add(msg);
				result = ResultCode.fromMessage(msg, result);
			}
		}

		// Relogin is checked on every path here, including transfer failures; the resend passes 1,
		// so the socket path gets only one attempt.
		boolean reloginIfNeeded = reloginIfInvalidToken(result, request, notices);

		if (reloginIfNeeded) {
			result = sendWithRetry(request, retFileName, response, streamData, toStorage, notices, 1);
		}
		return result;
	}

	/**
	 * Asks for the app list. When the server does not recognize the request, it asks again in the
	 * older form, and a non-empty answer to that marks the server as MEPServerVersion7_8. When
	 * metrics are enabled, they record the elapsed time and reply length even if the call throws.
	 */
	private ResultCode fetchAppList(boolean usePreviousVersion, StringBuilder applist, ArrayList<String> errorList) {
		ResultCode result = ResultCode.OK;
		applist.setLength(0);

		MessageType messageType = MessageType.GetAppList;
		boolean capturingMetrics = MetricsLoggerHelper.shouldLogCommMetric(messageType);
		Stopwatch timer = new Stopwatch(capturingMetrics);
		long binarySize = 0;

		try {
			result = execute(new AppListRequest(this,usePreviousVersion),applist,errorList);

			if(result == ResultCode.UnrecognizedMessage && !usePreviousVersion)
			{
				// the server did not recognize the request, so retry the
				// older way of retrieving the list of Apps
				result = fetchAppList(true,applist, errorList);
				// The nested call passed true, so there is at most one fallback, and only a
				// non-empty list marks the older server.
				if(result == ResultCode.OK && applist.length() > 0)
				{
					Protocol.serverVersion = ServerVersion.MEPServerVersion7_8;
				}
			}
			binarySize = applist.length();
		}
		finally {
			if (capturingMetrics) {
				long executionTime = timer.elapsedMillis();

				Log.d("GetAppList", "Exec time is " + executionTime + " Binary size is " + binarySize);

				MetricsLoggerHelper.writeCommMessageMetricsRecordToFile(messageType, String.valueOf(binarySize), null, String.valueOf(executionTime), null);
			}
		}
		return result;
	}

	/**
	 * Routes a request. With the new communication layer on and a command name defined for the
	 * request code, a Messenger over a fresh Communicator handles it, tried up to twice while the
	 * result is WriteError or NoConnection. Otherwise the raw socket path is used with the given
	 * tries; the Messenger path ignores tries.
	 */
	private TransferStatus dispatchRequest(Message2 request, boolean getFile, String retFileName, StringBuilder response, ByteArrayHolder streamData, StorageLocation toStorage, int tries) {
		if (ClientSession.isNewCommsEnabled() && Messenger.commandName(request.getRequestCode()) != null) {
			// Starting from NoConnection makes the loop run at least once.
			TransferStatus status = TransferStatus.NoConnection;
			int retry = 0;

			while (retry < 2 && (status == TransferStatus.WriteError || status == TransferStatus.NoConnection)) {
				// try again with a new communicator
				status = new Messenger(CommunicatorFactory.create()).execute(request.serialize(), request.getRequestCode(), getFile, retFileName, response, streamData, toStorage);
				retry++;
			}

			return status;
		}
		return sendOverSocket(request, getFile, retFileName, response, streamData, toStorage, tries);
	}

	/**
	 * Writes the framed request to the socket and reads the reply, reconnecting and trying again
	 * while an attempt ends in WriteError or NoConnection. At most 2 minus tries attempts are
	 * made, and TimeOut, UserCancelled or ResponseErrorRead end the loop without a retry. Returns
	 * NoConnection at once when the device reports no network.
	 */
	private TransferStatus sendOverSocket(Message2 request, boolean sendFileName, String retFileName, StringBuilder response, ByteArrayHolder streamData, StorageLocation toStorage, int tries) {
		int retryCount = tries;
		TransferStatus status = TransferStatus.NoConnection;	//Assume failure
		if(!AppMain.deviceInfo.isNetworkAvailable()) return status;
		response.setLength(0);
		String tmpResp = "";

		while (retryCount < 2 && (status == TransferStatus.WriteError || status == TransferStatus.NoConnection)) {
			/* check if socket is actually connected to server before sending it a message */
			if (ensureConnected()) {
				/* send the message */
				try {
					String request_encoded = request.serialize();
					// Log-on requests are kept out of the log, so their contents are never written
					// there.
					if (request.getRequestCode() != RequestCode.UserLogOn) {
						ServiceRegistry.logger.logError(2, request_encoded,null);
					}

					if (encrypt)
					{
						// For every encrypted request, the key is rebuilt from the logged user
						// name and the device name and also stored in encryptionKey, which
						// wrapMessage then puts into the frame header.
						request_encoded = EncryptionHelper.encryptAes(request_encoded,encryptionKey=AppMain.controller.getLoggedUserSession().getUserName()+ServiceRegistry.logger.getDeviceName());
					}

					// Encryption happens before framing, so the header with its key and length
					// stays readable, and the length counts the encrypted characters.
					request_encoded = encodeRequest(request_encoded);

					if (request_encoded.length() > 0) {
						// The whole frame goes out as UTF-16LE, the encoding readTextReply expects
						// back.
						byte[] sendBytes = request_encoded.getBytes("UTF-16LE");
						output.write(sendBytes, 0, sendBytes.length);
						output.flush();
					}
					else {
						status = TransferStatus.DataError;
					}
				}
				catch (Exception e) {
					status = TransferStatus.WriteError;
				}

				/* get the reply */
				try {
					if (status != TransferStatus.DataError && status != TransferStatus.WriteError) {
						status = readResponse(request, sendFileName, retFileName, streamData, response, toStorage, false);

						if (status == TransferStatus.BytesRead) {
							tmpResp = response.toString();
							// An encrypted reply is replaced in response by its decrypted form;
							// the same call updates encrypt for the next request.
							checkEncryption(tmpResp, response);
						}
						else if (status != TransferStatus.UserCancelled && status != TransferStatus.ResponseErrorRead) {
							/* when logging off, a lost connection ends the exchange */
							if (status == TransferStatus.NoConnection && request.getRequestCode() == RequestCode.LogOffUser){
								return status;
							}
							// A timeout keeps the connection and ends the loop. Any other failure
							// drops the connection and is recast as NoConnection, so the loop
							// reconnects if attempts remain.
							if (status != TransferStatus.TimeOut) {
								disconnect();
								status = TransferStatus.NoConnection;
							}
						}
					}
					else {
						/* the write failed, so close the connection before retrying */
						disconnect();
						status = TransferStatus.NoConnection;
					}
				}
				catch (Exception e) {}
			}
			else {
				/*
				 * do this to make sure there are no stale connections
				 */
				disconnect();
				status = TransferStatus.NoConnection;
			}
			// Attempts are counted whether or not the socket connected.
			++retryCount;
		}

		return status;
	}

	/**
	 * Sends a table update request on the raw socket and receives its reply into updatelines.txt.
	 * Unlike sendOverSocket, every status other than BytesRead, TimeOut included, drops the
	 * connection and is retried as NoConnection, with at most two attempts.
	 */
	private TransferStatus sendUpdateLinesRequest(Message2 request, boolean sendFileName, String retFileName, StringBuilder response, ByteArrayHolder streamData, StorageLocation toStorage) {

		int retryCount = 0;
		TransferStatus status = TransferStatus.NoConnection;
		response.setLength(0);
		String tmpResp = "";

		while (retryCount < 2 && (status == TransferStatus.WriteError || status == TransferStatus.NoConnection)) {
			/* check if socket is actually connected to server before sending it a message */
			if (ensureConnected()) {
				/* send the message */
				try {
					tmpResp = request.serialize();
					// re-encrypt the request with the session user's key
					if (encrypt) {
						// The serialized request is decrypted with the key built from userIdentity
						// and the device name, then encrypted again with the logged session user's
						// key, which is also the key that goes into the header.
						String decryptedMessage = EncryptionHelper.decryptAes(tmpResp, userIdentity + ServiceRegistry.logger.getDeviceName());

						tmpResp = EncryptionHelper.encryptAes(decryptedMessage, encryptionKey = AppMain.controller.getLoggedUserSession().getUserName() + ServiceRegistry.logger.getDeviceName());
					}

					String encrypted = encodeRequest(tmpResp);

					if (encrypted.length() > 0) {
						byte[] sendBytes = encrypted.getBytes("UTF-16LE");
						output.write(sendBytes, 0, sendBytes.length);
						output.flush();
					}
					else {
						status = TransferStatus.DataError;
					}
				}
				catch (Exception e) {
					status = TransferStatus.WriteError;
				}

				/* get the reply */
				try {
					if (status != TransferStatus.DataError && status != TransferStatus.WriteError) {
						if (StringUtils.isEmpty("updatelines.txt")) {
							status = getUpdateLinesFromMemory(request, response, streamData);
						}
						else {
							// The reply is received as a table update, so receiveBinary expects
							// the short terminator and may pass a non-binary reply to
							// readNonBinaryReply.
							status = receiveToFile(request, "updatelines.txt", response, StorageLocation.OTHER, true);
							// A write failure while saving a GetSpecifiedFile reply drops the
							// connection and returns NoConnection at once.
							if (status == TransferStatus.WriteError && request.getRequestCode() == RequestCode.GetSpecifiedFile) {
								disconnect();
								return TransferStatus.NoConnection;
							}
						}

						if (status == TransferStatus.BytesRead) {
							tmpResp = response.toString();
							checkEncryption(tmpResp, response);
							// A complete reply ends the loop right away.
							break;
						}
						else {
							disconnect();
							status = TransferStatus.NoConnection;
						}
					}
					else {
						disconnect();
						status = TransferStatus.NoConnection;
					}
				}
				catch (Exception e) {

				}
			}
			else {
				disconnect();
				status = TransferStatus.NoConnection;
			}
			++retryCount;
		}

		return status;
	}

	/**
	 * Sends a text request with a fresh retry budget through executeWithRetry.
	 */
	private ResultCode execute(Message2 request, StringBuilder response, ArrayList<String> notices) {
		return executeWithRetry(request, response, notices, 0);
	}

	/**
	 * Returns the second '|' field of the part before the first 0x1E separator, minus its first
	 * character, or "" when the field is absent or too short. Example: a header "~S|kabc|..."
	 * gives "abc". receiveBinary treats a non-empty result as the key that the received data is
	 * encrypted with.
	 */
	private String extractFileName(String responseMessage) {
		String fileName = "";
		String[] parts = null;

		try {
			parts = StringUtils.split(responseMessage, '\u001e');
			if (parts.length > 0) {
				String[] strList = StringUtils.split(parts[0], '|');
				if (strList.length > 1 && strList[1].length() > 1) {
					fileName = strList[1].substring(1);
				}
			}
		}
		catch (Exception e) {
		}

		return fileName;
	}

	/**
	 * Sends a request whose reply is text and parses the reply. On an invalid-token result it logs
	 * on again and resends once with tries set to 1. A failed transfer is mapped through
	 * TransferStatus.getStatus and does not lead to a relogin.
	 */
	private ResultCode executeWithRetry(Message2 request, StringBuilder response, ArrayList<String> notices, int tries) {
		ResultCode result = ResultCode.OK;
		response.setLength(0);
		TransferStatus status = dispatchRequest(request, false, "", response, null, StorageLocation.LOCAL, tries);
		if (status == TransferStatus.BytesRead) {
			String tmpResp = response.toString();
			response.setLength(0);
			result = parseReply(tmpResp, request, response, notices);
			boolean reloginIfNeeded = reloginIfInvalidToken(result, request, notices);
			if (reloginIfNeeded) {
				result = executeWithRetry (request, response, notices, 1);
			}
		}
		else {
			result = status.getStatus();
		}

		return result;
	}

	/**
	 * Sends a table update request and leaves the reply text, or what receiveBinary reports for
	 * it, in filename. The new communication layer gets "updatelines.txt" as the return file name;
	 * the socket path writes that file itself.
	 */
	private TransferStatus requestUpdateLines(Message2 request, StringBuilder filename) {
		filename.setLength(0);

		if (ClientSession.isNewCommsEnabled()) {
			return dispatchRequest(request, false, "updatelines.txt", filename, null, StorageLocation.LOCAL, 0);
		}
		return sendUpdateLinesRequest(request, false, "", filename, null, StorageLocation.LOCAL);
	}

	/**
	 * Picks the read timeout in seconds. Servers from MEPServerVersion8_2 on use the device's
	 * configured comm timeout. Older servers use timeoutSeconds for requests that expect an
	 * acknowledgement and the device timeout otherwise.
	 */
	private int getReadTimeout(Message2 request) {
		if (!serverVersion.isOlderThan(ServerVersion.MEPServerVersion8_2)) {
			return AppMain.controller.deviceHandler.getCommTimeOut();
		}
		if (request.isRequiresAck()) {
			return timeoutSeconds;
		}
		return AppMain.controller.deviceHandler.getCommTimeOut();
	}

	/**
	 * Reads the compression flag from the header part after the first 0x1E separator. The first
	 * field starting with "CTF^" decides, and a '1' right after the caret means compressed.
	 * Example: "MSG^X|CTF^1|TSTMP^..." gives true; "CTF^0", or no such field, gives false.
	 */
	private boolean isCompressed(String responseMessage) {
		boolean compressed = false;
		try {
			String[] parts = StringUtils.split(responseMessage, '\u001e');
			if (parts.length > 1) {
				String[] fields = StringUtils.split(parts[1], '|');
				for (int i = 0; i < fields.length; i++) {
					if (fields[i].startsWith("CTF^") && fields[i].length() > 4) {
						if (fields[i].charAt(4) == '1') {
							compressed = true;
						}
						return compressed;
					}
				}
				return compressed;
			}
		}
		catch (Exception e) {
			ServiceRegistry.logger.logError(2, "Exception in GetCompressionFlag.", e);
		}
		return compressed;
	}

	/**
	 * Compares the reply body with the Complete label through ReplyStatus.
	 */
	private static boolean isCompleteReply(String reply) {
		return ReplyStatus.fromLabel(reply) == ReplyStatus.Complete;
	}

	private static boolean isReadyReply(String reply) {
		return ReplyStatus.fromLabel(reply) == ReplyStatus.Ready;
	}

	/**
	 * Handles an InvalidAuthorizationToken result for any request except a log-on. When the
	 * request's send count is below 1 and a user session exists, it clears the token and logs on
	 * again. On success it reloads the request's session values, so the resend carries the new
	 * token. Returns true only when the caller should resend; a failed log-on sets the
	 * controller's reloginFailed flag.
	 */
	private boolean reloginIfInvalidToken(ResultCode result, Message2 request, ArrayList<String> notices) {
		if (result == ResultCode.InvalidAuthorizationToken && request.getRequestCode() != RequestCode.UserLogOn) {
			if (request.getSendCount() < 1 && AppMain.controller.getLoggedUserSession() != null) {
				authToken = "";
				StringBuilder token = new StringBuilder();
				ArrayList<String> logOnNotices = new ArrayList<String>();
				userIdentity = AppMain.controller.getLoggedUserSession().getUserName();
				String login = loginName;
				// A stored login name is reused to log on by name; without one, the session's
				// product is passed as the app and no login name is given.
				ResultCode logOnResult = (login != null && !login.equals(""))
						? logOnUser(null, loginName, null, token, logOnNotices)
						: logOnUser(AppMain.controller.getLoggedUserSession().product, null, null, token, logOnNotices);
				// A token of zero or one character does not count as a successful relogin.
				if (logOnResult == ResultCode.OK && token.length() > 1) {
					userIdentity = AppMain.controller.getLoggedUserSession().getUserName();
					request.loadSession(this);
					logOnNotices.clear();
					return true;
				}
				AppMain.controller.reloginFailed = true;
			}
		}
		return false;
	}

	/**
	 * Closes output, input and socket in turn, ignoring any error, and nulls each field so that
	 * ensureConnected builds a new connection.
	 */
	private void closeSocket() {
		try { if (output != null) output.close(); } catch (Throwable t) {}
		output = null;
		try { if (input != null) input.close(); } catch (Throwable t) {}
		input = null;
		try { if (socket != null) socket.close(); } catch (Throwable t) {}
		socket = null;
	}

	private ServerVersion parseServerVersion(String rawVersion){
		ServerVersion version;
		if(rawVersion.startsWith("7.7")){
			version = ServerVersion.MEPServerVersion7_7;
		}else if(rawVersion.startsWith("7.8")){
			version = ServerVersion.MEPServerVersion7_8;
		}else if(rawVersion.startsWith("7.9")){
			version = ServerVersion.MEPServerVersion7_9;
		}else if(rawVersion.startsWith("8.0")){
			version = ServerVersion.MEPServerVersion8_0;
		}else if(rawVersion.startsWith("8.1")){
			version = ServerVersion.MEPServerVersion8_1;
		}else if(rawVersion.startsWith("8.2")){
			if(StringUtils.split(rawVersion, '.').length > 3){
				version = ServerVersion.MEPServerVersion8_2;
			}else{
				version = ServerVersion.MEPServerVersion8_2SP;
			}
		}else if(rawVersion.startsWith("8.5.")){
			version = ServerVersion.MEPServerVersion8_5;
		}else if(rawVersion.startsWith("9.0.")){
			String[] tokens = StringUtils.split(rawVersion,'.');
			if(Integer.valueOf(tokens[2]).intValue() <= 3){
				version = ServerVersion.MEPServerVersion9_0_ToSP3;
			}else{
				version = ServerVersion.MEPServerVersionLatest;
			}
		}else{
			version = ServerVersion.MEPServerVersionLatest;
		}
		return version;
	}

	/**
	 * Shared body of requestDataUpdate and requestFullDataUpdate. It refuses to send without a
	 * user and a host, sends a DownloadRequest with otherInfo as its items, and copies the reply
	 * text into updateLines only on OK.
	 */
	private ResultCode sendDataUpdate(String libraryName, String libraryData, String repositoryName, String itemId, String globalDate, String localDate, Date currentTime, String[] otherInfo, StringBox updateLines, ArrayList<String> notices, boolean fullupdate, String include) {
		ResultCode result = ResultCode.OK;
		updateLines.text = "";
		if (StringUtils.isEmpty(userIdentity) || StringUtils.isEmpty(getEnvironment())) {
			result = ResultCode.IncompleteMessageNotSent;
		}
		else {
			DownloadRequest request = new DownloadRequest(this, libraryName, libraryData, repositoryName, itemId, globalDate, localDate, currentTime, fullupdate, include);
			request.items = otherInfo;
			StringBuilder tmp = new StringBuilder();
			result = execute(request,tmp,notices);
			if (result == ResultCode.OK) {
				updateLines.text =  tmp.toString();
			}
		}
		return result;
	}

	// returns a TransferStatus ordinal for an error reply, or -1 when the reply is not (yet) a complete error header
	private int parseBinaryError(Message2 request, byte[] msgBytes, int msgSize, String encoding, StringBuilder reply, IntBox offset, IntBox size) throws UnsupportedEncodingException {
		// Both out values are reset, so a caller gets no data offset or size from an error reply.
		offset.count = 0;
		size.count = 0;

		int start;
		int charSize;
		// A UTF-16LE reply starts with a two-byte byte-order mark, which is skipped; other
		// encodings use one byte per character and have no mark.
		if (encoding.equals("UTF-16LE")) {
			start = 2;
			charSize = 2;
		}
		else {
			start = 0;
			charSize = 1;
		}

		// At least two characters after the mark are needed to test for "~S"; with fewer, -1 is
		// returned and the caller waits for more bytes.
		if (msgSize >= charSize * 2 + start) {
			String status = decryptReply(new String(msgBytes, start, msgSize - start, encoding));
			if (status.startsWith("~S")) {
				String[] msgParts = new String[3];
				int numParts = StringUtils.splitInto(status, '\u001e', msgParts);
				if (numParts > 1) {
					// The default result is UnknownRequest when the server did not recognize the
					// request and ResponseErrorRead otherwise.
					int resultCode = (validateReply(status, request) == ResultCode.UnrecognizedMessage) ?
							TransferStatus.UnknownRequest.ordinal() :
							TransferStatus.ResponseErrorRead.ordinal();

					String[] tmp = new String[2];
					StringUtils.splitInto(msgParts[1], '|', tmp);
					String resultType = tmp[0];

					// A non-empty first header field forces ResponseErrorRead. The body, with each
					// '^' turned into a line break, is appended to reply so the caller can turn it
					// into notices; "Bad file^Retry" becomes two lines.
					if (resultType != null && resultType.length() > 0) {
						resultCode = TransferStatus.ResponseErrorRead.ordinal();
						if (numParts > 2) {
							reply.append(msgParts[2].replace('^', '\n'));
							return resultCode;
						}
					}
					return resultCode;
				}
			}
		}
		return -1;
	}

	//length is the number of bytes of the file sent between the "~S" and "~E" markers
	private ResultCode streamFileToServer(String filename, String localRoot, StorageLocation storage) {
		// Sends "~S", then the file in chunks of up to 16384 bytes, then "~E", all as raw bytes on
		// the open socket, updating progress after each write. A 40,000-byte file goes out as
		// writes of 2, 16384, 16384, 7232 and 2 bytes. The timer restarts before every write, so
		// the timeout applies to each chunk rather than to the whole upload.
		ResultCode result = ResultCode.OK;
		// Send file in chunks of up to 16 KB
		TimeoutTimer timer = new TimeoutTimer(timeoutSeconds, false);
		int bufferSize = 16384;
		byte[] buffer = new byte[bufferSize];

		// An empty localRoot means filename is relative to the given storage; otherwise filename
		// is already a full path.
		File logFile = StringUtils.isEmpty(localRoot)
				? new File(FileStore.getFullPath(AppMain.controller, filename, storage))
				: new File(filename);

		FileInputStream source = null;
		try {
			source = new FileInputStream(logFile);
		}
		catch (FileNotFoundException e) {}

		// When the file could not be opened, source stays null and only the start and end markers
		// are sent.
		long totalSize = logFile.length();
		long byteCount = 0;
		boolean firstpart = true;
		boolean cont = true;

		do {
			timer.start();
			int bytesJustRead;
			if (firstpart) {
				try {
					byte[] startBytes = "~S".getBytes("US-ASCII");
					bytesJustRead = startBytes.length;
					for (int i = 0; i < startBytes.length; i++) {
						buffer[i] = startBytes[i];
					}
				}
				catch (Exception e) {
					bytesJustRead = 0;
				}
				firstpart = false;
			}
			else {
				if (source != null) {
					try {
						bytesJustRead = source.read(buffer, 0, bufferSize);
					}
					catch (IOException e) {
						bytesJustRead = 0;
					}
				}
				else bytesJustRead = 0;
				if (bytesJustRead <= 0) {
					// last part of the message
					try {
						byte[] endBytes = "~E".getBytes("US-ASCII");
						bytesJustRead = endBytes.length;
						for (int i = 0; i < endBytes.length; i++) {
							buffer[i] = endBytes[i];
						}
						cont = false;
					}
					catch (Exception e) {
						bytesJustRead = 0;
					}
				}
			}

			byteCount += bytesJustRead;
			// Progress counts the marker bytes too; for the 40,000-byte file the last write
			// reaches 40,004 bytes, which truncates to 100 percent.
			double fractionDone = (double) byteCount / totalSize;
			ServiceRegistry.applicationLoader.setProgress((int) (fractionDone * 100.0));
			try {
				output.write(buffer, 0, bytesJustRead);
				output.flush();
			}
			catch (Exception e) {
				// A write failure ends the loop after this chunk with SocketError.
				result = ResultCode.SocketError;
				cont = false;
			}

			// Expiry is checked after the write; a CommTimeOut leaves the end marker unsent.
			if (timer.isExpired()) {
				result = ResultCode.CommTimeOut;
				break;
			}
		} while (cont);

		if (source != null) {
			try {
				source.close();
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Takes a "NOTIF^value" header field and stores value as the device's last notification time
	 * when value is non-empty and differs from the stored one; a field with any other name is
	 * ignored.
	 */
	private void handleNotificationField(String field) {
		String[] pair = new String[2];
		StringUtils.splitInto(field, '^', pair);
		if (!"NOTIF".equals(pair[0])) {
			return;
		}
		if (!StringUtils.isEmpty(pair[1]) && !pair[1].equals(AppMain.controller.deviceHandler.getLastNotifTime())) {
			AppMain.controller.deviceHandler.setLastNotifTime(pair[1]);
		}
	}

	/**
	 * Same test as the inline checks in the request methods: both a user name and a host must be
	 * set.
	 */
	private boolean hasCredentials() {
		return !StringUtils.isEmpty(userIdentity) && !StringUtils.isEmpty(getEnvironment());
	}

	// streams a large table update reply into updatelines.txt
	private TransferStatus writeUpdateLines(StringBuilder response) {
		// Resets the static fileMode for this reply; it becomes true when the second '|' field of
		// the header, the key, is non-empty.
		fileMode = false;
		int separator = response.toString().indexOf(30);
		if (!StringUtils.isEmpty(StringUtils.split(response.toString().substring(0, separator), '|')[1])) {
			fileMode = true;
		}
		OutputStream target;
		try {
			AppMain.appContext.deleteFile("updatelines.txt");
			// The old file is deleted before being reopened, so each reply replaces the previous
			// contents.
			target = new DataOutputStream(AppMain.appContext.openFileOutput("updatelines.txt", 0));
		}
		catch (FileNotFoundException e) {
			return TransferStatus.WriteError;
		}
		TimeoutTimer timer = new TimeoutTimer(timeoutSeconds, false);
		String text = new String();
		byte[] buffer = new byte[2048];
		TransferStatus status;
		try {
			String[] parts = StringUtils.split(response.toString(), '\u001e');
			String header = parts[1];
			if (header == null) {
				return TransferStatus.ReadError;
			}
			// With a key, the header part after the first separator is written; without one, the
			// body part after the second separator is written.
			if (fileMode) {
				target.write(header.getBytes("UTF-8"));
			}
			else {
				target.write(parts[2].getBytes("UTF-8"));
			}
			timer.start();
			int carried = 0;
			int toRead = 2048;
			// Polls until the timer expires, sleeping 200 ms between drains of the stream;
			// incoming data does not restart the timer.
			while (!timer.isExpired()) {
				int available;
				do {
					available = input.available();
					if (available <= 0) {
						break;
					}
					available = input.read(buffer, carried, toRead);
					if (available == -1) {
						break;
					}
					int total = carried + available;
					// keep an odd trailing byte for the next UTF-16 character
					if (total % 2 != 0) {
						// Example: a read that brings the total to 1501 bytes converts 1500 bytes
						// into 750 characters, moves byte 1500 to buffer[0], and reads at most
						// 2047 more bytes starting at index 1.
						toRead = 2047;
						carried = 1;
					}
					else {
						carried = 0;
						toRead = 2048;
					}
					ServiceRegistry.applicationLoader.setCommRunning(false);
					byte first = buffer[0];
					// When a chunk's first two bytes look like a byte-order mark (FF then FE or
					// FF, or FE or FF then FF) or are both zero, its first character is dropped.
					if ((first & 0xff) == 255 && (buffer[1] & 0xfe) == 254 || (first & 0xfe) == 254 && (buffer[1] & 0xff) == 255
							|| first == 0 && buffer[1] == 0) {
						text = new String(buffer, "UTF-16LE").substring(1, (total - carried) / 2);
						// Text is re-encoded as UTF-8, and a trailing "~E" is left out, so the
						// file holds only data.
						if (text.endsWith("~E")) {
							target.write(text.substring(0, text.length() - 2).getBytes("UTF-8"));
						}
						else {
							target.write(text.getBytes("UTF-8"));
						}
					}
					else {
						text = new String(buffer, "UTF-16LE").substring(0, (total - carried) / 2);
						if (text.endsWith("~E")) {
							target.write(text.substring(0, text.length() - 2).getBytes("UTF-8"));
						}
						else {
							target.write(text.getBytes("UTF-8"));
						}
					}
					if (carried == 1) {
						total--;
						buffer[0] = buffer[total];
					}
				} while (input.available() > 0);
				// Reading stops at end of stream or once the latest chunk ends in "~E".
				if (available == -1 || text.length() > 0 && text.endsWith("~E")) {
					break;
				}
				Thread.sleep(200L);
			}
			// Only a last chunk ending in "~E" counts as complete; anything else, end of stream
			// included, is reported as TimeOut.
			if (text.length() > 0 && text.endsWith("~E")) {
				status = TransferStatus.BytesRead;
				if (AppMain.deviceInfo.isDebugMode()) {
					ServiceRegistry.logger.logError(3, "Msg received from server: " + response, null);
				}
			}
			else {
				ServiceRegistry.logger.logError(3, "Time out in write update lines: " + response, null);
				status = TransferStatus.TimeOut;
			}
		}
		catch (Exception e) {
			try {
				target.close();
			}
			catch (IOException e2) {}
			disconnect();
			status = TransferStatus.ReadError;
			ServiceRegistry.logger.logError(3, "recvMessage", e);
		}
		ServiceRegistry.applicationLoader.setCommRunning(false);
		try {
			target.close();
		}
		catch (IOException e) {}
		return status;
	}

	/**
	 * Forward search bounded by both limit and the array length, so a limit past the end does not
	 * overrun the array.
	 */
	private static int indexOfByte(byte[] source, byte searchByte, int starting, int limit) {
		for (int i = starting; (i < limit && i < source.length); i++) {
			if (source[i] == searchByte) return i;
		}
		return -1;
	}

	/**
	 * Decrypts the reply up to and including its first "~E" and reports whether that message
	 * acknowledges this request. Its MSG field must name Acknowledgement, and its TSTMP field must
	 * equal the request's timestamp.
	 */
	private boolean isAcknowledgement(StringBuilder reply, Message2 request) {
		ServiceRegistry.logger.logError(2, "Checking for Acknowledgement  ************* ", null);
		StringBuilder decrypted = new StringBuilder();
		String[] parts = new String[3];
		int end = reply.indexOf("~E") + 2;
		checkEncryption(reply.substring(0, end), decrypted);
		ServiceRegistry.logger.logError(2, "After Decryption acknowledgement is  ============ " + decrypted.toString(), null);
		StringUtils.splitInto(decrypted.toString(), '\u001e', parts);
		String[] fields = StringUtils.split(parts[1], '|');
		String[] pair = new String[2];
		String timestamp = "";
		String type = "";
		for (int i = 0; i < fields.length; i++) {
			StringUtils.splitInto(fields[i], '^', pair);
			if ("MSG".equals(pair[0])) {
				type = pair[1];
			}
			else if ("TSTMP".equals(pair[0])) {
				timestamp = pair[1];
			}
		}
		return request.getTimestamp().equals(timestamp) && type.equals(RequestCode.Acknowledgement.getWireName());
	}

	/**
	 * Decodes the bytes after the two-byte mark as UTF-16LE and checks whether they begin with an
	 * acknowledgement of this request; at least six bytes, the mark plus "~S", are required.
	 */
	private boolean hasAcknowledgement(Message2 request, byte[] source, int length) throws UnsupportedEncodingException {
		if (length >= 6) {
			String text = new String(source, 2, length - 2, "UTF-16LE");
			if (text.startsWith("~S") && isAcknowledgement(new StringBuilder(text), request)) {
				ServiceRegistry.logger.logError(2, "Found acknowledgement in binary reply ------------", null);
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares the header's MSG and TSTMP fields with the request. A match gives OK, and the
	 * unknown and unhandled message types give UnrecognizedMessage and UnhandledMessage. A Connect
	 * type drops the socket and counts as OK, and anything else is MessageMismatch. When a field
	 * repeats, the later value overrides the earlier one.
	 */
	private ResultCode validateReply(String header, Message2 request) {
		ResultCode result = ResultCode.MessageMismatch;
		String[] fields = StringUtils.split(header, '|');
		String[] pair = new String[2];
		String timestamp = "";
		String type = "";
		for (int i = 0; i < fields.length; i++) {
			StringUtils.splitInto(fields[i], '^', pair);
			if ("MSG".equals(pair[0])) {
				type = pair[1];
			}
			else if ("TSTMP".equals(pair[0])) {
				timestamp = pair[1];
			}
		}
		if (request.getTimestamp().equals(timestamp) && request.getRequestCode().getWireName().equals(type)) {
			result = ResultCode.OK;
		}
		else if (type.equals(RequestCode.UnknownMessageType.getWireName())) {
			result = ResultCode.UnrecognizedMessage;
		}
		else if (type.equals(RequestCode.UnhandledMessageType.getWireName())) {
			result = ResultCode.UnhandledMessage;
		}
		else if (type.equals(RequestCode.Connect.getWireName())) {
			disconnect();
			result = ResultCode.OK;
		}
		return result;
	}

	/**
	 * Returns the decrypted form of a reply, or the reply itself when it is plain. A message
	 * without a non-empty header and body around its first 0x1E separator, or one whose decryption
	 * throws, yields an empty string.
	 */
	private String decryptReply(String reply) {
		StringBuilder decrypted = new StringBuilder();
		checkEncryption(reply, decrypted);
		return decrypted.toString();
	}

	/**
	 * Reuses the current socket when all three fields are set and it reports connected; otherwise
	 * calls connect. Returns true only if the streams are in place afterwards and any needed
	 * connect succeeded; an exception closes the socket.
	 */
	private boolean ensureConnected() {
		boolean connected = false;
		try {
			Socket current = this.socket;
			boolean ready;
			if (current != null && output != null && input != null) {
				ready = true;
				if (!current.isConnected()) {
					ready = connect();
				}
			}
			else {
				ready = connect();
			}
			if (this.socket != null && output != null && input != null) {
				connected = ready;
			}
		}
		catch (Exception e) {
			closeSocket();
		}
		return connected;
	}

	/**
	 * Splits the message at the first 0x1E into header and body and takes the key from the second
	 * part of the header split at '|'. An empty key, or a key marked as plain, copies the message
	 * unchanged and clears encrypt. Otherwise encrypt is set, and the body minus its trailing "~E"
	 * is AES-decrypted with that key and rebuilt as header, separator, plain text and "~E". The
	 * flag set here decides whether the next request is encrypted.
	 */
	private void checkEncryption(String message, StringBuilder decrypted) {
		decrypted.setLength(0);
		try {
			String[] parts = new String[2];
			StringUtils.splitInto(message, '\u001e', parts);
			if (parts[0] != null && parts[0].length() > 0 && parts[1] != null && parts[1].length() > 0) {
				String[] header = new String[2];
				StringUtils.splitInto(parts[0], '|', header);
				if (StringUtils.isEmpty(header[1])) {
					decrypted.append(message);
					encrypt = false;
				}
				else {
					encrypt = true;
					// For the anonymous user, only a key containing "**" means plain text; for any
					// other user, a key starting with '*' does. Example: the key "*x" is plain for
					// a named user but is used to decrypt for the anonymous one.
					if (userIdentity.equals("*ANONYMOUS")) {
						if (header[1].indexOf("**") != -1) {
							decrypted.append(message);
							encrypt = false;
						}
					}
					else if (header[1].startsWith("*")) {
						decrypted.append(message);
						encrypt = false;
					}
				}
				if (encrypt) {
					String key = header[1];
					String body = parts[1];
					// The header is not decrypted, so it keeps the key and length fields as they
					// were sent.
					String plain = EncryptionHelper.decryptAes(body.substring(0, body.length() - 2), key);
					decrypted.append(parts[0]);
					decrypted.append('\u001e');
					decrypted.append(plain);
					decrypted.append("~E");
				}
			}
		}
		catch (Exception e) {
			ServiceRegistry.logger.logError(1, "Exception in commclient.checkEncryption", e);
		}
	}

	/**
	 * Drops any old socket and connects to the host and port held by the device handler, with a
	 * 4000 ms connect timeout. On failure it closes everything and returns false.
	 */
	private boolean connect() {
		closeSocket();
		boolean connected = false;
		try {
			socket = new Socket();
			String newHost = AppMain.controller.deviceHandler.getHostIp();
			int newPort = AppMain.controller.deviceHandler.getHostPort();
			InetSocketAddress address = new InetSocketAddress(newHost, newPort);
			socket.connect(address, 4000);
			output = socket.getOutputStream();
			input = socket.getInputStream();
			// The stored timeout is applied again to the new socket, which starts without a read
			// timeout.
			setTimeoutSeconds(timeoutSeconds);
			// A new host or port resets asset-list detection and the shared protocol version,
			// because both were learned from the previous server.
			if (!host.equalsIgnoreCase(newHost) || port != newPort) {
				assetListLoaded = false;
				Protocol.serverVersion = ServerVersion.MEPServerVersionLatest;
				host = newHost;
				port = newPort;
			}
			connected = true;
		}
		catch (Exception e) {
			closeSocket();
		}
		return connected;
	}

	/**
	 * Splits a text reply at the 0x1E separators into envelope, header and body and decides the
	 * result. An "OK" header copies the body into response, and a body whose first '|' field is
	 * "NL" gives DeviceDbNotLicensed. Otherwise the body is split on '^' into notices, and a first
	 * notice that ResultCode.fromMessage recognizes replaces ErrorReply. Any exception, such as a
	 * reply without a header, gives ClientProcessError.
	 */
	private ResultCode parseReply(String message, Message2 request, StringBuilder response, ArrayList<String> notices) {
		ResultCode result;
		String[] parts = new String[3];
		String[] header = new String[5];
		try {
			StringUtils.splitInto(message, '\u001e', parts);
			result = validateReply(parts[1], request);
			StringUtils.splitInto(parts[1], '|', header);
			ResultCode mapped;
			if ("OK".equals(header[0])) {
				if (response != null) {
					response.append(parts[2]);
				}
				String[] first = new String[1];
				StringUtils.splitInto(parts[2], '|', first);
				// Past the NL check only UnrecognizedMessage survives; every other validateReply
				// result, MessageMismatch included, becomes OK.
				if (!"NL".equals(first[0])) {
					if (result != ResultCode.UnrecognizedMessage) {
						result = ResultCode.OK;
						// Header field 3 carries the last notification time. Field 4 has the form
						// "...NMNEW^n" and sets ClientSession.newNotificationCount to n; an n that
						// is not a number throws and turns the result into ClientProcessError.
						if (!StringUtils.isEmpty(header[3])) {
							handleNotificationField(header[3]);
						}
						if (!StringUtils.isEmpty(header[4])) {
							notificationsReceived = true;
							String[] notification = new String[2];
							StringUtils.splitInto(header[4], '^', notification);
							if (notification[0].endsWith("NMNEW") && !StringUtils.isEmpty(notification[1])) {
								ClientSession.newNotificationCount = Integer.parseInt(notification[1]);
							}
							return result;
						}
					}
					return result;
				}
				mapped = ResultCode.DeviceDbNotLicensed;
			}
			else {
				// An unrecognized message keeps that code and passes the server's '^'-separated
				// text to notices when a list was given.
				if (result == ResultCode.UnrecognizedMessage) {
					if (notices != null) {
						StringUtils.splitToList(parts[2], '^', notices);
					}
					return result;
				}
				// A local list is used when the caller passed none, so that the mapping below
				// still sees the first message.
				if (notices == null) {
					notices = new ArrayList<String>();
				}
				StringUtils.splitToList(parts[2], '^', notices);
				result = ResultCode.ErrorReply;
				if (notices.size() <= 0) {
					return result;
				}
				// If the first message maps to a code, that code is returned and only the
				// remaining messages stay in notices. An unmapped first message leaves ErrorReply
				// with every message kept.
				mapped = ResultCode.fromMessage(notices.get(0), null);
				if (mapped == null) {
					return result;
				}
				notices.remove(0);
			}
			result = mapped;
		}
		catch (Exception e) {
			result = ResultCode.ClientProcessError;
		}
		return result;
	}

	/**
	 * Parses a notification list reply. The text after its first '^' is split at '+' into entries,
	 * and each entry becomes a NotificationMessage added to messages. An empty list text returns
	 * messages unchanged, and an entry that fails to parse stops the parsing but keeps the entries
	 * before it.
	 */
	private ArrayList<NotificationMessage> parseNotifications(StringBuilder rawMessages, ArrayList<NotificationMessage> messages) {
		// When the reply has no '^', indexOf gives -1 and the whole reply is parsed.
		String rawNotif = rawMessages.substring(rawMessages.indexOf(String.valueOf('^')) + 1);

		if (StringUtils.isEmpty(rawNotif)) return messages;

		int beginIndex = 0;
		try {
			while (true) {
				int endIndex = rawNotif.indexOf('+', beginIndex);
				if (endIndex <= -1) break;
				messages.add(parseNotification(rawNotif.substring(beginIndex, endIndex)));
				beginIndex = endIndex + 1;
			}
			// The text after the last '+' is the final entry, so a list with no '+' holds one
			// entry.
			messages.add(parseNotification(rawNotif.substring(beginIndex)));
			return messages;
		}
		catch (Exception e) {
			ServiceRegistry.logger.logError(1,"Exception creating a list of Notification Messages",null);
			return messages;
		}
	}

	/**
	 * Splits an entry at the first protocol delimiter into id and sent value; an entry without the
	 * delimiter makes substring throw, and parseNotifications catches that.
	 */
	private NotificationMessage parseNotification(String rawNotif) {
		NotificationMessage msg;

		String id = rawNotif.substring(0, rawNotif.indexOf(Protocol.delimiterChar()));
		String sent = rawNotif.substring(rawNotif.indexOf(Protocol.delimiterChar()) + 1);
		msg = new NotificationMessage(id, sent);

		return msg;
	}

	/**
	 * Chooses how to read the reply. A file reply goes to memory when no file name is given and to
	 * the named file otherwise; any other reply is read as text.
	 */
	private TransferStatus readResponse(Message2 request, boolean getFile, String retFileName, ByteArrayHolder streamData, StringBuilder response, StorageLocation toStorage, boolean lastAttempt) {
		TransferStatus status;
		if (getFile) {
			if (StringUtils.isEmpty(retFileName)) {
				status = getUpdateLinesFromMemory(request, response, streamData);
			}
			else {
				status = receiveToFile(request, retFileName, response, toStorage, false);
				// A write failure while saving a GetSpecifiedFile reply drops the connection and
				// reports NoConnection, which makes sendOverSocket try again.
				if (status == TransferStatus.WriteError && request.getRequestCode() == RequestCode.GetSpecifiedFile) {
					disconnect();
					return TransferStatus.NoConnection;
				}
			}
		}
		else {
			status = readTextReply(request, response);
		}
		return status;
	}

	/**
	 * Gunzips the named file into the same name without its last extension, for example
	 * "data.db.cmp" into "data.db". The compressed file is deleted and progress set to 90 whether
	 * or not this succeeds. On failure, errorMessage holds a fixed text and null is returned.
	 */
	private String decompressFile(String fileName, StreamStore store, StringBuilder errorMessage) {
		ServiceRegistry.applicationLoader.setProgressRange(ServiceRegistry.applicationLoader.getProgress(), 90);
		InputStream source = null;
		OutputStream target = null;
		try {
			source = store.openInput(fileName);
			String plainName = fileName.substring(0, fileName.lastIndexOf('.'));
			target = store.openOutput(plainName);
			gunzip(source, target);
			return plainName;
		}
		catch (Exception e) {
			errorMessage.setLength(0);
			errorMessage.append("Error decompressing file");
			return null;
		}
		finally {
			if (source != null) {
				try {
					source.close();
				}
				catch (Exception e) {}
			}
			if (target != null) {
				try {
					target.flush();
					target.close();
				}
				catch (Exception e) {}
			}
			store.delete(fileName);
			ServiceRegistry.applicationLoader.setProgress(90);
		}
	}

	/*
	 * Reads a binary reply: a text header that gives the size of the data, the
	 * data itself (written to the store) and the expected terminator bytes.
	 */
	private TransferStatus receiveBinary(Message2 request, StreamStore store, String fileName, StringBuilder response, boolean tableUpdate) {
		// Starts as TimeOut, which is what a reply that does not complete before the timer expires
		// reports.
		TransferStatus status = TransferStatus.TimeOut;
		IntBox fileSize = new IntBox();
		IntBox dataStart = new IntBox();
		IntBox ackSize = new IntBox();
		// Table update replies end with the short terminator and other file replies with the
		// header terminator; the bytes right after the data must match it.
		byte[] expectedEnd = tableUpdate ? Protocol.shortTerminator : Protocol.headerTerminator;
		byte[] buffer = new byte[8192];
		// The timer starts now and restarts whenever bytes arrive, so the limit applies to silence
		// rather than to the whole transfer.
		TimeoutTimer timer = new TimeoutTimer(getReadTimeout(request), true);
		response.setLength(0);
		String targetName = fileName;
		// carried counts bytes kept at the start of the buffer from the previous pass; pending
		// holds header bytes received before the header could be parsed.
		int carried = 0;
		boolean compressed = false;
		int written = 0;
		int lastProgress = 0;
		boolean keepReading = true;
		OutputStream target = null;
		String key = null;
		byte[] pending = null;
		try {
			readLoop:
			while (keepReading) {
				if (timer.isExpired()) {
					break;
				}
				// Polls every 50 ms.
				Thread.sleep(50L);
				// A read is tried only after available reports bytes, and it fills the buffer
				// after the carried bytes.
				if ((bytesAvailable = input.available()) <= 0 || (bytesAvailable = input.read(buffer, carried, buffer.length - carried)) <= 0) {
					continue;
				}
				while (true) {
					int received = carried + bytesAvailable;
					timer.restart();
					dataStart.count = 0;
					byte[] data;
					int dataLength;
					// Until the header is parsed, fileSize is 0, and each new block is joined to
					// the pending bytes and parsed again.
					if (fileSize.count == 0) {
						// header not parsed yet
						byte[] combined;
						int combinedLength;
						if (pending != null) {
							// Header bytes left from earlier passes come first and this block
							// follows, so a header split across reads is parsed whole.
							combined = new byte[pending.length + received];
							System.arraycopy(pending, 0, combined, 0, pending.length);
							System.arraycopy(buffer, 0, combined, pending.length, received);
							combinedLength = pending.length + received;
						}
						else {
							combinedLength = received;
							combined = buffer;
						}
						byte[] parsed;
						// For servers from MEPServerVersion8_2 on, an acknowledgement in front of
						// the reply to an ack-required request is cut off. Example: a 124-byte
						// acknowledgement followed by 300 reply bytes leaves 300 bytes to parse.
						if (!serverVersion.isOlderThan(ServerVersion.MEPServerVersion8_2)) {
							if (request.isRequiresAck() && hasAcknowledgement(request, combined, combinedLength)) {
								// skip the acknowledgement that precedes the actual reply
								findAcknowledgementEnd(combined, combinedLength, ackSize);
								// The copy keeps the full length of the joined array, and
								// combinedLength is reduced by the acknowledgement size so that it
								// counts only reply bytes.
								parsed = new byte[combined.length];
								System.arraycopy(combined, ackSize.count, parsed, 0, combinedLength - ackSize.count);
								combinedLength -= ackSize.count;
								// Once the acknowledgement has arrived, the wait for the real
								// reply uses timeoutSeconds.
								timer.setTimeoutSeconds(timeoutSeconds);
								timer.restart();
							}
							else {
								parsed = combined;
							}
						}
						else {
							parsed = combined;
						}
						int parseResult;
						if (tableUpdate) {
							parseResult = parseTableUpdateReply(request, parsed, combinedLength, response, dataStart, fileSize);
							ServiceRegistry.logger.logError(3, "******** **** Reply for TableUpdate is :::" + response, null);
						}
						else {
							parseResult = parseBinaryReply(request, parsed, combinedLength, response, dataStart, fileSize);
						}
						// Offsets found in the trimmed copy are shifted back by the
						// acknowledgement size so that they index the raw buffer; a block joined
						// from pending bytes has no acknowledgement prefix to add.
						if (dataStart.count > 0 && pending == null) {
							dataStart.count = dataStart.count + ackSize.count;
						}
						if (parseResult == TransferStatus.BytesRead.ordinal()) {
							// A header assembled from joined bytes becomes the data buffer: it is
							// copied into buffer when it fits, and otherwise the larger joined
							// array is used directly.
							if (pending != null) {
								if (combinedLength < buffer.length) {
									System.arraycopy(parsed, 0, buffer, 0, combinedLength);
									parsed = buffer;
								}
								pending = null;
							}
							else {
								parsed = buffer;
								combinedLength = received;
							}
							// Any earlier file with this name is removed before writing starts.
							store.delete(fileName);
							// The key and compression flag from the header decide the name written
							// to: ".cmp" is added for compressed data and then ".enc" for
							// encrypted data. "data.db" thus becomes "data.db.cmp.enc", which
							// decryptFile and decompressFile later strip back one extension at a
							// time.
							key = extractFileName(response.toString());
							compressed = isCompressed(response.toString());
							if (compressed) {
								targetName = targetName + ".cmp";
							}
							if (!StringUtils.isEmpty(key)) {
								targetName = targetName + ".enc";
							}
							if (tableUpdate) {
								SyncDatabase.useUpdateFile = true;
							}
							target = store.openOutput(targetName);
							data = parsed;
							dataLength = combinedLength;
						}
						else if (tableUpdate && parseResult == TransferStatus.NonBinaryReply.ordinal()) {
							ServiceRegistry.logger.logError(3, "TableUpdate came back as non-binary $$$$$$$$$$$$$$$$$$$$$$", null);
							// A table update that turned out to be plain text is read on as text,
							// starting from the bytes already received.
							return readNonBinaryReply(buffer, received, response);
						}
						else if (parseResult == TransferStatus.ResponseErrorRead.ordinal()) {
							// parseBinaryError has already put the error text in response, so the
							// loop ends here.
							status = TransferStatus.ResponseErrorRead;
							keepReading = false;
							carried = 0;
							continue readLoop;
						}
						else if (parseResult == -1) {
							// incomplete header, keep what was read and wait for more
							byte[] saved = parsed;
							// On its first pass, an incomplete header is kept without any
							// acknowledgement prefix; on later passes the whole joined block is
							// kept.
							if (pending == null) {
								saved = new byte[received - ackSize.count];
								System.arraycopy(buffer, ackSize.count, saved, 0, received - ackSize.count);
							}
							pending = saved;
							data = buffer;
							dataLength = received;
						}
						else {
							data = buffer;
							dataLength = received;
						}
					}
					else {
						data = buffer;
						dataLength = received;
					}

					// A size of -1 is taken as a finished reply, and a size of 0 with no pending
					// header is a reply with nothing to write.
					int size = fileSize.count;
					if (size == -1) {
						status = TransferStatus.BytesRead;
						keepReading = false;
						carried = 0;
						buffer = data;
						continue readLoop;
					}
					if (size == 0) {
						if (pending == null) {
							status = TransferStatus.BytesRead;
							carried = 0;
							buffer = data;
							keepReading = false;
							continue readLoop;
						}
						carried = 0;
					}
					else if (target == null) {
						carried = 0;
					}
					else {
						// Writes at most the bytes still owed. With a 10,000-byte file, 9,000
						// bytes already written and a 4,096-byte block whose data starts at 0,
						// only 1,000 bytes are written, and the rest must be the terminator.
						int start = dataStart.count;
						int count = dataLength - start;
						int remaining = size - written;
						if (remaining < count) {
							count = remaining;
						}
						if (count > 0) {
							try {
								target.write(data, start, count);
							}
							catch (IOException e) {
								status = TransferStatus.WriteError;
								keepReading = false;
								carried = 0;
								buffer = data;
								continue readLoop;
							}
						}
						written += count;
						ServiceRegistry.applicationLoader.setCommRunning(false);
						// Progress is reported only when the whole percentage rises.
						int progress = (int) ((double) written / fileSize.count * 100.0);
						if (progress > lastProgress) {
							ServiceRegistry.applicationLoader.setProgress(progress);
							lastProgress = progress;
						}
						if (written != fileSize.count) {
							carried = 0;
						}
						else {
							// Once all data is written, count becomes the buffer index just past
							// the data, found by adding this block's data start. Example: a data
							// start of 41 and 500 data bytes put the terminator at index 541.
							if (dataStart.count > 0) {
								count += dataStart.count;
							}
							// If the terminator has not fully arrived, the bytes after the data
							// move to the front of the buffer and the next read appends after
							// them. The next pass then writes nothing and compares from index 0.
							if (expectedEnd.length + count > dataLength) {
								// terminator not complete yet, keep the rest at the start of the buffer
								carried = dataLength - count;
								if (carried > 0) {
									byte[] rest = new byte[carried];
									System.arraycopy(data, count, rest, 0, carried);
									System.arraycopy(rest, 0, data, 0, carried);
								}
							}
							else {
								// Matching bytes complete the reply, with "~E" appended to the
								// header text; a mismatch is a ReadError.
								boolean matches = true;
								for (int i = 0; i < expectedEnd.length; i++) {
									if (data[count + i] != expectedEnd[i]) {
										matches = false;
										break;
									}
								}
								if (matches) {
									response.append("~E");
									status = TransferStatus.BytesRead;
								}
								else {
									ServiceRegistry.logger.logError(2, "((((( ############# Expected End Bytes did not Match #############)))))", null);
									status = TransferStatus.ReadError;
								}
								carried = 0;
								buffer = data;
								keepReading = false;
								continue readLoop;
							}
						}
					}

					// After a block is handled, the next bytes are read straight into the same
					// buffer after any carried bytes. This read blocks until bytes arrive; with a
					// socket timeout set, a timeout throws and ends the transfer as ReadError. A
					// non-positive count returns to the polling loop.
					bytesAvailable = input.read(data, carried, data.length - carried);
					buffer = data;
					if (bytesAvailable <= 0) {
						continue readLoop;
					}
				}
			}
		}
		catch (Exception e) {
			// Any exception drops the connection and reports ReadError.
			disconnect();
			status = TransferStatus.ReadError;
			e.printStackTrace();
			ServiceRegistry.logger.logError(2, " Exception : Bytes read " + String.valueOf(written) + "file size" + String.valueOf(fileSize.count), null);
		}
		finally {
			if (target != null) {
				try {
					target.close();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// A complete transfer is decrypted and then decompressed, each step removing one suffix;
		// any other outcome deletes the partial file.
		if (status == TransferStatus.BytesRead) {
			ServiceRegistry.logger.logError(2, "((((( ############# proceeding to decrypt from stream #############)))))", null);
			String decrypted = decryptFile(targetName, store, key, response, tableUpdate);
			if (decrypted == null) {
				status = TransferStatus.DataError;
			}
			else if (compressed && decompressFile(decrypted, store, response) == null) {
				status = TransferStatus.DataError;
			}
		}
		else {
			store.delete(targetName);
		}
		return status;
	}

	/**
	 * Copies the gzip-decoded input to target in blocks of up to 256000 bytes, raising the
	 * progress value by one per block, and closes target when done. Any error is logged and
	 * rethrown as IOException.
	 */
	private void gunzip(InputStream source, OutputStream target) throws IOException {
		try {
			byte[] buffer = new byte[256000];
			GZIPInputStream zipped = new GZIPInputStream(source);
			int progress = 1;
			while (true) {
				int read = zipped.read(buffer, 0, 256000);
				if (read == -1) {
					return;
				}
				progress++;
				ServiceRegistry.applicationLoader.setProgress(progress);
				target.write(buffer, 0, read);
			}
		}
		catch (Exception e) {
			ServiceRegistry.logger.logError(1, "Exception Occured in decompressing the file:", e);
			throw new IOException(e.getMessage());
		}
		finally {
			if (target != null) {
				try {
					target.flush();
					target.close();
				}
				catch (Exception e) {}
			}
		}
	}

	/**
	 * Receives a file reply into memory under the name "temp.txt" and, on success, hands the bytes
	 * to streamData. The bytes exist only after the output stream is closed, and receiveBinary,
	 * decryptFile and decompressFile close it before returning.
	 */
	private TransferStatus getUpdateLinesFromMemory(Message2 request, StringBuilder response, ByteArrayHolder streamData) {
		MemoryStreamStore store = new MemoryStreamStore();
		TransferStatus status = receiveBinary(request, store, "temp.txt", response, false);
		// After decryption or decompression, the store holds only the last output written, which
		// is the plain data.
		if (status == TransferStatus.BytesRead && store.buffer != null) {
			streamData.bytes = store.buffer.bytes;
		}
		return status;
	}

	/**
	 * With a key, decrypts the file into the same name without its last extension and deletes the
	 * encrypted file afterwards; table updates use the table stream routine, which also receives
	 * the file name. Without a key, the name is returned unchanged and nothing is touched. On
	 * failure, errorMessage holds a fixed text and null is returned.
	 */
	private String decryptFile(String fileName, StreamStore store, String key, StringBuilder errorMessage, boolean tableUpdate) {
		if (!StringUtils.isEmpty(key)) {
			InputStream source = null;
			OutputStream target = null;
			try {
				source = store.openInput(fileName);
				String plainName = fileName.substring(0, fileName.lastIndexOf('.'));
				target = store.openOutput(plainName);
				if (tableUpdate) {
					EncryptionHelper.decryptTableStream(source, target, key, fileName);
				}
				else {
					EncryptionHelper.decryptStream(source, target, key);
				}
				return plainName;
			}
			catch (Exception e) {
				errorMessage.setLength(0);
				errorMessage.append("Error decrypting file");
				return null;
			}
			finally {
				if (source != null) {
					try {
						source.close();
					}
					catch (Exception e) {}
				}
				if (target != null) {
					try {
						target.flush();
						target.close();
					}
					catch (Exception e) {}
				}
				store.delete(fileName);
			}
		}
		return fileName;
	}

	/**
	 * Resolves the name in the given storage and receives the reply into that path on disk.
	 */
	private TransferStatus receiveToFile(Message2 request, String name, StringBuilder response, StorageLocation storage, boolean tableUpdate) {
		String path = FileStore.getFullPath(AppMain.controller, name, storage);
		return receiveBinary(request, new DiskStreamStore(), path, response, tableUpdate);
	}

	/**
	 * Sends a FullUpdateMessage built with the global configurable values of tableCache and
	 * receives its reply into retFileName in DATABASE storage. On OK, the text before the first
	 * '|', minus a trailing "~E", goes into updateLines; notices are cleared first.
	 */
	private ResultCode fetchFullUpdate(String libraryName, String retFileName, String repositoryName, String[] otherInfo, StringBox updateLines, ArrayList<String> notices) {
		ResultCode result = ResultCode.OK;
		notices.clear();
		updateLines.text = "";

		MessageType messageType = MessageType.RequestFullDBUpdate;
		boolean capturingMetrics = MetricsLoggerHelper.shouldLogCommMetric(messageType);
		Stopwatch timer = new Stopwatch(capturingMetrics);
		long binarySize = 0;

		try {
			if (StringUtils.isEmpty(userIdentity) || StringUtils.isEmpty(getEnvironment())) {
				result = ResultCode.IncompleteMessageNotSent;
			}
			else {
				// The table source is created on first use and kept for later requests.
				if (tableCache == null) {
					tableCache = new AppConfigDataSource();
				}
				FullUpdateMessage request = new FullUpdateMessage(this, libraryName, repositoryName, otherInfo, tableCache.getGlobalConfigurableValues());
				StringBuilder response = new StringBuilder();
				result = sendWithRetry(request, retFileName, response, null, StorageLocation.DATABASE, notices, 0);
				if (result == ResultCode.OK) {
					if (response.toString().endsWith("~E")) {
						response = response.delete(response.length() - 2, response.length());
					}
					updateLines.text = StringUtils.split(response.toString(), '|')[0];
				}
				binarySize = response.length();
			}
		}
		finally {
			if (capturingMetrics) {
				long executionTime = timer.elapsedMillis();
				Log.d(messageType.toString(), "Exec time is " + executionTime + " Binary size is " + binarySize);
				MetricsLoggerHelper.writeCommMessageMetricsRecordToFile(messageType, String.valueOf(binarySize), null, String.valueOf(executionTime), null);
			}
		}

		return result;
	}

	/**
	 * Reads a UTF-16LE text reply, polling every 50 ms, until it ends in "~E" and is at least as
	 * long as the hexadecimal length in its header. The timer restarts after each pass that read
	 * bytes, so it measures silence. Older servers may send an acknowledgement first; it is
	 * skipped, and the wait after it uses timeoutSeconds. Returns BytesRead or TimeOut, or
	 * ReadError after dropping the connection on an exception.
	 */
	private TransferStatus readTextReply(Message2 request, StringBuilder response) {
		TimeoutTimer timer = new TimeoutTimer(getReadTimeout(request), true);
		response.setLength(0);
		byte[] buffer = new byte[2048];
		int read = 0;
		TransferStatus status;
		try {
			int carried = 0;
			int toRead = 2048;
			long expectedLength = 0L;
			while (!timer.isExpired()) {
				Thread.sleep(50L);
				// read still holds the count from the previous pass, so data in the last pass
				// restarts the timer.
				if (read > 0) {
					timer.restart();
				}
				do {
					read = input.available();
					if (read <= 0) {
						break;
					}
					read = input.read(buffer, carried, toRead);
					if (read == -1) {
						break;
					}
					int total = carried + read;
					// keep an odd trailing byte for the next UTF-16 character
					if (total % 2 != 0) {
						toRead = 2047;
						carried = 1;
					}
					else {
						carried = 0;
						toRead = 2048;
					}
					ServiceRegistry.applicationLoader.setCommRunning(false);
					String text = new String(buffer, "UTF-16LE");
					byte first = buffer[0];
					response.append((first & 0xff) == 255 && (buffer[1] & 0xfe) == 254
							|| (first & 0xfe) == 254 && (buffer[1] & 0xff) == 255 || first == 0 && buffer[1] == 0
							? text.substring(1, (total - carried) / 2) : text.substring(0, (total - carried) / 2));
					// The length is taken from the first response text that contains a whole
					// header; until then extractMessageLength returns 0 and is asked again.
					if (expectedLength == 0L) {
						expectedLength = extractMessageLength(response.toString());
					}
					if (carried == 1) {
						total--;
						buffer[0] = buffer[total];
					}
				} while (input.available() > 0);
				if (read == -1) {
					break;
				}
				// Example: a header length of "12C" requires at least 300 characters in response,
				// header included, before a trailing "~E" ends the read.
				if (response.length() > 0 && response.length() >= expectedLength && response.toString().endsWith("~E")) {
					ServiceRegistry.logger.logError(2, "Actual Msg received from server: " + response, null);
					// Servers newer than MEPServerVersion8_2SP, requests that need no
					// acknowledgement, and replies that are not an acknowledgement all end the
					// read here.
					if (serverVersion.isNewerThan(ServerVersion.MEPServerVersion8_2SP) || !request.isRequiresAck() || !isAcknowledgement(response, request)) {
						break;
					}
					ServiceRegistry.logger.logError(2, "Acknowledgement found in reply ************* ", null);
					// If the reply arrived in the same read as the acknowledgement, the text after
					// the first "~E" replaces response. Otherwise response is cleared and the read
					// waits for the reply.
					String actual = extractActualResponse(response);
					response.setLength(0);
					if (!StringUtils.isEmpty(actual)) {
						response.append(actual);
						break;
					}
					timer.setTimeoutSeconds(timeoutSeconds);
					timer.restart();
				}
			}
			if (response.length() > 0 && response.toString().endsWith("~E")) {
				status = TransferStatus.BytesRead;
				ServiceRegistry.logger.logError(2, "Msg received from server: " + response, null);
			}
			else {
				status = TransferStatus.TimeOut;
			}
		}
		catch (Exception e) {
			disconnect();
			status = TransferStatus.ReadError;
			ServiceRegistry.logger.logError(3, "recvMessage", e);
		}
		ServiceRegistry.applicationLoader.setCommRunning(false);
		return status;
	}

	/**
	 * Continues a table update reply that receiveBinary found not to be binary, starting from the
	 * bytes it already read, and returns statuses as readTextReply does. It clears
	 * SyncDatabase.useUpdateFile first and sets it again only when the reply is streamed to
	 * updatelines.txt. The timer starts once and incoming data does not restart it.
	 */
	private TransferStatus readNonBinaryReply(byte[] initial, int length, StringBuilder response) {
		aborted = false;
		SyncDatabase.useUpdateFile = false;
		try {
			Thread.sleep(50L);
		}
		catch (Exception e) {}
		TimeoutTimer timer = new TimeoutTimer(timeoutSeconds, true);
		response.setLength(0);
		byte[] buffer = new byte[2048];
		TransferStatus status;
		try {
			int carried;
			int toRead;
			// An odd initial length keeps the last byte for the next character: 1501 bytes give
			// 750 characters, and byte 1500 moves to buffer[0].
			if (length % 2 != 0) {
				carried = 1;
				toRead = 2047;
			}
			else {
				carried = 0;
				toRead = 2048;
			}
			byte first = initial[0];
			if ((first & 0xff) == 255 && (initial[1] & 0xfe) == 254 || (first & 0xfe) == 254 && (initial[1] & 0xff) == 255
					|| first == 0 && initial[1] == 0) {
				response.append(new String(initial, "UTF-16LE").substring(1, (length - carried) / 2));
			}
			else {
				response.append(new String(initial, "UTF-16LE").substring(0, (length - carried) / 2));
			}
			if (carried == 1) {
				buffer[0] = initial[length - 1];
			}
			// The loop ends on timeout, on end of stream, on a trailing "~E", or once the
			// streaming branch sets aborted.
			while (!timer.isExpired() && !aborted) {
				int available;
				while (true) {
					available = input.available();
					if (available <= 0) {
						break;
					}
					available = input.read(buffer, carried, toRead);
					if (available == -1) {
						break;
					}
					int total = carried + available;
					if (total % 2 != 0) {
						carried = 1;
						toRead = 2047;
					}
					else {
						carried = 0;
						toRead = 2048;
					}
					ServiceRegistry.applicationLoader.setCommRunning(false);
					byte lead = buffer[0];
					if ((lead & 0xff) == 255 && (buffer[1] & 0xfe) == 254 || (lead & 0xfe) == 254 && (buffer[1] & 0xff) == 255
							|| lead == 0 && buffer[1] == 0) {
						response.append(new String(buffer, "UTF-16LE").substring(1, (total - carried) / 2));
					}
					else {
						response.append(new String(buffer, "UTF-16LE").substring(0, (total - carried) / 2));
					}
					if (carried == 1) {
						buffer[0] = buffer[total - 1];
					}
					// The inner loop stops as soon as the stream reports nothing more available,
					// so the size check below runs only while more data is waiting.
					if (input.available() <= 0) {
						break;
					}
					// large unencrypted replies are streamed to updatelines.txt
					if (response.length() > 32000) {
						// For a reply longer than 32000 characters whose header has no key, the
						// rest is handed to writeUpdateLines, which writes the text already read
						// and everything still to come to updatelines.txt.
						int separator = response.toString().indexOf(30);
						String header = response.toString().substring(0, separator);
						if (separator == -1) {
							break;
						}
						String[] fields = StringUtils.split(header, '|');
						if (StringUtils.isEmpty(fields[1])) {
							aborted = true;
							TransferStatus writeStatus = writeUpdateLines(response);
							if (writeStatus == TransferStatus.BytesRead) {
								if (!StringUtils.isEmpty(fields[1]) && !EncryptionHelper.decryptFile("updatelines.txt", fields[1], StorageLocation.OTHER)) {
									return TransferStatus.ResponseErrorRead;
								}
								SyncDatabase.useUpdateFile = true;
							}
							return writeStatus;
						}
					}
				}
				if (available == -1 || response.length() > 0 && response.toString().endsWith("~E")) {
					break;
				}
				Thread.sleep(200L);
			}
			if (response.length() > 0 && response.toString().endsWith("~E")) {
				status = TransferStatus.BytesRead;
				if (AppMain.deviceInfo.isDebugMode()) {
					ServiceRegistry.logger.logError(2, "Msg received from server: " + response, null);
				}
			}
			else {
				status = TransferStatus.TimeOut;
			}
		}
		catch (Exception e) {
			disconnect();
			status = TransferStatus.ReadError;
			ServiceRegistry.logger.logError(3, "recvMessage", e);
		}
		ServiceRegistry.applicationLoader.setCommRunning(false);
		return status;
	}

	// reads the hexadecimal message length from the "~S" header
	private long extractMessageLength(String message) {
		// Example: the header "~S|key|12C" yields 300. A message that does not start with "~S",
		// has no separator yet, has no third field, or whose third field is not hexadecimal yields
		// 0.
		long length = 0L;
		try {
			if (!StringUtils.isEmpty(message) && message.startsWith("~S")) {
				String header = message.substring(0, message.indexOf(30));
				String[] fields = new String[3];
				StringUtils.splitInto(header, '|', fields);
				if (!StringUtils.isEmpty(fields[2])) {
					length = Long.parseLong(fields[2].trim(), 16);
				}
			}
		}
		catch (Exception e) {
			ServiceRegistry.logger.logError(1, "Error in CommClient::extractMessageLength ", e);
		}
		return length;
	}

	/**
	 * Returns the text after the first "~E" when the reply holds more than one, such as an
	 * acknowledgement followed by the real reply; with a single "~E" it returns null.
	 */
	private String extractActualResponse(StringBuilder reply) {
		String actual = null;
		ServiceRegistry.logger.logError(2, "Extracting actual response from reply  ************* ", null);
		int index = reply.indexOf("~E");
		if (index != reply.lastIndexOf("~E")) {
			ServiceRegistry.logger.logError(2, "Actual response found in reply  ************* ", null);
			actual = reply.substring(index + 2);
		}
		else {
			ServiceRegistry.logger.logError(2, "Reply contains only acknowledgement ************* ", null);
		}
		return actual;
	}

	/**
	 * Parses the ASCII header of a binary reply. A leading FF FE pair marks a UTF-16LE error
	 * reply, which goes to parseBinaryError. Otherwise, the decimal data size sits between the
	 * last '|' before the third separator and that separator, the data starts one byte after it,
	 * and the header text up to the separator goes into messageText. Returns the BytesRead
	 * ordinal, -1 while the third separator has not arrived, or the DataError ordinal.
	 */
	private int parseBinaryReply(final Message2 request, final byte[] msgBuffer, final int readToBuffer, final StringBuilder messageText, IntBox offset, IntBox size) {
		int result = TransferStatus.DataError.ordinal();

		offset.count = 0;
		size.count = 0;

		// reply will have no encryption
		messageText.setLength(0);

		try {
			// As signed bytes, -1 and -2 are 0xFF and 0xFE.
			if (readToBuffer >= 2 && msgBuffer[0] == -1 && msgBuffer[1] == -2) {
				return parseBinaryError(request, msgBuffer, readToBuffer, "UTF-16LE", messageText, offset, size);
			}

			int[] delimiters = new int[3];
			findFieldOffsets(msgBuffer, readToBuffer, delimiters);

			if (delimiters[2] <= 0) {
				result = -1;
			}
			else {
				int break_before = lastIndexOfByte((byte)'|', msgBuffer, delimiters[2]-1);
				if (break_before >= 0) {
					// Example: a third separator at byte 40 with the '|' before it at byte 35
					// gives a size text of bytes 36 to 39, such as "1024", so the size is 1024 and
					// the data starts at byte 41.
					String strMessageSize = new String(msgBuffer, break_before + 1, delimiters[2] - break_before - 1, "US-ASCII");

					try {
						size.count = Integer.parseInt(strMessageSize);
						int headerEnd = delimiters[2];
						offset.count = headerEnd + 1;

						// block copy data into char mode StringBuffer
						messageText.append(new String(msgBuffer, 0, headerEnd, "US-ASCII"));
						result = TransferStatus.BytesRead.ordinal();

						ServiceRegistry.logger.logError(3, "********** File Size found as :: "+size.count , null);
						ServiceRegistry.logger.logError(3, "********** Start of the File  found as :: "+offset.count, null);
						ServiceRegistry.logger.logError(3, "********** Message part of the response is :: "+messageText , null);
					}
					catch (Exception ex) {
						// A size that is not a decimal number means the header belongs to an error
						// reply, which is parsed as ASCII.
						result = parseBinaryError(request, msgBuffer, readToBuffer, "US-ASCII", messageText, offset, size);
					}
				}
			}
		}
		catch (Exception e) {
			offset.count = 0;
			size.count = 0;
		}

		return result;
	}

	/**
	 * Parses a table update header, which needs two separators. The message size is hexadecimal
	 * and is read between the last '|' before the first separator and that separator. The data
	 * size is that value minus the span between the two separators, minus the short terminator's
	 * length. An "IBR^1" field between the separators marks binary data starting right after the
	 * second separator; without it, the reply is NonBinaryReply with size 0.
	 */
	private int parseTableUpdateReply(final Message2 request, final byte[] msgBuffer, final int readToBuffer, final StringBuilder messageText, IntBox offset, IntBox size) {
		int result = TransferStatus.DataError.ordinal();

		offset.count = 0;
		size.count = 0;

		// reply will have no encryption
		messageText.setLength(0);

		try {
			int status = -1;
			if (readToBuffer >= 2 && msgBuffer[0] == -1 && msgBuffer[1] == -2) {
				return parseBinaryError(request, msgBuffer, readToBuffer, "UTF-16LE", messageText, offset, size);
			}

			int[] delimiters = new int[2];
			findFieldOffsets(msgBuffer, readToBuffer, delimiters);

			if (delimiters[1] > 0) {
				int break_before = lastIndexOfByte((byte)'|', msgBuffer, delimiters[0] - 1);
				String strMessageSize = new String(msgBuffer, break_before + 1, delimiters[0] - break_before - 1, "US-ASCII");

				try {
					int message_size = Integer.parseInt(strMessageSize, 16);
					// Example: a size field "200" (512), separators at bytes 20 and 60, and a
					// terminator of t bytes give 512 - 40 - t data bytes.
					size.count = message_size - (delimiters[1] - delimiters[0]) - Protocol.shortTerminator.length;

					String[] sFields = StringUtils.split(new String(msgBuffer, delimiters[0] + 1, delimiters[1] - delimiters[0] - 1, "US-ASCII"), '|');
					String[] sTemp = new String[2];
					boolean isBinary = false;
					for (int i = 0; i < sFields.length; i++) {
						StringUtils.splitInto(sFields[i], '^', sTemp);
						// Only the first IBR field is read; any value other than "1" means plain
						// text.
						if ("IBR".equals(sTemp[0])) {
							isBinary = "1".equals(sTemp[1]);
							break;
						}
					}
					if (isBinary) {
						offset.count = delimiters[1] + 1;

						// The header text copied to messageText runs up to and including the first
						// byte of value 1 after the second separator; when there is none, it runs
						// through the second separator byte.
						int end_of_message = indexOfByte(msgBuffer, (byte)1, delimiters[1] + 1, readToBuffer);
						if (end_of_message < 0) end_of_message = delimiters[1];
						// block copy data into char mode StringBuffer
						messageText.append(new String(msgBuffer, 0, end_of_message + 1, "US-ASCII"));

						status = TransferStatus.BytesRead.ordinal();
					}
					else {
						// the reply is not binary
						size.count = 0;
						status = TransferStatus.NonBinaryReply.ordinal();
					}
				}
				catch (Exception ex) {
					status = parseBinaryError(request, msgBuffer, readToBuffer, "US-ASCII", messageText, offset, size);
				}
			}
			result = status;
		}
		catch (Exception e) {
			offset.count = 0;
			size.count = 0;
		}

		return result;
	}

	/**
	 * Finds the first 0x1E byte (30) followed three bytes later by '|' (124), or returns -1. The
	 * bound length - 3 keeps i + 3 inside the received bytes.
	 */
	private static int findSeparatorIndex(byte[] source, int length) {
		for (int i = 0; i < length - 3; i++) {
			if (source[i] == 30 && source[i+3] == 124) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Sends a TableColumnsRequest without the user and host check that most requests make, and
	 * copies the reply into tableColumnInfo only on OK; no notices are collected.
	 */
	public ResultCode getTableColumns(String database, String table, String initialColumn, StringBox tableColumnInfo) {
		ResultCode result = ResultCode.OK;
		boolean capturingMetrics = false;

		MessageType messageType = MessageType.TableColumns;
		capturingMetrics = MetricsLoggerHelper.shouldLogCommMetric(messageType);

		Stopwatch timer = new Stopwatch(capturingMetrics);

		try {

			TableColumnsRequest request = new TableColumnsRequest(this, table, database, initialColumn);
			StringBuilder tmp = new StringBuilder();
			result = execute(request,tmp,null);
			if (result == ResultCode.OK) {
				tableColumnInfo.text = tmp.toString();
			}
		}
		finally {
			if (capturingMetrics) {
				long executionTime = timer.elapsedMillis();
				Log.d(messageType.toString(), "Exec time is " + executionTime);
				MetricsLoggerHelper.writeCommMessageMetricsRecordToFile(messageType, null, null, String.valueOf(executionTime), null);
			}
		}

		return result;
	}

	/**
	 * Adds each attachment path in list order; a failed request leaves response empty.
	 */
	public ResultCode sendEmail(String sender, String recipients, String copyTo, String subject, String body, boolean html, boolean sendCopy, ArrayList<String> attachments, StringBuilder response, ArrayList<String> notices) {
		ResultCode result = ResultCode.OK;
		response.setLength(0);
		if (StringUtils.isEmpty(userIdentity) || StringUtils.isEmpty(getEnvironment())) {
			result = ResultCode.IncompleteMessageNotSent;
		}
		else {
			SendEmailRequest request = new SendEmailRequest(this, sender, recipients, copyTo, subject, body, html, sendCopy);
			for (int i = 0; i < attachments.size(); i++) {
				request.addAttachment(attachments.get(i));
			}
			result = execute(request, response, notices);
			if (result != ResultCode.OK) {
				response.setLength(0);
			}
		}
		return result;
	}

	/**
	 * Uploads a file. Backslashes in both paths become '/', and a non-empty root is joined in
	 * front of the name, after which the new communication layer takes over if it is on. Otherwise
	 * the file must exist and be readable. A SendFileMessage with its base name and length is
	 * sent, the bytes are streamed after a Ready reply, and a Complete reply is required.
	 */
	public ResultCode uploadFile(String fullname, String localRootPath, boolean toAll, ArrayList<String> notices, StorageLocation storage) {
		ResultCode result = ResultCode.OK;
		String path = StringUtils.replaceAll2(fullname, "\\", "/");
		String altpath = StringUtils.replaceAll2(localRootPath, "\\", "/");

		if (!StringUtils.isEmpty(altpath)) {
			path = StringUtils.joinPaths(altpath, path);
		}

		if (ClientSession.isNewCommsEnabled()) {
			return sendFileToServer(path, toAll, notices, storage);
		}

		if (StringUtils.isEmpty(userIdentity) || StringUtils.isEmpty(getEnvironment())) {
			return ResultCode.IncompleteMessageNotSent;
		}

		File f = null;

		if (!StringUtils.isEmpty(altpath)) {
			f = new File(altpath,fullname);
		}
		else {
			f = new File(FileStore.getFullPath(AppMain.controller, path, StorageLocation.LOCAL));
		}
		// A missing or unreadable file adds a localized message naming the path and returns
		// ClientProcessError.
		if (!f.exists()) {
			notices.add(StringUtils.formatWithString(LanguageManager.getMainString("Param+NotFound"), path));
			return ResultCode.ClientProcessError;
		}
		if (!f.canRead()) {
			notices.add(StringUtils.formatWithString(LanguageManager.getMainString("UnableToOpen"), path));
			return ResultCode.ClientProcessError;
		}

		long len = f.length();
		// Only the part after the last '/' is sent as the name: docs\a.txt becomes docs/a.txt, and
		// the request carries "a.txt".
		int pos = path.lastIndexOf('/');
		if (pos > -1) {
			fullname = path.substring(pos + 1);
		}

		SendFileMessage request = new SendFileMessage(this, fullname, len, toAll);
		StringBuilder tmp = new StringBuilder();
		result = execute(request,tmp,notices);
		ReplyStatus replyResult = ReplyStatus.fromLabel(tmp.toString());
		// Anything other than an OK result with a Ready reply returns the first request's result
		// without sending file bytes.
		if (replyResult == ReplyStatus.Ready && result == ResultCode.OK) {
			result = streamFileToServer(path, altpath, storage);
			if (result == ResultCode.OK) {
				StringBuilder tmpresp = new StringBuilder();
				// The completion reply is read against the same request, so its type and timestamp
				// can be checked, and it is decrypted before parsing.
				TransferStatus status = readTextReply(request, tmp);
				if (status == TransferStatus.BytesRead) {
					result = parseReply(decryptReply(tmp.toString()), request, tmpresp, notices);

					replyResult = ReplyStatus.fromLabel(tmpresp.toString());
					if (replyResult != ReplyStatus.Complete) {
						String detail = notices.size() > 0 ? notices.get(0) : "";
						notices.clear();
						notices.add(LanguageManager.getMainString("UnableTransferFile") + detail);
						result = ResultCode.ServerError;
					}
				}
				else {
					// When no completion reply arrives, a fixed English message replaces the
					// notices.
					notices.clear();
					notices.add("Unable to transfer file to server.");
					result = ResultCode.ServerError;
				}
			}
		}

		return result;
	}

	/**
	 * Requires the id, status, message, user and host to be non-empty.
	 */
	public ResultCode markNotification(String id, String status, String message, ArrayList<String> notices) {
		ResultCode result = ResultCode.OK;
		boolean capturingMetrics = false;

		MessageType messageType = MessageType.MarkNotification;
		capturingMetrics = MetricsLoggerHelper.shouldLogCommMetric(messageType);

		Stopwatch timer = new Stopwatch(capturingMetrics);

		try {
			StringBuilder response = new StringBuilder("");
			if (StringUtils.isEmpty(id) || StringUtils.isEmpty(status) || StringUtils.isEmpty(message) || StringUtils.isEmpty(userIdentity) || StringUtils.isEmpty(getEnvironment())) {
				result = ResultCode.IncompleteMessageNotSent;
			}
			else {
				result = execute(new MarkNotificationRequest(this, id, status, message) ,response, notices);
				if (result == ResultCode.OK) {
					NotificationMessageStore store = new NotificationMessageStore();
					// Only a "D" status also deletes the notification from the local store; other
					// statuses change nothing locally.
					if ("D".equals(status)){
						store.deleteById(id);
					}
				}
			}
		}
		finally {
			if (capturingMetrics) {
				long executionTime = timer.elapsedMillis();
				Log.d(messageType.toString(), "Exec time is " + executionTime);
				MetricsLoggerHelper.writeCommMessageMetricsRecordToFile(messageType, null, null, String.valueOf(executionTime), null);
			}
		}

		return result;
	}

	/**
	 * Sends a FunctionCallRequest. The progress indicator is hidden while it runs and stopped
	 * afterwards, and a failed request leaves responseText empty.
	 */
	public ResultCode sendCustomRequest(String libraryName, String libraryData, String repositoryName, String itemId, String customValue, String startTime, String endTime, String startDate, String endDate, StringBuilder responseText, ArrayList<String> notices, String secretKey) {
		ServiceRegistry.applicationLoader.hideProgress();
		if (StringUtils.isEmpty(userIdentity) || StringUtils.isEmpty(getEnvironment())) {
			return ResultCode.IncompleteMessageNotSent;
		}
		ResultCode result = executeWithRetry(new FunctionCallRequest(this, libraryName, libraryData, repositoryName, itemId, customValue, startDate, startTime, endTime, endDate, secretKey), responseText, notices, 0);
		if (result != ResultCode.OK) {
			responseText.setLength(0);
		}
		ServiceRegistry.applicationLoader.stopProgress();
		return result;
	}

	/**
	 * Starts with the current request form; fetchAppList falls back to the older form once if
	 * needed.
	 */
	public ResultCode getAppList(StringBuilder applistResponse, ArrayList<String> notices) {
		return fetchAppList(false, applistResponse, notices);
	}

	/**
	 * Sends only when a user and a host are set; the reply body is discarded.
	 */
	public ResultCode sendNotification(String recipient, String group, String title, boolean toAll, String body, String data, String category, String sender, String extra, ArrayList<String> notices) {
		StringBuilder response = new StringBuilder("");
		return !StringUtils.isEmpty(userIdentity) && !StringUtils.isEmpty(getEnvironment())
				? execute(new SendNotificationRequest(this, recipient, group, title, toAll, body, data, category, sender, extra), response, notices)
				: ResultCode.IncompleteMessageNotSent;
	}

	public ResultCode getAppAsset(String assetName, String retFileName, ArrayList<String> notices) {
		ResultCode result = ResultCode.OK;

		MessageType messageType = MessageType.GetAppAsset;
		boolean capturingMetrics = MetricsLoggerHelper.shouldLogCommMetric(messageType);
		Stopwatch timer = new Stopwatch(capturingMetrics);
		long binarySize = 0;

		try {
			// The flag asks for the older request form when Protocol.serverVersion's ordinal is at
			// or below MEPServerVersion7_8's; the asset is received into retFileName in REPOSITORY
			// storage.
			AssetForAppRequest request = new AssetForAppRequest(this, assetName, Protocol.serverVersion.ordinal() <= ServerVersion.MEPServerVersion7_8.ordinal());
			StringBuilder response = new StringBuilder();
			result = sendWithRetry(request, retFileName, response, null, StorageLocation.REPOSITORY, notices, 0);
			binarySize = response.length();
		}
		finally {
			if (capturingMetrics) {
				long executionTime = timer.elapsedMillis();
				Log.d(messageType.toString(), "Exec time is " + executionTime + " Binary size is " + binarySize);
				MetricsLoggerHelper.writeCommMessageMetricsRecordToFile(messageType, String.valueOf(binarySize), null, String.valueOf(executionTime), null);
			}
		}

		return result;
	}

	/**
	 * Fetches the asset list for an app and appends each non-empty entry, split at '+', to assets.
	 * The first non-empty list after a change of server settles Protocol.serverVersion: a tab in
	 * the reply means MEPServerVersion7_7, and otherwise a version newer than MEPServerVersion7_8
	 * becomes MEPServerVersionLatest. If the newer request form is not recognized, the version
	 * drops to MEPServerVersion7_8 and the list is asked for again.
	 */
	public ResultCode getAssetList(String app, ArrayList<String[]> assets, ArrayList<String> notices) {
		ResultCode result = ResultCode.OK;

		MessageType messageType = MessageType.GetAssetListForApp;
		boolean capturingMetrics = MetricsLoggerHelper.shouldLogCommMetric(messageType);
		Stopwatch timer = new Stopwatch(capturingMetrics);
		long binarySize = 0;

		try {
			ServerVersion currentVersion = Protocol.serverVersion;
			ServerVersion version7_8 = ServerVersion.MEPServerVersion7_8;
			boolean legacy = currentVersion.ordinal() <= version7_8.ordinal();
			AssetListRequest request = new AssetListRequest(this, app, legacy);
			StringBuilder response = new StringBuilder();
			result = execute(request, response, notices);
			if (result == ResultCode.OK && response.length() > 0) {
				if (!assetListLoaded) {
					if (Protocol.hasTab(response.toString())) {
						Protocol.serverVersion = ServerVersion.MEPServerVersion7_7;
					}
					else if (Protocol.serverVersion.isNewerThan(version7_8)) {
						Protocol.serverVersion = ServerVersion.MEPServerVersionLatest;
					}
				}
				// Entries are separated by the protocol delimiter, and the fields inside an entry
				// by '+'.
				String[] items = StringUtils.split(response.toString(), Protocol.delimiterChar());
				for (int i = 0; i < items.length; i++) {
					String item = items[i];
					if (!StringUtils.isEmpty(item)) {
						assets.add(StringUtils.split(item, '+'));
					}
				}
				if (assets.size() > 0) {
					assetListLoaded = true;
				}
			}
			if (!legacy && result == ResultCode.UnrecognizedMessage) {
				Protocol.serverVersion = ServerVersion.MEPServerVersion7_8;
				// The nested call sees MEPServerVersion7_8, so legacy is true there and it cannot
				// recurse again.
				result = getAssetList(app, assets, notices);
			}
			binarySize = response.length();
		}
		finally {
			if (capturingMetrics) {
				long executionTime = timer.elapsedMillis();
				Log.d(messageType.toString(), "Exec time is " + executionTime + " Binary size is " + binarySize);
				MetricsLoggerHelper.writeCommMessageMetricsRecordToFile(messageType, String.valueOf(binarySize), null, String.valueOf(executionTime), null);
			}
		}

		return result;
	}

	/**
	 * Receives the named file into OTHER storage. When nothing else was collected, an error
	 * reply's text becomes the only notice, and it is then cleared from response.
	 */
	public ResultCode getAppFile(String fileName, StringBuilder response, ArrayList<String> notices) {
		ResultCode result = ResultCode.OK;

		MessageType messageType = MessageType.GetAppFile;
		boolean capturingMetrics = MetricsLoggerHelper.shouldLogCommMetric(messageType);
		Stopwatch timer = new Stopwatch(capturingMetrics);
		long binarySize = 0;

		try {
			if (StringUtils.isEmpty(userIdentity) || StringUtils.isEmpty(getEnvironment())) {
				result = ResultCode.IncompleteMessageNotSent;
			}
			else {
				result = sendWithRetry(new SpecifiedFileRequest(this, fileName), fileName, response, null, StorageLocation.OTHER, notices, 0);
				if (result == ResultCode.ErrorReply && response.length() > 0) {
					if (notices != null && notices.size() == 0) {
						notices.add(response.toString());
					}
					response.setLength(0);
				}
				binarySize = response.length();
			}
		}
		finally {
			if (capturingMetrics) {
				long executionTime = timer.elapsedMillis();
				Log.d(messageType.toString(), "Exec time is " + executionTime + " Binary size is " + binarySize);
				MetricsLoggerHelper.writeCommMessageMetricsRecordToFile(messageType, String.valueOf(binarySize), null, String.valueOf(executionTime), null);
			}
		}

		return result;
	}

	public int getTimeoutSeconds() {
		return timeoutSeconds;
	}

	/**
	 * Replaces the first ';'-separated option with a size scaled by screen density, then appends
	 * the remaining options, each followed by ';'. Example: density 2.0 and options "a;b;c" give
	 * "960x440;b;c;". The reply is discarded.
	 */
	public ResultCode captureSignature(String app, String record, String field, String options, ArrayList<String> notices) {
		ResultCode result = ResultCode.OK;
		if (StringUtils.isEmpty(userIdentity) || StringUtils.isEmpty(getEnvironment())) {
			result = ResultCode.IncompleteMessageNotSent;
		}
		else {
			String[] options_split=StringUtils.split(options, ';');
			double density = SignatureCapture.density;
			options_split[0] = String.valueOf((int)(density*480.0))+"x"+String.valueOf((int)(220.0*density))+";";

			for(int i=1;i<options_split.length;i++){
				options_split[0]+=options_split[i]+";" ;
			}
			SignatureCaptureRequest request = new SignatureCaptureRequest(this, app, record, field, options_split[0]);
			StringBuilder tmp = new StringBuilder();
			result = execute(request,tmp,notices);
		}
		return result;
	}

	/**
	 * Sends the payment data and leaves the reply in response.
	 */
	public ResultCode logPayment(LogPaymentMessage.PaymentData paymentData, StringBuilder response, ArrayList<String> notices) {
		ResultCode result = ResultCode.OK;
		response.setLength(0);
		if (StringUtils.isEmpty(userIdentity) || StringUtils.isEmpty(getEnvironment())) {
			result = ResultCode.IncompleteMessageNotSent;
		}
		else {
			LogPaymentMessage request = new LogPaymentMessage(this, paymentData);
			result = execute(request,response,notices);
		}
		return result;
	}

	/**
	 * Requests the app's config values, passing secretKey as the return file name in OTHER
	 * storage. ConfigLoader then loads them for the app whatever the request's result, and any
	 * load error is logged. An error reply's text becomes a notice.
	 */
	public ResultCode getConfigValues(StringBuilder response, String app, ArrayList<String> notices, String secretKey)
	{
		AppMain.controller.logger.traceFormatted(TraceCategory.Comm, "Getting Config Values from Server for app : %s", app);
		ResultCode result = ResultCode.OK;
		if (StringUtils.isEmpty(userIdentity) || StringUtils.isEmpty(getEnvironment())) {
			result = ResultCode.IncompleteMessageNotSent;
		} else {
			result = sendWithRetry(new ConfigValuesRequest(this, app), secretKey, response, null, StorageLocation.OTHER, notices, 0);
			if (result == ResultCode.ErrorReply && response.length() > 0) {
				if (notices != null) notices.add(response.toString());
				response.setLength(0);
			}

			ConfigLoader configLoader = new ConfigLoader();
			try {
				configLoader.load(secretKey, app);
			} catch (Exception e) {
				ServiceRegistry.logger.logError(2, "Failed to get config values", e);
			}
		}
		return result;
	}

	/**
	 * Sends an EmptyRequest for the given code; a failure leaves replyText empty. Metrics record
	 * the reply length only for retryable message types.
	 */
	public ResultCode sendSimpleRequest(RequestCode request, boolean captureBinary, StringBuilder replyText, ArrayList<String> notices) {
		ResultCode result = ResultCode.OK;
		boolean capturingMetrics = false;

		MessageType messageType = MessageType.fromWireName(request.toString());
		capturingMetrics = MetricsLoggerHelper.shouldLogCommMetric(messageType);

		Stopwatch timer = new Stopwatch(capturingMetrics);

		long binarySize = 0;

		try {
			result = execute(new EmptyRequest(request, captureBinary, this), replyText, notices);
			if (result != ResultCode.OK) replyText.setLength(0);
			binarySize = replyText.length();
		}
		finally {
			if (capturingMetrics) {
				long executionTime = timer.elapsedMillis();
				Log.d(messageType.toString(), "Exec time is " + executionTime + " Binary size is " + binarySize);
				MetricsLoggerHelper.writeCommMessageMetricsRecordToFile(messageType, messageType.isRetryable() ? String.valueOf(binarySize) : null, null, String.valueOf(executionTime), null);
			}

		}

		return result;
	}

	/**
	 * Requests the decision table described by info and receives it into a file named by the
	 * business rule name. An error reply's text replaces the notices. Success metrics record the
	 * time with a size of 0, and failures write an error metric holding the reply text.
	 */
	public ResultCode getDecisionTable(StringBuilder responseText, ArrayList<String> notices, AppDownloadItem info) {
		ResultCode result = ResultCode.OK;
		long duration = 0;

		MessageType messageType = MessageType.GetDecisionTable;
		boolean capturingMetrics = MetricsLoggerHelper.shouldLogCommMetric(messageType);
		boolean capturingErrorMetrics = MetricsLoggerHelper.shouldLogCommErrorMetric();
		Stopwatch timer = new Stopwatch(capturingMetrics);

		if (!hasCredentials()) {
			result = ResultCode.IncompleteMessageNotSent;
		}
		else {
			DecisionTableFileRequest request = new DecisionTableFileRequest(this, info.getDecisionTable(), info.getParameters(), info.getEnvironment(), info.getBusinessRuleVersion(), info.getDecisionTableVersion());
			result = sendWithRetry(request, info.getBusinessRuleName(), responseText, null, StorageLocation.OTHER, notices, 0);
			duration = timer.elapsedMillis();
		}

		if (result == ResultCode.ErrorReply && responseText.length() > 0) {
			if (notices != null) {
				notices.clear();
				notices.add(responseText.toString());
			}
			responseText.setLength(0);
		}

		if (capturingMetrics && result == ResultCode.OK) {
			Log.d(messageType.toString(), "Exec time is " + duration + " Binary size is " + 0);
			MetricsLoggerHelper.writeCommMessageMetricsRecordToFile(messageType, messageType.isRetryable() ? String.valueOf(0) : null, null, String.valueOf(duration), null);
		}
		else if (capturingErrorMetrics && result != ResultCode.OK) {
			MetricsLoggerHelper.writeCommErrorMetricsRecordToFile(messageType.toString(), responseText.toString(), RequestCode.GetDecisionTableFile, String.valueOf(duration));
		}

		return result;
	}

	/**
	 * Stores the timeout and applies it as the socket read timeout when a socket exists. Example:
	 * 30 gives 30000 ms. A millisecond count that is negative or above Integer.MAX_VALUE is
	 * clamped to Integer.MAX_VALUE, and 0 passes through, which Socket treats as no timeout.
	 */
	public void setTimeoutSeconds(int interval) {
		// set default socket timeout
		timeoutSeconds = interval;
		int timeoutMillis = interval * MILLIS_TO_SEC_CONVERSION;
		if (timeoutMillis < 0 || (long) interval * MILLIS_TO_SEC_CONVERSION > Integer.MAX_VALUE) timeoutMillis = Integer.MAX_VALUE;
		try {
			if (socket != null) socket.setSoTimeout(timeoutMillis);
		}
		catch (SocketException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears notices first and fills environments only on OK.
	 */
	public ResultCode getEnvironmentList(StringBox environments, ArrayList<String> notices) {
		ResultCode result = ResultCode.OK;
		notices.clear();

		MessageType messageType = MessageType.GetEnvironmentList;
		long binarySize = 0;
		boolean capturingMetrics = MetricsLoggerHelper.shouldLogCommMetric(messageType);
		Stopwatch timer = new Stopwatch(capturingMetrics);

		try {
			if (StringUtils.isEmpty(userIdentity) || StringUtils.isEmpty(getEnvironment())) {
				result = ResultCode.IncompleteMessageNotSent;
			}
			else {
				EmptyRequest request = new EmptyRequest(RequestCode.GetEnvironmentList, false, this);
				StringBuilder tmp = new StringBuilder();
				result = execute(request, tmp, notices);
				if (result == ResultCode.OK) {
					environments.text = tmp.toString();
				}
				binarySize = tmp.length();
			}
		}
		finally {
			if (capturingMetrics) {
				long executionTime = timer.elapsedMillis();

				Log.d(messageType.toString(), "Exec time is " + executionTime + " Binary size is " + binarySize);

				MetricsLoggerHelper.writeCommMessageMetricsRecordToFile(messageType, String.valueOf(binarySize), null, String.valueOf(executionTime), null);
			}

		}

		return result;
	}

	/**
	 * The device handler is saved even when the mode is null and left unchanged.
	 */
	public void setLicense(ConnectionMode licenseFromUser) {
		System.out.println("Setting License as :::"+licenseFromUser);

		// A label that names no mode (a device without its user file yet) keeps the stored mode.
		if (licenseFromUser != null) AppMain.controller.deviceHandler.setDeviceLicenseMode(licenseFromUser);
		AppMain.controller.deviceHandler.save();
	}

	/**
	 * Sends a HelpUrlRequest; duration stays 0 when nothing is sent. Success and failure write
	 * different metric records.
	 */
	ResultCode getHelpUrl(String helpName, StringBuilder webHelpUrl, ArrayList<String> notices) {
		ResultCode result = ResultCode.OK;
		long duration = 0;

		MessageType messageType = MessageType.GetHelpURL;
		boolean capturingMetrics = MetricsLoggerHelper.shouldLogCommMetric(messageType);
		boolean capturingErrorMetrics = MetricsLoggerHelper.shouldLogCommErrorMetric();

		Stopwatch timer = new Stopwatch(capturingMetrics);

		if (!hasCredentials()) {
			result = ResultCode.IncompleteMessageNotSent;
		}
		else {
			result = execute(new HelpUrlRequest(this, helpName), webHelpUrl, notices);
			duration = timer.elapsedMillis();
		}

		if (capturingMetrics && result == ResultCode.OK) {
			MetricsLoggerHelper.writeCommMessageMetricsRecordToFile(messageType, null, null, String.valueOf(duration), null);
		}
		else if (capturingErrorMetrics && result != ResultCode.OK) {
			MetricsLoggerHelper.writeCommErrorMetricsRecordToFile(messageType.toString(), webHelpUrl.toString(), RequestCode.GetHelpURL, String.valueOf(duration));
		}

		return result;
	}

	public void setDeviceName(String name) {
		deviceName = name;
	}

	/**
	 * Most request methods refuse to send while this value is empty.
	 */
	public void setUserIdentity(String userId) {
		userIdentity = userId;
	}

	/**
	 * Fills message from the reply; a parse failure is logged and the result stays OK.
	 */
	public ResultCode getNotification(NotificationMessage message) {
		ResultCode result = ResultCode.OK;
		boolean capturingMetrics = false;

		MessageType messageType = MessageType.GetNotification;
		capturingMetrics = MetricsLoggerHelper.shouldLogCommMetric(messageType);

		Stopwatch timer = new Stopwatch(capturingMetrics);
		long binarySize = 0;

		try {
			if (StringUtils.isEmpty(userIdentity) || StringUtils.isEmpty(getEnvironment())) {
				result = ResultCode.IncompleteMessageNotSent;
			}
			else {
				GetNotificationRequest request = new GetNotificationRequest(this, message.getId());
				StringBuilder tmp = new StringBuilder();
				result = execute(request,tmp,null);
				if (result == ResultCode.OK) {
					try {
						message.parseFields(tmp.toString());
					}
					catch (Exception e) {
						ServiceRegistry.logger.logError(1,"Exception building the Notification Message",e);
					}
				}
				binarySize = tmp.length();
			}
		}
		finally {
			if (capturingMetrics) {
				long executionTime = timer.elapsedMillis();
				Log.d(messageType.toString(), "Exec time is " + executionTime + " Binary size is " + binarySize);
				MetricsLoggerHelper.writeCommMessageMetricsRecordToFile(messageType, String.valueOf(binarySize), null, String.valueOf(executionTime), null);
			}
		}

		return result;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * Appends parsed notifications to messages; notices are cleared first, messages are not.
	 */
	public ResultCode getNotificationList(ArrayList<NotificationMessage> messages, ArrayList<String> notices) {
		ResultCode result = ResultCode.OK;
		notices.clear();
		boolean capturingMetrics = false;

		MessageType messageType = MessageType.GetNotificationList;
		capturingMetrics = MetricsLoggerHelper.shouldLogCommMetric(messageType);

		Stopwatch timer = new Stopwatch(capturingMetrics);
		long binarySize = 0;

		try {
			if (StringUtils.isEmpty(userIdentity) || StringUtils.isEmpty(getEnvironment())) {
				result = ResultCode.IncompleteMessageNotSent;
			}
			else {
				EmptyRequest request = new EmptyRequest(RequestCode.GetNotificationList, false, this);
				StringBuilder response = new StringBuilder();
				result = execute(request,response,notices);
				if (result == ResultCode.OK) {
					parseNotifications(response, messages);
				}
				binarySize = response.length();
			}
		}
		finally {
			if (capturingMetrics) {
				long executionTime = timer.elapsedMillis();
				Log.d(messageType.toString(), "Exec time is " + executionTime + " Binary size is " + binarySize);
				MetricsLoggerHelper.writeCommMessageMetricsRecordToFile(messageType, String.valueOf(binarySize), null, String.valueOf(executionTime), null);
			}
		}

		return result;
	}

	public void setOrgUnit(String orgUnit) {
		this.orgUnit = orgUnit;
	}

	/**
	 * Needs a device id and a non-zero message id; an exception leaves the result at
	 * ClientProcessError.
	 */
	public ResultCode getOneTimeToken(int messageId, String deviceId, StringBuilder token, ArrayList<String> notices) {
		ResultCode result = ResultCode.ClientProcessError;
		try {
			if (StringUtils.isEmpty(deviceId) || messageId == 0) {
				result = ResultCode.IncompleteMessageNotSent;
			}
			else {
				result = execute(new OneTimeTokensRequest(this, messageId, deviceId),token,notices);
			}
		}
		catch (Exception e) {
			ServiceRegistry.logger.logError(1,"Exception getting DOMO token from server",e);
		}
		return result;
	}

	/**
	 * Clears notices and labels, then fills labels on OK.
	 */
	public ResultCode getPlatforms(String securityGroupId, StringBox labels, ArrayList<String> notices) {
		ResultCode result = ResultCode.OK;
		notices.clear();
		labels.text = "";
		boolean capturingMetrics = false;

		MessageType messageType = MessageType.GetPlatforms;
		capturingMetrics = MetricsLoggerHelper.shouldLogCommMetric(messageType);

		Stopwatch timer = new Stopwatch(capturingMetrics);

		long binarySize = 0;

		try {
			if (StringUtils.isEmpty(userIdentity) || StringUtils.isEmpty(getEnvironment())) {
				result = ResultCode.IncompleteMessageNotSent;
			}
			else {
				PlatformsRequest request = new PlatformsRequest(this, securityGroupId);
				StringBuilder responseMessage = new StringBuilder();
				result = execute(request,responseMessage,notices);
				if (result == ResultCode.OK) {
					labels.text = responseMessage.toString();
				}

				binarySize = responseMessage.length();
			}
		}
		finally {
			if (capturingMetrics) {
				long executionTime = timer.elapsedMillis();
				Log.d(messageType.toString(), "Exec time is " + executionTime + " Binary size is " + binarySize);
				MetricsLoggerHelper.writeCommMessageMetricsRecordToFile(messageType, String.valueOf(binarySize), null, String.valueOf(executionTime), null);
			}
		}

		return result;
	}

	/**
	 * Incremental form of sendDataUpdate: clientDate and clientTime become the global and local
	 * dates, and secretKey becomes the last request argument.
	 */
	public ResultCode requestDataUpdate(String libraryName, String libraryData, String repositoryName, String itemId, String clientDate, String clientTime, String[] otherInfo, StringBox updateLines, ArrayList<String> notices, String secretKey) {
		ServiceRegistry.applicationLoader.hideProgress();
		ResultCode result = ResultCode.OK;
		updateLines.text = "";
		result = sendDataUpdate(libraryName, libraryData, repositoryName, itemId, clientDate, clientTime, new Date(), otherInfo, updateLines, notices, false, secretKey);
		ServiceRegistry.applicationLoader.stopProgress();
		return result;
	}

	/**
	 * Returns the configured host address, so the credential checks require a host to be set.
	 */
	@Override
	public String getEnvironment() {
		return AppMain.controller.deviceHandler.getHostIp();
	}

	/**
	 * The flag is true only when Protocol.serverVersion is exactly MEPServerVersion7_8.
	 */
	public ResultCode getScriptFile(String scriptFileName, String retFileName, ArrayList<String> notices) {
		StringBuilder response = new StringBuilder();
		return sendWithRetry(new ScriptFileRequest(this, scriptFileName, Protocol.serverVersion == ServerVersion.MEPServerVersion7_8), retFileName, response, null, StorageLocation.LOCAL, notices, 0);
	}

	public ResultCode terminateUser(ArrayList<String> notices) {
		ResultCode result = ResultCode.OK;
		boolean capturingMetrics = false;

		MessageType messageType = MessageType.TerminateUser;
		capturingMetrics = MetricsLoggerHelper.shouldLogCommMetric(messageType);

		Stopwatch timer = new Stopwatch(capturingMetrics);

		try {
			result = execute(new EmptyRequest(RequestCode.TerminateUser, false, this), new StringBuilder(), notices);
		}
		finally {
			if (capturingMetrics) {
				long executionTime = timer.elapsedMillis();
				Log.d(messageType.toString(), "Exec time is " + executionTime);
				MetricsLoggerHelper.writeCommMessageMetricsRecordToFile(messageType, null, null, String.valueOf(executionTime), null);
			}
		}

		return result;
	}

	@Override
	public String getAuthToken() {
		return authToken;
	}

	/**
	 * Returns the login name passed to the last logOnUser call.
	 */
	@Override
	public String getOktaToken() {
		return loginName;
	}

	/**
	 * Sends an UpdateServerTableRequest with the given column values. A success metric records the
	 * time; a failure writes an error metric with the reply text.
	 */
	ResultCode updateTableRows(String database, String table, String whereClause, String updateClause, String recordId, ArrayList<AbstractMap.SimpleEntry<String, String>> columnValues, StringBuilder response, ArrayList<String> notices) {
		ResultCode result = ResultCode.OK;
		long duration = 0;

		MessageType messageType = MessageType.UpdateServerTable;
		boolean capturingMetrics = MetricsLoggerHelper.shouldLogCommMetric(messageType);
		boolean capturingErrorMetrics = MetricsLoggerHelper.shouldLogCommErrorMetric();

		Stopwatch timer = new Stopwatch(capturingMetrics);

		if (!hasCredentials()) {
			result = ResultCode.IncompleteMessageNotSent;
		}
		else {
			UpdateServerTableRequest request = new UpdateServerTableRequest(this, database, table, whereClause, updateClause, recordId);
			request.setColumnValues(columnValues);
			result = execute(request,response,notices);
			duration = timer.elapsedMillis();
		}

		if (capturingMetrics && result == ResultCode.OK) {
			MetricsLoggerHelper.writeCommMessageMetricsRecordToFile(messageType, null, null, String.valueOf(duration), null);
		}
		else if (capturingErrorMetrics && result != ResultCode.OK) {
			MetricsLoggerHelper.writeCommErrorMetricsRecordToFile(messageType.toString(), response.toString(), RequestCode.UpdateServerTable, String.valueOf(duration));
		}

		return result;
	}

	@Override
	public String getLanguage() {
		return language;
	}

	@Override
	public String getUserName() {
		return userIdentity;
	}

	@Override
	public String getDeviceName() {
		return deviceName;
	}

	@Override
	public String getOrgUnit() {
		return orgUnit;
	}

	@Override
	public String getDeviceVersion() {
		return ServiceRegistry.logger.getPlatformId();
	}

	/**
	 * True once the socket has connected, as Socket.isConnected reports.
	 */
	public boolean isConnected() {
		Socket current = socket;
		return (current != null && current.isConnected());
	}

	/**
	 * Sends without the user and host check; a failure leaves response empty.
	 */
	public ResultCode changePassword(String oldPass, String newPass, StringBuilder response, ArrayList<String> notices) {
		ResultCode result = ResultCode.OK;
		response.setLength(0);
		boolean capturingMetrics = false;

		MessageType messageType = MessageType.UserChangePassword;
		capturingMetrics = MetricsLoggerHelper.shouldLogCommMetric(messageType);

		Stopwatch timer = new Stopwatch(capturingMetrics);

		try {
			result = execute(new ChangePasswordRequest(this, oldPass, newPass), response, notices);
			if (result != ResultCode.OK) response.setLength(0);
		}
		finally {
			if (capturingMetrics) {
				long executionTime = timer.elapsedMillis();
				Log.d(messageType.toString(), "Exec time is " + executionTime);
				MetricsLoggerHelper.writeCommMessageMetricsRecordToFile(messageType, null, null, String.valueOf(executionTime), null);
			}

		}

		return result;
	}

	/**
	 * Asks the server for its version. An unrecognized request means MEPServerVersion7_7, any
	 * other failure means MEPServerVersionLatest, and a reply is parsed by prefix. The result goes
	 * both into the static field used for timeouts and acknowledgements and into
	 * Protocol.serverVersion.
	 */
	public ResultCode getServerVersion(ArrayList<String> notices) {
		ResultCode result = ResultCode.OK;
		boolean capturingMetrics = false;

		MessageType messageType = MessageType.ServerVersion;
		capturingMetrics = MetricsLoggerHelper.shouldLogCommMetric(messageType);

		Stopwatch timer = new Stopwatch(capturingMetrics);

		try {
			notices.clear();
			EmptyRequest request = new EmptyRequest(RequestCode.ServerVersion, false, this);
			StringBuilder tmp = new StringBuilder();
			result = execute(request,tmp,notices);
			if (result == ResultCode.UnrecognizedMessage) {
				serverVersion = ServerVersion.MEPServerVersion7_7;
			}
			else if (result != ResultCode.OK) {
				serverVersion = ServerVersion.MEPServerVersionLatest;
			}
			else {
				serverVersion = parseServerVersion(tmp.toString().trim());
			}

			Protocol.serverVersion = serverVersion;
		}
		finally {
			if (capturingMetrics) {
				long executionTime = timer.elapsedMillis();
				Log.d(messageType.toString(), "Exec time is " + executionTime);
				MetricsLoggerHelper.writeCommMessageMetricsRecordToFile(messageType, null, null, String.valueOf(executionTime), null);
			}

		}

		return result;
	}

	/**
	 * The socket is closed after the log-off whatever its result; sendOverSocket also returns at
	 * once on a lost connection for this request.
	 */
	public ResultCode logOff() {
		ResultCode result = ResultCode.OK;
		boolean capturingMetrics = false;

		MessageType messageType = MessageType.LogOffUser;
		capturingMetrics = MetricsLoggerHelper.shouldLogCommMetric(messageType);

		Stopwatch timer = new Stopwatch(capturingMetrics);

		try {
			result = execute(new EmptyRequest(RequestCode.LogOffUser, false, this), new StringBuilder(), new ArrayList<String>());
			disconnect();
		}
		finally {
			if (capturingMetrics) {
				long executionTime = timer.elapsedMillis();
				Log.d(messageType.toString(), "Exec time is " + executionTime);
				MetricsLoggerHelper.writeCommMessageMetricsRecordToFile(messageType, null, null, String.valueOf(executionTime), null);
			}

		}

		return result;
	}

	/**
	 * status becomes true only when the request succeeds and the reply is exactly "1".
	 */
	public ResultCode checkRegistration(String registrationId, String deviceId, BooleanHolder status, ArrayList<String> messages) {
		ResultCode result = ResultCode.OK;
		status.flag = false;
		StringBuilder convertedNumber = new StringBuilder();
		messages.clear();
		if (StringUtils.isEmpty(userIdentity) || StringUtils.isEmpty(getEnvironment())) {
			result = ResultCode.IncompleteMessageNotSent;
		}
		else{
			RegistrationCheckRequest request = new RegistrationCheckRequest(this, registrationId, deviceId);
			result = execute(request,convertedNumber,messages);
			if (result == ResultCode.OK && convertedNumber.toString().equals("1")){
				status.flag = true;
			}
		}

		return result;
	}

	/**
	 * Logs on and extracts the auth token. A one-character reply is an error code that LogOnError
	 * maps to a result code, and token is cleared. A longer reply is AES-decrypted with the static
	 * key and split with the delimiter UserValidator picks for it, and the field starting with
	 * "AUTH:" gives the token. Example: with '|' as delimiter, "u|AUTH:xyz" gives "xyz". token
	 * keeps the encrypted reply text.
	 */
	public ResultCode logOnUser(String appName, String loginName, String password, StringBuilder token, ArrayList<String> notices) {
		ResultCode result = ResultCode.OK;
		this.authToken = "";
		this.loginName = loginName;
		boolean capturingMetrics = false;

		MessageType messageType = MessageType.UserLogOn;
		capturingMetrics = MetricsLoggerHelper.shouldLogCommMetric(messageType);

		Stopwatch timer = new Stopwatch(capturingMetrics);

		try {
			result = execute(new LogOnRequest(this, appName, loginName, password), token, notices);
			if (result == ResultCode.OK) {
				if (token.length() != 1) {
					String AUTH_TOKEN = "AUTH:";
					String key = EncryptionHelper.buildStaticKey();
					String validString = EncryptionHelper.decryptAes(token.toString(), key);

					String[] params = StringUtils.split(validString, UserValidator.delimiterFor(validString));
					// The search runs from the end, so the last "AUTH:" field wins when several
					// are present.
					for (int i = params.length - 1; i >= 0; i--) {
						if (params[i].startsWith(AUTH_TOKEN)) {
							// strip the token marker
							authToken = params[i].substring(AUTH_TOKEN.length());
							break;
						}
					}
				}
				else {
					result = LogOnRequest.LogOnError.fromCode(token.charAt(0)).getResultCode();
					token.setLength(0);
				}
			}
			else {
				token.setLength(0);
			}
		}
		finally {
			if (capturingMetrics) {
				long executionTime = timer.elapsedMillis();
				Log.d(messageType.toString(), "Exec time is " + executionTime + " Binary size is " + 0);
				MetricsLoggerHelper.writeCommMessageMetricsRecordToFile(messageType, null, null, String.valueOf(executionTime), null);
			}

		}

		return result;
	}

	/**
	 * Sends the registration stamped with today's date; the reply is discarded and no notices are
	 * collected.
	 */
	public ResultCode sendNotificationRegistration(String notificationId, String licenseKey,
			String newDeviceID, String notificationURL, String notificationRegistrationToken, String accessToken, String gpsCoordinates, String deviceInfo, String quickCode, String syncDirection) {
		if (StringUtils.isEmpty(userIdentity) || StringUtils.isEmpty(getEnvironment())) {
			return ResultCode.IncompleteMessageNotSent;
		}
		OutputMessage request = new OutputMessage(
				this,
				notificationId,
				licenseKey,
				newDeviceID,
				notificationURL,
				notificationRegistrationToken,
				quickCode,
				accessToken,
				gpsCoordinates,
				DateUtils.today(),
				deviceInfo,
				syncDirection);

		return execute(request, new StringBuilder(), null);
	}

	/**
	 * Public entry to closeSocket; the next socket request reconnects.
	 */
	public void disconnect() {
		closeSocket();
	}

	/**
	 * Full-update form of sendDataUpdate, with no value for the last request argument.
	 */
	public ResultCode requestFullDataUpdate(String libraryName, String libraryData, String repositoryName, String itemId, String clientDate, String clientTime, String[] otherInfo, StringBox updateLines, ArrayList<String> notices) {
		ServiceRegistry.applicationLoader.hideProgress();
		ResultCode result = ResultCode.OK;
		updateLines.text = "";
		result = sendDataUpdate(libraryName, libraryData, repositoryName, itemId, clientDate, clientTime, new Date(), otherInfo, updateLines, notices, true, null);
		ServiceRegistry.applicationLoader.stopProgress();
		return result;
	}

	/**
	 * Sends without the user and host check; a failure leaves response empty.
	 */
	public ResultCode sendParameter(String parameter, StringBuilder response, ArrayList<String> notices) {
		ResultCode result = execute(new ParameterMessage(this, parameter), response, notices);
		if (result != ResultCode.OK) {
			response.setLength(0);
		}
		return result;
	}

	/**
	 * Sends the registration token only when a user and a host are set; the reply is discarded.
	 */
	public ResultCode registerForNotifications(String registrationToken) {
		ResultCode result = ResultCode.OK;

		MessageType messageType = MessageType.NotificationRegistration;
		boolean capturingMetrics = MetricsLoggerHelper.shouldLogCommMetric(messageType);
		Stopwatch timer = new Stopwatch(capturingMetrics);

		try {
			if (StringUtils.isEmpty(userIdentity) || StringUtils.isEmpty(getEnvironment())) {
				ServiceRegistry.logger.logError(1, "IncompleteMsgNotSent", null);
				result = ResultCode.IncompleteMessageNotSent;
			}
			else {
				result = execute(new NotificationRegistrationMessage(this, registrationToken), new StringBuilder(), null);
			}
		}
		finally {
			if (capturingMetrics) {
				long executionTime = timer.elapsedMillis();
				Log.d(messageType.toString(), "Exec time is " + executionTime);
				MetricsLoggerHelper.writeCommMessageMetricsRecordToFile(messageType, null, null, String.valueOf(executionTime), null);
			}
		}

		return result;
	}

	/**
	 * Sends a DatabaseSyncMessage carrying the global configurable values and copies the reply
	 * into syncData on OK; no notices are collected.
	 */
	public ResultCode requestDatabaseSync(String libraryName, String repositoryName, String[] otherInfo, StringBox syncData, ArrayList<String> notices) {
		ResultCode result = ResultCode.OK;

		MessageType messageType = MessageType.RequestDatabaseSync;
		boolean capturingMetrics = MetricsLoggerHelper.shouldLogCommMetric(messageType);
		Stopwatch timer = new Stopwatch(capturingMetrics);

		try {
			if (StringUtils.isEmpty(userIdentity) || StringUtils.isEmpty(getEnvironment())) {
				result = ResultCode.IncompleteMessageNotSent;
			}
			else {
				if (tableCache == null) {
					tableCache = new AppConfigDataSource();
				}
				DatabaseSyncMessage request = new DatabaseSyncMessage(this, libraryName, repositoryName, otherInfo, tableCache.getGlobalConfigurableValues());
				StringBuilder response = new StringBuilder();
				result = execute(request, response, null);
				if (result == ResultCode.OK) {
					syncData.text = response.toString();
				}
			}
		}
		finally {
			if (capturingMetrics) {
				long executionTime = timer.elapsedMillis();
				Log.d(messageType.toString(), "Exec time is " + executionTime + " Binary size is " + 0);
				MetricsLoggerHelper.writeCommMessageMetricsRecordToFile(messageType, null, null, String.valueOf(executionTime), null);
			}
		}

		return result;
	}

	/**
	 * Sends a TableUpdateRequest marked as needing a wait and receives the reply through
	 * requestUpdateLines. A reply that was read is parsed into updateLines. Transfer failures map
	 * to CommTimeOut, CannotConnect or SocketError, and any other status keeps ClientProcessError.
	 * An empty database or table, or a missing user or host, gives IncompleteMessageNotSent.
	 */
	public ResultCode requestTableUpdate(String libraryName, String libraryData, String database, String table, boolean fullUpdate, String[] otherInfo, StringBox updateLines, ArrayList<String> notices) {
		ResultCode result = ResultCode.ClientProcessError;
		updateLines.text = "";

		MessageType messageType = MessageType.RequestTableUpdate;
		boolean capturingMetrics = MetricsLoggerHelper.shouldLogCommMetric(messageType);
		Stopwatch timer = new Stopwatch(capturingMetrics);
		long binarySize = 0;

		try {
			if (StringUtils.isEmpty(database) || StringUtils.isEmpty(table)) {
				result = ResultCode.IncompleteMessageNotSent;
			}
			else if (StringUtils.isEmpty(userIdentity) || StringUtils.isEmpty(getEnvironment())) {
				result = ResultCode.IncompleteMessageNotSent;
			}
			else {
				if (tableCache == null) {
					tableCache = new AppConfigDataSource();
				}
				Message2 request = new TableUpdateRequest(this, libraryName, libraryData, database, table, fullUpdate, otherInfo, tableCache.getGlobalConfigurableValues());
				request.setWaitRequired(true);
				StringBuilder response = new StringBuilder();
				TransferStatus status = requestUpdateLines(request, response);
				if (status == TransferStatus.BytesRead) {
					StringBuilder reply = new StringBuilder();
					result = parseReply(response.toString(), request, reply, null);
					if (result == ResultCode.OK) {
						updateLines.text = reply.toString();
					}
				}
				else if (status == TransferStatus.TimeOut) {
					result = ResultCode.CommTimeOut;
				}
				else if (status == TransferStatus.NoConnection) {
					result = ResultCode.CannotConnect;
				}
				else if (status == TransferStatus.ReadError || status == TransferStatus.WriteError) {
					result = ResultCode.SocketError;
				}
				binarySize = response.length();
			}
		}
		finally {
			if (capturingMetrics) {
				long executionTime = timer.elapsedMillis();
				Log.d(messageType.toString(), "Exec time is " + executionTime + " Binary size is " + binarySize);
				MetricsLoggerHelper.writeCommMessageMetricsRecordToFile(messageType, String.valueOf(binarySize), null, String.valueOf(executionTime), null);
			}
		}

		return result;
	}

	/**
	 * Delegates to fetchFullUpdate.
	 */
	public ResultCode requestFullUpdate(String libraryName, String retFileName, String repositoryName, String[] otherInfo, StringBox updateLines, ArrayList<String> notices) {
		return fetchFullUpdate(libraryName, retFileName, repositoryName, otherInfo, updateLines, notices);
	}

	// keeps a received file in memory
	private static class MemoryStreamStore implements StreamStore {
		/**
		 * Holds one file at a time: the name last opened for output and its stream. A new
		 * openOutput replaces both, so after decryption or decompression only the newest copy
		 * remains.
		 */
		private String name = null;
		private CapturingOutputStream buffer = null;

		@Override
		public OutputStream openOutput(String fileName) {
			name = fileName;
			return buffer = new CapturingOutputStream();
		}

		/**
		 * Returns the captured bytes only for the current name, compared ignoring case, and an
		 * empty stream for any other name.
		 */
		@Override
		public InputStream openInput(String fileName) {
			String current = name;
			return current != null && buffer != null && current.equalsIgnoreCase(fileName) ? new ByteArrayInputStream(buffer.bytes)
					: new ByteArrayInputStream(new byte[0]);
		}

		/**
		 * Forgets the file only when the name matches, so deleting the old name after a new output
		 * was opened keeps the new one.
		 */
		@Override
		public void delete(String fileName) {
			String current = name;
			if (current != null && current.equalsIgnoreCase(fileName)) {
				name = null;
				buffer = null;
			}
		}
	}

	/**
	 * Stores received files on disk, addressed by full path.
	 */
	private static class DiskStreamStore implements StreamStore {
		/**
		 * Missing parent folders are created before the file is opened.
		 */
		@Override
		public OutputStream openOutput(String fileName) throws IOException {
			File file = new File(fileName);
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			return new FileOutputStream(fileName);
		}

		@Override
		public InputStream openInput(String fileName) throws IOException {
			return new FileInputStream(fileName);
		}

		@Override
		public void delete(String fileName) {
			new File(fileName).delete();
		}
	}

	/**
	 * Lets receiveBinary, decryptFile and decompressFile work the same way on disk or in memory.
	 */
	private interface StreamStore {
		OutputStream openOutput(String fileName) throws IOException;

		InputStream openInput(String fileName) throws IOException;

		void delete(String fileName);
	}

	// keeps the written bytes once the stream is closed
	private static class CapturingOutputStream extends ByteArrayOutputStream {
		/**
		 * Null until close; MemoryStreamStore reads it through openInput, and
		 * getUpdateLinesFromMemory reads it directly.
		 */
		private byte[] bytes;

		@Override
		public void close() throws IOException {
			bytes = super.toByteArray();
			super.close();
		}
	}

	/**
	 * Measures elapsed wall-clock time against a limit in milliseconds. A startTime of 0 means the
	 * timer has not started, and such a timer does not expire.
	 */
	private static class TimeoutTimer {
		private long timeoutMillis;
		private long startTime;

		/**
		 * Example: 30 seconds gives 30000 ms; a negative product is replaced by Integer.MAX_VALUE
		 * milliseconds.
		 */
		public TimeoutTimer(int seconds, boolean startNow) {
			if ((timeoutMillis = seconds * 1000) < 0L) {
				timeoutMillis = 2147483647L;
			}
			startTime = 0L;
			if (startNow) {
				start();
			}
		}

		/**
		 * Expired only after strictly more than the limit has passed since the last start or
		 * restart.
		 */
		public boolean isExpired() {
			return startTime > 0L && new Date().getTime() - startTime > timeoutMillis;
		}

		public void restart() {
			startTime = new Date().getTime();
		}

		/**
		 * Changes the limit without restarting the clock; callers restart it themselves.
		 */
		public void setTimeoutSeconds(int seconds) {
			if ((timeoutMillis = seconds * 1000) < 0L) {
				timeoutMillis = 2147483647L;
			}
		}

		public void start() {
			restart();
		}
	}
}
