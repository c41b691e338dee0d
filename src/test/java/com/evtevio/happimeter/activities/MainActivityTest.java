/*
 * Tests MainActivity, the logged-in home screen, against the backend reached through TestSupport.
 * It covers mood bars for a date range, map markers, the heat map and mood groups, the prediction
 * chart, friends' locations, notification counts, the tree, watch status, drawer navigation and
 * first-run banners. Each test signs up a new user, posts moods and opens the screen through
 * open(), which waits until the mood card shows and the bar list holds either bars or the no-data
 * view. Private state is read and written by reflection through field(). The @After hook waits for
 * TreeLoader's static loading flag to clear.
 */
package com.evtevio.happimeter.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.evtevio.core.api.models.MeModel;
import com.evtevio.core.utils.MoodModelUtils;
import com.evtevio.core.utils.TreeLoader;
import com.evtevio.happimeter.AppTestCase;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.TestSupport;
import com.evtevio.happimeter.customViews.CalendarDateRangePicker;
import com.evtevio.happimeter.customViews.MenuItemView;
import com.evtevio.happimeter.customViews.MoodChartView;
import com.evtevio.happimeter.customViews.TreeView;
import com.evtevio.happimeter.dialogs.BannerDialog;
import com.evtevio.happimeter.dialogs.MoodContainerDialog;
import com.evtevio.happimeter.utils.ConnectionUtils;
import com.evtevio.happimeter.utils.PreferenceData;
import com.github.mikephil.charting.charts.LineChart;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.wearable.WearableStandIn;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestCase {

    /**
     * The application context used for sign-ups, mood posts, system services and string lookups.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Robolectric keeps TreeLoader's static fetch flag between tests but drops the answers still
     * pending when a test ends, so each test lets the tree fetch its screen started come back.
     */
    @After
    public void letTheTreeFetchEnd() throws Exception {
        // loading is a private static field, so it is read reflectively with a null receiver.
        Field loading = field(TreeLoader.class, "loading");
        TestSupport.waitFor(() -> {
            try {
                return !loading.getBoolean(null);
            } catch (IllegalAccessException e) {
                // The lambda cannot throw a checked exception, so a reflection failure is rethrown
                // as an AssertionError, which fails the test.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void showsMoodBarsOfTheLast15DaysAndOfAPickedRange() throws Exception {
        MeModel me = TestSupport.signUp(app, TestSupport.newMail(), "secret1");
        TestSupport.postMood(app, me.id, TestSupport.location(52.52, 13.40), 1, new int[]{2, 2});
        MainActivity activity = open(new Intent());
        TextView label = activity.findViewById(R.id.calendar_text);
        // One mood posted today gives exactly one bar in the default range.
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.bar_layout)).getChildCount());
        // The default label covers 15 days ago through today; days() strips the times so the
        // comparison uses dates alone.
        assertEquals(range(-15, 0), days(label));

        activity.calendarPressed(null);
        Dialog picker = ShadowDialog.getLatestDialog();
        CalendarDateRangePicker calendar = picker.findViewById(R.id.calendar_picker);
        // a tap on the weekday heading above the first week picks no day
        TestSupport.waitFor(() -> calendar.getWidth() > 0);
        Calendar start = calendar.getStartDate();
        Calendar end = calendar.getEndDate();
        // The touch lands at the right edge with y = 1, inside the weekday heading, and the
        // following asserts confirm neither end of the range moved.
        calendar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, calendar.getWidth() - 1, 1, 0));
        assertEquals(start, calendar.getStartDate());
        assertEquals(end, calendar.getEndDate());
        // The range from 21 to 10 days ago leaves out today's single mood, so after apply no bars
        // remain and the no-data view shows.
        calendar.setSelection(day(-21), day(-10));
        picker.findViewById(R.id.apply_button).performClick();
        TestSupport.waitFor(() -> activity.findViewById(R.id.no_data).getVisibility() == View.VISIBLE);
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.bar_layout)).getChildCount());
        assertEquals(range(-21, -10), days(label));
    }

    @Test
    public void showsTheMoodsFetchedOnlineAgainOfflineUnderTheRangeChosen() throws Exception {
        MeModel me = TestSupport.signUp(app, TestSupport.newMail(), "secret1");
        TestSupport.postMood(app, me.id, TestSupport.location(52.52, 13.40), 1, new int[]{2, 2});
        // This first open runs online, so the moods it fetches are stored on the device.
        open(new Intent());
        // Clearing every network makes the next open see no connection, so its bar can come only
        // from what the first open stored.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();

        MainActivity activity = open(new Intent());
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.bar_layout)).getChildCount());
        assertEquals(range(-15, 0), days(activity.findViewById(R.id.calendar_text)));
    }

    @Test
    public void showsADaysMoodsOnTheMapAsMarkersOrHeatMapAndAGroupInADialog() throws Exception {
        MeModel me = TestSupport.signUp(app, TestSupport.newMail(), "secret1");
        TestSupport.postMood(app, me.id, TestSupport.location(52.5200, 13.4000), 1, new int[]{2, 2});
        TestSupport.postMood(app, me.id, TestSupport.location(52.5201, 13.4001), 1, new int[]{2, 0});
        // The first two moods are 0.0001 degrees apart and the third lies far south, so they are
        // expected to group into two markers.
        TestSupport.postMood(app, me.id, TestSupport.location(48.1400, 11.5800), 1, new int[]{2, 1});
        MainActivity activity = open(new Intent());
        GoogleMap map = map(activity);
        ((LinearLayout) activity.findViewById(R.id.bar_layout)).getChildAt(0).performClick();
        // Tapping today's bar puts the day's moods on the map: one marker for the close pair and
        // one for the distant mood.
        assertEquals(2, map.getMarkers().size());

        Switch heatMap = activity.findViewById(R.id.heat_map_switch);
        heatMap.setChecked(true);
        // With the heat map on, no markers remain and three tile overlays are expected.
        assertTrue(map.getMarkers().isEmpty());
        assertEquals(3, map.getTileOverlays().size());
        heatMap.setChecked(false);
        assertEquals(2, map.getMarkers().size());

        // Marker order is not assumed; the group is the marker north of latitude 50, which is the
        // close pair.
        Marker group = map.getMarkers().get(0).getPosition().latitude > 50 ? map.getMarkers().get(0) : map.getMarkers().get(1);
        assertTrue(map.performMarkerClick(group));
        MoodContainerDialog dialog = (MoodContainerDialog) ShadowDialog.getLatestDialog();
        // Clicking the group opens a dialog that lists both moods and draws a single dataset.
        assertEquals(2, ((LinearLayout) dialog.findViewById(R.id.mood_list)).getChildCount());
        assertEquals(1, chart(dialog.findViewById(R.id.chart_view)).getData().getDataSets().size());
        TextView place = dialog.findViewById(R.id.location_text);
        // The place text fills in later, so the test waits for it rather than reading it right
        // away.
        TestSupport.waitFor(() -> place.getText().toString().equals("Berlin, BE - Germany"));
    }

    @Test
    public void showsThePredictionChartOfTheSelectedDay() throws Exception {
        MeModel me = TestSupport.signUp(app, TestSupport.newMail(), "secret1");
        TestSupport.postMood(app, me.id, TestSupport.location(52.52, 13.40), 1, new int[]{2, 2});
        MainActivity activity = open(new Intent());
        ((LinearLayout) activity.findViewById(R.id.bar_layout)).getChildAt(0).performClick();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.prediction_chart_view).getVisibility());
        // Selecting a day shows the prediction panel, with that day's date in its title.
        assertEquals("Predictions for " + date(0), days(activity.findViewById(R.id.prediction_title)));
        LineChart chart = chart(activity.findViewById(R.id.prediction_chart));
        // The chart data arrives asynchronously; once it is set, the first dataset is labelled
        // Prediction and the loading view is hidden.
        TestSupport.waitFor(() -> chart.getData() != null);
        assertEquals("Prediction", chart.getData().getDataSets().get(0).getLabel());
        assertEquals(View.GONE, activity.findViewById(R.id.prediction_load_view).getVisibility());
    }

    @Test
    public void showsFriendsSharingTheirLocationOnTheMap() throws Exception {
        MeModel me = TestSupport.signUp(app, TestSupport.newMail(), "secret1");
        String token = PreferenceData.getUserCredentials();
        MeModel friend = TestSupport.signUp(app, TestSupport.newMail(), "secret2");
        TestSupport.postMood(app, friend.id, TestSupport.location(48.14, 11.58), 1, new int[]{2, 2});
        TestSupport.addFriend(app, me.id);
        TestSupport.logIn(token, me);
        TestSupport.addFriend(app, friend.id);
        TestSupport.postMood(app, me.id, TestSupport.location(52.52, 13.40), 1, new int[]{2, 2});

        MainActivity activity = open(new Intent());
        GoogleMap map = map(activity);
        // Before any day is selected, only the friend's location is on the map.
        TestSupport.waitFor(() -> map.getMarkers().size() == 1);
        assertEquals(48.14, map.getMarkers().get(0).getPosition().latitude, 1e-6);
        // The click returns false, so the map's default handling shows the info window, which
        // holds the friend's mail up to the @.
        assertFalse(map.performMarkerClick(map.getMarkers().get(0)));
        assertEquals(friend.mail.substring(0, friend.mail.indexOf('@')),
                ((TextView) map.getInfoWindowView().findViewById(R.id.user_name)).getText().toString());

        // the day's moods and the heat map switched on and off keep the friend on the map
        ((LinearLayout) activity.findViewById(R.id.bar_layout)).getChildAt(0).performClick();
        Switch heatMap = activity.findViewById(R.id.heat_map_switch);
        heatMap.setChecked(true);
        heatMap.setChecked(false);
        // The two markers are the user's own mood for the day and the friend's location.
        assertEquals(2, map.getMarkers().size());
    }

    @Test
    public void showsPendingPlacesFriendRequestsAndPredictedMood() throws Exception {
        MeModel me = TestSupport.signUp(app, TestSupport.newMail(), "secret1");
        String token = PreferenceData.getUserCredentials();
        TestSupport.postMood(app, me.id, TestSupport.location(52.52, 13.40), 1, new int[]{2, 2});
        TestSupport.signUp(app, TestSupport.newMail(), "secret2");
        TestSupport.addFriend(app, me.id);
        TestSupport.logIn(token, me);

        MainActivity activity = open(new Intent());
        View card = activity.findViewById(R.id.message_card);
        // The message card appears only after the backend answers, so the test waits for it.
        TestSupport.waitFor(() -> card.getVisibility() == View.VISIBLE);
        assertEquals("You have some pending places to be named", ((TextView) activity.findViewById(R.id.message_text)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.my_places_view).getVisibility());
        // The header badge expects 2, and the friends entry expects 1 for the single pending
        // request.
        assertEquals("2", ((TextView) activity.findViewById(R.id.notification_text)).getText().toString());
        assertEquals("1", ((TextView) activity.findViewById(R.id.friends_list).findViewById(R.id.notification)).getText().toString());
        ImageView avatar = activity.findViewById(R.id.user_image);
        // The avatar is expected to be the image MoodModelUtils gives for mood 2, and it loads
        // later.
        TestSupport.waitFor(() -> avatar.getDrawable() != null && shadowOf(avatar.getDrawable()).getCreatedFromResId() == MoodModelUtils.getResourceForMood(2));

        // Tapping the card opens MyPlacesActivity and hides the card.
        activity.messageCardPressed(card);
        assertEquals(MyPlacesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, card.getVisibility());
    }

    @Test
    public void showsTheSmallTreeOnTheTreeUpdatedBroadcast() throws Exception {
        // As after a logout, and with no fetch of another test's screen left running.
        TreeLoader.clearTree();
        // loading is a private static field, so it is reset reflectively with a null receiver.
        field(TreeLoader.class, "loading").set(null, false);
        MeModel me = TestSupport.signUp(app, TestSupport.newMail(), "secret1");
        TestSupport.postMood(app, me.id, TestSupport.location(52.52, 13.40), 1, new int[]{2, 2});
        MainActivity activity = open(new Intent());
        // TreeView keeps its tree in the private field root, and a non-null value means the tree
        // reached the view.
        Field root = field(TreeView.class, "root");
        TreeView tree = activity.findViewById(R.id.tree_view);
        TestSupport.waitFor(() -> {
            try {
                return root.get(tree) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void showsWatchStatusAndOpensWatchSetUp() throws Exception {
        TestSupport.signUp(app, TestSupport.newMail(), "secret1");
        // Clearing the wear state makes the icon start as watch_off.
        TestSupport.resetWear();
        MainActivity activity = open(new Intent());
        ImageView watch = activity.findViewById(R.id.watch_status);
        assertEquals(R.drawable.watch_off, shadowOf(watch.getDrawable()).getCreatedFromResId());
        try {
            // A node offering the watch app capability should turn the icon to watch_on; the
            // finally block removes the node so later tests start with no watch.
            WearableStandIn.connectNode("watch1", "Watch", true, ConnectionUtils.CAPABILITY_WATCH_APP);
            TestSupport.waitFor(() -> shadowOf(watch.getDrawable()).getCreatedFromResId() == R.drawable.watch_on);
        } finally {
            WearableStandIn.disconnectNode("watch1");
        }
        activity.watchPressed(watch);
        assertEquals(SmartwatchConfigActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerItemsAndButtonsOpenTheirScreens() throws Exception {
        TestSupport.signUp(app, TestSupport.newMail(), "secret1");
        MainActivity activity = open(new Intent());
        activity.menuPressed(null);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Nothing draws here, so the drawer's slide is moved on as a frame would.
        TestSupport.waitFor(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(Gravity.LEFT);
        });

        List<MenuItemView> items = new ArrayList<>();
        collect(activity.findViewById(R.id.drawer_layout), items);
        List<Class<?>> opened = new ArrayList<>();
        // All drawer items are collected in layout order. Every item except the last must start
        // one activity, and each target is recorded in click order.
        for (MenuItemView item : items.subList(0, items.size() - 1)) {
            item.getBackgroundView().performClick();
            opened.add(Class.forName(shadowOf(activity).getNextStartedActivity().getComponent().getClassName()));
        }
        activity.networkButtonPressed(null);
        opened.add(Class.forName(shadowOf(activity).getNextStartedActivity().getComponent().getClassName()));
        activity.surveyPressed(null);
        opened.add(Class.forName(shadowOf(activity).getNextStartedActivity().getComponent().getClassName()));
        // The list holds the ten drawer targets, then the targets of the network button and the
        // survey button. FriendsNetworkActivity appears twice because a drawer item and the
        // network button both open it.
        assertEquals(Arrays.asList(TreeViewerActivity.class, MyPlacesActivity.class, ManageFriendsActivity.class,
                FriendsNetworkActivity.class, MeetingActivity.class, CustomActivitiesActivity.class, StatisticsActivity.class,
                SmartwatchConfigActivity.class, ProfileActivity.class, IntegrationActivity.class,
                FriendsNetworkActivity.class, SurveyActivity.class), opened);
    }

    @Test
    public void showsEachFirstRunBannerOnce() throws Exception {
        TestSupport.signUp(app, TestSupport.newMail(), "secret1");
        // afterSignup makes the screen show first-run banners in a fixed order: location, then
        // profile, then watch setup.
        MainActivity activity = open(new Intent().putExtra("afterSignup", true));
        // The second button closes a banner so the next one shows. The watch banner's first button
        // opens the watch setup screen.
        assertBanner(R.string.DIALOG_LOCATION_TITLE).findViewById(R.id.seccond_button).performClick();
        assertBanner(R.string.DIALOG_PROFILE_TITLE).findViewById(R.id.seccond_button).performClick();
        assertBanner(R.string.DIALOG_WATCH_CONFIG_TITLE).findViewById(R.id.first_button).performClick();
        assertEquals(SmartwatchConfigActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        open(new Intent());
        // The second open has no afterSignup extra and location permission is granted, and the
        // newest dialog is not showing, so no banner comes back.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /* Helpers */

    /** Opens the screen as a logged-in start and waits for its map and its first bars load. */
    private MainActivity open(Intent intent) {
        // setClass points the intent at MainActivity and keeps any extras the caller put on it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent.setClass(app, MainActivity.class)).setup().get();
        // The visible mood card alone is not enough. Either bars or the no-data view must show,
        // which proves the first range load ended, whatever the posted moods were.
        TestSupport.waitFor(() -> activity.findViewById(R.id.mood_card).getVisibility() == View.VISIBLE
                && (((ViewGroup) activity.findViewById(R.id.bar_layout)).getChildCount() > 0
                || activity.findViewById(R.id.no_data).getVisibility() == View.VISIBLE));
        return activity;
    }

    private static GoogleMap map(MainActivity activity) {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_view)).getMap();
    }

    /**
     * getDeclaredField searches only the given class and not its superclasses, and it throws if
     * the name is absent. The field is made accessible so private static and instance fields can
     * be read and set.
     */
    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static LineChart chart(MoodChartView view) {
        // MoodChartView holds its LineChart as its first child.
        return (LineChart) view.getChildAt(0);
    }

    /**
     * Checks that the newest dialog is a showing BannerDialog with the given title, and returns it
     * so the caller can press one of its buttons.
     */
    private Dialog assertBanner(int text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BannerDialog && dialog.isShowing());
        assertEquals(app.getString(text), ((TextView) dialog.findViewById(R.id.text)).getText().toString());
        return dialog;
    }

    /**
     * Depth-first walk that adds every MenuItemView in layout order; it does not search inside a
     * MenuItemView's own children.
     */
    private static void collect(View view, List<MenuItemView> items) {
        if (view instanceof MenuItemView) {
            items.add((MenuItemView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), items);
            }
        }
    }

    /**
     * Today shifted by offset days, keeping the current time of day; for example, -21 is three
     * weeks back.
     */
    private static Calendar day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, offset);
        return c;
    }

    private static String date(int offset) {
        // Formats as year-month-day, the form the labels take once days() removes the times.
        return new SimpleDateFormat("yyyy-MM-dd").format(day(offset).getTime());
    }

    /** A range's label with the days alone. */
    private static String range(int from, int to) {
        return date(from) + " - " + date(to);
    }

    /** A label's text without the times of day. */
    private static String days(TextView label) {
        // Removes each space followed by hh:mm:ss; for example, "A 10:00:00 - B 23:59:59" becomes
        // "A - B".
        return label.getText().toString().replaceAll(" \\d\\d:\\d\\d:\\d\\d", "");
    }
}
