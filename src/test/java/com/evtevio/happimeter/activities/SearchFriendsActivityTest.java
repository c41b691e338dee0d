/*
 * Drives the friend search end to end. A first user signs up and renames themself to a two-word
 * name, then a second user signs up, searches for that full name on SearchFriendsActivity and
 * sends a friend request from the single result. A blank search must then empty the list. Finally
 * the first user is logged back in with the token read right after their sign-up, and
 * ManageFriendsActivity must show the second user's request with its add button visible.
 */
package com.evtevio.happimeter.activities;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evtevio.core.api.models.MeModel;
import com.evtevio.core.api.services.AuthServices;
import com.evtevio.happimeter.AppTestCase;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.TestSupport;
import com.evtevio.happimeter.utils.PreferenceData;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;

public class SearchFriendsActivityTest extends AppTestCase {

    @Test
    public void findsAUserByFullNameAndSendsARequest() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MeModel other = TestSupport.signUp(app, TestSupport.newMail(), "secret1");
        // Read before the second sign-up replaces the stored credentials; it is the only way the
        // test can act as this first user again at the end.
        String otherToken = PreferenceData.getUserCredentials();
        // a full name, with a space
        String fullName = "Cara " + other.getName();
        // saveMe answers through a callback that fills this reference, and the test waits on it so
        // the new name is stored before anyone searches for it.
        AtomicReference<Object> saved = new AtomicReference<>();
        AuthServices.saveMe(app, new JSONObject().put("name", fullName), TestSupport.strings(saved));
        TestSupport.await(saved);
        MeModel me = TestSupport.signUp(app, TestSupport.newMail(), "secret1");

        SearchFriendsActivity activity = Robolectric.buildActivity(SearchFriendsActivity.class).setup().get();
        EditText search = activity.findViewById(R.id.search_text);
        RecyclerView results = activity.findViewById(R.id.recycler_view);
        search.setText(fullName);
        // The query starts from the editor's search action, as from the keyboard's search key, not
        // from typing.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Exactly one row is expected: the full name, space included, must match only the renamed
        // user.
        TestSupport.waitFor(() -> results.getChildCount() == 1);
        assertEquals(fullName, ((TextView) results.getChildAt(0).findViewById(R.id.user)).getText().toString());

        // The add button opens a confirmation dialog; once confirmed, the wait ends on a
        // different, newer dialog whose confirm button is visible.
        results.getChildAt(0).findViewById(R.id.add_button).performClick();
        Dialog asked = ShadowDialog.getLatestDialog();
        asked.findViewById(R.id.confirmaBtn).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != asked
                && ShadowDialog.getLatestDialog().findViewById(R.id.confirmaBtn).getVisibility() == View.VISIBLE);

        // Whitespace only: the list must drop to zero rows rather than show matches.
        search.setText("  ");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestSupport.waitFor(() -> results.getChildCount() == 0);

        TestSupport.logIn(otherToken, other);
        RecyclerView requests = Robolectric.buildActivity(ManageFriendsActivity.class).setup().get().findViewById(R.id.recycler_view);
        // Three rows are expected, with the second user's request at index 1 and its add button
        // visible.
        TestSupport.waitFor(() -> requests.getChildCount() == 3);
        assertEquals(me.getName(), ((TextView) requests.getChildAt(1).findViewById(R.id.user)).getText().toString());
        assertEquals(View.VISIBLE, requests.getChildAt(1).findViewById(R.id.add_button).getVisibility());
    }
}
