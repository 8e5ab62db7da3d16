/*
 * Checks, under Robolectric, that binding a CustomCheckboxPreference to its own inflated layout
 * puts the title in the title view and lifts that view's one-line limit, so that a long title can
 * wrap.
 */
package com.telteria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
    @Test
    public void aLongTitleWrapsWhenBound() {
        // Wraps the application in the support library's PreferenceThemeOverlay style, so the
        // preference and its layout are built with the preference theme attributes.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
            android.support.v7.preference.R.style.PreferenceThemeOverlay);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("Download audio files over mobile data as well as over Wi-Fi connections");
        View view = LayoutInflater.from(context).inflate(
            preference.getLayoutResource(), new FrameLayout(context), false);
        TextView title = view.findViewById(android.R.id.title);
        // Before binding, the inflated layout limits the title to one line; binding must change
        // this.
        assertEquals(1, title.getMaxLines());

        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));

        assertEquals(preference.getTitle(), title.getText());
        assertTrue(title.getMaxLines() > 1);
    }
}
