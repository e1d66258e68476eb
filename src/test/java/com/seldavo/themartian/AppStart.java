package com.seldavo.themartian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.seldavo.themartian.activity.AndroidWearPromptActivity;
import com.seldavo.themartian.activity.MainGameActivity;

import java.io.OutputStream;
import java.io.PrintStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example (README, "Start"): launches the app's launcher activity under Robolectric,
 * does the host's part, and prints what each screen shows, up to the game screen's story rows.
 * The only tap is the one the watch prompt waits for on the first start.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** The screens go here; the app's own logging is left out. */
    private static final PrintStream out = System.out;

    @Test
    public void start() throws Exception {
        PrintStream quiet = new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
            }
        });
        System.setOut(quiet);
        System.setErr(quiet);
        Host.newProcess();
        Intent intent = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        Activity screen = open(intent);
        for (int second = 0; second < 60 && !(screen instanceof MainGameActivity); second++) {
            if (screen instanceof AndroidWearPromptActivity) {
                out.println("(tap: " + ((TextView) screen.findViewById(R.id.alertLeftButton)).getText() + ")");
                screen.findViewById(R.id.alertLeftButton).performClick();
            }
            Host.advance(Duration.ofSeconds(1));
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                screen = open(next);
            }
        }
        for (int step = 0; step < 4; step++) {
            Host.advance(Duration.ofSeconds(5));
            out.println("--- " + (step + 1) * 5 + " s later");
            show(screen.findViewById(R.id.listpassage), "  ");
        }
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        Host.runServices();
        out.println("=== " + type.getSimpleName());
        show(activity.getWindow().getDecorView(), "  ");
        return activity;
    }

    /** Prints the visible text of a view tree; a list shows every row its adapter holds. */
    private static void show(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int row = 0; row < adapter.getCount(); row++) {
                out.println(indent + "[row " + row + "]");
                show(adapter.getView(row, null, (ViewGroup) view), indent + "  ");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i), indent);
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(indent + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            out.println(indent + "(" + view.getContentDescription() + ")");
        }
    }
}
