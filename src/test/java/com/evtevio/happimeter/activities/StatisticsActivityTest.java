/*
 * Checks StatisticsActivity against moods a new user posts over the last eight days. The first
 * test pages the pleasance chart and the weekly activity log with their arrows, compares the top
 * three names and the service's top activation list, then reopens the screen with no network to
 * see stored data and the outdated-data notice. The second draws the activity log view onto a
 * Canvas that only records, and checks which day rows get a bar and which labels appear, for this
 * week and the week before. Helpers read a view's visibility, the top three names and the count of
 * stored days.
 */
package com.evtevio.happimeter.activities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.evtevio.core.api.callbacks.StatisticTopActivityCallback;
import com.evtevio.core.api.models.MeModel;
import com.evtevio.core.api.models.StatisticPleasanceByDayModel;
import com.evtevio.core.api.models.StatisticTopActivityModel;
import com.evtevio.core.api.services.StatisticsServices;
import com.evtevio.core.utils.DateUtils;
import com.evtevio.core.utils.HMUtils;
import com.evtevio.happimeter.AppTestCase;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.TestSupport;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import br.ixtevan.reflectiondatabase.queries.Select;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StatisticsActivityTest extends AppTestCase {

    @Test
    public void pagesPleasanceAndActivityLogAndShowsTopActivitiesAlsoOffline() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MeModel me = TestSupport.signUp(context, TestSupport.newMail(), "secret1");
        int[] pleasance = {2, 1, 1, 0, 2, 1, 0, 0};
        int[] activation = {0, 2, 1, 0};
        // day runs 0 to 7; the fifth argument 1 + day % 4 cycles 1, 2, 3, 4, 1, 2, 3, 4 (day 5
        // gives 2), and activation repeats every four days while pleasance has one value per day.
        for (int day = 0; day < 8; day++) {
            TestSupport.postMood(context, me.id, day, null, 1 + day % 4, new int[]{2, pleasance[day]}, new int[]{1, activation[day % 4]});
        }

        StatisticsActivity online = TestSupport.openFromDrawer(R.string.MENU_STATISTICS, StatisticsActivity.class);
        // Waiting on both left arrows and the third pleasance card means the chart, the log and
        // the top list have all loaded.
        TestSupport.waitFor(() -> shown(online, R.id.arrow_left) && shown(online, R.id.log_arrow_left) && shown(online, R.id.pleasance_3));
        assertEquals("Sports Friends Music", topThree(online));
        // Paging left fetches older pleasance, after which all eight posted days are stored
        // locally.
        online.leftPressed(null);
        TestSupport.waitFor(() -> storedDays() == 8);
        // Three pleasance pages: on the newest only left shows, one back shows both arrows, two
        // back is the oldest and hides left.
        online.rightPressed(null);
        assertTrue(shown(online, R.id.arrow_left));
        assertFalse(shown(online, R.id.arrow_right));
        online.leftPressed(null);
        assertTrue(shown(online, R.id.arrow_left) && shown(online, R.id.arrow_right));
        online.leftPressed(null);
        assertFalse(shown(online, R.id.arrow_left));

        // The log pages by week: one week back shows both arrows, two weeks back shows only right.
        online.logLeftPressed(null);
        TestSupport.waitFor(() -> shown(online, R.id.log_arrow_right) && shown(online, R.id.log_arrow_left));
        online.logLeftPressed(null);
        TestSupport.waitFor(() -> shown(online, R.id.log_arrow_right));
        assertFalse(shown(online, R.id.log_arrow_left));

        AtomicReference<List<StatisticTopActivityModel>> activationTop = new AtomicReference<>();
        // The top activation list comes straight from the service; failures end the test.
        StatisticsServices.getTopActivationActivities(context, new StatisticTopActivityCallback() {
            @Override public void onSuccess(List<StatisticTopActivityModel> list) { activationTop.set(list); }
            @Override public void onFailure(int code, String message) { throw new AssertionError(message); }
        });
        TestSupport.waitFor(() -> activationTop.get() != null);
        assertEquals("Friends", activationTop.get().get(0).name);
        assertEquals("Music", activationTop.get().get(1).name);

        // With every network removed, a fresh activity must still show the same top three and the
        // ERROR_OUTDATE_DATA text.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        StatisticsActivity offline = Robolectric.buildActivity(StatisticsActivity.class).setup().get();
        TestSupport.waitFor(() -> shown(offline, R.id.arrow_left) && shown(offline, R.id.log_arrow_left) && shown(offline, R.id.pleasance_3));
        assertEquals("Sports Friends Music", topThree(offline));
        assertEquals(context.getString(R.string.ERROR_OUTDATE_DATA), ((TextView) offline.findViewById(R.id.error_text)).getText().toString());
    }

    @Test
    public void drawsThisWeeksActivityLogOnTheRowOfEachDay() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MeModel me = TestSupport.signUp(context, TestSupport.newMail(), "secret1");
        // Days 0, 1 and 3 fall in this week's log, day 8 only in the week before.
        for (int day : new int[]{0, 1, 3, 8}) {
            TestSupport.postMood(context, me.id, day, null, 1 + day % 4, new int[]{2, 1});
        }
        StatisticsActivity activity = TestSupport.openFromDrawer(R.string.MENU_STATISTICS, StatisticsActivity.class);
        TestSupport.waitFor(() -> shown(activity, R.id.log_arrow_left));

        // seven rows of 60 px below the hour labels, the bottom one (6) for the newest day
        int yOff = (int) HMUtils.dpToPx(20);
        List<Integer> rows = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        View log = activity.findViewById(R.id.activity_log_view);
        // 480 wide and yOff + 420 tall gives exactly seven rows of 60 px.
        log.layout(0, 0, 480, yOff + 7 * 60);
        // Each rounded rect drawn becomes a row index and each text a label; nothing is painted.
        Canvas canvas = new Canvas() {
            @Override public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) { rows.add((int) ((rect.centerY() - yOff) / 60)); }
            @Override public void drawText(String text, float x, float y, Paint paint) { labels.add(text); }
        };
        log.draw(canvas);
        // Rows 6, 5 and 3 are today, one day ago and three days ago, recorded in that order.
        assertEquals(Arrays.asList(6, 5, 3), rows);
        assertTrue(labels.contains("Today"));

        // the week before has no mood today: the bottom row is its newest day's, eight days ago
        activity.logLeftPressed(null);
        TestSupport.waitFor(() -> shown(activity, R.id.log_arrow_right));
        rows.clear();
        labels.clear();
        log.draw(canvas);
        Calendar eightDaysAgo = Calendar.getInstance();
        eightDaysAgo.add(Calendar.DAY_OF_YEAR, -8);
        assertEquals(Arrays.asList(6), rows);
        // The bottom row is labelled with that date's month-day string instead of Today.
        assertTrue(labels.contains(DateUtils.monthDayString(eightDaysAgo.getTime())));
    }

    private static int storedDays() {
        try {
            // Counts the per-day pleasance rows stored locally; query errors fail the test as
            // AssertionError.
            return Select.from(StatisticPleasanceByDayModel.class).execute().size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static boolean shown(StatisticsActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String topThree(StatisticsActivity activity) {
        // Joins the name text of the three pleasance cards with single spaces, best first.
        return ((TextView) activity.findViewById(R.id.pleasance_1).findViewById(R.id.name)).getText() + " "
                + ((TextView) activity.findViewById(R.id.pleasance_2).findViewById(R.id.name)).getText() + " "
                + ((TextView) activity.findViewById(R.id.pleasance_3).findViewById(R.id.name)).getText();
    }
}
