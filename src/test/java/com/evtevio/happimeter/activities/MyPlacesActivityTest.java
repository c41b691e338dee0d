/*
 * Robolectric tests for the places list and a place's detail screen. A user is signed up, moods
 * are posted at chosen coordinates through TestSupport, and the tests check the rows, map marker,
 * statistics and rename dialog that result. Removing a place and activating it again moves it
 * between the active and removed tabs. Fresh MyPlacesActivity instances are built to follow this,
 * and each one loads its list again. The helpers read the RecyclerView with id recycler, and
 * firstRow waits for the first row to be bound before returning it.
 */
package com.evtevio.happimeter.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evtevio.core.api.models.MeModel;
import com.evtevio.core.models.QuestionStatisticModel;
import com.evtevio.happimeter.AppTestCase;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.TestSupport;
import com.evtevio.happimeter.adapters.MyPlaceAdapter;
import com.evtevio.happimeter.customViews.HMForm;
import com.evtevio.happimeter.customViews.QuestionStatisticView;
import com.evtevio.happimeter.utils.PreferenceData;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyPlacesActivityTest extends AppTestCase {

    @Test
    public void removesAPlaceAndActivatesItAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MeModel me = TestSupport.signUp(context, TestSupport.newMail(), "secret1");
        // The two moods lie 0.0005 degrees apart on each axis and are expected to form one place
        // with a mood count of 2.
        TestSupport.postMood(context, me.id, TestSupport.location(52.52, 13.40), 1, new int[]{2, 2});
        TestSupport.postMood(context, me.id, TestSupport.location(52.5205, 13.4005), 1, new int[]{2, 1});

        MyPlacesActivity places = TestSupport.openFromDrawer(R.string.MENU_PLACES, MyPlacesActivity.class);
        MyPlaceAdapter.MyPlaceViewHolder row = firstRow(places);
        assertEquals("2", row.moodCount.getText().toString());
        // The map fills in after the row, so the test waits for a marker, which sits at the first
        // mood's latitude.
        TestSupport.waitFor(() -> !row.mapView.getMap().getMarkers().isEmpty());
        assertEquals(52.52, row.mapView.getMap().getMarkers().get(0).getPosition().latitude, 1e-6);
        assertEquals("Remove", row.removeButton.getText().toString());
        row.removeButton.performClick();
        // A removed place drops out of the active list.
        TestSupport.waitFor(() -> count(places) == 0);

        // A fresh screen loads from the backend again; removedPressed switches it to the removed
        // places, where the row offers Activate.
        MyPlacesActivity reopened = Robolectric.buildActivity(MyPlacesActivity.class).setup().get();
        reopened.removedPressed(null);
        MyPlaceAdapter.MyPlaceViewHolder removed = firstRow(reopened);
        assertEquals("Activate", removed.removeButton.getText().toString());
        removed.removeButton.performClick();
        // Activating takes the place off the removed list, and the next fresh screen shows it as
        // active with Remove.
        TestSupport.waitFor(() -> count(reopened) == 0);

        MyPlacesActivity again = Robolectric.buildActivity(MyPlacesActivity.class).setup().get();
        assertEquals("Remove", firstRow(again).removeButton.getText().toString());
    }

    @Test
    public void showsAPlacesStatisticsAndRenamesIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MeModel me = TestSupport.signUp(context, TestSupport.newMail(), "secret1");
        TestSupport.postMood(context, me.id, TestSupport.location(40.0, -3.0), 1, new int[]{2, 2}, new int[]{1, 0});
        // Both moods share one location, so the detail below sums them as a single place.
        TestSupport.postMood(context, me.id, TestSupport.location(40.0, -3.0), 2, new int[]{2, 2});

        MyPlacesActivity places = Robolectric.buildActivity(MyPlacesActivity.class).setup().get();
        // The card starts the detail for a result, and the result code is checked after the
        // rename.
        firstRow(places).itemView.findViewById(R.id.place_card).performClick();
        Intent intent = shadowOf(places).getNextStartedActivityForResult().intent;
        MyPlaceDetailActivity detail = Robolectric.buildActivity(MyPlaceDetailActivity.class, intent).setup().get();

        LinearLayout left = detail.findViewById(R.id.statistics_left);
        LinearLayout activitiesLeft = detail.findViewById(R.id.activities_left);
        // Waits until the first statistic on the left has its question text, which shows the
        // statistics have arrived.
        TestSupport.waitFor(() -> left.getChildCount() > 0 && ((TextView) left.getChildAt(0).findViewById(R.id.question)).length() > 0);
        QuestionStatisticView activation = (QuestionStatisticView) left.getChildAt(0);
        assertEquals("How active do you feel?", ((TextView) activation.findViewById(R.id.question)).getText().toString());
        assertEquals("1", ((TextView) activation.findViewById(R.id.answer_0_value)).getText().toString());
        // statistics whose answers all count zero show empty bars
        activation.setModel(QuestionStatisticModel.parseJSON(new JSONObject("{\"question\": \"How active do you feel?\", \"watchface\": \"activation\", \"inverse_colors\": 0, "
                + "\"answers\": [{\"answer\": 0, \"count\": 0}, {\"answer\": 1, \"count\": 0}, {\"answer\": 2, \"count\": 0}]}")));
        TestSupport.waitFor(() -> ((TextView) activation.findViewById(R.id.answer_0_value)).getText().toString().equals("0"));
        assertEquals(0, activation.findViewById(R.id.answer_0_bar).getLayoutParams().width);
        // Statistics and activities are each split into a left and a right column, and here one
        // entry lands in each right column.
        assertEquals(1, ((LinearLayout) detail.findViewById(R.id.statistics_right)).getChildCount());
        assertEquals("Sports", ((TextView) activitiesLeft.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals(1, ((LinearLayout) detail.findViewById(R.id.activities_right)).getChildCount());

        // editPressed opens a dialog whose name field is an HMForm; the test waits for the title
        // to show the new name after confirming.
        detail.editPressed(null);
        ((HMForm) ShadowDialog.getLatestDialog().findViewById(R.id.name)).setText("Office");
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmaBtn).performClick();
        TextView name = detail.findViewById(R.id.name);
        TestSupport.waitFor(() -> "Office".equals(name.getText().toString()));
        // A successful rename sets RESULT_OK on the detail screen.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());

        // A freshly built list shows the new name, so the rename reached the backend.
        assertEquals("Office", firstRow(Robolectric.buildActivity(MyPlacesActivity.class).setup().get()).placeName.getText().toString());
    }

    @Test
    public void detailClosesWhenRecreatedWithoutItsPlace() {
        // The process was restarted while the detail was in the background: the place handed over
        // in the static field is gone.
        MyPlaceDetailActivity.place = null;
        // create(new Bundle()) with no intent mimics restoring the detail from saved state.
        ActivityController<MyPlaceDetailActivity> detail = Robolectric.buildActivity(MyPlaceDetailActivity.class).create(new Bundle());
        assertTrue(detail.get().isFinishing());
        // The finishing screen is also destroyed, so onDestroy runs without a place too.
        detail.destroy();
    }

    @Test
    public void loadsTheRemovedTabAgainAfterAFailedLoad() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MeModel me = TestSupport.signUp(context, TestSupport.newMail(), "secret1");
        TestSupport.postMood(context, me.id, TestSupport.location(10.0, 10.0), 1, new int[]{2, 2});
        MyPlacesActivity places = Robolectric.buildActivity(MyPlacesActivity.class).setup().get();
        // Removes the only place, so the removed tab holds exactly one row.
        firstRow(places).removeButton.performClick();
        TestSupport.waitFor(() -> count(places) == 0);

        MyPlacesActivity screen = Robolectric.buildActivity(MyPlacesActivity.class).setup().get();
        String token = PreferenceData.getUserCredentials();
        // With an invalid token, loading the removed tab fails and a dialog whose title starts
        // with Not logged in appears.
        PreferenceData.setUserCredentials("expired");
        screen.removedPressed(null);
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.titulo) != null
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.titulo)).getText().toString().startsWith("Not logged in"));
        PreferenceData.setUserCredentials(token);
        // Switching to the active tab and back makes the removed tab load again, now with the
        // valid token, and its row offers Activate.
        screen.activePressed(null);
        screen.removedPressed(null);
        assertEquals("Activate", firstRow(screen).removeButton.getText().toString());
    }

    private static MyPlaceAdapter.MyPlaceViewHolder firstRow(MyPlacesActivity activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        TestSupport.waitFor(() -> recycler.findViewHolderForAdapterPosition(0) != null);
        return (MyPlaceAdapter.MyPlaceViewHolder) recycler.findViewHolderForAdapterPosition(0);
    }

    /**
     * The row count comes from the adapter, so rows that are not laid out are counted too.
     */
    private static int count(MyPlacesActivity activity) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }
}
