/*
 * Shows HTML-formatted text and sends link taps to a named action. The "text" property holds the
 * content: setText strips CDATA markers and stores it, and once buildLayout has created the text
 * view it also renders the HTML, resizes the view and reapplies state. buildLayout reads the
 * stored text back, reads the "onnavigation" action name and installs LinkTouchHandler. A tap on a
 * link then reaches onNavigate, which puts the URL in the "_RW-navurl" variable and runs that
 * action.
 */
package com.obsavio.android.container;

import android.content.Context;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import app.property.Property;
import app.property.StringProperty;
import app.util2.Logger;

public class RichTextView extends TextContainer {

	private String navAction;

	public RichTextView(Context context) {
		super(context);
		navAction = null;
	}

	/**
	 * Removes every CDATA opening and closing marker wherever it occurs, not only at the ends; for
	 * example "<![CDATA[<b>x</b>]]>" becomes "<b>x</b>".
	 */
	private String stripCdata(String text) {
		return text.replace("<![CDATA[", "").replace("]]>", "");
	}

	/**
	 * Does nothing when no onnavigation attribute was read. The URL is put in the variables before
	 * the action runs so the action can read it, and any exception from the action is logged, not
	 * rethrown.
	 */
	void onNavigate(String url) {
		if (navAction != null) {
			getVariables().put("_RW-navurl", url);
			try {
				getRootView().getActionManager().runActionByName(navAction, this, getVariables());
			} catch (Exception e) {
				Logger.errorFormat("RichText", "Error running 'onnavigation' action (" + navAction + "): " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Each dimension comes from a pair of attributes ("width"/"lwidth", "height"/"lheight")
	 * resolved into one value, and that value is given to both the text view and this container.
	 */
	void updateSize() {
		String height = super.getAttributeManager().getAttribute("height", this);
		String width = super.getAttributeManager().getAttribute("width", this);
		String lheight = super.getAttributeManager().getAttribute("lheight", this);
		String lwidth = super.getAttributeManager().getAttribute("lwidth", this);

		// The text view and this container both take the resolved size.
		ViewGroup.LayoutParams textViewLayoutParams = textView.getLayoutParams();
		textViewLayoutParams.width = resolveWidth(width, lwidth);
		textViewLayoutParams.height = resolveHeight(height, lheight);

		getLayoutParams().width = textViewLayoutParams.width;
		getLayoutParams().height = textViewLayoutParams.height;

	}

	@Override
	public void loadAttributes() {
		super.loadAttributes();

		// Overriding setValue means a write through the property map also runs setText, so the
		// shown text follows the property.
		PropertyMap.add(new StringProperty("text", Property.Access.ReadWrite, "") {
			@Override
			public void setValue(String val) {
				super.setValue(val);
				RichTextView.this.setText(val);
			}
		});
	}

	@Override
	public void buildLayout() {
		super.buildLayout();
		String text = getProperty("text");
		text = stripCdata(text);
		// The action name is read only here, so a changed onnavigation attribute is picked up only
		// when buildLayout runs again.
		navAction = getAttributeManager().getAttribute("onnavigation", this);

		Spanned spannedText = Html.fromHtml(text);
		textView.setText(spannedText);
		updateSize();

		textView.setLinksClickable(true);
		// Replaces the default movement method so link taps go to onNavigate instead of opening
		// the URL directly.
		textView.setMovementMethod(new LinkTouchHandler());
	}

	@Override
	public void setText(String text) {
		text = stripCdata(text);
		PropertyMap.setValue("text", text);
		// Before the layout is built there is no text view, so only the property is stored.
		// buildLayout later reads it back through getProperty.
		if (textView != null) {
			Spanned spannedText = Html.fromHtml(text);
			textView.setText(spannedText);
			this.updateSize();
			try {
				applyState();
			} catch (Exception e) {
				Logger.errorFormatWithThrowable("RichText", e, "Error postprocessing after setting text: %s.", e.getMessage());
			}
		}
	}

	@Override
	public String getProperty(String property) {
		if ("text".equalsIgnoreCase(property)) {
			return PropertyMap.getValue("text");
		} else {
			return super.getProperty(property);
		}
	}

	private class LinkTouchHandler extends LinkMovementMethod {

		@Override
		public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
			markInteraction();
			int action = event.getAction();
			// The touch point is turned into layout coordinates by removing padding and adding
			// scroll; for example x=50 with 10 left padding and scrollX 0 gives x=40, then line
			// and character offset are looked up.
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
				int x = (int) event.getX();
				int y = (int) event.getY();

				x -= widget.getTotalPaddingLeft();
				y -= widget.getTotalPaddingTop();

				x += widget.getScrollX();
				y += widget.getScrollY();

				Layout layout = widget.getLayout();
				int line = layout.getLineForVertical(y);
				int off = layout.getOffsetForHorizontal(line, x);

				ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

				// DOWN and UP on a link are both consumed, but only UP navigates, so one tap fires
				// once; the first span found is cast to URLSpan.
				if (link.length != 0) {
					if (action == MotionEvent.ACTION_UP) {
						URLSpan span = (URLSpan) link[0];
						onNavigate(span.getURL());
					}

					return true;
				}
			}
			// Other touch actions, and touches that hit no link, fall through to
			// LinkMovementMethod.
			return super.onTouchEvent(widget, buffer, event);
		}
	}
}
