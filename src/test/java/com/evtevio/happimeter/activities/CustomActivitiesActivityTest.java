/*
 * Takes one custom activity through creation with its validation messages, then editing and
 * switching between disabled and enabled, driving the list and detail screens directly. Each
 * detail screen is started from the intent the list recorded in Robolectric's shadow. The list
 * learns of a change by receiving RESULT_OK for that same intent. Feedback dialogs are awaited by
 * their title text, and rows are fetched as view holders once the recycler has bound them.
 */
package com.evtevio.happimeter.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evtevio.happimeter.AppTestCase;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.TestSupport;
import com.evtevio.happimeter.customViews.CustomActivityViewHolder;
import com.evtevio.happimeter.customViews.HMForm;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CustomActivitiesActivityTest extends AppTestCase {

    @Test
    public void createsEditsDisablesAndEnablesAnActivity() {
        TestSupport.signUp(RuntimeEnvironment.getApplication(), TestSupport.newMail(), "secret1");
        CustomActivitiesActivity list = TestSupport.openFromDrawer(R.string.MENU_ACTIVITIES, CustomActivitiesActivity.class);

        list.addPressed(null);
        // addPressed starts the detail for a result; the recorded intent is used to build the
        // detail screen by hand.
        Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
        CustomActivityDetailActivity create = Robolectric.buildActivity(CustomActivityDetailActivity.class, add).setup().get();
        HMForm name = create.findViewById(R.id.name);
        // A name of blanks counts as empty, and the error is set on the form's inner EditText.
        name.setText("  ");
        create.savePressed(null);
        assertEquals("Enter the activity name", ((EditText) name.findViewById(R.id.text)).getError().toString());
        name.setText("Chess");
        create.savePressed(null);
        waitForMessage("Select one icon");
        // A name alone is refused until an icon is chosen; the icon at position 1 of the detail's
        // own recycler is picked.
        row(create, 1).icon.performClick();
        create.savePressed(null);
        waitForMessage("Activity created");
        // Confirming the success dialog finishes the detail screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmaBtn).performClick();
        assertTrue(create.isFinishing());
        // Delivering the result makes the list reload until it holds the new activity.
        shadowOf(list).receiveResult(add, Activity.RESULT_OK, null);

        TestSupport.waitFor(() -> ((RecyclerView) list.findViewById(R.id.recycler)).getAdapter().getItemCount() == 1);

        // A fresh list screen, so row 0 is bound from a new load of the saved activity.
        CustomActivitiesActivity again = Robolectric.buildActivity(CustomActivitiesActivity.class).setup().get();
        row(again, 0).buttonLayout.performClick();
        Intent open = shadowOf(again).getNextStartedActivityForResult().intent;
        CustomActivityDetailActivity edit = Robolectric.buildActivity(CustomActivityDetailActivity.class, open).setup().get();
        assertEquals("Chess", ((HMForm) edit.findViewById(R.id.name)).getText());
        ((HMForm) edit.findViewById(R.id.name)).setText("Chess club");
        edit.savePressed(null);
        waitForMessage("Activity saved");
        Button toggle = edit.findViewById(R.id.delete_button);
        assertEquals("Disable", toggle.getText().toString());
        // deletePressed toggles the state: the button reads Enable after the first press and
        // Disable again after the second.
        edit.deletePressed(null);
        TestSupport.waitFor(() -> "Enable".equals(toggle.getText().toString()));
        edit.deletePressed(null);
        TestSupport.waitFor(() -> "Disable".equals(toggle.getText().toString()));

        edit.finish();
        shadowOf(again).receiveResult(open, Activity.RESULT_OK, null);
        TestSupport.waitFor(() -> "Chess club".equals(row(again, 0).name.getText().toString()));
        // Once enabled again, the row shows the act_card drawable, compared by resource id, and a
        // white name.
        assertEquals(R.drawable.act_card, shadowOf(row(again, 0).icon.getDrawable()).getCreatedFromResId());
        assertEquals(Color.WHITE, row(again, 0).name.getCurrentTextColor());
    }

    /**
     * The null checks skip dialogs without a titulo view until the expected title appears.
     */
    private static void waitForMessage(String message) {
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.titulo) != null
                && message.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.titulo)).getText().toString()));
    }

    /**
     * Waits until the recycler has bound the position, as findViewHolderForAdapterPosition is null
     * before that.
     */
    private static CustomActivityViewHolder row(Activity activity, int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        TestSupport.waitFor(() -> recycler.findViewHolderForAdapterPosition(position) != null);
        return (CustomActivityViewHolder) recycler.findViewHolderForAdapterPosition(position);
    }
}
