/*
 * Loads three kinds of statistics (pleasance per day, the activity log for a week, and top
 * pleasance activities), asking the server when the device is online and reading the local
 * database otherwise. Each online path hands the server list to the caller and also queues it for
 * an asynchronous write to the local table, so later offline calls can read it back. A failed
 * local write is only printed and never stops the success callback. Offline paths query those
 * tables and turn a null result into an empty list, so an offline success never delivers null.
 * Results arrive only through the callbacks, not as return values.
 */
package com.evtevio.core.utils;

import android.content.Context;

import br.ixtevan.reflectiondatabase.exception.ColumnNotFoundException;
import br.ixtevan.reflectiondatabase.helpers.DaoHelper;
import br.ixtevan.reflectiondatabase.model.ORDER_BY;
import br.ixtevan.reflectiondatabase.model.WHERE_COMPARATION;
import br.ixtevan.reflectiondatabase.queries.Delete;
import br.ixtevan.reflectiondatabase.queries.InsertMany;
import br.ixtevan.reflectiondatabase.queries.Select;
import br.ixtevan.reflectiondatabase.utils.AsyncQueryCallback;

import com.evtevio.core.api.callbacks.StatisticActivityLogCallback;
import com.evtevio.core.api.callbacks.StatisticPleasanceByDayCallback;
import com.evtevio.core.api.callbacks.StatisticTopActivityCallback;
import com.evtevio.core.api.models.StatisticActivityLogModel;
import com.evtevio.core.api.models.StatisticPleasanceByDayModel;
import com.evtevio.core.api.models.StatisticTopActivityModel;
import com.evtevio.core.api.services.StatisticsServices;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class StatisticsLoader {

    /**
     * page is 1-based: the offline query skips (page-1)*7 rows, and the same page number is sent
     * to the server unchanged.
     */
    public static void getPlesanceByDay(Context context, final int page, final StatisticPleasanceByDayCallback callback){
        if(NetworkUtils.isOnline(context)){
            pleasanceByDayOnline(context, page, callback);
        }else{
            pleasanceByDayOffline(page, callback);
        }
    }

    private static void pleasanceByDayOffline(int page, final StatisticPleasanceByDayCallback callback) {
        try {
            // Seven rows per page, newest dateID first: page 1 reads from offset 0, and page 3
            // reads from offset 14, giving rows 15 to 21.
            Select.from(StatisticPleasanceByDayModel.class)
                    .limit(7)
                    .offset((page-1)* 7)
                    .orderBy("dateID", ORDER_BY.DESCENDING)
                    .executeAsync(new AsyncQueryCallback<StatisticPleasanceByDayModel>() {
                @Override
                public void onBack(List<StatisticPleasanceByDayModel> statisticModels) {
                    // The query callback may deliver null, and an empty list keeps the caller's
                    // success path free of null checks.
                    if(statisticModels == null){
                        statisticModels = new ArrayList<>();
                    }
                    callback.onSuccess(statisticModels);
                }
            });
        } catch (ColumnNotFoundException e) {
            // A missing column in the query reaches the caller as a failure with code -1 and the
            // exception's message.
            e.printStackTrace();
            callback.onFailure(-1, e.getMessage());
        }
    }

    private static void pleasanceByDayOnline(Context context, final int page, final StatisticPleasanceByDayCallback callback) {
        StatisticsServices.getPlesanceByDay(context, page, new StatisticPleasanceByDayCallback() {
            @Override
            public void onSuccess(List<StatisticPleasanceByDayModel> statisticModels) {

                // The list is copied into an array of exactly its size because the bulk insert
                // takes models as an array.
                StatisticPleasanceByDayModel[] models = new StatisticPleasanceByDayModel[statisticModels.size()];
                models = statisticModels.toArray(models);
                try {
                    // The insert runs in the background with no callback, so the caller is
                    // answered without waiting for the write to finish.
                    InsertMany.into(StatisticPleasanceByDayModel.class).addModel(models).executeAsync(null);
                } catch (ColumnNotFoundException e) {
                    e.printStackTrace();
                }

                // This is reached even when the insert threw, so local caching never keeps the
                // server result from the caller.
                callback.onSuccess(statisticModels);
            }

            @Override
            public void onFailure(int error, String errorMessage) {
                // Server failures are passed through unchanged, and no offline fallback is tried
                // on this path.
                callback.onFailure(error, errorMessage);
            }
        });
    }

    /**
     * Online, the date goes to the server as it is. Offline, it marks the last day of an
     * eight-calendar-day window read from the local table.
     */
    public static void getActivityLog(Context context, Date date, final StatisticActivityLogCallback callback){
        if(NetworkUtils.isOnline(context)){
            activityLogOnline(context, date, callback);
        }else{
            activityLogOffline(date, callback);
        }
    }

    private static void activityLogOffline(Date date, final StatisticActivityLogCallback callback) {
        try {

            Calendar lastDay = Calendar.getInstance();
            lastDay.setTime(date);
            // The upper bound is the end of the given day, so rows later that same day still
            // match.
            Calendar finishDate = DateUtils.calendarForEndOfDay(lastDay);

            Calendar firstDay = Calendar.getInstance();
            firstDay.setTime(date);
            // Going back seven days and then to the start of that day makes the window inclusive:
            // for a date on day 10, it runs from the start of day 3 to the end of day 10. Calendar
            // arithmetic carries across month and year boundaries.
            firstDay.add(Calendar.DAY_OF_YEAR, -7);
            Calendar startingDate = DateUtils.calendarForStartOfDay(firstDay);

            // Both bounds are inclusive and compared against the string form from
            // DaoHelper.dateToString, so the range only holds if the stored date column uses that
            // same format.
            Select.from(StatisticActivityLogModel.class)
                    .where("date", DaoHelper.dateToString(finishDate.getTime()), WHERE_COMPARATION.LESS_EQUAL)
                    .where("date", DaoHelper.dateToString(startingDate.getTime()), WHERE_COMPARATION.MORE_EQUAL)
                    .executeAsync(new AsyncQueryCallback<StatisticActivityLogModel>() {
                @Override
                public void onBack(List<StatisticActivityLogModel> statisticModels) {
                    if(statisticModels == null){
                        statisticModels = new ArrayList<>();
                    }
                    callback.onSuccess(statisticModels);
                }
            });
        } catch (ColumnNotFoundException e) {
            e.printStackTrace();
            callback.onFailure(-1, e.getMessage());
        }
    }

    private static void activityLogOnline(Context context, Date date, final StatisticActivityLogCallback callback) {
        StatisticsServices.getActivityLog(context, date, new StatisticActivityLogCallback() {
            @Override
            public void onSuccess(List<StatisticActivityLogModel> statisticModels) {

                StatisticActivityLogModel[] models = new StatisticActivityLogModel[statisticModels.size()];
                models = statisticModels.toArray(models);
                try {
                    // The caching here is the same as in the pleasance path: an asynchronous bulk
                    // insert with no callback, and errors are only printed.
                    InsertMany.into(StatisticActivityLogModel.class).addModel(models).executeAsync(null);
                } catch (ColumnNotFoundException e) {
                    e.printStackTrace();
                }

                // The caller receives the server list itself, not what was stored.
                callback.onSuccess(statisticModels);
            }

            @Override
            public void onFailure(int error, String errorMessage) {
                callback.onFailure(error, errorMessage);
            }
        });
    }

    /**
     * Top activities are requested for the pleasance question, and its id is handed to both the
     * online and the offline path.
     */
    public static void getPleasanceActivities(Context context, final StatisticTopActivityCallback callback){
        if(NetworkUtils.isOnline(context)){
            topActivityOnline(context, MoodAnswersUtils.MOOD_QUESTION.PLEASANCE.getId(), callback);
        }else{
            topActivityOffline(MoodAnswersUtils.MOOD_QUESTION.PLEASANCE.getId(), callback);
        }
    }

    private static void topActivityOffline(int questionId, final StatisticTopActivityCallback callback) {
        // Every stored top-activity row is read with no filter or order. The online path empties
        // this table before inserting, so it holds the latest server list.
        Select.from(StatisticTopActivityModel.class)
                .executeAsync(new AsyncQueryCallback<StatisticTopActivityModel>() {
                    @Override
                    public void onBack(List<StatisticTopActivityModel> statisticModels) {
                        if(statisticModels == null){
                            statisticModels = new ArrayList<>();
                        }
                        callback.onSuccess(statisticModels);
                    }
                });
    }

    private static void topActivityOnline(Context context, int questionId, final StatisticTopActivityCallback callback) {
        StatisticsServices.getTopPleasanceActivities(context, new StatisticTopActivityCallback() {
            @Override
            public void onSuccess(List<StatisticTopActivityModel> statisticModels) {

                StatisticTopActivityModel[] models = new StatisticTopActivityModel[statisticModels.size()];
                models = statisticModels.toArray(models);
                try {
                    // The table is emptied synchronously before the new list is queued for insert,
                    // so the stored set replaces the previous one instead of adding to it. Any
                    // exception here is caught, including one from the delete.
                    Delete.from(StatisticTopActivityModel.class).execute();
                    InsertMany.into(StatisticTopActivityModel.class).addModel(models).executeAsync(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The caller receives the server list even when clearing or inserting failed.
                callback.onSuccess(statisticModels);
            }

            @Override
            public void onFailure(int error, String errorMessage) {
                // No local read is tried on failure, unlike in SurveyLoader.
                callback.onFailure(error, errorMessage);
            }
        });
    }
}
