/*
 * Runs one request for a RequestCode through a Communicator and reports the outcome as a
 * TransferStatus. execute maps the code to a TextSource class with responseClassFor, sends through
 * sendRequest, appends the reply to the caller's StringBuilder, and turns each exception type into
 * a status. When comm-error metrics are enabled, a stopwatch created at the top of execute times
 * the call. Failures are then written as metrics records: either as communication errors tagged
 * with a type, or as server errors keyed by the command's category name.
 */
package app.comm;

import android.util.Log;

import com.brinetia.mobileclient.shared.metrics.MetricsLoggerHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.SocketTimeoutException;

import app.license.MessageType;
import app.license.RequestCode;
import app.stream.BlankTextSource;
import app.stream.EmptyTextSource;
import app.stream.NoopTextSource;
import app.stream.NullTextSource;
import app.stream.PlaceholderTextSource;
import app.stream.StreamTextSource;
import app.stream.TextSource;
import app.sync.TransferStatus;

import util.ByteArrayHolder;
import util.ServiceRegistry;
import util.Stopwatch;

import app.cache.StorageLocation;

import app.drawing.Preconditions;

/**
 * Sends Requests to the server & returns the output using Communicator.
 * 
 * 
 */
public class Messenger {
	/**
	 * Set once by the constructor, which rejects null.
	 */
	Communicator communicator = null;

	public Messenger(Communicator communicator) {
		Preconditions.checkNotNull(communicator);
		this.communicator = communicator;
	}

	/**
	 * Turns the code's enum name into its MessageType category name, used to key server-error
	 * metrics records.
	 */
	static String commandName(RequestCode cd) {
		String cmd = cd.toString();
		return MessageType.categoryOf(cmd).toString();
	}

