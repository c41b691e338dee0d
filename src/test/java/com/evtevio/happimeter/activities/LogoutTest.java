/*
 * Checks logging out from MainActivity's drawer. The logout must clear the stored user, the
 * credentials and the survey timestamp at once, open the login screen, and later empty the local
 * survey table. A mood is posted and a timestamp is set first, so each value is known to be
 * non-empty before the logout.
 */
package com.evtevio.happimeter.activities;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.evtevio.core.models.SurveyModel;
import com.evtevio.happimeter.AppTestCase;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.TestSupport;
import com.evtevio.happimeter.customViews.MenuItemView;
import com.evtevio.happimeter.utils.PreferenceData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import br.ixtevan.reflectiondatabase.model.DaoModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class LogoutTest extends AppTestCase {

    @Test
    public void logsOutFromTheDrawer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long userId = TestSupport.signUp(context, TestSupport.newMail(), "secret1").id;
        TestSupport.postMood(context, userId, TestSupport.location(47.37, 8.54), -1, new int[]{1, 50});
        // One posted mood gives exactly one local survey row, which the final wait then sees
        // disappear.
        assertEquals(1, DaoModel.rowCount(SurveyModel.class));
        PreferenceData.setLastSurveyServerTimestamp("2026-12-01 10:00:00");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.menuPressed(null);
        String logout = activity.getString(R.string.MENU_LOGOUT);
        // The item is found by its visible title, and the click goes to its background view, which
        // is the part that handles the tap.
        menuItem(activity.findViewById(R.id.drawer_layout), logout).getBackgroundView().performClick();
        // Logout asks for confirmation, and the newest dialog is that prompt.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmaBtn).performClick();

        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(PreferenceData.getMe());
        assertNull(PreferenceData.getUserCredentials());
        assertNull(PreferenceData.getLastSurveyServerTimestamp());
        // the local tables are emptied in the background
        TestSupport.waitFor(() -> DaoModel.rowCount(SurveyModel.class) == 0);
    }

    /**
     * Depth-first search for the first MenuItemView whose title equals title, returning null if
     * none does. For a view that is not a group, the loop condition fails at once, which ends the
     * recursion.
     */
    private static MenuItemView menuItem(View view, String title) {
        if (view instanceof MenuItemView && title.equals(((MenuItemView) view).getTitleView().getText().toString())) {
            return (MenuItemView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            MenuItemView found = menuItem(((ViewGroup) view).getChildAt(i), title);
            if (found != null) return found;
        }
        return null;
    }
}
