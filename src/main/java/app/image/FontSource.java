/*
 * Loads typefaces for the resolver. The key is first mapped to a file path through CursorWrapper.
 * With no path, TextStyleUtils is asked for the typeface by the key itself; otherwise the typeface
 * is built from that file.
 */
package app.image;

import android.graphics.Typeface;

import com.brinetia.mobileclient.ui.view.TextStyleUtils;

import util.StringUtils;

import storage.CursorWrapper;

public class FontSource extends PathBitmapSource<Typeface>
{
	public FontSource()
	{
		super("");
	}

	public FontSource(String path)
	{
		super(path);
	}


	@Override
	public boolean isLocal()
	{
		return true;
	}

	@Override
	public Typeface load(String src)
	{
		String truePath = CursorWrapper.getFilePath(src);
		if(StringUtils.isEmpty(truePath)) {
			return TextStyleUtils.getTypeface(src);
		} else {
			return Typeface.createFromFile(truePath);
		}
	}
}
