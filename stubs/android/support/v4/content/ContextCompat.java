// Stand-in for the support library's ContextCompat (absent from support-v4 r7): hands on to the
// platform Context. Not the real library.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    /** The color for the resource id, from the platform (API 23+). */
    public static int getColor(Context context, int id) {
        // The library falls back on older platforms; this call needs API 23.
        return context.getColor(id);
    }
}
