/*
 * Menu screen showing the logged-in user's name, email and a mood picture taken from the stored
 * prediction, plus a small tree view. Most buttons open another screen with a shared-element
 * transition on the pressed item's background and title. Updates arrive two ways. A MenuController
 * posts ME_UPDATED and PREDICTION_UPDATED messages to handleMessage through a Handler created in
 * onCreate, and a local broadcast reloads the tree. onDestroy undoes both registrations, and
 * logout clears the stored login and restarts the task on a login or slave screen.
 */
package com.evtevio.happimeter.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.evtevio.core.api.models.ClassifierPredictionModel;
import com.evtevio.core.api.models.TreeNodeModel;
import com.evtevio.core.models.HMDialogBuilder;
import com.evtevio.core.utils.HMUtils;
import com.evtevio.core.utils.MoodAnswersUtils;
import com.evtevio.core.utils.MoodModelUtils;
import com.evtevio.core.utils.TreeLoader;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.controllers.MenuController;
import com.evtevio.happimeter.customViews.MenuItemView;
import com.evtevio.happimeter.customViews.TreeView;
import com.evtevio.happimeter.utils.HMAplication;
import com.evtevio.happimeter.utils.PreferenceData;
import com.jaeger.library.StatusBarUtil;

public class MenuActivity extends AppCompatActivity implements Handler.Callback {

    private MenuController menuController;

    private ImageView userImage;
    private TextView userName;
    private TextView userEmail;

    private TreeView treeView;
    private MenuItemView friendList;

