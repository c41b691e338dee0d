/*
 * Keeps one in-memory binary tree of TreeNodeModel nodes in static fields, together with its
 * deepest level, built from either the stored rows or the server list. loadTree answers its
 * callback from memory or the local table, and separately refreshes from the server when online
 * and no tree is held yet. A server result replaces the stored rows, rebuilds the tree and sends a
 * local broadcast. clearTree drops the stored rows and the cached tree so that the next load
 * builds it again.
 */
package com.evtevio.core.utils;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.ixtevan.reflectiondatabase.queries.Delete;
import br.ixtevan.reflectiondatabase.queries.InsertMany;
import br.ixtevan.reflectiondatabase.queries.Select;
import br.ixtevan.reflectiondatabase.utils.AsyncQueryCallback;

import com.evtevio.core.R;
import com.evtevio.core.api.callbacks.TreeNodeCallback;
import com.evtevio.core.api.callbacks.TreeNodeListCallback;
import com.evtevio.core.api.models.TreeNodeModel;
import com.evtevio.core.api.services.TreeNodeServices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TreeLoader {


    /**
     * The largest level found by growTree, which stays 0 while no tree has been built.
     */
    private static int highLevel = 0;
    /**
     * The cached tree. Once it is set, offline answers come straight from it and online refreshes
     * are skipped until clearTree.
     */
    private static TreeNodeModel root;
    /**
     * Stops overlapping server requests, and is reset on both success and failure.
     */
    private static boolean loading;

    public static void loadTree(Context context, final TreeNodeCallback callback){

        // With a null callback, only the server refresh runs.
        if(callback != null){
            loadOffline(callback);
        }

        // The server refresh starts after the offline load, so a caller may first get the stored
        // tree and later a broadcast for the server's.
        if(NetworkUtils.isOnline(context)){
            loadOnline(context);
        }
    }

    private static void loadOffline(final TreeNodeCallback callback) {

        if(root != null) {
            callback.onSuccess(root, highLevel);
        }else {
            Select.from(TreeNodeModel.class).executeAsync(new AsyncQueryCallback<TreeNodeModel>() {
                @Override
                public void onBack(List<TreeNodeModel> treeNodeModels) {
                    // A non-null but empty list builds nothing, so the callback receives root as
                    // it already stands.
                    if (treeNodeModels != null) {
                        buildRoot(treeNodeModels);
                        callback.onSuccess(root, highLevel);
                    } else {
                        callback.onSuccess(null, 0);
                    }
                }
            });
        }
    }

    private static void loadOnline(final Context context) {

        if(root != null)
            return;

        if(loading)
            return;

        loading = true;

        TreeNodeServices.getUserTree(context, new TreeNodeListCallback() {
            @Override
            public void onSuccess(ArrayList<TreeNodeModel> model) {
                try {
                    Delete.from(TreeNodeModel.class).executeAsync(null);
                    TreeNodeModel[] models = new TreeNodeModel[model.size()];
                    models = model.toArray(models);
                    InsertMany.into(TreeNodeModel.class).addModel(models).executeAsync(null);
                } catch (Exception e) {e.printStackTrace();}

                // buildRoot removes nodes from the list it is given. The array copy above is taken
                // first, so the full list is what gets stored.
                buildRoot(model);

                // An empty tree is not announced: the screens reload on the broadcast, and with no
                // root each reload would fetch again, without end.
                if (root != null) {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(
                            new Intent(context.getString(R.string.BROADCAST_TREE_UPDATED)));
                }

                loading = false;
            }

            @Override
            public void onFailure(int error, String message) {
                loading = false;
            }
        });
    }

    /**
     * The first node in TreeNodeModel's own ordering becomes root. Nodes that can't be reached
     * from it through leftId or rightId stay in the list and are not kept.
     */
    private static void buildRoot(List<TreeNodeModel> model){
        if(model.size() > 0) {
            //Sort the nodes by their natural order
            Collections.sort(model);
            //Remove first element from the list and set as tree root
            root = model.remove(0);
            root.setAsRoot();
            //Recursive function to grow the tree
            highLevel = growTree(root, model);
        }
    }

    private static int growTree(TreeNodeModel parent, List<TreeNodeModel> list ){

        // parentLevel starts at the node's own level and rises to the largest level found beneath
        // it. For a root at level 0 with a left child at 1, whose right child is at 2, the call
        // returns 2.
        int parentLevel = parent.level;
        long childId = parent.leftId;

        // A childId of -1 means no child, and a child id with no matching node left in the list is
        // skipped.
        if(childId != -1) {
            int childIndex = childIdWithIndex(childId, list);
            if(childIndex != -1) {
                // Taking the child out of the list shortens later searches and attaches a node
                // that is linked twice only once.
                parent.left = list.remove(childIndex);
                if (parent.left != null) {
                    int childLevel = growTree(parent.left, list);
                    if (childLevel > parentLevel) {
                        parentLevel = childLevel;
                    }
                }
            }
        }

        childId = parent.rightId;
        if(childId != -1) {
            int childIndex = childIdWithIndex(childId, list);
            if(childIndex != -1) {
                parent.right = list.remove(childIndex);
                if (parent.right != null) {
                    int childLevel = growTree(parent.right, list);
                    if (childLevel > parentLevel) {
                        parentLevel = childLevel;
                    }
                }
            }
        }

        return parentLevel;
    }

    /**
     * Finds the node by id with a linear scan, so building the tree can take time quadratic in the
     * number of nodes.
     */
    private static int childIdWithIndex(long id, List<TreeNodeModel> list){
        for (int i = 0; i < list.size(); i++) {
            TreeNodeModel child = list.get(i);
            if(child.id == id){
                return i;
            }
        }
        return -1;
    }

    /**
     * The table is cleared asynchronously but the cache at once. loading is left as it is, so a
     * server request already in flight can still set root afterwards.
     */
    public static void clearTree(){
        Delete.from(TreeNodeModel.class).executeAsync(null);
        root = null;
        highLevel = 0;
    }
}
