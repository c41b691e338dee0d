/*
 * Wraps the Wearable data and message clients so a subclass can talk to paired nodes. Each call
 * starts an asynchronous Task and attaches only the listeners that are not null. The constructor
 * begins fetching the local node id, which syncData adds to payloads once it is known. The
 * dataRequests map, keyed by path, lets requestAssets and getDataItem skip a path whose earlier
 * request has not completed. Their completion listeners remove the key.
 */
package com.evtevio.core.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.wearable.intent.RemoteIntent;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CoreConnectionUtils {
    private static String TAG = "CoreConnectionUtils";

    protected Context mContext;
    protected DataClient mDataClient;
    /**
     * Null until the getLocalNode task from the constructor succeeds; it stays null if that task
     * fails.
     */
    protected String localNodeId;

    /**
     * Keys are paths only, so a pending request for a path blocks the same path on any other node.
     */
    protected HashMap<String, Boolean> dataRequests = new HashMap<>();

    protected CoreConnectionUtils(Context context){
        mContext = context;
        mDataClient = Wearable.getDataClient(mContext);
        Task<Node> nodes = Wearable.getNodeClient(mContext).getLocalNode();
        nodes.addOnSuccessListener(new OnSuccessListener<Node>() {
            @Override
            public void onSuccess(Node node) {
                localNodeId = node.getId();
            }
        });
    }

    public void sendMessage(String node, String path, byte[] data, OnSuccessListener<Integer> successListener, OnFailureListener failureListener){
        Task<Integer> task = Wearable.getMessageClient(mContext).sendMessage(node, path, data);
        if(successListener != null)
            task.addOnSuccessListener(successListener);
        if(failureListener != null)
            task.addOnFailureListener(failureListener);
    }

    public void syncData(String path, JSONObject data, OnSuccessListener<DataItem> successListener, OnFailureListener failureListener) throws JSONException {
        syncData(path, null, data, successListener, failureListener);
    }

    public void syncData(String path, String device, JSONObject data, OnSuccessListener<DataItem> successListener, OnFailureListener failureListener) throws JSONException {
        // Writes into the caller's JSONObject. The fresh timestamp also makes each put carry
        // content that differs from the previous item at the same path.
        data.put("timestamp",DateUtils.fullTimestamp());
        if(device != null)
            data.put("device", device);
        // Omitted while the local node id is still unknown, such as right after construction.
        if(localNodeId != null)
            data.put("from", localNodeId);

        PutDataMapRequest putDataMapReq = PutDataMapRequest.create(path);
        DataMap dataMap = putDataMapReq.getDataMap();
        // The whole JSON travels as one string under the key data, which a reader must parse back.
        dataMap.putString("data", data.toString());

        PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
        Task<DataItem> putDataTask = mDataClient.putDataItem(putDataReq);

        if(successListener != null)
            putDataTask.addOnSuccessListener(successListener);
        if(failureListener != null)
            putDataTask.addOnFailureListener(failureListener);
    }

    public void requestAssets(String node, final String path){
        if(dataRequests.containsKey(path))
            return;

        // Marked before sending, so a second call for the same path is ignored until this one
        // completes.
        dataRequests.put(path,true);
        Wearable.getMessageClient(mContext).sendMessage(node, path, "requestAsset".getBytes()).addOnSuccessListener(new OnSuccessListener<Integer>() {
            @Override
            public void onSuccess(Integer integer) {
                LogUtils.log(TAG, "[SUCCESS]requestAssets - "+path);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                LogUtils.log(TAG, "[FAILURE]requestAssets - "+path);
            }
        }).addOnCompleteListener(new OnCompleteListener<Integer>() {
            @Override
            public void onComplete(Task<Integer> task) {
                LogUtils.log(TAG, "ENDED - "+path);
                // Runs on success and on failure, so the path can be requested again afterwards.
                dataRequests.remove(path);
            }
        });
    }

    public void removeData(String path, OnSuccessListener<Integer> successListener, OnFailureListener failureListener, String ... params){
        removeData(path, null, successListener, failureListener, params);
    }

    public void removeData(String path, String node, OnSuccessListener<Integer> successListener, OnFailureListener failureListener, String ... params){
        // When no node is given no authority is set, so the wear URI is not tied to one node.
        Uri.Builder builder = new Uri.Builder().scheme("wear").path(path);
        if(node != null)
            builder.authority(node);
        Uri uri = builder.build();
        Task<Integer> task = mDataClient.deleteDataItems(uri);
        if(successListener != null)
            task.addOnSuccessListener(successListener);
        if(failureListener != null)
            task.addOnFailureListener(failureListener);
    }

    public void getDataItem(String node, final String path, OnSuccessListener<DataItem> successListener, OnFailureListener failureListener){
        if(dataRequests.containsKey(path))
            return;
        dataRequests.put(path, true);
        // Unlike the Uri overload below, this one requires a node and takes part in the per-path
        // dedupe.
        Uri uri = new Uri.Builder().scheme("wear").path(path).authority(node).build();

        Task<DataItem> task = mDataClient.getDataItem(uri);
        // Clears the key whichever way the task ends, so later calls for the path are not blocked.
        task.addOnCompleteListener(new OnCompleteListener<DataItem>() {
            @Override
            public void onComplete(Task<DataItem> task) {
                LogUtils.log(TAG, "ENDED - "+path);
                dataRequests.remove(path);
            }
        });
        if(successListener != null)
            task.addOnSuccessListener(successListener);
        if(failureListener != null)
            task.addOnFailureListener(failureListener);
    }

    public void getLocalNode(OnCompleteListener<Node> listener, OnFailureListener failureListener){
        Task<Node> nodes = Wearable.getNodeClient(mContext).getLocalNode();
        if(listener != null)
            nodes.addOnCompleteListener(listener);
        if(failureListener != null)
            nodes.addOnFailureListener(failureListener);
    }

    public void openRemoteIntent(Intent intent){
        // Passes no result receiver, so the caller learns nothing about whether the remote
        // activity opened.
        RemoteIntent.startRemoteActivity(mContext, intent, null);
    }

    /**
     * Reads without the dataRequests check, so repeated calls for the same URI all run.
     */
    public void getDataItem(Uri uri, OnCompleteListener<DataItem> listener){
        Task<DataItem> task = mDataClient.getDataItem(uri);
        task.addOnCompleteListener(listener);
    }

    /**
     * May return null before the constructor's node lookup has succeeded.
     */
    public String getLocalNodeId() {
        return localNodeId;
    }
}
