/*
 * Downloads a bitmap from a URL key over HTTP or HTTPS. It asks for gzip and unwraps the response
 * when the server reports that encoding. The download runs as an AsyncTask on the shared thread
 * pool, but load waits for its result, so the calling thread blocks until a bitmap or null
 * arrives. The setters tune decoding: sampleSize shrinks the image, and lowMemory turns off
 * purgeable decoding and makes the resolver cache the results.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import app.image.ImageResolver.ImageSource;

import util.ServiceRegistry;

public class WebBitmapSource implements ImageSource<Bitmap>
{
	/**
	 * Also returned by isLocal, so web bitmaps enter the memory cache only while this is set.
	 */
	boolean lowMemory = false;
	/**
	 * Passed as inSampleSize, so 4 decodes the image at a quarter of each dimension.
	 */
	int sampleSize = 1;

	private HttpURLConnection openConnection(URL url) throws IOException
	{
		if(url == null) {
			return null;
		}
		if(url.getProtocol().equalsIgnoreCase("HTTPS")) {
			HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) url.openConnection();
			return httpsUrlConnection;
		} else {
			HttpURLConnection httpsUrlConnection = (HttpURLConnection) url.openConnection();
			return httpsUrlConnection;
		}
	}

	private URL toUrl(String src)
	{
		try {
			return new URL(src);
		} catch (MalformedURLException e) {
			// Keys that are not valid URLs, such as bare file names, become null, and load then
			// returns null without starting a task.
			return null;
		}
	}

	@Override
	public boolean isLocal()
	{
		return lowMemory;
	}

	@Override
	public Bitmap load(String src)
	{
		final URL url = toUrl(src);
		if(url == null)
			return null;

		AsyncTask<Void, Void, Bitmap> imageLoader = new AsyncTask<Void, Void, Bitmap>()
		{
			@Override
			protected Bitmap doInBackground(Void... params) {

				InputStream in = null;
				HttpURLConnection conn = null;
				try {
					conn = openConnection(url);
					if (conn == null)
						return null;
					conn.setRequestProperty("Accept-Encoding", "gzip");
					conn.connect();
					in = conn.getInputStream();
					// The stream is wrapped only when the response's Content-Encoding is gzip;
					// otherwise the raw bytes are decoded directly.
					if ("gzip".equalsIgnoreCase(conn.getContentEncoding()))
						in = new GZIPInputStream(in);
					return BitmapFactory.decodeStream(in, null, createDecodeOptions() );
				} catch (IOException e) {
					ServiceRegistry.logger.logError(1, "Obtaining image", e);
					return null;
				}
				finally
				{
					// The stream is closed and the connection dropped on every path, including
					// failed decodes.
					if(in != null)
					{
						try {
							in.close();
						} catch (IOException e2) {}
					}
					if(conn != null)
						conn.disconnect();
				}
			}
		};

		imageLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		try {
			// get waits for doInBackground to finish; an interruption or a failure in the task is
			// logged and yields null.
			return imageLoader.get();
		} catch (Exception e) {
			ServiceRegistry.logger.logError(1, "Error in WebResolver " + e, null);
			return null;
		}

	}

	BitmapFactory.Options createDecodeOptions()
	{
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = sampleSize;
		opts.inPurgeable = !lowMemory;
		opts.inInputShareable = true;
		return opts;
	}

	public WebBitmapSource setLowMemory(boolean lowMemory)
	{
		this.lowMemory = lowMemory;
		return this;
	}

	public WebBitmapSource setSampleSize(int sampleSize)
	{
		// Values below 1, such as 0 or -3, become 1.
		this.sampleSize = Math.max(1, sampleSize);
		return this;
	}
}
