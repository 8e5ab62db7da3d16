/*
 * Starts the player activity twice in one test, against a TrackInfoServer on port 8765, and checks
 * the four listed titles both times. The first start must leave the SAVED status and the second
 * FRESH, and only the second taps track 0 and prints its info dialog. Host.reset runs once, before
 * the loop, so service instances made during the first start also serve the second.
 */
package com.telteria;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app under Robolectric with the stand-in track info server, prints what the player
 * screen lists, taps the first track and prints its info. The first start makes the playlist from
 * the bundled tracks and saves it; the second loads the saved file.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExampleTest {
    @Test
    public void start() throws Exception {
        TrackInfoServer server = new TrackInfoServer(8765, Paths.get("stubs/track-catalogue.txt"));
        try {
            Host.reset();
            for (PlaylistStatus expected : new PlaylistStatus[] { PlaylistStatus.SAVED, PlaylistStatus.FRESH }) {
                ActivityController<Audioplayer_1614601968_6755e9276d> controller =
                    Robolectric.buildActivity(Audioplayer_1614601968_6755e9276d.class).setup();
                Audioplayer_1614601968_6755e9276d player = controller.get();
                RecyclerView list = player.findViewById(R.id.track_list);
                // The services that fill the list only run when Host steps them, so the test waits
                // until four tracks appear.
                Host.await(() -> list.getChildCount() == 4);

                List<String> titles = new ArrayList<>();
                for (int i = 0; i < list.getChildCount(); i++) {
                    titles.add(((TextView) list.getChildAt(i)).getText().toString());
                }
                System.out.println("The player screen lists: " + titles);
                assertEquals(Arrays.asList("Morning Theme", "City Lights", "Field Recording", "Studio Talk"), titles);
                assertEquals(expected, Audioplayer_1614601968_6755e9276d_PlaylistManager.readStatus(player));

                if (expected == PlaylistStatus.FRESH) {
                    list.getChildAt(0).performClick();
                    // Waits while the latest dialog is a ProgressDialog; the first other dialog is
                    // read as the info dialog.
                    Host.await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
                    AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
                    System.out.println("Track info: " + shadowOf(info).getTitle() + "\n" + shadowOf(info).getMessage());
                }
                // Destroys this activity before the next pass builds a new one.
                controller.destroy();
            }
        } finally {
            // Stopping in finally frees port 8765 even when an assertion fails, so later tests can
            // bind it.
            server.stop();
        }
    }
}
