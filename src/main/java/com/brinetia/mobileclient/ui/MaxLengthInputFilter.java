/*
 * Input filter that trims incoming text so the edited result stays within maxLength characters.
 */
package com.brinetia.mobileclient.ui;

import android.text.InputFilter;
import android.text.Spanned;

public class MaxLengthInputFilter implements InputFilter {
	private int maxLength;
	
	public MaxLengthInputFilter(int maxLength)
	{
		this.maxLength = maxLength;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		// keep is the room left once the replaced range is removed: with max 10, 8 present and 2
		// replaced, keep is 4, so 5 typed characters are cut to 4. Returning null accepts the
		// input unchanged.
		int keep = maxLength - (dest.length() - (dend - dstart));
		 
        if (keep <= 0) {
            return "";
        } else if (keep >= end - start) {
            return null; // keep original
        } else {
            return source.subSequence(start, start + keep); 
        }
	}
}
