/*
 * Fetches in-app statistics from the server. Each of the four static methods issues a GET through
 * HMConnection.connectWithMethod with no body and an anonymous HMSimpleCallback. On a JSON-object
 * reply, the handler reads the "data" array, parses every element with the matching model's
 * parseJson and hands the finished list to the caller's callback. Any JSONException while parsing
 * becomes onFailure(-1, message), and failures reported by HMConnection are forwarded with their
 * status and text unchanged. The methods share no state and can be called in any order.
 */
package com.evtevio.core.api.services;

import android.content.Context;

import com.evtevio.core.api.HMConnection;
import com.evtevio.core.api.callbacks.HMSimpleCallback;
import com.evtevio.core.api.callbacks.StatisticActivityLogCallback;
import com.evtevio.core.api.callbacks.StatisticPleasanceByDayCallback;
import com.evtevio.core.api.callbacks.StatisticTopActivityCallback;
import com.evtevio.core.api.models.StatisticActivityLogModel;
import com.evtevio.core.api.models.StatisticPleasanceByDayModel;
import com.evtevio.core.api.models.StatisticTopActivityModel;
import com.evtevio.core.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticsServices {

  /**
   * The int day is concatenated straight into the path, so day 7 requests
   * "v1/in_app_statistics/pleasancebyday/7" and a negative value keeps its minus sign.
   */
  public static void getPlesanceByDay(Context context, int day, final StatisticPleasanceByDayCallback callback) {
    HMConnection.connectWithMethod(context, HMConnection.ConnectionMethod.GET,
        "v1/in_app_statistics/pleasancebyday/" + day, null, new HMSimpleCallback() {
      @Override public void onSuccess(JSONObject jsonResponse) {
        try {
          // getJSONArray throws when "data" is absent or is not an array, and the catch below
          // turns that into a -1 failure.
          JSONArray statisticArray = jsonResponse.getJSONArray("data");
          ArrayList<StatisticPleasanceByDayModel> statistics = new ArrayList<>();
          // An empty "data" array yields an empty list, which is still delivered through
          // onSuccess.
          for (int i = 0; i < statisticArray.length(); i++) {
            JSONObject statisticJSON = statisticArray.getJSONObject(i);
            StatisticPleasanceByDayModel statisticModel = StatisticPleasanceByDayModel.parseJson(statisticJSON);
            statistics.add(statisticModel);
          }
          // This is reached only after every element has parsed, so one bad element drops the
          // whole list and the caller gets onFailure instead.
          callback.onSuccess(statistics);
        } catch (JSONException e) {
          e.printStackTrace();
          // The -1 marks a local parse failure, as opposed to a status code passed through from
          // HMConnection.
          callback.onFailure(-1, e.getMessage());
        }
      }

      // If HMConnection calls this overload, neither of the caller's callback methods runs.
      @Override public void onSuccess(JSONArray jsonResponse) {

      }

      @Override public void onFailure(int statusCode, String error) {
        callback.onFailure(statusCode, error);
      }
    });
  }

  /**
   * DateUtils.dayPartString turns the Date into the last path segment, so the request's date
   * format follows that helper.
   */
  public static void getActivityLog(Context context, Date day, final StatisticActivityLogCallback callback) {
    HMConnection.connectWithMethod(context, HMConnection.ConnectionMethod.GET,
            "v1/in_app_statistics/activitylog/" + DateUtils.dayPartString(day), null, new HMSimpleCallback() {
              @Override public void onSuccess(JSONObject jsonResponse) {
                try {
                  JSONArray statisticArray = jsonResponse.getJSONArray("data");
                  ArrayList<StatisticActivityLogModel> statistics = new ArrayList<>();
                  for (int i = 0; i < statisticArray.length(); i++) {
                    JSONObject statisticJSON = statisticArray.getJSONObject(i);
                    StatisticActivityLogModel statisticModel = StatisticActivityLogModel.parseJson(statisticJSON);
                    statistics.add(statisticModel);
                  }
                  callback.onSuccess(statistics);
                } catch (JSONException e) {
                  e.printStackTrace();
                  callback.onFailure(-1, e.getMessage());
                }
              }

              @Override public void onSuccess(JSONArray jsonResponse) {

              }

              @Override public void onFailure(int statusCode, String error) {
                callback.onFailure(statusCode, error);
              }
    });
  }

  /**
   * This follows the same flow as the other list fetches, parsing each "data" element into a
   * StatisticTopActivityModel.
   */
  public static void getTopPleasanceActivities(Context context, final StatisticTopActivityCallback callback) {
    HMConnection.connectWithMethod(context, HMConnection.ConnectionMethod.GET,
        "v1/in_app_statistics/toppleasanceactivities", null, new HMSimpleCallback() {
      @Override public void onSuccess(JSONObject jsonResponse) {
        try {
          JSONArray statisticArray = jsonResponse.getJSONArray("data");
          ArrayList<StatisticTopActivityModel> statistics = new ArrayList<>();
          for (int i = 0; i < statisticArray.length(); i++) {
            JSONObject statisticJSON = statisticArray.getJSONObject(i);
            StatisticTopActivityModel statisticModel = StatisticTopActivityModel.parseJson(statisticJSON);
            statistics.add(statisticModel);
          }
          callback.onSuccess(statistics);
        } catch (JSONException e) {
          e.printStackTrace();
          callback.onFailure(-1, e.getMessage());
        }
      }

      @Override public void onSuccess(JSONArray jsonResponse) {

      }

      @Override public void onFailure(int statusCode, String error) {
        callback.onFailure(statusCode, error);
      }
    });
  }

  /**
   * It is identical to getTopPleasanceActivities apart from the path, and both deliver
   * StatisticTopActivityModel lists through the same callback type.
   */
  public static void getTopActivationActivities(Context context, final StatisticTopActivityCallback callback) {
    HMConnection.connectWithMethod(context, HMConnection.ConnectionMethod.GET,
        "v1/in_app_statistics/topactivationactivities", null, new HMSimpleCallback() {
      @Override public void onSuccess(JSONObject jsonResponse) {
        try {
          JSONArray statisticArray = jsonResponse.getJSONArray("data");
          ArrayList<StatisticTopActivityModel> statistics = new ArrayList<>();
          for (int i = 0; i < statisticArray.length(); i++) {
            JSONObject statisticJSON = statisticArray.getJSONObject(i);
            StatisticTopActivityModel statisticModel = StatisticTopActivityModel.parseJson(statisticJSON);
            statistics.add(statisticModel);
          }
          callback.onSuccess(statistics);
        } catch (JSONException e) {
          e.printStackTrace();
          callback.onFailure(-1, e.getMessage());
        }
      }

      @Override public void onSuccess(JSONArray jsonResponse) {

      }

      @Override public void onFailure(int statusCode, String error) {
        callback.onFailure(statusCode, error);
      }
    });
  }
}
