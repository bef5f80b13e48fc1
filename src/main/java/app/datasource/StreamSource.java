package app.datasource;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import app.core.ApplicationContext;
import app.wire.WireFragment;
import app.util2.AssetResolver;
import com.obsavio.android.container.RootView;

public class StreamSource {
	
	
	private String path;
	private final RootView container;
	private final Uri uri;
	private boolean contentUri = false;
	
	/**
	 * file: URIs keep only their path, content: URIs are read through the content resolver, and
	 * anything else is used as given.
	 */
	public StreamSource(String name, RootView container) {
		uri = Uri.parse(name);
		if("file".equalsIgnoreCase(uri.getScheme())) {
			path = uri.getPath();
		}else if("content".equalsIgnoreCase(uri.getScheme())){
			this.contentUri = true;
		}else{
			path = name;
		}
		//Resolve any assets.
		String localPath = new AssetResolver().resolve(name, container);
		// A resolved asset path replaces path in every case, but contentUri stays set, so content
		// URIs still open through the resolver.
		if(localPath != null) {
			this.path = localPath;
		}
		this.container = container;
	}
	
	/**
	 * Returns an input stream to this data source.
	 * @return an input stream which may or may not be able to be re-opened.
	 * @throws FileNotFoundException
	 */
	public InputStream openStream() throws FileNotFoundException {
		InputStream stream;
		if(this.contentUri){
			stream = WireFragment.getCurrentActivity().getContentResolver().openInputStream(uri);
			return stream;
		}else {
			try {
				stream = new FileInputStream(path);
			} catch (FileNotFoundException e) {
				//Try it as an asset.
				try {
					// If no file exists at path, the same path is tried in the app assets. A
					// failure there surfaces as a plain FileNotFoundException without the cause.
					stream = ApplicationContext.getContext().getAssets().open(path);
				} catch (IOException e1) {
					throw new FileNotFoundException();
				}
			}
		}
		return stream;
	}

	/**
	 * Returns the length of the stream.
	 * @return the length, in bytes, of the stream's content.
	 */
	public long getLength() {
		if(this.contentUri){
			// The size comes from the media store SIZE column, and 0 is returned when the query
			// gives no row.
			Cursor cursor = MediaStore.Images.Media.query(WireFragment.getCurrentActivity().getContentResolver(), uri, new String[] { MediaStore.Images.ImageColumns.SIZE });
			if(cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				long retVal = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE));
				cursor.close();
				return retVal;
			}else{
				if(cursor != null) {
					cursor.close();
				}
				return 0;
			}
		}else{
			// File.length returns 0 for a missing file, so a path that only exists as an asset
			// reports 0.
			File f = new File(path);
			return f.length();
		}
	}
	
	
	/**
	 * Returns the path of this stream source.
	 * @return the resolved content path.
	 */
	public String getPath() {
		return path;
	}
	
}
