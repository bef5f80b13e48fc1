/*
 * Fills a header row view from an ItemStyleBuilder: icon, title text, colours and typeface. It
 * then shows the message-centre icon and badge when push is ready.
 */
package com.brinetia.mobileclient.appmain.applist;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;

import app.image.CacheBitmapResolver;
import app.image.ImageResolver;
import session.ClientSession;
import util.StringUtils;

public class AppItemBinder {

	public void bind(ItemStyleBuilder config, View view,
			CacheBitmapResolver imageLoader,
			ImageResolver<Typeface> typefaceLoader, boolean aminateIcons,
			boolean promoOn) {

		ImageView iconImage = (ImageView) view.findViewById(R.id.icon);

		// An icon whose full name is "DEFAULT." keeps the layout's own image; any other icon is
		// looked up by full name, and the view is hidden when no bitmap resolves.
		if (config.getIcon() != null) {
			if (!config.getIcon().getFullName().equals("DEFAULT.")) {
				Bitmap bm = imageLoader.getBitmap(config.getIcon()
						.getFullName());
				if (bm == null) {

					iconImage.setVisibility(View.GONE);
				} else {

					iconImage.setImageBitmap(bm);
				}
			}
		} else {

			// Without an icon, the built-in logo appears only when a subtitle exists.
			if (StringUtils.isEmpty(config.getSubtitle())) {
				iconImage.setVisibility(View.GONE);
			} else {
				iconImage.setImageResource(R.drawable.dsimainlogo);
			}

		}

		// The title background takes getTextColor and the divider takes getBackgroundColor;
		// AppListConfigBuilder fills these from the header back colour and the divider colour.
		view.findViewById(R.id.app_menu_title_bg).setBackgroundColor(
				config.getTextColor());
		view.findViewById(R.id.divider).setBackgroundColor(
				config.getBackgroundColor());

		if (config.getLabel() == null) {
			View titleView = view.findViewById(R.id.app_menu_title);
			titleView.setVisibility(View.GONE);
		} else {
			TextView titleText = (TextView) view
					.findViewById(R.id.app_menu_title);

			titleText.setText(config.getLabel());
			// The text colour comes from getMaxLines, which AppListConfigBuilder fills with the
			// parsed header text colour.
			titleText.setTextColor(config.getMaxLines());
			if (!StringUtils.isEmpty(config.getHint())) {
				titleText.setTypeface(Typeface.create(config.getHint(),Typeface.NORMAL));
			}
		}
		if (AppMain.controller.isPushReady()) {
			View badgeParent = view.findViewById(R.id.msgcenter_view);
			
			badgeParent.setVisibility(View.VISIBLE);
			ImageButton msgCenterImg = (ImageButton) view.findViewById(R.id.msgcenter_icon);		
		
			msgCenterImg.setVisibility(View.VISIBLE);
		
			
			TextView badge = (TextView) view
					.findViewById(R.id.msgcenter_badge_icon);
			// A zero count hides the badge with INVISIBLE, so it keeps its space in the layout.
			if (ClientSession.badgeCount==0){
				badge.setVisibility(View.INVISIBLE);
			}else{
				badge.setVisibility(View.VISIBLE);
				badge.setText(String.valueOf(ClientSession.badgeCount));
			}
		}

		ImageView refresh = (ImageView) view.findViewById(R.id.app_menu_refresh);

	}

}
