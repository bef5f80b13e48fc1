/*
 * Extracts every entry of a zip file into a directory on a new background thread and reports the
 * outcome through the handler. On success it sends message what 0 carrying the zip file; on any
 * exception it sends what 1. Entries extracted before a failure stay on disk. start() stores its
 * inputs in fields that run() reads, so one instance must not be started again while a run is in
 * progress.
 */
package app.util2;

import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class UnzipTask implements Runnable {
	private File zipFile = null;
	private String destDir = null;
	private final Handler handler;

	public UnzipTask(Handler handler) {
		super();
		this.handler = handler;
	}

	/**
	 * Create this directory
	 * 
	 * @param dir
	 */
	private void ensureDir(final File dir) {
		if (dir.exists())
			return;
		Logger.verbose("UnZip", "Creating dir " + dir.getName());
		// This RuntimeException, like any other, is caught in run() and reported as what 1.
		if (!dir.mkdirs())
			throw new RuntimeException("Can not create dir " + dir);
	}

	/**
	 * Un-zip a single Zip Entry
	 * 
	 * @param zipfile
	 * @param entry
	 * @param destDir
	 * @throws java.io.IOException
	 * @throws java.io.FileNotFoundException
	 */
	private void extractEntry(final ZipFile zipfile, final ZipEntry entry,
			final String destDir) throws IOException {
		final File file = new File(destDir, entry.getName());
		// Reject entries that resolve outside the destination directory
		final String canonical = file.getCanonicalPath();
		// destDir is compared as given, so it must already be canonical. Example: with destDir
		// /data/x, entry ../y resolves to /data/y and is rejected; the separator suffix also stops
		// /data/xy from passing as a prefix match.
		if (!canonical.equals(destDir) && !canonical.startsWith(
				destDir.endsWith(File.separator) ? destDir : destDir + File.separator))
			throw new SecurityException(
					"Trying to access unsecure directoy");

		if (entry.isDirectory()) {
			ensureDir(file);
			return;
		}
		/* Make sure the parent directory exists */
		if (!file.getParentFile().exists())
			ensureDir(file.getParentFile());

		Logger.verbose("UnZip", "Extracting: " + entry);
		final BufferedInputStream bis = new BufferedInputStream(
				zipfile.getInputStream(entry));
		final BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));

		// A copy failure is logged and ends the run with what 1.
		try {
			// A false result from copyStream becomes an IOException, which the catch below handles
			// like any other: logged, then rethrown wrapped.
			if (!FileUtils.copyStream(bis, bos))
				throw new IOException("Error copying " + entry.getName());
		} catch (final Exception ex) {
			Logger.errorWithThrowable("UnZip", ex, "Error copying " + destDir);
			throw new IOException(ex);
		}
	}

	public void start(File zipFile, String destDir) {
		this.zipFile = zipFile;
		this.destDir = destDir;
		Thread bg = new Thread(this);
		bg.start();
	}

	@Override
	public void run() {
		ZipFile zip = null;
		try {
			zip = new ZipFile(zipFile);
			final Enumeration<? extends ZipEntry> list = zip.entries();
			while (list.hasMoreElements())
				extractEntry(zip, list.nextElement(), destDir);
			handler.sendMessage(Message.obtain(handler, 0, zipFile));
		} catch (final Exception ex) {
			Logger.errorWithThrowable("UnZip", ex, "Error while extracting file "
					+ zipFile);
			Message message = new Message();
			message.what = 1;
			handler.sendMessage(message);
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (final IOException ignored) {
				}
			}
		}
	}

}
