/*
 * Checks the friends network screen: friend chips with mood faces, focusing on one friend,
 * zooming, opening the manage screen and the offline state. The setup builds friendships by
 * switching sessions: Ann and Bob each add this member while logged in, and this member then adds
 * both. A mood posted for Ann gives her chip a face to check. The view's state is read through
 * FriendsNetworkView methods, and started screens through Robolectric's shadows.
 */
package com.evtevio.happimeter.activities;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evtevio.core.api.models.MeModel;
import com.evtevio.happimeter.AppTestCase;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.TestSupport;
import com.evtevio.happimeter.customViews.FriendsNetworkView;
import com.evtevio.happimeter.utils.LoopingThread;
import com.evtevio.happimeter.utils.PreferenceData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FriendsNetworkActivityTest extends AppTestCase {

    @Test
    public void showsFriendsFocusesZoomsAndOpensManage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MeModel me = TestSupport.signUp(app, TestSupport.newMail(), "secret1");
        String myToken = PreferenceData.getUserCredentials();
        MeModel ann = TestSupport.signUp(app, TestSupport.newMail(), "secret1");
        TestSupport.addFriend(app, me.id);
        // The mood posted for Ann here is what later shows as mark_happy on her chip.
        TestSupport.postMood(app, ann.id, TestSupport.location(47.37, 8.54), -1, new int[]{2, 2}, new int[]{1, 0});
        MeModel bob = TestSupport.signUp(app, TestSupport.newMail(), "secret1");
        TestSupport.addFriend(app, me.id);
        // Back to this member's session, from which both friends are added.
        TestSupport.logIn(myToken, me);
        TestSupport.addFriend(app, ann.id);
        TestSupport.addFriend(app, bob.id);

        FriendsNetworkActivity activity = Robolectric.buildActivity(FriendsNetworkActivity.class).setup().get();
        FriendsNetworkView network = activity.findViewById(R.id.network_view);
        RecyclerView chips = activity.findViewById(R.id.friends_list);
        View friendSwitch = activity.findViewById(R.id.friend_switch);
        // Two chips, one per friend, and the visible switch mean the friends have loaded.
        TestSupport.waitFor(() -> friendSwitch.getVisibility() == View.VISIBLE && chips.getChildCount() == 2);
        // once every friend is shown, the show thread ends itself rather than wait for itself
        Thread.sleep(1500);
        assertFalse(Thread.getAllStackTraces().values().stream().anyMatch(FriendsNetworkActivityTest::waitsForItself));
        View annChip = chip(chips, ann.getName());
        // With two chips Ann's index is 0 or 1, so 1 - annIndex is Bob's.
        int annIndex = chips.getChildAdapterPosition(annChip);
        assertEquals(R.drawable.mark_happy, face(annChip));
        // The switch changes the chip faces from mood faces to the active_0 drawable.
        friendSwitch.performClick();
        TestSupport.waitFor(() -> face(chip(chips, ann.getName())) == R.drawable.active_0);

        // Tapping Ann's chip focuses her: Bob's self line stops being drawn while hers still is.
        chip(chips, ann.getName()).performClick();
        TestSupport.waitFor(() -> !network.shouldDrawIndexSelfLine(1 - annIndex));
        assertTrue(network.shouldDrawIndexSelfLine(annIndex));

        // Each zoom button moves by 0.1, so minus takes 1 to 0.9 and plus brings it back to 1.
        activity.findViewById(R.id.minus_button).performClick();
        assertEquals(0.9f, network.getZoom(), 0.001f);
        activity.findViewById(R.id.plus_button).performClick();
        assertEquals(1f, network.getZoom(), 0.001f);

        activity.findViewById(R.id.manage_button).performClick();
        Intent manage = shadowOf(activity).getNextStartedActivity();
        assertEquals(ManageFriendsActivity.class.getName(), manage.getComponent().getClassName());
        // The manage intent carries an empty request_list.
        assertEquals(0, ((ArrayList<?>) manage.getSerializableExtra("request_list")).size());
        RecyclerView list = Robolectric.buildActivity(ManageFriendsActivity.class, manage).setup().get().findViewById(R.id.recycler_view);
        TestSupport.waitFor(() -> list.getChildCount() == 4);
        // Bob's row is found from Ann's index: row 3 when Ann is chip 0, row 2 when she is chip 1.
        assertEquals(bob.getName(), ((TextView) list.getChildAt(3 - annIndex).findViewById(R.id.user)).getText().toString());
    }

    @Test
    public void showsNoLoadingWhileOffline() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TestSupport.signUp(app, TestSupport.newMail(), "secret1");
        // With every network cleared, the screen sees no connection.
        shadowOf(app.getSystemService(ConnectivityManager.class)).clearAllNetworks();

        FriendsNetworkActivity activity = Robolectric.buildActivity(FriendsNetworkActivity.class).setup().get();
        TestSupport.idle(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_internet_view).getVisibility());
        // Offline, the view shows the no-internet view and does not start loading.
        assertFalse(((FriendsNetworkView) activity.findViewById(R.id.network_view)).isLoading());
    }

    /**
     * Returns the chip whose user_name matches, or null when none is bound.
     */
    private View chip(RecyclerView chips, String name) {
        for (int i = 0; i < chips.getChildCount(); i++) {
            if (name.equals(((TextView) chips.getChildAt(i).findViewById(R.id.user_name)).getText().toString())) return chips.getChildAt(i);
        }
        return null;
    }

    /**
     * True for a stack that is both in a method whose name contains kill and in LoopingThread's
     * run.
     */
    private static boolean waitsForItself(StackTraceElement[] stack) {
        return Arrays.stream(stack).anyMatch(e -> e.getMethodName().contains("kill"))
                && Arrays.stream(stack).anyMatch(e -> e.getClassName().equals(LoopingThread.class.getName()) && e.getMethodName().contains("run"));
    }

    /**
     * The face is identified by the resource id its drawable was created from.
     */
    private int face(View chip) {
        return shadowOf(((ImageView) chip.findViewById(R.id.mood_face)).getDrawable()).getCreatedFromResId();
    }
}
