// Stand-in for the support library's AppCompatActivity: a plain r7 FragmentActivity that lets the
// platform inflate <fragment> elements naming platform fragments. Not the real library.
package android.support.v7.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;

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
