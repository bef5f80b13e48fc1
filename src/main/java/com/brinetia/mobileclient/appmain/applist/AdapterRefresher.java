/*
 * Wraps a list or pager view and forwards data-change and page events to its adapter, so callers
 * need not know which kind of view they hold. Each method checks the target's runtime type and
 * does nothing for any type it does not handle.
 */
package com.brinetia.mobileclient.appmain.applist;

import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import app.drawing.Preconditions;
import app.drawing.ScanFlags;

public class AdapterRefresher {

    Object target;

    AdapterRefresher(Object target) {
        if (ScanFlags.honeywellSupported) {
            // The type check runs only when ScanFlags.honeywellSupported is set; otherwise any
            // object, null included, is accepted, which is why the later methods test for null.
            Preconditions.check(target instanceof AbsListView || target instanceof ViewPager);
        }
        this.target = target;
    }

    boolean hasBaseAdapter() {
        return target instanceof BaseAdapter
                || (target instanceof AbsListView && ((AbsListView) target).getAdapter() instanceof BaseAdapter);
    }

    void refresh() {
        if (target != null) {
            if (target instanceof ListView) {
                ((BaseAdapter) ((ListView) target).getAdapter()).notifyDataSetChanged();
            } else if (target instanceof ViewPager) {
                ((ViewPager) target).getAdapter().notifyDataSetChanged();
            }
        }
    }

    void notifyPageSelected(int position){
        // The cast requires the pager's adapter to be an AppGridPagerAdapter.
        if (target != null && target instanceof ViewPager) {
            ((AppGridPagerAdapter)((ViewPager) target).getAdapter()).setColumnWidth(position);
        }
    }

    void notifyPageScrolled(int position){
        if (target != null && target instanceof ViewPager) {
            ((AppGridPagerAdapter)((ViewPager) target).getAdapter()).setItemsPerPage(position);
        }
    }
}
