/*
 * Converts between a bit-flag text style and Android spans: bit 1 bold and bit 2 italic match
 * Typeface.BOLD and Typeface.ITALIC, and bit 4 means underline. createStyledString and
 * applyStyleToView turn flags into spans over the whole text, getStyleFlags reads them back from a
 * Spanned, and hasStyle and its wrappers test bits of that result. getTypeface maps a family name
 * to a built-in Typeface.
 */
package com.brinetia.mobileclient.ui.view;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import java.util.Locale;

public final class TextStyleUtils {
    public static Spannable createStyledString(String str, int styleFlags) {
        SpannableString retval = new SpannableString(str);

        // Bold and italic together become one BOLD_ITALIC span, not two. Every span covers the
        // whole string and is inclusive at both ends, so text typed at either end takes the same
        // style.
        if ((styleFlags & Typeface.BOLD) == Typeface.BOLD) {
            if ((styleFlags & Typeface.ITALIC) == Typeface.ITALIC) {
                retval.setSpan(new StyleSpan(Typeface.BOLD_ITALIC),0,retval.length(),Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            } else {
                retval.setSpan(new StyleSpan(Typeface.BOLD),0,retval.length(),Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
        } else if ((styleFlags & Typeface.ITALIC) == Typeface.ITALIC) {
            retval.setSpan(new StyleSpan(Typeface.ITALIC),0,retval.length(),Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        if ((styleFlags & 4) == 4) {
            retval.setSpan(new UnderlineSpan(),0,retval.length(),Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return retval;
    }

    public static boolean hasStyle(CharSequence text, int styleFlags) {
        // Every requested bit must be set, so hasStyle(text, 3) is true only for bold italic text.
        return (TextStyleUtils.getStyleFlags(text) & styleFlags) == styleFlags;
    }
    public static boolean isBold(CharSequence text) {
        return TextStyleUtils.hasStyle(text,Typeface.BOLD);
    }
    public static boolean isItalic(CharSequence text) {
        return TextStyleUtils.hasStyle(text,Typeface.ITALIC);
    }
    public static boolean isUnderlined(CharSequence text) {
        return TextStyleUtils.hasStyle(text,4);
    }
    public static int buildStyleFlags(boolean isBold,boolean isItalic,boolean isUnderline) {
        // Bold and underline without italic give 1 | 4 = 5.
        return (isBold ? 1 : 0) |
            (isItalic ? 2 : 0) |
            (isUnderline ? 4 : 0);
    }

    public static int getStyleFlags(CharSequence text) {
        try {
            if (text instanceof Spanned) {
                Spanned txtSpanned = (Spanned)text;
                StyleSpan [] spans = txtSpanned.getSpans(0,txtSpanned.length(), StyleSpan.class);
                UnderlineSpan [] uSpans = txtSpanned.getSpans(0,txtSpanned.length(),UnderlineSpan.class);

                int style = 0;
                // Only the first StyleSpan counts, so text carrying separate bold and italic spans
                // reports just one of them; any underline span adds 4. Text that is not Spanned,
                // or whose lookup throws, yields 0.
                if (spans.length > 0) {
                    style = spans[0].getStyle();
                }
                if (uSpans.length > 0) {
                   style = style | 4;
                }

                return style;
            }
        }
        catch (Exception ex) {
       }
        return 0;
    }

    public static Typeface getTypeface(String typefaceName) {
        Typeface retval = Typeface.DEFAULT;
        if (typefaceName != null) {
            // Matching ignores case through Locale.ROOT, so "serif" selects SERIF; null or any
            // other name keeps Typeface.DEFAULT.
            typefaceName = typefaceName.toUpperCase(Locale.ROOT);
            if (typefaceName.equals("MONOSPACE")) {
                retval = Typeface.MONOSPACE;
            }
            else if (typefaceName.equals("SERIF")) {
                retval = Typeface.SERIF;
            }
            else if (typefaceName.equals("SANS_SERIF")) {
                retval = Typeface.SANS_SERIF;
            }
        }
        return retval;
    }

    public static boolean applyStyleToView(TextView view,int styleFlags) {
        try {
            // Starting from toString() drops any spans already on the text, so the new flags
            // replace the old style rather than add to it.
            SpannableString str = new SpannableString(view.getText().toString());

            //apply normal style
            if ((styleFlags & (Typeface.BOLD | Typeface.ITALIC)) == 0) {
                // Without bold or italic an explicit NORMAL span is added, so getStyleFlags later
                // finds a span with style 0.
                str.setSpan(new StyleSpan(Typeface.NORMAL),0,str.length(),Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }

            if ((styleFlags & Typeface.BOLD) == Typeface.BOLD) {
                if ((styleFlags & Typeface.ITALIC) == Typeface.ITALIC) {
                    str.setSpan(new StyleSpan(Typeface.BOLD_ITALIC),0,str.length(),Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                } else {
                    str.setSpan(new StyleSpan(Typeface.BOLD),0,str.length(),Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
            } else if ((styleFlags & Typeface.ITALIC) == Typeface.ITALIC) {
                str.setSpan(new StyleSpan(Typeface.ITALIC),0,str.length(),Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            if ((styleFlags & 4) == 4) {
                str.setSpan(new UnderlineSpan(),0,str.length(),Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }

            //apply to view
            view.setText(str);

            return true;
        }
        catch (Exception ex) {
            // An exception before setText leaves the view unchanged and is reported only through
            // this false result.
            return false;
        }
    }

}
