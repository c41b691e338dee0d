/*
 * Shows three statistics panels, each filled by its own StatisticsLoader callback started in
 * onCreate: a paged mood timeline, a weekly activity log and up to three top activities. The
 * timeline pages back through moodChart. It fetches a new page only when the user moves past the
 * highest loaded page and the last response was full. The activity log reloads a whole week each
 * time its arrows change the week offset from the fixed creation time. Failures only stop the
 * spinner and log. When the device is offline a banner is shown, but the requests are still made.
 */
package com.evtevio.happimeter.activities;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evtevio.core.api.callbacks.StatisticActivityLogCallback;
import com.evtevio.core.api.callbacks.StatisticPleasanceByDayCallback;
import com.evtevio.core.api.callbacks.StatisticTopActivityCallback;
import com.evtevio.core.api.models.StatisticActivityLogModel;
import com.evtevio.core.api.models.StatisticPleasanceByDayModel;
import com.evtevio.core.api.models.StatisticTopActivityModel;
import com.evtevio.core.utils.HMUtils;
import com.evtevio.core.utils.LogUtils;
import com.evtevio.core.utils.NetworkUtils;
import com.evtevio.core.utils.StatisticsLoader;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.customViews.ActivityLogView;
import com.evtevio.happimeter.customViews.ActivityStatisticView;
import com.evtevio.happimeter.customViews.MoodStatisticTimeLineView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class StatisticsActivity extends AppCompatActivity {

    private MoodStatisticTimeLineView moodChart;
    private View leftArrow;
    private View rightArrow;
    private ActivityLogView activityLogView;
    private View logLeftArrow;
    private View logRightArrow;
    private ActivityStatisticView pleasance1;
    private ActivityStatisticView pleasance2;
    private ActivityStatisticView pleasance3;

    private TextView errorText;

    /**
     * Highest page that returned data. leftPressed compares the chart's page against it to decide
     * when to fetch.
     */
    private int pleasanceByDayPage = 1;
    /**
     * Set when the last fetched page held at least 7 entries, which is taken to mean an older page
     * may exist.
     */
    private boolean needLoadMorePlesanceByDay;

    /**
     * Fixed reference time from onCreate. Log offsets are counted from this value, not from the
     * current clock.
     */
    private Date now;
    /**
     * Weeks back from now for the activity log. 0 is the week of now, and each left press adds
     * one.
     */
    private int logDayNow = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_statistics);

        HMUtils.setTranparentStatusBar(this, getWindow(), findViewById(R.id.header_top));

        moodChart = findViewById(R.id.mood_chart);
        leftArrow = findViewById(R.id.arrow_left);
        rightArrow = findViewById(R.id.arrow_right);

        activityLogView = findViewById(R.id.activity_log_view);
        logLeftArrow = findViewById(R.id.log_arrow_left);
        logRightArrow = findViewById(R.id.log_arrow_right);

        pleasance1 = findViewById(R.id.pleasance_1);
        pleasance2 = findViewById(R.id.pleasance_2);
        pleasance3 = findViewById(R.id.pleasance_3);

        errorText = findViewById(R.id.error_text);

        now = new Date();

        // Each request reports through its own callback and touches only its own views, so their
        // completion order does not matter.
        loadNewPleasanceByDayPage(1);
        loadActivityLog(now);
        loadPleasance();

        if(!NetworkUtils.isOnline(this)) {
            // The outdated-data banner is shown alongside whatever the loaders return.
            showError(getString(R.string.ERROR_OUTDATE_DATA));
        }
    }

    /**
     * Link press listeners
     */
    public void closePressed(View view) {
        onBackPressed();
    }

    public void leftPressed(View view) {
        // If the returned page number passes pleasanceByDayPage, for example page 2 with only page
        // 1 loaded, the left arrow is hidden. That page is then fetched if the last page was full,
        // and the callback shows the arrow again when the new page is full.
        int page = moodChart.nextPage();
        rightArrow.setVisibility(View.VISIBLE);
        if (page > pleasanceByDayPage) {
            // we need to disable left arrow
            leftArrow.setVisibility(View.INVISIBLE);
            if(needLoadMorePlesanceByDay) {
                // go fetch more data
                loadNewPleasanceByDayPage(page);
            }
        }
    }


    public void rightPressed(View view) {
        // Page 1 is the newest, so the right arrow hides there. The left arrow comes back once the
        // page is again within the loaded range.
        int page = moodChart.previousPage();
        if (page == 1) {
            rightArrow.setVisibility(View.INVISIBLE);
        }

        if(page <= pleasanceByDayPage) {
            leftArrow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Load a pleasanche page
     * @param page - int
     */
    private void loadNewPleasanceByDayPage(final int page) {
        // The spinner is stopped in both callbacks, on success and on failure.
        moodChart.startLoading();

        StatisticsLoader.getPlesanceByDay(this, page, new StatisticPleasanceByDayCallback() {
            @Override
            public void onSuccess(List<StatisticPleasanceByDayModel> pleasanceByDay) {
                moodChart.stopLoading();
                moodChart.addMoodstatistic(pleasanceByDay);

                // An empty result leaves pleasanceByDayPage as it was.
                if(pleasanceByDay.size() > 0) {
                    pleasanceByDayPage = page;
                }

                // Seven or more entries count as a full page. For example, 7 entries show the
                // arrow and allow another fetch, while 6 hide it and stop further fetches.
                if(pleasanceByDay.size() >= 7) {
                    // we should present the left arrow because we could request for more data
                    needLoadMorePlesanceByDay = true;
                    leftArrow.setVisibility(View.VISIBLE);
                } else {
                    // there are no more data so we disable the arrow
                    needLoadMorePlesanceByDay = false;
                    leftArrow.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onFailure(int code, String message) {
                moodChart.stopLoading();
                LogUtils.log("loadNewPleasanceByDayPage", "onFailure() - " + message);
            }
        });
    }

    /**
     * ActivityLog
     */
    public void logLeftPressed(View view) {
        // Each step is one week: an offset of 2 loads the date 14 days before now.
        logDayNow++;

        Calendar c = Calendar.getInstance();
        c.setTime(now);
        c.add(Calendar.DAY_OF_YEAR, logDayNow * -7);
        loadActivityLog(c.getTime());
    }

    public void logRightPressed(View view) {
        // Reached only when logDayNow > 0, because the right arrow is made visible only then. For
        // example, it takes an offset of 1 back to 0, the week of now.
        logDayNow--;

        Calendar c = Calendar.getInstance();
        c.setTime(now);
        c.add(Calendar.DAY_OF_YEAR, logDayNow * -7);
        loadActivityLog(c.getTime());
    }

    private void loadActivityLog(Date date) {
        // hidden used arrows
        logLeftArrow.setVisibility(View.INVISIBLE);
        logRightArrow.setVisibility(View.INVISIBLE);

        // Clears the previous week's entries before the new week arrives.
        activityLogView.setLogs(null);

        activityLogView.startLoading();

        StatisticsLoader.getActivityLog(this, date, new StatisticActivityLogCallback() {
            @Override
            public void onSuccess(List<StatisticActivityLogModel> log) {
                activityLogView.stopLoading();
                activityLogView.setLogs(log);

                // we manage the arrows

                if(logDayNow > 0) {
                    logRightArrow.setVisibility(View.VISIBLE);
                }

                // the data request was successful so we can go back

                if(log.size() > 0) {
                    // An empty week keeps the left arrow hidden, so paging back stops at the first
                    // week with no logs.
                    logLeftArrow.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(int code, String message) {
                activityLogView.stopLoading();
                LogUtils.log("getActivityLog", "onFailure() - " + message);
            }
        });
    }

    private void loadPleasance() {
        StatisticsLoader.getPleasanceActivities(this, new StatisticTopActivityCallback() {
            @Override
            public void onSuccess(List<StatisticTopActivityModel> topActivities) {
                // Fills as many of the three cards as there are results. Cards beyond the list
                // size keep the visibility set in the layout.
                if(topActivities.size() > 0) {
                    pleasance1.setTopActivity(topActivities.get(0));
                    pleasance1.setVisibility(View.VISIBLE);
                }
                if(topActivities.size() > 1) {
                    pleasance2.setTopActivity(topActivities.get(1));
                    pleasance2.setVisibility(View.VISIBLE);
                }
                if(topActivities.size() > 2) {
                    pleasance3.setTopActivity(topActivities.get(2));
                    pleasance3.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(int code, String message) {
                LogUtils.log("loadPleasance", "onFailure() - " + message);
            }
        });
    }

    /**
     * Error message
     */

    private void showError(final String error) {
        errorText.setText(error);
        // The enter animation runs only when the banner was hidden, so repeat calls just replace
        // the text.
        if(errorText.getVisibility() == View.GONE) {
            errorText.setVisibility(View.VISIBLE);
            errorText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.enter_from_top));
        }
    }

    private void dismissError() {
        // Mirror of showError: it hides the banner and plays the exit animation only when the
        // banner is visible.
        if(errorText.getVisibility() == View.VISIBLE) {
            errorText.setVisibility(View.GONE);
            errorText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.exit_to_top));
        }
    }
}
