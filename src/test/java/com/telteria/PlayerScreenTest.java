/*
 * Drives the player activity under Robolectric against a TrackInfoServer on port 8765 that reads
 * the catalogue file. The tests tap tracks in the grid, check the dialog or toast that each tap
 * ends in, and check the grid's column count on a phone and on a large screen. Each test first
 * waits for four list children, since Host.await must run the started services and the main looper
 * that fill the list.
 */
package com.telteria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;

/**
 * The player screen's track info flow against the stand-in track info server, and its grid.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    private TrackInfoServer server;
    private Audioplayer_1614601968_6755e9276d player;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        server = new TrackInfoServer(8765, Paths.get("stubs/track-catalogue.txt"));
        // Drops the service instances an earlier test left in Host, so this activity's first
        // intents create new ones.
        Host.reset();
        player = Robolectric.buildActivity(Audioplayer_1614601968_6755e9276d.class).setup().get();
        list = player.findViewById(R.id.track_list);
        Host.await(() -> list.getChildCount() == 4);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Taps a track and waits until dialog 3 is gone; returns dialog 2. (Robolectric's removeDialog
     * drops a dialog without dismissing it, so dialog 3 is looked up by its id.)
     */
    private AlertDialog tap(int track) {
        list.getChildAt(track).performClick();
        // Dialog 3 must be open right after the click, before Host runs anything; its disappearing
        // marks the end of the request.
        assertNotNull(shadowOf(player).getDialogById(3));
        Host.await(() -> shadowOf(player).getDialogById(3) == null);
        return (AlertDialog) shadowOf(player).getDialogById(2);
    }

    @Test
    public void trackInfoWithAndWithoutDetails() {
        AlertDialog details = tap(1);
        assertEquals("City Lights", shadowOf(details).getTitle());
        assertEquals("Nora Vale\nAfter Dark\n2021\nEvening piano.", shadowOf(details).getMessage());

        AlertDialog plain = tap(2);
        assertEquals("Field Recording", shadowOf(plain).getTitle());
        assertEquals("Birds at dawn, recorded outdoors.", shadowOf(plain).getMessage());
    }

    @Test
    public void unknownTrackAndServerDownEndInTheToast() {
        // For track 3 no dialog 2 is made, and the failure ends in the toast instead.
        assertNull(tap(3));
        assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // With the server stopped, the request for track 0 fails, which also leaves trackInfoError
        // set.
        server.stop();
        // Clearing the toasts makes sure that the next assertion sees the toast from this tap and
        // not the earlier one.
        ShadowToast.reset();
        assertNull(tap(0));
        assertEquals(player.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNotNull(player.trackInfoError);
    }

    @Test
    public void aPhoneGetsTheSpanItself() {
        assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1200dp-h1920dp-large-xhdpi")
    public void aLargeDenseScreenGetsMoreColumns() {
        // At xhdpi one dp is two pixels, so w1200dp gives a list 2400 pixels wide, and that width
        // gives six spans instead of the phone's three.
        assertEquals(2400, list.getWidth());
        assertEquals(6, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }
}
