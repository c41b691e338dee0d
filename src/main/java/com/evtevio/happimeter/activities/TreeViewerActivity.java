/*
 * Shows the user's tree and the medal for the branch the user taps. The tree is loaded by
 * TreeLoader in onCreate and loaded again each time a local tree-updated broadcast arrives, and
 * each successful load is passed to TreeView.setRoot. TreeView reports the selected branch through
 * didSelectBranch, which shows or hides the medal card. The medal button opens the medal list with
 * a shared-element transition. A preference flag decides whether a one-time explanation dialog is
 * shown.
 */
package com.evtevio.happimeter.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evtevio.core.api.callbacks.TreeNodeCallback;
import com.evtevio.core.api.models.TreeBranchModel;
import com.evtevio.core.api.models.TreeNodeModel;
import com.evtevio.core.utils.HMUtils;
import com.evtevio.core.utils.TreeLoader;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.customViews.RoundButtonView;
import com.evtevio.happimeter.customViews.TreeView;
import com.evtevio.happimeter.dialogs.BannerDialog;
import com.evtevio.happimeter.utils.PreferenceData;
import com.jaeger.library.StatusBarUtil;

public class TreeViewerActivity extends AppCompatActivity implements TreeView.TreeViewListener {

    private TreeView treeView;

    private View medalView;
    private ImageView medalIcon;
    private TextView medalTitle;
    private TextView medalSub;
    private TextView medalDate;
    private RoundButtonView medalButton;

    private View treeExplanation;

    /**
     * Reloads the tree on each tree-updated broadcast. A failed reload is ignored and the current
     * tree stays.
     */
    private BroadcastReceiver treeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TreeLoader.loadTree(TreeViewerActivity.this, new TreeNodeCallback() {
                @Override
                public void onSuccess(TreeNodeModel root, int highLevel) {
                    treeView.setRoot(root, highLevel);
                }

                @Override
                public void onFailure(int code, String error) {

                }
            });
        }
    };

    @Override
    protected void onDestroy() {
        // Removes the receiver that onCreate registered, so no reload reaches this activity after
        // it is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(treeReceiver);

        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tree_viewer);
        StatusBarUtil.setTranslucent(this, 0);

        treeView = findViewById(R.id.tree_view); treeView.listener = this;

        medalView = findViewById(R.id.medal_view);
        medalIcon = findViewById(R.id.medal_icon);
        medalTitle = findViewById(R.id.medal_title);
        medalSub = findViewById(R.id.medal_sub);
        medalDate = findViewById(R.id.medal_date);
        medalButton = findViewById(R.id.medal_button);

        treeExplanation = findViewById(R.id.tree_explanation);

        TreeLoader.loadTree(TreeViewerActivity.this, new TreeNodeCallback() {
            @Override
            public void onSuccess(TreeNodeModel root, int highLevel) {
                // A null root means there is no tree yet. The inline explanation view is shown
                // instead of the dialog, and the flag is turned off so the dialog is not shown
                // later.
                if (root == null) {
                    PreferenceData.setShowTreeExplanation(false);
                    treeExplanation.setVisibility(View.VISIBLE);
                }
                else {
                    // The medal button appears only when a tree exists, 300 ms after loading.
                    medalButton.showDelayed(300);

                    if (PreferenceData.showTreeExplanation()) {
                        showTreeExplanationDialog();
                    }
                }
                // Called for both cases, so a null root also reaches the view.
                treeView.setRoot(root, highLevel);
            }

            @Override
            public void onFailure(int code, String error) {
                // After a failed load the dialog can still be shown, but the tree is not set.
                if (PreferenceData.showTreeExplanation()) {
                    showTreeExplanationDialog();
                }
            }
        });

        LocalBroadcastManager.getInstance(this).registerReceiver(treeReceiver, new IntentFilter(getString(R.string.BROADCAST_TREE_UPDATED)));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The tree animates only while the activity is in the foreground, and onPause stops it.
        treeView.startAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();

        treeView.stopAnimation();
    }

    public void closePressed(View sender) {
        onBackPressed();
    }

    /**
     * A null branch hides the medal card. A non-null branch fills it in. The visibility checks
     * make a new selection while the card is showing update its content without replaying the
     * entry animation.
     */
    private void showMedal(TreeBranchModel branch) {
        if (branch != null) {
            medalIcon.setImageBitmap(branch.getMedal(TreeViewerActivity.this));
            medalTitle.setText(branch.title);
            medalSub.setText(branch.text);
            medalDate.setText(HMUtils.formatedDateString(branch.createdAt));

            if (medalView.getVisibility() == View.GONE) {
                Animation appear = AnimationUtils.loadAnimation(TreeViewerActivity.this, R.anim.enter_from_bottom);
                medalView.startAnimation(appear);
                medalView.setVisibility(View.VISIBLE);
            }
        }
        else if (medalView.getVisibility() == View.VISIBLE) {
            Animation disappear = AnimationUtils.loadAnimation(TreeViewerActivity.this, R.anim.exit_to_bottom);
            medalView.startAnimation(disappear);
            medalView.setVisibility(View.GONE);
        }
    }

    // Tree View

    @Override
    public void didSelectBranch(TreeBranchModel branch) {
        showMedal(branch);
    }

    public void medalPressed(View sender) {
        Intent show_medals = new Intent(TreeViewerActivity.this, MedalListActivity.class);
        // The medal button's card is the shared element. The name "background" has to match a view
        // of the same transition name in the started activity.
        ActivityOptionsCompat show_medals_transition = ActivityOptionsCompat.makeSceneTransitionAnimation(
                TreeViewerActivity.this,
                Pair.create(medalButton.getCard(), "background")
        );
        startActivity(show_medals, show_medals_transition.toBundle());
    }

    // Explanation dialog

    private void showTreeExplanationDialog() {
        // The flag is turned off before the dialog is shown, so later checks skip it whichever way
        // the dialog is closed.
        PreferenceData.setShowTreeExplanation(false);
        BannerDialog.create(TreeViewerActivity.this)
                .setImage(R.drawable.big_tree)
                .setText("Every mood input will help grow your tree.\nYour tree is unique and represents everything you do in Happimeter.")
                .setFirstButton("Ok", null)
                .show();
    }
}
