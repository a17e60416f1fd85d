/*
 * Starts every activity that the manifest lists for the launcher. For each one it prints the
 * title, the rows and the texts of the music controls, then checks that certain rows appear. The
 * checks index the screens by position, so they rely on queryIntentActivities returning exactly
 * three entries in a fixed order.
 */
package com.welnora.nuk_project.campursarijawa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README): opens each screen from the manifest's launcher entries and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void opensEachLauncherScreenWithItsRows() throws Exception {
        Host host = new Host();
        // setPackage keeps launcher screens of other installed packages out of the query.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        List<String> shown = new ArrayList<>();
        for (ResolveInfo screen : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            Activity activity = host.open(Class.forName(screen.activityInfo.name).asSubclass(Activity.class));
            List<String> rows = Host.rows(activity);
            System.out.println("== " + activity.getTitle() + " (" + screen.activityInfo.name + ")");
            rows.forEach(row -> System.out.println("   row: " + row));
            System.out.println("   controls: " + Host.texts(activity.findViewById(R.id.music_controls)));
            // Each entry joins the class name with its rows, so a failing assertion's message
            // shows which screen lacked the row.
            shown.add(activity.getClass().getSimpleName() + " " + rows);
        }
        // Exactly three launcher entries are expected; one more or one fewer fails here, before
        // any row is checked.
        assertEquals(3, shown.size());
        assertTrue(shown.get(0), shown.get(0).contains("Campursari Pagi | A morning tune"));
        assertTrue(shown.get(1), shown.get(1).contains("Radio Campursari | The live stream"));
        assertTrue(shown.get(2), shown.get(2).contains("Live radio") && shown.get(2).contains("langgam jawa"));
    }
}
