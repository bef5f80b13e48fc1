/*
 * Wraps the footer view found under a root view, showing promo level and environment as one line
 * and setting its colour and visibility.
 */
package com.brinetia.mobileclient.appmain.applist;

import android.view.View;
import android.widget.TextView;

import com.brinetia.mobileclient.R;

import app.drawing.Preconditions;
import app.drawing.ScanFlags;

public class FooterView
{

  View           root;
  TextView       sessionText;
  String         promoLevel;
  String         environment;

  public FooterView(final View parent, final String promoLevel, final String environment)
  {
    // A missing footer makes the next lookup throw before the flag-guarded state checks run.
    this.root = parent.findViewById(R.id.app_main_footer);
    this.sessionText = (TextView) this.root.findViewById(R.id.footerText);
    this.promoLevel = promoLevel;
    this.environment = environment;

    if (ScanFlags.honeywellSupported)
    {
      Preconditions.checkState(this.root != null);
      Preconditions.checkState(this.sessionText != null);
    }
  }

  public boolean isVisible()
  {
    return this.root.getVisibility() == View.VISIBLE;
  }

  public void setBackground(final int color)
  {
    this.root.setBackgroundColor(color);
  }

  public void setText(final String promo, final String env)
  {
    // For example, promo "Gold" and env "Prod" show as "Gold - Prod".
    this.sessionText.setText(promo + " - " + env);
  }

  public void setVisible(final boolean visible)
  {
    if (visible)
    {
      this.root.setVisibility(View.VISIBLE);
    }
    else
    {
      // Hidden uses GONE, so the footer frees its space and isVisible then returns false.
      this.root.setVisibility(View.GONE);
    }
  }
}
