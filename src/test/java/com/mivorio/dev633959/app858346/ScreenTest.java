/*
 * Checks that both screens open with their action bar title from resources, one row per track
 * title in order, and idle player controls. Rows are read from the laid-out list children.
 * Audio448390's last title is replaced by the two tracks its list entry expands into, "Tide" then
 * "Reef".
 */
package com.mivorio.dev633959.app858346;

import static org.junit.Assert.assertEquals;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
    private Host host;

    @Before
    public void setUp() throws Exception
    {
        Host.streamServer();
        host = new Host();
    }

    /**
     * Reads the titles of the rows that are laid out, in child order, rather than the adapter's
     * items. Each child must be a TextView or the cast fails.
     */
    private static List<String> rowTitles(AppCompatActivity activity)
    {
        RecyclerView list = Host.list(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /**
     * Idle means play shown and pause gone, prev, next and both indicators visible, both times at
     * "0:00", and the no_track title.
     */
    private static void assertIdleControls(AppCompatActivity activity)
    {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        for (int id : new int[]{R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat})
        {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        assertEquals(activity.getString(R.string.no_track), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void eachScreenOpensWithItsTitleRowsAndControls()
    {
        Audio448395 evening = host.open(Audio448395.class);
        assertEquals(evening.getString(R.string.Audio448395_activity_title), evening.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList(evening.getResources().getStringArray(R.array.Audio448395_track_titles)), rowTitles(evening));
        assertIdleControls(evening);

        // The morning list's last entry is a list on the stream server, expanded into its tracks.
        Audio448390 morning = host.open(Audio448390.class);
        assertEquals(morning.getString(R.string.Audio448390_activity_title), morning.getSupportActionBar().getTitle());
        List<String> expected = new ArrayList<>(Arrays.asList(morning.getResources().getStringArray(R.array.Audio448390_track_titles)));
        // For example, resource titles [a, b, c, list] are expected on screen as [a, b, c, Tide,
        // Reef].
        expected.set(expected.size() - 1, "Tide");
        expected.add("Reef");
        assertEquals(expected, rowTitles(morning));
        assertIdleControls(morning);
    }
}
