/*
 * Manages teams on the server: creating a team with a name and password, listing teams from two
 * endpoints, inviting and removing members, and listing a team's members. Each static method sends
 * one request through HMConnection.connectWithMethod and handles the JSON-object reply in an
 * anonymous HMSimpleCallback. The reply is converted into a TeamModel, a TeamMemberModel list or
 * the "message" string before the caller's typed callback is called. A JSONException while reading
 * the reply becomes onFailure(-1, message), and failures reported by HMConnection pass through
 * with their status and text. No state is kept between calls.
 */
package com.evtevio.core.api.services;

import android.content.Context;

import com.evtevio.core.api.HMConnection;
import com.evtevio.core.api.callbacks.HMSimpleCallback;
import com.evtevio.core.api.callbacks.StringCallback;
import com.evtevio.core.api.callbacks.TeamCallback;
import com.evtevio.core.api.callbacks.TeamListCallback;
import com.evtevio.core.api.callbacks.TeamMemberListCallback;
import com.evtevio.core.api.models.TeamMemberModel;
import com.evtevio.core.api.models.TeamModel;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Services used to handle Teams of users
 */
public class TeamsServices {

  /**
   * teamName and teamPassword go into the POST body under "name" and "password" exactly as given.
   * Nothing here checks them for null or empty.
   */
  public static void createTeam(Context context, String teamName, String teamPassword, final TeamCallback callback) {
    JSONObject json = new JSONObject();
    try {
      json.put("name", teamName);
      json.put("password", teamPassword);
    } catch (JSONException ex) {
      ex.printStackTrace();
    }

    HMConnection.connectWithMethod(context, HMConnection.ConnectionMethod.POST, "v1/teams", json,
        new HMSimpleCallback() {
          @Override public void onSuccess(JSONObject jsonResponse) {
            try {
              // The created team is read from "team" as an object. If that key is missing or not
              // an object, the caller gets onFailure(-1, ...).
              JSONObject teamJSON = jsonResponse.getJSONObject("team");
              TeamModel team = TeamModel.parseJSON(teamJSON);

              callback.onSuccess(team);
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
   * Reads the same "teams" array shape as getTeams but from "v1/teamList", and the two methods
   * differ only in path.
   */
  public static void getTeamList(Context context, final TeamListCallback callback) {

    HMConnection.connectWithMethod(context, HMConnection.ConnectionMethod.GET, "v1/teamList", null,
            new HMSimpleCallback() {
              @Override
              public void onSuccess(JSONObject jsonResponse) {
                try {

                  // An empty "teams" array yields an empty list delivered through onSuccess. Any
                  // element that fails TeamModel.parseJSON with a JSONException discards the whole
                  // list.
                  JSONArray teamListResponse = jsonResponse.getJSONArray("teams");
                  ArrayList<TeamModel> teams = new ArrayList<>();
                  for (int i = 0; i < teamListResponse.length(); i++) {
                    JSONObject teamJSON = teamListResponse.getJSONObject(i);
                    TeamModel team = TeamModel.parseJSON(teamJSON);
                    teams.add(team);
                  }

                  // It is delivered only after the loop finishes, so the callback always sees the
                  // complete list.
                  callback.onSuccess(teams);
                } catch (JSONException e) {
                  e.printStackTrace();
                  callback.onFailure(-1, e.getMessage());
                }
              }

              // If HMConnection calls this overload, the caller's callback gets no call for the
              // request.
              @Override public void onSuccess(JSONArray jsonResponse) {

      }

      @Override public void onFailure(int statusCode, String error) {
        callback.onFailure(statusCode, error);
      }
    });
}

  /**
   * Requests "v1/teams" with GET, the same path createTeam posts to.
   */
  public static void getTeams(Context context, final TeamListCallback callback) {

    HMConnection.connectWithMethod(context, HMConnection.ConnectionMethod.GET, "v1/teams", null,
        new HMSimpleCallback() {
          @Override
          public void onSuccess(JSONObject jsonResponse) {
            try {

              JSONArray teamListResponse = jsonResponse.getJSONArray("teams");
              ArrayList<TeamModel> teams = new ArrayList<>();
              for (int i = 0; i < teamListResponse.length(); i++) {
                JSONObject teamJSON = teamListResponse.getJSONObject(i);
                TeamModel team = TeamModel.parseJSON(teamJSON);
                teams.add(team);
              }

              callback.onSuccess(teams);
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

  public static void inviteMember(Context context, int teamId, int userId, final StringCallback callback) {
    // Locale.UK keeps %d in ASCII digits. teamId 3 and userId 9 give "v1/teams/3/invite/9".
    String path = String.format(Locale.UK, "v1/teams/%d/invite/%d", teamId, userId);

    // The invite is a POST with no body, so the ids travel only in the path.
    HMConnection.connectWithMethod(context, HMConnection.ConnectionMethod.POST, path, null,
            new HMSimpleCallback() {
              @Override
              public void onSuccess(JSONObject jsonResponse) {
                try {
                  // Only the "message" text is passed on, and a reply without it is reported as
                  // onFailure(-1, ...).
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
   * Uses DELETE rather than POST. teamId 5 and userId 12 give "v1/teams/5/members/12", whose
   * parent path is the one getTeamMembers reads.
   */
  public static void removeMember(Context context, int teamId, int userId, final StringCallback callback) {
    String path = String.format(Locale.UK, "v1/teams/%d/members/%d", teamId, userId);

    HMConnection.connectWithMethod(context, HMConnection.ConnectionMethod.DELETE, path, null,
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

  public static void getTeamMembers(Context context, int teamId, final TeamMemberListCallback callback) {
    // teamId 5 gives "v1/teams/5/members". Each element of the reply's "members" array becomes one
    // TeamMemberModel, kept in response order.
    String path = String.format(Locale.UK, "v1/teams/%d/members", teamId);

    HMConnection.connectWithMethod(context, HMConnection.ConnectionMethod.GET, path, null,
            new HMSimpleCallback() {
              @Override
              public void onSuccess(JSONObject jsonResponse) {
                try {
                  JSONArray membersJSON = jsonResponse.getJSONArray("members");
                  ArrayList<TeamMemberModel> members = new ArrayList<>();
                  for (int i = 0; i < membersJSON.length(); i++) {
                    JSONObject memberJSON = membersJSON.getJSONObject(i);
                    TeamMemberModel member = TeamMemberModel.parseJSON(memberJSON);
                    members.add(member);
                  }

                  callback.onSuccess(members);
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
                // HMConnection's status and error text reach the caller unchanged.
                callback.onFailure(statusCode, error);
              }
            });
  }
}
