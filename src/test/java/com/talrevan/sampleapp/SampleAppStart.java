package com.talrevan.sampleapp;

import android.view.ViewGroup;
import android.widget.TextView;

import com.talrevan.Collector;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The sample app's start, not a test: under Robolectric it starts the collector stand-in,
 * launches MainActivity as the launcher does, taps the buttons labelled in -Dtaps (comma
 * separated, in order), then prints the screen's views and every report the collector received.
 */
@RunWith(RobolectricTestRunner.class)
public class SampleAppStart {

    @Test
    public void start() throws Exception {
        Collector collector = new Collector(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String label : System.getProperty("taps", "").split(",")) {
            tap(activity, label.trim());
        }
        while (collector.reports.poll(2, TimeUnit.SECONDS) != null) {
            // the collector prints each report as it arrives
        }
        ViewGroup screen = screen(activity);
        for (int i = 0; i < screen.getChildCount(); i++) {
            TextView view = (TextView) screen.getChildAt(i);
            System.out.println(view.getClass().getSimpleName() + ": " + view.getText());
        }
        collector.stop();
    }

    private static ViewGroup screen(MainActivity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Clicks the screen's view whose text is the label. */
    static void tap(MainActivity activity, String label) {
        ViewGroup screen = screen(activity);
        for (int i = 0; i < screen.getChildCount(); i++) {
            TextView view = (TextView) screen.getChildAt(i);
            if (label.equals(view.getText().toString())) {
                view.performClick();
            }
        }
    }
}
