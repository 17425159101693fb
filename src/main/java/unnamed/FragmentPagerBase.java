/*
 * Declares an abstract, self-typed contract with no state; every method is abstract. Subclasses
 * supply a FragmentHost, report whether they are loaded, accept a left/right range, and list,
 * save, restore and look up fragments by Bundle key or tag. The nested Provider interface
 * describes one item through accessors for label, title, payload, count, flags, items, bitmap, tab
 * listener, theme and settings info, and neighbouring providers.
 */
package unnamed;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;

import java.util.List;
import java.util.Map;

public abstract class FragmentPagerBase<T extends FragmentPagerBase> {
    public interface Provider<RO> {
        public boolean isEnabled();
        public String getLabel();
        public Object getPayload();
        public Integer getCount();
        public boolean isVisible();
        public Map getMap();
        public <RO> FragmentTabHost.a<RO> getHolder();
        public boolean isReady();
        public List getItems();
        public Bitmap getBitmap();
        public FragmentTabHost.a getTabListener();

        public Provider getPrevious();
        public Provider getNext();

        public Boolean getFlag();
        public Long getTimestamp();

        public ThemeInfo getTheme();
        public SettingsInfo getSettings();

        public String getTitle();
    }

    public abstract FragmentHost getHost();

    public abstract boolean isLoaded();
    public abstract void setRange(int left, int right);

    public abstract List<Fragment> getFragments();
    public abstract void putFragment(Bundle outState, String key, Fragment fragment);

    public abstract Fragment.SavedState saveFragmentState(Fragment fragment);
    public abstract Fragment restoreFragment(Bundle inState, String key);
    public abstract Fragment findFragment(String tag);
}
