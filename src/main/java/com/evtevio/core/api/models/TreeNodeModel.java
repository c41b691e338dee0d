/*
 * Parses one node of a binary tree from JSON, together with its branch content. The node records
 * its level, the sizes of its subtrees and the ids of its children, and its branch is linked to it
 * through nodeId. Nodes sort by level through compareTo.
 */
package com.evtevio.core.api.models;

import br.ixtevan.reflectiondatabase.model.DaoModel;
import br.ixtevan.reflectiondatabase.model.PrimaryKey;
import br.ixtevan.reflectiondatabase.model.TableDepedency;

import org.json.JSONException;
import org.json.JSONObject;

public class TreeNodeModel extends DaoModel implements Comparable<TreeNodeModel> {

    @PrimaryKey
    public Long id;

    public Integer leftSize;
    public Integer rightSize;
    public Integer level;
    public Long leftId;
    public Long rightId;
    @TableDepedency("nodeId")
    public TreeBranchModel branch;

    /**
     * parseJson never sets these. Only leftId and rightId are filled, so the object links must be
     * set elsewhere.
     */
    public TreeNodeModel left;
    public TreeNodeModel right;

    public static TreeNodeModel parseJson(JSONObject jsonObject) throws JSONException {
        TreeNodeModel model = new TreeNodeModel();

        model.id = jsonObject.getLong("id");

        model.leftSize = jsonObject.getInt("left_size");
        model.rightSize = jsonObject.getInt("right_size");
        model.level = jsonObject.getInt("level");

        model.branch = TreeBranchModel.parseJson(jsonObject.getJSONObject("branch"));
        // Copying the id here ties the branch to its node through the "nodeId" dependency.
        model.branch.nodeId = model.id;

        // A child id that is absent or null becomes -1. For example, {"left_id": null} gives
        // leftId = -1.
        if (!jsonObject.has("left_id") || jsonObject.isNull("left_id")) {
            model.leftId = -1L;
        } else {
            model.leftId = jsonObject.getLong("left_id");
        }

        if (!jsonObject.has("right_id") || jsonObject.isNull("right_id")) {
            model.rightId = -1L;
        } else {
            model.rightId = jsonObject.getLong("right_id");
        }

        return model;
    }

    /**
     * Orders by level alone, lowest first: level 1 sorts before level 3. Nodes on the same level
     * compare as 0, and a null level on either side throws on unboxing.
     */
    @Override
    public int compareTo(TreeNodeModel other) {
        if (other.level > level)
            return -1;
        if (other.level < level)
            return 1;

        return 0;
    }

    /**
     * Requires branch to be non-null, as parseJson makes it.
     */
    public void setAsRoot() {
        branch.setRoot();
    }
}
