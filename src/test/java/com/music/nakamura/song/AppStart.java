/*
 * Prints the app's state rather than asserting it. Each pass builds a fresh AndroidHost, launches
 * the activity, settles all work and prints the status text and the track titles.
 */
package com.music.nakamura.song;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its launcher does and prints what it shows, on a first run and on the next.
 * Run it with: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        for (String run : new String[] {"first run", "next run"}) {
            // A new host resets static state but not the app's files. The first pass therefore
            // builds and saves the playlist, and the second pass loads it from that file.
            AndroidHost host = new AndroidHost();
            Audio271761 activity = Robolectric.buildActivity(Audio271761.class).setup().get();
            host.run();
            ListView tracks = activity.findViewById(R.id.tracks);
            System.out.println(activity.getString(R.string.app_name) + " (" + run + "): "
                    + ((TextView) activity.findViewById(R.id.status)).getText());
            for (int i = 0; i < tracks.getCount(); i++) {
                System.out.println("  " + tracks.getItemAtPosition(i));
            }
            activity.finish();
        }
    }
}
