/*
 * Posts a metrics payload over HTTP or HTTPS to the configured host's HttpTC endpoint and returns
 * the server's status code. buildUrl assembles the address from the device handler's settings.
 * reportMetrics sets the timeouts, sends the body as form-encoded UTF-8, decodes and traces any
 * reply body, and then shuts the client down whether or not the request succeeded.
 */
package app.comm;

import com.brinetia.mobileclient.appmain.AppMain;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import util.ServiceRegistry;

import app.cache.ConfigStore;
import app.cache.SessionTracer;

public class PlatformMetricsReporter {

	private String buildUrl() {
		String ip = AppMain.controller.deviceHandler.getHostIp();
		int port = AppMain.controller.deviceHandler.getHostHttpPort();

		StringBuffer txResponse = new StringBuffer();
		if (AppMain.controller.deviceHandler.isHttps())
			txResponse.append("https://");
		else
			txResponse.append("http://");

		txResponse.append(ip);
		txResponse.append(":");
		txResponse.append(port);
		txResponse.append("/HttpTC");
		return txResponse.toString();
	}

	public int reportMetrics(String data) {

		// Stays -1 when an exception occurs before a status line is read.
		int statusCode = -1;
		// Connect timeout in ms. The read timeout below comes from the configured seconds (20 s
		// gives 20000 ms), or is 30000 ms when no config exists.
		int timeoutConnection = 500;
		int socketTimeout;
		String url = buildUrl();
		String codepage = "UTF-8";

		ConfigStore cs = AppMain.controller.deviceHandler;
		if (cs != null) {
			socketTimeout = cs.getCommTimeOut() * 1000;// milliseconds
		} else {
			socketTimeout = 30000;// milliseconds
		}

		AppMain.controller.logger.traceFormatted(SessionTracer.TraceCategory.Comm, "Reporting Platform Metrics data to %s", url);
		// Also writes the full payload to the service logger at level 2.
		ServiceRegistry.logger.logError(2, data, null);

		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);

		AbstractHttpClient client = new DefaultHttpClient();
		client.setParams(httpParams);
		HttpPost postRequest = new HttpPost(url);

		try {
			StringEntity input = new StringEntity(data, codepage);
			postRequest.addHeader("content-type", "application/x-www-form-urlencoded");
			postRequest.setEntity(input);
			HttpResponse response = client.execute(postRequest);

			statusCode = response.getStatusLine().getStatusCode();

			AppMain.controller.logger.traceFormatted(SessionTracer.TraceCategory.Comm, "Platform Metrics data reported. Server returned %d", statusCode);

			String responseStr = new String();
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				byte byteResp[] = EntityUtils.toByteArray(entity);
				int offset = 0;
				// A leading FF FE byte-order mark selects little-endian UTF-16 and is skipped; FE
				// FF selects UTF-16 and is skipped too; otherwise the body is read as UTF-8. For
				// example, FF FE 41 00 decodes to A.
				if (byteResp.length >= 2 && byteResp[0] == (byte) 0xff && byteResp[1] == (byte) 0xfe) {
					codepage = "UTF-16LE";
					offset = 2;
				} else if (byteResp.length >= 2 && byteResp[0] == (byte) 0xfe && byteResp[1] == (byte) 0xff) {
					codepage = "UTF-16";
					offset = 2;
				}
				responseStr = new String(byteResp, offset, byteResp.length - offset, codepage);
			}

			if (responseStr.length() > 0) {
				AppMain.controller.logger.traceFormatted(SessionTracer.TraceCategory.Comm, "Platform Metrics report response from server: %s", responseStr);
			}

		} catch (Exception e) {
			// Any failure, including a timeout, is only traced. statusCode stays -1 if the request
			// failed, or keeps the real code if only reading the reply failed.
			AppMain.controller.logger.traceFormatted(SessionTracer.TraceCategory.Comm, "Exception reporting Platform Metrics data: %s",
					e.getMessage());
			e.printStackTrace();
		} finally {
			// This is to delete any connection to the web server that go beyond
			// the keep alive timeout
			client.getConnectionManager().closeExpiredConnections();
			// Shutting down the connection manager ends this client, which is built fresh on each
			// call.
			client.getConnectionManager().shutdown();
		}
		return statusCode;
	}
}
