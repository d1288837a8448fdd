package com.obrivex.jbv1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

/** Opens log screens the way a user reaches them and reads what they show. */
final class ScreenTestSupport {
    private ScreenTestSupport() {
    }

    /** A fresh JBV1.db as JBV1App would hold it. */
    static AlertDatabase freshDatabase() {
        Application app = RuntimeEnvironment.getApplication();
        JBV1App.defaultPrefs = PreferenceManager.getDefaultSharedPreferences(app);
        app.deleteDatabase("JBV1.db");
        JBV1App.primaryDatabase = new AlertDatabase(app);
        return JBV1App.primaryDatabase;
    }

    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /** Lets background loaders finish and the main looper run what they posted. */
    static void settle() {
        for (int i = 0; i < 25; i++) {
            try {
                Thread.sleep(40);
            } catch (InterruptedException ignored) {
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static <T extends Activity> T open(Class<T> screen, Intent extras) {
        Intent intent = extras == null ? new Intent() : extras;
        intent.setClass(RuntimeEnvironment.getApplication(), screen);
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).create();
        if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
        settle();
        return controller.get();
    }

    /** Every text shown under the view, each in brackets. */
    static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append('[').append(((TextView) v).getText()).append(']');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The screen's options menu item, as onCreateOptionsMenu fills it. */
    static MenuItem menuItem(Activity screen, int id) {
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }

    /** Taps the row and returns the screen it started. */
    static Intent tap(Activity screen, View row) {
        row.performClick();
        settle();
        return shadowOf(screen).getNextStartedActivity();
    }
}
