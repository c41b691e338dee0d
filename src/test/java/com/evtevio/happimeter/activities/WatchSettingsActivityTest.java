/*
 * Syncs auto-mode start and end hours to "/wear_settings" through ConnectionUtils and opens
 * WatchSettingsActivity. It checks that the seekbars and the zero-padded hour labels load those
 * hours, and that savePressed writes the moved values back to the same path. It also checks that a
 * start value above the end does not show as given.
 */
package com.evtevio.happimeter.activities;

import android.widget.SeekBar;
import android.widget.TextView;

import com.evtevio.happimeter.AppTestCase;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.TestSupport;
import com.evtevio.happimeter.utils.ConnectionUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class WatchSettingsActivityTest extends AppTestCase {

    @Test
    public void readsAndSavesTheAutoModeHours() throws Exception {
        TestSupport.resetWear();
        ConnectionUtils.getInstance().syncData("/wear_settings", new JSONObject().put("auto_start_hour", 7).put("auto_end_hour", 20), null, null);

        WatchSettingsActivity activity = Robolectric.buildActivity(WatchSettingsActivity.class).setup().get();
        // Loading is awaited by polling until the start seekbar reaches 7.
        TestSupport.waitFor(() -> ((SeekBar) activity.findViewById(R.id.start_seekbar)).getProgress() == 7);
        assertEquals("07h", ((TextView) activity.findViewById(R.id.start_time)).getText().toString());
        assertEquals("20h", ((TextView) activity.findViewById(R.id.end_time)).getText().toString());

        ((SeekBar) activity.findViewById(R.id.start_seekbar)).setProgress(8);
        ((SeekBar) activity.findViewById(R.id.end_seekbar)).setProgress(21);
        // savePressed is called directly with a null view instead of clicking a button.
        activity.savePressed(null);

        JSONObject saved = TestSupport.phoneData("/wear_settings");
        assertEquals(8, saved.getInt("auto_start_hour"));
        assertEquals(21, saved.getInt("auto_end_hour"));

        ((SeekBar) activity.findViewById(R.id.start_seekbar)).setProgress(23);
        // With the end at 21, setting the start to 23 leaves its label at "20h", not "23h".
        assertEquals("20h", ((TextView) activity.findViewById(R.id.start_time)).getText().toString());
    }
}
