/*
 * Supplies a two-page tab pager, a trip info page and a summary page, with titles read from string
 * resources when the adapter is built. It also records each instantiated fragment under its
 * position through a weak reference and drops it on destroy. This lets getCachedFragment hand
 * callers the live page fragment, or null.
 */
package com.syvabex.uberearnings;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

public class TripTabsAdapter extends FragmentPagerAdapter {

    private final SparseArray<WeakReference<Fragment>> fragmentCache = new SparseArray<WeakReference<Fragment>>();
    final int pageCount = 2;
    private String[] titles;

    public TripTabsAdapter(FragmentManager fm, Context c) {
        super(fm);
        titles = new String[pageCount];
        titles[0] = c.getString(R.string.tab_title_trip_info);
        titles[1] = c.getString(R.string.tab_title_summary);
    }

    /**
     * FragmentPagerAdapter calls this only when no fragment is attached for the position, so it
     * always builds a new instance. Any position other than 0 or 1 yields null.
     */
    @Override
    public Fragment getItem(int position) {
        Fragment f;
        switch (position) {
            case 0:
                f = new TripInfoFragment();
                break;

            case 1:
                f = new SummaryFragment();
                break;

            default:
                f = null;
        }

        return f;
    }

    /**
     * Keep a weak reference to the instantiated fragment so it can later be looked up by position.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Super may return a fragment the FragmentManager already holds instead of one from
        // getItem, so caching here captures whichever is live.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragmentCache.put(position, new WeakReference<Fragment>(fragment));
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragmentCache.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * get own cached reference to the fragment
     */
    public Fragment getCachedFragment(int position) {
        WeakReference<Fragment> fragmentReference = fragmentCache.get(position);
        // Null when the page was never instantiated, has been destroyed, or its fragment was
        // garbage-collected.
        return (fragmentReference == null) ? null : fragmentReference.get();
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }


}
