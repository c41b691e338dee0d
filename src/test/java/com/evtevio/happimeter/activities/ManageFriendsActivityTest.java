/*
 * Walks the friend screen through accepting a request, declining one, toggling mood and location
 * sharing, and removing a friend, each confirmed in a dialog that the backend answers. The screen
 * is rebuilt between steps, so the checks see stored state and not only what was drawn. The
 * helpers wait until the RecyclerView has bound a row before touching its buttons, and confirm()
 * dismisses the answer dialog so the next step finds its own dialog.
 */
package com.evtevio.happimeter.activities;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evtevio.core.api.models.MeModel;
import com.evtevio.happimeter.AppTestCase;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.TestSupport;
import com.evtevio.happimeter.utils.PreferenceData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ManageFriendsActivityTest extends AppTestCase {

    @Test
    public void acceptsDeclinesSharesAndRemoves() {
        Context app = RuntimeEnvironment.getApplication();
        MeModel me = TestSupport.signUp(app, TestSupport.newMail(), "secret1");
        String myToken = PreferenceData.getUserCredentials();
        String ann = TestSupport.signUp(app, TestSupport.newMail(), "secret1").getName();
        TestSupport.addFriend(app, me.id);
        String bob = TestSupport.signUp(app, TestSupport.newMail(), "secret1").getName();
        TestSupport.addFriend(app, me.id);
        // Two users each sent me a request while logged in as themselves. The saved token then
        // logs me back in with both requests pending.
        TestSupport.logIn(myToken, me);

        RecyclerView list = open();
        // Accepting ann and declining bob, which later leaves no row for bob.
        confirm(button(list, ann, R.id.add_button));
        confirm(button(list, bob, R.id.remove_button));
        // Each sharing toggle for ann is pressed once.
        confirm(button(list, ann, R.id.mood_button));
        confirm(button(list, ann, R.id.location_button));
        assertNull(row(list, bob));

        RecyclerView again = open();
        // A new screen loads both toggles with the textDark tint, so the earlier changes were
        // stored by the backend.
        assertEquals(tint(R.color.textDark), ((ImageView) button(again, ann, R.id.mood_button)).getColorFilter());
        assertEquals(tint(R.color.textDark), ((ImageView) button(again, ann, R.id.location_button)).getColorFilter());
        confirm(button(again, ann, R.id.mood_button));
        // Pressing mood again turns its tint to brand once the answer arrives.
        TestSupport.waitFor(() -> tint(R.color.brand).equals(((ImageView) row(again, ann).findViewById(R.id.mood_button)).getColorFilter()));
        confirm(button(again, ann, R.id.remove_button));
        // After the removal, ann's row drops out of the list.
        TestSupport.waitFor(() -> row(again, ann) == null);
        ManageFriendsActivity reopened = Robolectric.buildActivity(ManageFriendsActivity.class).setup().get();
        TestSupport.waitFor(() -> reopened.findViewById(R.id.loader).getVisibility() == View.GONE);
        // A screen opened afresh, once its loader hides, is expected to hold two items.
        assertEquals(2, ((RecyclerView) reopened.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    private RecyclerView open() {
        return Robolectric.buildActivity(ManageFriendsActivity.class).setup().get().findViewById(R.id.recycler_view);
    }

    /** Taps the view, then Confirm in the dialog it opens, and waits for the backend's answer. */
    private void confirm(View button) {
        // The tap opens a confirm dialog, and confirming it sends the request. The reply shows as
        // a new dialog with a visible confirm button, which is dismissed so the next lookup starts
        // from a clean state.
        button.performClick();
        Dialog asked = ShadowDialog.getLatestDialog();
        asked.findViewById(R.id.confirmaBtn).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != asked
                && ShadowDialog.getLatestDialog().findViewById(R.id.confirmaBtn).getVisibility() == View.VISIBLE);
        ShadowDialog.getLatestDialog().dismiss();
    }

    /** The shown button of the user's row, once the row is there and bound to the current list. */
    private View button(RecyclerView list, String name, int id) {
        // Waiting for pending adapter updates to finish avoids reading a row that is about to be
        // rebound with other data.
        TestSupport.waitFor(() -> !list.hasPendingAdapterUpdates() && row(list, name) != null
                && row(list, name).findViewById(id).getVisibility() == View.VISIBLE);
        return row(list, name).findViewById(id);
    }

    /**
     * Only attached child views are scanned, so a row outside the laid-out views is not found and
     * null is returned.
     */
    private View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView user = list.getChildAt(i).findViewById(R.id.user);
            if (user != null && name.equals(user.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    private PorterDuffColorFilter tint(int color) {
        // The filter is built the way the screen tints its buttons, so it compares equal when both
        // the color and the mode match.
        return new PorterDuffColorFilter(ContextCompat.getColor(RuntimeEnvironment.getApplication(), color), PorterDuff.Mode.SRC_ATOP);
    }
}
