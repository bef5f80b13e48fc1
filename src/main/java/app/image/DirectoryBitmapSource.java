/*
 * Decodes a bitmap from the file named by the directory prefix joined to the key, returning null
 * when either string is empty or the file does not exist.
 */
package app.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import util.StringUtils;

public class DirectoryBitmapSource extends PathBitmapSource<Bitmap>
{
	public DirectoryBitmapSource(String path)
	{
		super(path);
	}

	@Override
	public Bitmap load(String src)
	{
		if (StringUtils.isEmpty(path) || StringUtils.isEmpty(src))
			return null;
		else
		{
			// No separator is inserted, so the path must end with one: "/img/" plus "a.png" gives
			// "/img/a.png".
			File file = new File(path + src);
			return file.exists() ? BitmapFactory.decodeFile(path + src) : null;
		}
	}
}
