/*
 * Drives team meetings on the server: creating one for a team, saving its speech count and rating,
 * ending it, and listing a team's meetings and one meeting's member details. Each static method
 * formats a path with Locale.UK and calls HMConnection.connectWithMethod. An anonymous
 * HMSimpleCallback then reads one key of the JSON-object reply ("meeting", "message", "meetings"
 * or "members") before calling the caller's callback. Parsing errors become onFailure(-1,
 * message), and connection failures are forwarded unchanged. The int id that createTeamMeeting
 * delivers fits the long meetingId taken by saveTeamMeetingData and endTeamMeeting, but the class
 * itself enforces no call order.
 */
package com.evtevio.core.api.services;

import android.content.Context;

import com.evtevio.core.api.HMConnection;
import com.evtevio.core.api.callbacks.HMSimpleCallback;
import com.evtevio.core.api.callbacks.IntegerCallback;
import com.evtevio.core.api.callbacks.StringCallback;
import com.evtevio.core.api.callbacks.TeamMeetingDetailsCallback;
import com.evtevio.core.api.callbacks.TeamMeetingsCallback;
import com.evtevio.core.api.models.TeamMeeting;
import com.evtevio.core.api.models.TeamMeetingDetail;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamMeetingServices {

  public static void createTeamMeeting(Context context, int teamId, final IntegerCallback callback) {
    // Locale.UK keeps the number in ASCII digits. teamId 12 gives "v1/team_meetings/12", the same
    // path getTeamMeetings reads with GET, here used with POST.
    String path = String.format(Locale.UK, "v1/team_meetings/%d", teamId);

    HMConnection.connectWithMethod(context, HMConnection.ConnectionMethod.POST, path, null,
        new HMSimpleCallback() {
          @Override public void onSuccess(JSONObject jsonResponse) {
            try {
              // getInt throws when "meeting" is missing or not numeric, which lands in the -1
              // failure branch. The value is autoboxed for IntegerCallback.
              Integer meetingId = jsonResponse.getInt("meeting");
              callback.onSuccess(meetingId);
            } catch (JSONException e) {
              e.printStackTrace();

              callback.onFailure(-1, e.getMessage());
            }
          }

          // If HMConnection calls this overload, the caller's callback gets no call.
          @Override public void onSuccess(JSONArray jsonResponse) {

          }

          @Override public void onFailure(int statusCode, String error) {
            callback.onFailure(statusCode, error);
          }
        });
  }

  /**
   * Sends talks under "speech_count" and level under "rating" in the POST body. Neither value is
   * range-checked here.
   */
  public static void saveTeamMeetingData(Context context, long meetingId, long talks, int level, final StringCallback callback) {
    JSONObject json = new JSONObject();
    try {
      json.put("speech_count", talks);
      json.put("rating", level);
    } catch (JSONException ex) {
      ex.printStackTrace();
    }

    // %d accepts the long meetingId, so meetingId 40 yields "v1/team_meetings/40/save_data".
    String path = String.format(Locale.UK, "v1/team_meetings/%d/save_data", meetingId);

    HMConnection.connectWithMethod(context, HMConnection.ConnectionMethod.POST, path, json,
            new HMSimpleCallback() {
              @Override
              public void onSuccess(JSONObject jsonResponse) {
                try {
                  // Only the server's "message" text reaches the caller. If that key is absent,
                  // the caller gets onFailure(-1, ...) even though HMConnection reported success.
                  String message = jsonResponse.getString("message");
                  callback.onSuccess(message);
                } catch (JSONException e) {
                  e.printStackTrace();

                  callback.onFailure(-1, e.getMessage());
                }
              }

              @Override
              public void onSuccess(JSONArray jsonResponse) {

              }

              @Override
              public void onFailure(int statusCode, String error) {
                callback.onFailure(statusCode, error);
              }
            });
  }

  /**
   * Posts with no body to "v1/team_meetings/{meetingId}/end_meeting" and reports the server's
   * "message" back.
   */
  public static void endTeamMeeting(Context context, long meetingId, final StringCallback callback) {
    String path = String.format(Locale.UK, "v1/team_meetings/%d/end_meeting", meetingId);

    HMConnection.connectWithMethod(context, HMConnection.ConnectionMethod.POST, path, null,
            new HMSimpleCallback() {
              @Override
              public void onSuccess(JSONObject jsonResponse) {
                try {
                  String message = jsonResponse.getString("message");
                  callback.onSuccess(message);
                } catch (JSONException e) {
                  e.printStackTrace();

                  callback.onFailure(-1, e.getMessage());
                }
              }

              @Override
              public void onSuccess(JSONArray jsonResponse) {

              }

              @Override
              public void onFailure(int statusCode, String error) {
                callback.onFailure(statusCode, error);
              }
            });
  }

  public static void getTeamMeetings(Context context, int teamId, final TeamMeetingsCallback callback) {
    String path = String.format(Locale.UK, "v1/team_meetings/%d", teamId);

    HMConnection.connectWithMethod(context, HMConnection.ConnectionMethod.GET, path, null,
            new HMSimpleCallback() {
              @Override
              public void onSuccess(JSONObject jsonResponse) {
                try {
                  JSONArray meetingsJSON = jsonResponse.getJSONArray("meetings");
                  ArrayList<TeamMeeting> meetings = new ArrayList<>();
                  // The list is built in response order from the "meetings" array, and an empty
                  // array gives an empty list.
                  for (int i = 0; i < meetingsJSON.length(); i++) {
                    JSONObject meetingJSON = meetingsJSON.getJSONObject(i);
                    TeamMeeting meetingModel = TeamMeeting.parseJson(meetingJSON);
                    meetings.add(meetingModel);
                  }
                  callback.onSuccess(meetings);
                } catch (JSONException e) {
                  e.printStackTrace();

                  callback.onFailure(-1, e.getMessage());
                }
              }

              @Override
              public void onSuccess(JSONArray jsonResponse) {

              }

              @Override
              public void onFailure(int statusCode, String error) {
                callback.onFailure(statusCode, error);
              }
            });
  }

  /**
   * The int argument is formatted into "v1/team_meetings/{id}/detail". The details come from the
   * reply's "members" array, one TeamMeetingDetail per element.
   */
  public static void getTeamMeetingDetails(Context context, int teamId, final TeamMeetingDetailsCallback callback) {
    String path = String.format(Locale.UK, "v1/team_meetings/%d/detail", teamId);

    HMConnection.connectWithMethod(context, HMConnection.ConnectionMethod.GET, path, null,
            new HMSimpleCallback() {
              @Override
              public void onSuccess(JSONObject jsonResponse) {
                try {
                  JSONArray detailsJSON = jsonResponse.getJSONArray("members");
                  ArrayList<TeamMeetingDetail> details = new ArrayList<>();
                  for (int i = 0; i < detailsJSON.length(); i++) {
                    JSONObject detailJson = detailsJSON.getJSONObject(i);
                    TeamMeetingDetail detailModel = TeamMeetingDetail.parseJson(detailJson);
                    details.add(detailModel);
                  }
                  callback.onSuccess(details);
                } catch (JSONException e) {
                  e.printStackTrace();

                  callback.onFailure(-1, e.getMessage());
                }
              }

              @Override
              public void onSuccess(JSONArray jsonResponse) {

              }

              @Override
              public void onFailure(int statusCode, String error) {
                callback.onFailure(statusCode, error);
              }
            });
  }
}