	private <T extends TextSource> String sendRequest(Class<T> codec, String information, String ssid)
			throws IOException, IllegalAccessException, InstantiationException, InvocationTargetException {
		String response = null;
		try {
			// never taken; keeps the NoSuchMethodException handler below legal
			if (false) {
				throw (NoSuchMethodException) null;
			}
			// Goes through Communicator.dispatch, so the reply class must declare one of the two
			// constructor signatures it looks for.
			response = this.communicator.sendNamedWithArg(codec, information, ssid);
		} catch (NoSuchMethodException e) {
			ServiceRegistry.logger.logError(
					1,
					"NoSuchMethodException messenger cannot construct a " + codec + ". Make sure " + codec
							+ "has an appropriate constructor signature", null);
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Most request kinds are read with StreamTextSource, and a few get their own source class.
	 * Codes not listed return null, which makes the later getDeclaredConstructor call throw
	 * NullPointerException; execute handles that as a generic Exception and returns DataError.
	 */
	public static Class<? extends TextSource> responseClassFor(RequestCode r) {
		switch (r) {
		case PingUTC:
		case Download:
		case UserLogOn:
		case UserChangePassword:
		case GetUserFile:
		case GetUserFileDateTime:
		case GetDeviceFile:
		case GetDeviceFileDateTime:
		case GetRolesFile:
		case GetRolesFileDateTime:
		case GetLangMainFile:
		case GetLangMainFileDateTime:
		case GetLangUserFile:
		case GetLangUserFileDateTime:
		case TerminateUser:
		case ElectronicSignature:
		case LogOffUser:
		case Output:
		case GetAppList:
		case GetScriptListOld:
		case RequestDatabaseSync:
		case GetEnvironmentList:
		case SignatureCapture:
		case SendEmail:
		case GetAssetListForApp:
		case GetAssetListForScriptOld:
		case GetSecurityProfile:
		case GetSecurityProfileDateTime:
		case GetPlatforms:
		case TableColumns:
		case GetOrgUnitFile:
		case GetOrgUnitFileDateTime:
		case SendFileToServer:
		case LogPaymentTransaction:
		case LogLocationData:
		case GetSpecifiedFileDateTime:
		case GetConfigFileDateTime:
		case GetConfigFile:
		case SendNotification:
		case MarkNotification:
		case FunctionCall:
		case GetNotificationList:
		case GetNotification:
		case NotificationRegistration:
			return StreamTextSource.class;
		case RequestFullUpdate:
			return NoopTextSource.class;
		case GetAppFile:
		case GetScriptFileOld:
			return EmptyTextSource.class;
		case GetAssetForApp:
		case GetAssetForScriptOld:
			return NullTextSource.class;
		case GetSpecifiedFile:
			return PlaceholderTextSource.class;
		case RequestTableUpdate:
			return BlankTextSource.class;
		default:
			return null;
		}
	}

	/**
	 * Writes a communication-error metrics record with the caller's error type and the elapsed
	 * milliseconds; does nothing when tracking is off.
	 */
	private void logCommError(boolean trackingCommMetrics, Stopwatch stopwatch, String errorType, RequestCode cd, String errorMsg) {
		if (trackingCommMetrics) {
			long elapsedTime = stopwatch.elapsedMillis();
			Log.d("CommError", "Exec time is " + elapsedTime + " Comm Error: " + errorMsg);
			MetricsLoggerHelper.writeCommErrorMetricsRecordToFile(errorType, errorMsg, cd, String.valueOf(elapsedTime));
		}
	}

	/**
	 * Same timing as logCommError, but writes a server-error record tagged with the command's
	 * category name.
	 */
	private void logCommFailure(boolean trackingCommMetrics, Stopwatch stopwatch, RequestCode cd, String errorMsg) {
		if (trackingCommMetrics) {
			long elapsedTime = stopwatch.elapsedMillis();
			Log.d("CommError", "Exec time is " + elapsedTime + " Comm Error: " + errorMsg);
			String commName = commandName(cd);
			MetricsLoggerHelper.writeServerErrorMetricsRecordToFile(commName, errorMsg, cd, String.valueOf(elapsedTime));
		}
	}

	/**
	 *  Pass in the String, case and information, and receive output by putting a StringBuilder reference into "output".
	 */
	public TransferStatus execute(String ssid, RequestCode cd, boolean isDownload, String information, StringBuilder output,
			ByteArrayHolder toFile, StorageLocation location) {
		// Starts as NoConnection; only a normal return from sendRequest sets BytesRead.
		TransferStatus status = TransferStatus.NoConnection;
		/* Communication Error Metrics */
		boolean trackingCommErrorMetrics = MetricsLoggerHelper.shouldLogCommErrorMetric();
		Stopwatch stopwatch = new Stopwatch(trackingCommErrorMetrics);
		/* End Metrics */

		Class<? extends TextSource> requestCodec = responseClassFor(cd);
		try {
			String response = sendRequest(requestCodec, ssid, information);
			output.append(response);
			status = TransferStatus.BytesRead;
		} catch (SocketTimeoutException e) {
			ServiceRegistry.logger.logError(1, "Socket Exception", e);
			status = TransferStatus.NoConnection;
			logCommError(trackingCommErrorMetrics, stopwatch, "SocketError", cd, e.toString());
			return status;
		} catch (UnsupportedEncodingException e) {
			ServiceRegistry.logger.logError(1, "UnsupportedEncodingException", e);
			status = TransferStatus.DataError;
			logCommError(trackingCommErrorMetrics, stopwatch, "SocketError", cd, e.toString());
			return status;
		} catch (InstantiationException e) {
			ServiceRegistry.logger.logError(1, "InstantiationException", e);
			status = TransferStatus.DataError;
			logCommFailure(trackingCommErrorMetrics, stopwatch, cd, e.toString());
		} catch (IllegalAccessException e) {
			ServiceRegistry.logger.logError(1, "IllegalAccessException", e);
			status = TransferStatus.DataError;
			logCommFailure(trackingCommErrorMetrics, stopwatch, cd, e.toString());
		} catch (InvocationTargetException e) {
			ServiceRegistry.logger.logError(1, "InvocationTargetException", e);
			// Reached when the reply class's constructor throws.
			status = TransferStatus.ResponseErrorRead;
			logCommFailure(trackingCommErrorMetrics, stopwatch, cd, e.toString());
			return status;
		} catch (IOException e) {
			ServiceRegistry.logger.logError(1, "IOException", e);
			status = TransferStatus.ReadError;
			logCommFailure(trackingCommErrorMetrics, stopwatch, cd, e.toString());
			return status;
		} catch (Exception e) {
			ServiceRegistry.logger.logError(1, "Exception", e);
			status = TransferStatus.DataError;
			logCommFailure(trackingCommErrorMetrics, stopwatch, cd, e.toString());
		}

		// Any path that reaches here without BytesRead ends as DataError. For example, an
		// IllegalAccessException sets DataError, logs once above and logs again here.
		if (status != TransferStatus.BytesRead) {
			logCommFailure(trackingCommErrorMetrics, stopwatch, cd, "Data Error");
			status = TransferStatus.DataError;
		}

		return status;
	}
}