    /**
     * Registered in onCreate for the BROADCAST_TREE_UPDATED action. Each broadcast reloads the
     * whole tree through TreeLoader and replaces the root, while a failed load leaves the shown
     * tree as it was.
     */
    private BroadcastReceiver treeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TreeLoader.loadTree(MenuActivity.this, new TreeNodeCallback() {
                @Override
                public void onSuccess(TreeNodeModel root, int highLevel) {
                    treeView.setRoot(root, highLevel);
                }

                @Override
                public void onFailure(int statusCode, String message) {

                }
            });

        }
    };

    @Override
    protected void onDestroy() {
        // Unregistering here stops tree broadcasts from reaching the views of a destroyed screen;
        // the controller is released in the same step.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(treeReceiver);
        menuController.destroy();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        StatusBarUtil.setDarkMode(this);
        HMUtils.setTranparentStatusBar(this, getWindow(), findViewById(R.id.header_top));

        userImage = findViewById(R.id.user_image);
        // updatePrediction touches only userImage, so it can run before the other views are looked
        // up. It plays a fade-out first and sets the picture when that animation ends.
        updatePrediction();

        userName = findViewById(R.id.user_name);
        userName.setText(PreferenceData.getMe().getName());

        userEmail = findViewById(R.id.user_email);
        userEmail.setText(PreferenceData.getMe().mail);

        friendList = findViewById(R.id.friends_list);

        treeView = findViewById(R.id.tree_view);
        treeView.setMonoColorMode(true);
        treeView.setNoMedal(true);
        treeView.setSmall(true);
        treeView.moveToRight();
        treeView.setFixed(true);

        menuController = new MenuController(this);
        // Handler(this) binds to the looper of the thread running onCreate, the main thread, so
        // handleMessage runs where views may be changed.
        menuController.addHandler(new Handler(this));

        // First load of the tree. Later reloads come from treeReceiver, which is registered only
        // after this call.
        TreeLoader.loadTree(this, new TreeNodeCallback() {
            @Override
            public void onSuccess(TreeNodeModel root, int highLevel) {
                treeView.setRoot(root, highLevel);
            }

            @Override
            public void onFailure(int statusCode, String message) {

            }
        });
        LocalBroadcastManager.getInstance(this).registerReceiver(treeReceiver, new IntentFilter(getString(R.string.BROADCAST_TREE_UPDATED)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume, not only in onCreate, so friend requests changed on other
        // screens show when the user comes back.
        friendList.showNotification(PreferenceData.getFriendRequests());
    }


    public void closePressed(View v) {
        onBackPressed();
    }

    /**
     * The pressed item's background and title views are paired with the transition names
     * "background" and "top_bar_title". The started screen's views must carry the same names for
     * the shared-element animation to link them. The next eight handlers repeat this pattern, each
     * with another target screen.
     */
    public void treePressed(MenuItemView sender) {
        Intent intent = new Intent(this, TreeViewerActivity.class);
        ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                Pair.create(sender.getBackgroundView(), "background"),
                Pair.create(sender.getTitleView(), "top_bar_title"));
        startActivity(intent, optionsCompat.toBundle());
    }

    public void smartwatchPressed(MenuItemView sender) {
        Intent intent = new Intent(this, SmartwatchConfigActivity.class);
        ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                Pair.create(sender.getBackgroundView(), "background"),
                Pair.create(sender.getTitleView(), "top_bar_title"));
        startActivity(intent, optionsCompat.toBundle());
    }

    public void profilePressed(MenuItemView sender) {
        Intent intent = new Intent(this, ProfileActivity.class);
        ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                Pair.create(sender.getBackgroundView(), "background"),
                Pair.create(sender.getTitleView(), "top_bar_title"));
        startActivity(intent, optionsCompat.toBundle());
    }

    public void managePressed(MenuItemView sender) {
        Intent intent = new Intent(this, ManageFriendsActivity.class);
        ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                Pair.create(sender.getBackgroundView(), "background"),
                Pair.create(sender.getTitleView(), "top_bar_title"));
        startActivity(intent, optionsCompat.toBundle());
    }

    public void networkPressed(MenuItemView sender) {
        Intent intent = new Intent(this, FriendsNetworkActivity.class);
        ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                Pair.create(sender.getBackgroundView(), "background"),
                Pair.create(sender.getTitleView(), "top_bar_title"));
        startActivity(intent, optionsCompat.toBundle());
    }

    public void placesPressed(MenuItemView sender) {
        Intent intent = new Intent(this, MyPlacesActivity.class);
        ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                Pair.create(sender.getBackgroundView(), "background"),
                Pair.create(sender.getTitleView(), "top_bar_title"));
        startActivity(intent, optionsCompat.toBundle());
    }

    public void statisticsPressed(MenuItemView sender) {
        Intent intent = new Intent(this, StatisticsActivity.class);
        ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                Pair.create(sender.getBackgroundView(), "background"),
                Pair.create(sender.getTitleView(), "top_bar_title"));
        startActivity(intent, optionsCompat.toBundle());
    }

    public void activitiesPressed(MenuItemView sender) {
        Intent intent = new Intent(this, CustomActivitiesActivity.class);
        ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                Pair.create(sender.getBackgroundView(), "background"),
                Pair.create(sender.getTitleView(), "top_bar_title"));
        startActivity(intent, optionsCompat.toBundle());
    }

    public void integrationsPressed(MenuItemView sender) {
        Intent intent = new Intent(this, IntegrationActivity.class);
        ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                Pair.create(sender.getBackgroundView(), "background"),
                Pair.create(sender.getTitleView(), "top_bar_title"));
        startActivity(intent, optionsCompat.toBundle());
    }

    public void logoutPressed(MenuItemView sender) {
        // Asks for confirmation first. Only the confirm button gets a listener, so cancelling just
        // closes the dialog.
        HMDialogBuilder.dialogWithMessage(this, getString(R.string.DIALOG_LOGOUT_TITLE), getString(R.string.DIALOG_LOGOUT_CONFIRM), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored login data is cleared before the next screen starts. LoginActivity is
                // used normally and SlaveMainActivity when IS_SLAVE() is true.
                PreferenceData.logout();
                if (!HMAplication.IS_SLAVE()) {
                    Intent intent = new Intent(MenuActivity.this, LoginActivity.class);
                    // These flags start the target as the only screen of a fresh task, so back
                    // cannot return to the menu or other screens of the logged-out user.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                else {
                    Intent intent = new Intent(MenuActivity.this, SlaveMainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }

                finish();
                // Replaces the default close animation with a fade-in of the new screen.
                overridePendingTransition(R.anim.fade_in, R.anim.no_anim);
            }
        }, getString(R.string.DIALOG_LOGOUT_CANCEL), null);
    }

    /**
     * Fades userImage out with loading_close and only picks the new picture in onAnimationEnd, so
     * the swap happens while the image is hidden; loading_open then brings it back. The pleasance
     * prediction drives both the background circle and the image. Without a stored model, or
     * without a prediction for that question, both lookups use -1.
     */
    private void updatePrediction() {
        Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.loading_close);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (PreferenceData.getPredictionModel() != null) {
                    ClassifierPredictionModel.PedictionModel prediction = PreferenceData.getPredictionModel().predictionForQuestion(MoodAnswersUtils.MOOD_QUESTION.PLEASANCE.getId());
                    if (prediction != null) {
                        userImage.setBackgroundResource(MoodModelUtils.getMoodCircleForMood(prediction.getPrediction()));
                        userImage.setImageResource(MoodModelUtils.getResourceForMood(prediction.getPrediction()));

                    } else {
                        userImage.setBackgroundResource(MoodModelUtils.getMoodCircleForMood(-1));
                        userImage.setImageResource(MoodModelUtils.getResourceForMood(-1));
                    }
                }
                else {
                    userImage.setBackgroundResource(MoodModelUtils.getMoodCircleForMood(-1));
                    userImage.setImageResource(MoodModelUtils.getResourceForMood(-1));
                }

                userImage.startAnimation(AnimationUtils.loadAnimation(MenuActivity.this, R.anim.loading_open));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        userImage.startAnimation(fadeOut);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning true marks a message as handled. Any other what returns false, which lets the
        // Handler fall back to its own handleMessage.
        switch (msg.what) {
            case R.id.ME_UPDATED: {

                // Name and email are refreshed only while a user is logged in; otherwise the old
                // texts stay.
                if (PreferenceData.isUserLogged()) {
                    userName.setText(PreferenceData.getMe().getName());
                    userEmail.setText(PreferenceData.getMe().mail);
                }
                return true;
            }

            case R.id.PREDICTION_UPDATED: {
                // Reruns the fade-out and fade-in so the mood picture follows the new prediction.
                updatePrediction();
                return true;
            }
            default: {
                return false;
            }
        }

    }
}
