// Stand-in for the support library's AppCompatActivity: a plain r7 FragmentActivity that lets the
// platform inflate <fragment> elements naming platform fragments and keeps an options menu whose
// items are all hidden for now in the action bar. Not the real library.
package android.support.v7.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;
import android.view.Window;

public class AppCompatActivity extends FragmentActivity {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /**
     * r7's FragmentActivity is the layout inflater's factory and treats every {@code <fragment>}
     * element as a support Fragment. For a fragment class that is not a support Fragment (e.g. a
     * platform PreferenceFragment) this returns null, so the platform Activity inflates it.
     */
    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        if ("fragment".equals(name)) {
            String className = fragmentClassName(context, attrs);
            if (className != null && !isSupportFragment(context, className)) {
                return null;
            }
        }
        return super.onCreateView(name, context, attrs);
    }

    /**
     * r7 reports the options panel unprepared while all its items are hidden; the platform action
     * bar then drops the menu and never shows it again. As later support libraries do, the panel
     * stays prepared once r7 has prepared the menu.
     */
    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        boolean prepared = super.onPreparePanel(featureId, view, menu);
        return prepared || featureId == Window.FEATURE_OPTIONS_PANEL;
    }

    /** The fragment's class from the "class" attribute, else from android:name. */
    private static String fragmentClassName(Context context, AttributeSet attrs) {
        String className = attrs.getAttributeValue(null, "class");
        if (className == null) {
            className = attrs.getAttributeValue(ANDROID_NS, "name");
        }
        if (className == null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.name});
            try {
                className = a.getString(0);
            } finally {
                a.recycle();
            }
        }
        return className;
    }

    /** Whether the named class (inner classes use '$') is an r7 support Fragment. */
    private static boolean isSupportFragment(Context context, String className) {
        try {
            Class<?> cls = Class.forName(className, false, context.getClassLoader());
            return Fragment.class.isAssignableFrom(cls);
        } catch (ClassNotFoundException e) {
            // Leave it to r7, which reports the missing class itself.
            return true;
        }
    }
}
