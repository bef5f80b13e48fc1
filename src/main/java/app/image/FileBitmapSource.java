/*
 * Decodes one fixed file and ignores the key passed to load, so every key yields a bitmap from the
 * same file.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import util.StringUtils;

public class FileBitmapSource extends PathBitmapSource<Bitmap>
{
	public FileBitmapSource(String path)
	{
		super(path);
	}

	@Override
	public Bitmap load(String src)
	{
		if (StringUtils.isEmpty(path))
			return null;
		else
		{
			File file = new File(path);
			// Returns null when the path does not exist or names a directory.
			return file.exists() && !file.isDirectory() ? BitmapFactory.decodeFile(path) : null;
		}
	}
}
