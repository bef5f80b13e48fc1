/*
 * Shows a list of AppInfo entries as rows, each with a label, an icon taken from the bitmap cache
 * and, where the layout has one, a badge for apps that are not up to date. Callers supply data
 * with setApps and the look with setStyle, and both return the adapter so they can be chained.
 * getFilter replaces the shown list with matches taken from a snapshot of the list held at the
 * first filtering. getView builds each row from the current list and style.
 */
package com.brinetia.mobileclient.appmain.applist;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinetia.mobileclient.R;

import java.util.ArrayList;
import java.util.List;

import app.drawing.Preconditions;
import app.drawing.ScanFlags;
import app.image.CacheBitmapResolver;
import app.image.ImageResolver;
import util.StringUtils;
import app.definition.AppInfo;
import app.cache.RepositoryFile;

/**
 * An adapter for displaying the list of applications
 */
public class AppListAdapter extends BaseAdapter implements Filterable {

  /**
   * Created with the ITALIC style and applied to names of apps that are not up to date; setStyle
   * replaces it when the style gives a font family.
   */
  private Typeface boldTypeface = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
  private Typeface normalTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);

  private List<AppInfo> apps;
  final Context context;
  /**
   * Snapshot taken at the first filtering, so every later query searches the full list rather than
   * the previous result.
   */
  public List<AppInfo> filteredApps;
  private int layoutResId;
  private final CacheBitmapResolver imageLoader;

  private ListStyle style;
  private float textSize;

  /**
   * Case-insensitive substring test that scans start positions from the last possible one back to
   * 0, comparing the first character cheaply before the full region. Example: source "Mail", query
   * "ai" starts at i=2 ('i', no match), then i=1 ('a') where the region matches, so the result is
   * true. An empty query always matches, and a query longer than the source never does.
   */
  private boolean matchesQuery(String source, String query) {
    int needleLength = query.length();
    if (needleLength == 0) {
      return true;
    }
    char leadingHaystackChar = Character.toLowerCase(query.charAt(0));
    char altLeadingHaystackChar = Character.toUpperCase(query.charAt(0));
    for (int i = source.length() - needleLength; i >= 0; i--) {
      char haystackChar = source.charAt(i);
      if ((haystackChar == leadingHaystackChar || haystackChar == altLeadingHaystackChar)
          && source.regionMatches(true, i, query, 0, needleLength)) {
        return true;
      }
    }
    return false;
  }

  public AppListAdapter(Context context, int layoutResId, float textSize, CacheBitmapResolver imageLoader,
                        ImageResolver<Typeface> fontLoader) {
    if (ScanFlags.honeywellSupported) {
      Preconditions.check(context != null);
      Preconditions.check(imageLoader != null);
      Preconditions.check(fontLoader != null);
    }
    this.context = context;
    this.imageLoader = imageLoader;
    this.layoutResId = layoutResId;
    this.textSize = textSize;
  }

  @Override
  public AppInfo getItem(int position) {
    return apps == null ? null : apps.get(position);
  }

  @Override
  public int getCount() {
    return apps == null ? 0 : apps.size();
  }

  @Override
  public Filter getFilter() {
    Filter filter = new Filter() {
      @SuppressWarnings("unchecked")
      @Override
      protected void publishResults(CharSequence constraint,
                                    FilterResults results) {
        apps = (ArrayList<AppInfo>) results.values;
        notifyDataSetChanged();
      }

      @Override
      protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults results = new FilterResults();
        ArrayList<AppInfo> filteredResults = new ArrayList<AppInfo>();

        if (filteredApps == null) {
          filteredApps = apps;
        }
        // A null constraint leaves results.values null, so publishResults sets apps to null and
        // getCount then reports 0.
        if (constraint != null) {
          if (filteredApps != null && filteredApps.size() > 0) {
            for (AppInfo app : filteredApps) {
              // Name and suffix are joined with no space, so a query can span the boundary between
              // them.
              StringBuilder builder = new StringBuilder(app.getName())
                  .append(app.getSuffix());
              if (matchesQuery(builder.toString(), constraint.toString())) {
                filteredResults.add(app);
              }
            }
          }
          results.values = filteredResults;
        }
        return results;
      }
    };
    return filter;
  }

  @Override
  public long getItemId(int position) {
    // Returns the row's index in the snapshot, so an app keeps one id across filters; before any
    // filtering the position itself is used.
    return filteredApps != null ? filteredApps.indexOf(apps.get(position)) : position;
  }

  static String resolveIconKey(RepositoryFile icon, ListStyle style) {
    if (icon == null) {
      // Falls back first to the style's fallback icon, then to the fixed "__default__" key.
      return (style == null || style.getFallbackIcon() == null)
          ? "__default__" : style.getFallbackIcon().getFullName();
    }
    return icon.getFullName();
  }

  private String formatLabel(AppInfo appInfo) {
    // Needs a style to have been set. With badges shown, name "Mail" and suffix "2" give "Mail 2";
    // an empty name gives just the suffix.
    if (!style.isShowBadge()) {
      return appInfo.getName();
    }
    StringBuilder builder = new StringBuilder(appInfo.getName());
    if (!StringUtils.isEmpty(appInfo.getName())) {
      builder.append(" ");
    }
    builder.append(appInfo.getSuffix());
    return builder.toString();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (apps != null) {
      if (null == convertView) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Text colour and size from the style are applied only when a row is first inflated, not
        // when a recycled view is reused.
        convertView = inflater.inflate(layoutResId, null);
        TextView textView = (TextView) convertView.findViewById(R.id.appNameText);
        if (null != style) {
          textView.setTextColor(style.getTextColor());
          textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getTextSize());
        }
      }
      // isBadgeEnabled returns false here, so this branch always runs and needs a non-null style.
      if (!isBadgeEnabled()) {
        ShapeDrawable sd = new ShapeDrawable(new RectShape());
        // Even rows use the primary colour and odd rows the secondary one.
        if (position % 2 == 0) {
          sd.getPaint().setColor(style.getPrimaryColor());
        } else {
          sd.getPaint().setColor(style.getSecondaryColor());
        }

        StateListDrawable states = new StateListDrawable();
        // The drawable applies only to enabled, not-pressed rows, so pressed rows get no
        // background from it.
        states.addState(new int[]{android.R.attr.state_enabled,
            -android.R.attr.state_pressed}, sd);

        convertView.setBackgroundDrawable(states);
      }

      TextView nameView = (TextView) convertView.findViewById(R.id.appNameText);
      if (ScanFlags.honeywellSupported) {
        nameView.setText(apps.get(position).getPrefix() + apps.get(position).getSuffix() + "  " + apps.get(position).getName() + " " +  apps.get(position).getDetails());
      } else {
        nameView.setText(formatLabel(apps.get(position)));
      }
      nameView.setTextSize(textSize);
      ImageView imageView = (ImageView) convertView.findViewById(R.id.appIcon);
      RepositoryFile icon = apps.get(position).icon;
      imageView.setImageBitmap(imageLoader.getBitmap(resolveIconKey(icon, style)));
      ImageView badgeIcon = (ImageView) convertView.findViewById(R.id.stale_app_badge_icon);
      // Layouts without the badge view skip this, and the typeface stays unchanged.
      if(badgeIcon != null) {
        if(!apps.get(position).isUpToDate()) {
          badgeIcon.setVisibility(View.VISIBLE);
          nameView.setTypeface(boldTypeface);
        }
        else {
          badgeIcon.setVisibility(View.GONE);
          nameView.setTypeface(normalTypeface);
        }
      }
      return convertView;
    }
    return null;
  }

  boolean isBadgeEnabled() {
    return false;
  }

  /**
   * The list is stored as given and notifyDataSetChanged is not called, so the caller must trigger
   * a refresh.
   */
  public AppListAdapter setApps(List<AppInfo> apps) {
    if (ScanFlags.honeywellSupported) {
      Preconditions.check(apps != null);
    }
    this.apps = apps;
    return this;
  }


  public AppListAdapter setStyle(ListStyle style) {
    if (ScanFlags.honeywellSupported) {
      Preconditions.check(style != null);
    }
    this.style = style;
    if (!StringUtils.isEmpty(style.getFontFamily())) {
      this.boldTypeface = Typeface.create(style.getFontFamily(), Typeface.ITALIC);
      this.normalTypeface = Typeface.create(style.getFontFamily(), Typeface.NORMAL);
    }
    return this;
  }

}
