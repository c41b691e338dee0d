/*
 * Loads the user's tree nodes and medals from the server with GET requests through HMConnection.
 * The "nodes" or "medals" array of the JSON-object reply becomes a model list for the caller's
 * callback. On success, getMedals always puts MedalModel.root() first, ahead of the server's
 * medals. JSON errors become onFailure(-1, message), and connection failures are forwarded
 * unchanged.
 */
package com.evtevio.core.api.services;

import android.content.Context;

import com.evtevio.core.api.HMConnection;
import com.evtevio.core.api.callbacks.HMSimpleCallback;
import com.evtevio.core.api.callbacks.MedalCallback;
import com.evtevio.core.api.callbacks.TreeNodeListCallback;
import com.evtevio.core.api.models.MedalModel;
import com.evtevio.core.api.models.TreeNodeModel;
import com.evtevio.core.utils.LogUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TreeNodeServices {

  public static void getUserTree(Context context, final TreeNodeListCallback callback) {
    HMConnection.connectWithMethod(context, HMConnection.ConnectionMethod.GET, "v1/user_tree", null,
            new HMSimpleCallback() {
              @Override
              public void onSuccess(JSONObject jsonResponse) {
                try {
                  // A missing or non-array "nodes" key throws and ends in onFailure(-1, ...),
                  // while an empty array gives an empty list.
                  JSONArray nodesArray = jsonResponse.getJSONArray("nodes");
                  ArrayList<TreeNodeModel> nodes = new ArrayList<>();
                  for (int i = 0; i < nodesArray.length(); i++) {
                    JSONObject nodeJSON = nodesArray.getJSONObject(i);
                    TreeNodeModel nodeModel = TreeNodeModel.parseJson(nodeJSON);
                    nodes.add(nodeModel);
                  }

                  callback.onSuccess(nodes);
                } catch (JSONException e) {
                  e.printStackTrace();

                  callback.onFailure(-1, e.getMessage());
                }
              }

              // Unlike the other overloads, this one writes a log entry through LogUtils, but it
              // still makes no call on the caller's callback.
              @Override
              public void onSuccess(JSONArray jsonResponse) {
                LogUtils.log("A", "B");
              }

              @Override
              public void onFailure(int statusCode, String error) {
                callback.onFailure(statusCode, error);
              }
            });
  }

  public static void getMedals(Context context, final MedalCallback callback) {
    HMConnection.connectWithMethod(context, HMConnection.ConnectionMethod.GET, "v1/user_medals", null,
        new HMSimpleCallback() {
          @Override
          public void onSuccess(JSONObject jsonResponse) {
            try {
              // "medals" is read before the root is added, so a reply without "medals" fails with
              // -1 rather than returning only the root.
              JSONArray medalsArray = jsonResponse.getJSONArray("medals");
              ArrayList<MedalModel> medals = new ArrayList<>();
              // Add root one
              MedalModel rootModel = MedalModel.root();
              // The root stays at index 0, so three medals from the server give a list of four,
              // and an empty "medals" array still yields one entry.
              medals.add(rootModel);

              for (int i = 0; i < medalsArray.length(); i++) {
                JSONObject medalJSON = medalsArray.getJSONObject(i);
                MedalModel medalModel = MedalModel.parseJSON(medalJSON);
                medals.add(medalModel);
              }

              callback.onSuccess(medals);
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
