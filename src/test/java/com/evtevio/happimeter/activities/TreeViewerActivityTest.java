/*
 * Signs up a new user, posts three moods and then works the tree screen from start to end. It
 * first polls TreeLoader until a root node arrives and checks the root's two children. It then
 * taps where the root's medal should be drawn: first at zoom 1, then at zoom 0.5, then after a
 * two-finger pinch. Finally it checks the medal list, once from a fresh tree screen's medal button
 * and once with every network cleared. pinch builds its gesture from fingers, and medal reads one
 * bound row of the list's RecyclerView.
 */
package com.evtevio.happimeter.activities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evtevio.core.api.callbacks.TreeNodeCallback;
import com.evtevio.core.api.models.MeModel;
import com.evtevio.core.api.models.TreeBranchModel;
import com.evtevio.core.api.models.TreeNodeModel;
import com.evtevio.core.utils.HMUtils;
import com.evtevio.core.utils.TreeLoader;
import com.evtevio.happimeter.AppTestCase;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.TestSupport;
import com.evtevio.happimeter.customViews.TreeView;
import com.evtevio.happimeter.utils.PreferenceData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class TreeViewerActivityTest extends AppTestCase {

    @Test
    public void showsTheTreeABranchsMedalAndTheMedalList() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Clears any signed-in user, so the sign-up below starts from a logged-out state.
        PreferenceData.logout();
        MeModel me = TestSupport.signUp(context, TestSupport.newMail(), "secret1");
        // Posts three moods, with day values 2, 1 and 0 in that order; every other argument is the
        // same for each.
        for (int day = 2; day >= 0; day--) {
            TestSupport.postMood(context, me.id, day, null, 1, new int[]{2, 2});
        }

        TreeViewerActivity tree = TestSupport.openFromDrawer(R.string.MENU_TREE, TreeViewerActivity.class);
        AtomicReference<TreeNodeModel> root = new AtomicReference<>();
        // Each poll makes a new loadTree call and then reports whether any onSuccess has stored a
        // root yet. onFailure stores nothing, so a failed load only means another poll.
        TestSupport.waitFor(() -> {
            TreeLoader.loadTree(context, new TreeNodeCallback() {
                @Override public void onSuccess(TreeNodeModel node, int level) { root.set(node); }
                @Override public void onFailure(int code, String message) { }
            });
            return root.get() != null;
        });
        // The root's left and right children must carry the branch titles "Day 2" and "Day 3".
        assertEquals("Day 2", root.get().left.branch.title);
        assertEquals("Day 3", root.get().right.branch.title);

        TreeView treeView = tree.findViewById(R.id.tree_view);
        View medalView = tree.findViewById(R.id.medal_view);
        // rootY is the distance above the view's bottom edge where the root's medal is tapped:
        // padding + 4 × dp(10) + dp(20). For example, with padding 0 and one pixel per dp, rootY =
        // 0 + 40 + 20 = 60, so on a 1000 px tall view the tap lands at y = 940.
        int rootY = treeView.getPaddingBottom() + 4 * (int) HMUtils.dpToPx(10) + (int) HMUtils.dpToPx(20);
        TestSupport.waitFor(() -> {
            // The tree is drawn into a bitmap the size of the view before every tap. The poll
            // repeats the draw and the tap until medal_view becomes visible.
            treeView.draw(new Canvas(Bitmap.createBitmap(treeView.getWidth(), treeView.getHeight(), Bitmap.Config.ARGB_8888)));
            // The tap is a single ACTION_DOWN with down and event times 0, placed at the
            // horizontal centre and rootY above the bottom.
            treeView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, treeView.getWidth() / 2, treeView.getHeight() - rootY, 0));
            return medalView.getVisibility() == View.VISIBLE;
        });
        assertEquals("New tree", ((TextView) tree.findViewById(R.id.medal_title)).getText().toString());
        assertNotNull(((ImageView) tree.findViewById(R.id.medal_icon)).getDrawable());

        // zoomed out to half about the centre, a tap where the root's medal is drawn picks it
        int width = treeView.getWidth();
        int height = treeView.getHeight();
        AtomicReference<TreeBranchModel> picked = new AtomicReference<>();
        // Replaces the listener, so every branch the view picks from now on is recorded in picked.
        treeView.listener = picked::set;
        treeView.setZoom(0.5f);
        treeView.draw(new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
        // At zoom 1 the medal sits (rootY − h/2) above the centre, and scaling about the centre
        // multiplies that offset by the zoom. For h = 1000 and rootY = 60: y = 500 − 0.5 × (60 −
        // 500) = 720.
        treeView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, width / 2, height / 2 - 0.5f * (rootY - height / 2), 0));
        assertEquals("New tree", picked.get().title);

        // two fingers pinching together zoom the tree out, here down to its least zoom, 0.3
        treeView.setZoom(1f);
        // The second finger's distance from the first falls from 600 px to 200 px, one third of
        // the starting span.
        pinch(treeView, 600, 200);
        treeView.draw(new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
        // Uses the same centre-scaled formula with zoom 0.3. For h = 1000 and rootY = 60: y = 500
        // − 0.3 × (−440) = 632.
        treeView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, width / 2, height / 2 - 0.3f * (rootY - height / 2), 0));
        assertEquals("New tree", picked.get().title);

        // A second tree screen is built directly, not from the drawer. Its medal button is clicked
        // once it becomes visible.
        TreeViewerActivity again = Robolectric.buildActivity(TreeViewerActivity.class).setup().get();
        View medalButton = again.findViewById(R.id.medal_button);
        TestSupport.waitFor(() -> medalButton.getVisibility() == View.VISIBLE);
        medalButton.performClick();
        // The MedalListActivity is started with the intent the click sent, so it gets the same
        // extras.
        MedalListActivity medals = Robolectric.buildActivity(MedalListActivity.class, shadowOf(again).getNextStartedActivity()).setup().get();
        // Expects row 0's title alone, followed by row 1's title and its count.
        assertEquals("New tree Tree grower 3", medal(medals, 0) + " " + medal(medals, 1));

        // Removes every network from the shadow ConnectivityManager. The medal list built next,
        // without any intent, must still show the same two rows.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        MedalListActivity offline = Robolectric.buildActivity(MedalListActivity.class).setup().get();
        assertEquals("New tree Tree grower 3", medal(offline, 0) + " " + medal(offline, 1));
    }

    /** Two fingers on a line across the view's middle: the first stays at the left edge, the second moves from one distance from it to the other. */
    private static void pinch(View view, float from, float to) {
        // Finger 0 goes down alone; fingers always puts pointer 0 at x = 0.
        view.dispatchTouchEvent(fingers(0, MotionEvent.ACTION_DOWN, 1, view, from));
        // The pointer index 1 is shifted into the action's pointer-index bits, so the second
        // finger joins at x = from.
        view.dispatchTouchEvent(fingers(0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, view, from));
        // Ten moves at 10 to 100 ms, each taking the second finger a tenth of the way. For 600 →
        // 200 that gives 560, 520 and so on, ending at 200.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(fingers(i * 10, MotionEvent.ACTION_MOVE, 2, view, from + (to - from) * i / 10));
        }
        // Finger 1 lifts at the final distance before the last finger goes up.
        view.dispatchTouchEvent(fingers(110, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, view, to));
        view.dispatchTouchEvent(fingers(120, MotionEvent.ACTION_UP, 1, view, to));
    }

    /**
     * Builds a MotionEvent with count finger pointers. Pointer i has id i and x = i × distance,
     * and every pointer sits on the view's vertical middle.
     */
    private static MotionEvent fingers(long time, int action, int count, View view, float distance) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i * distance;
            coords[i].y = view.getHeight() / 2f;
        }
        // The arguments are: down time 0, the given event time, no meta or button state, precision
        // 1 on both axes, device 0, no edge flags, touchscreen source and no flags.
        return MotionEvent.obtain(0, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /**
     * Waits until the row at position is bound, then returns its title. For every row after the
     * first it appends a space and the row's count, so row 0's count is never read.
     */
    private static String medal(MedalListActivity activity, int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        TestSupport.waitFor(() -> recycler.findViewHolderForAdapterPosition(position) != null);
        View row = recycler.findViewHolderForAdapterPosition(position).itemView;
        String count = ((TextView) row.findViewById(R.id.count)).getText().toString();
        return ((TextView) row.findViewById(R.id.title)).getText() + (position > 0 ? " " + count : "");
    }
}
