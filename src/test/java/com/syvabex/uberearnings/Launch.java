/*
 * Starts MainActivity with the launcher's main intent under Robolectric and prints the visible
 * text of its period list: the header, each row from the adapter, or the empty view when one is
 * set. It waits briefly for the list to load before printing.
 */
package com.syvabex.uberearnings;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the launcher does and prints what the main screen shows:
 * mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /**
     * Hidden views and their children are skipped. A TextView prints its hint when its text is
     * empty, and ListView children are skipped because rows are printed through the adapter.
     */
    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0) {
                text = ((TextView) view).getHint();
            }
            if (text != null && text.length() > 0) {
                System.out.println(indent + text);
            }
        } else if (view instanceof ViewGroup && !(view instanceof ListView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    @Test
    public void mainScreen() throws InterruptedException {
        // Android creates the manifest's providers when the app starts; Robolectric only on first use
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.syvabex.uberearnings.firebaseinitprovider");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.period_list);
        // Polls for up to about one second, 50 rounds of 20 ms. It stops once the adapter holds
        // more than the header or an empty view is set, which marks that the list has loaded.
        for (int i = 0; i < 50 && list.getAdapter().getCount() == 1 && list.getEmptyView() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== " + activity.getTitle());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Position 0 is always the header.
            System.out.println(i == 0 ? "-- header" : "-- row " + i);
            print(list.getAdapter().getView(i, null, list), "");
        }
        if (list.getEmptyView() != null) {
            System.out.println("-- empty view");
            print(list.getEmptyView(), "");
        }
    }
}
