/*
 * Runs a one-screen survey flow: a loading view, question cards, an activity picker and a finish
 * view, all shown and hidden by animations. SurveyController does the survey logic and reports
 * back through a Handler bound to this activity, which handleMessage(Message) turns into screen
 * changes. User input from the card, the back key, the activity icons and the location manager
 * goes to the controller as controller.handleMessage calls. Location and survey loading both start
 * in onCreate. Only one of the survey card or the activity layout is meant to be visible at a
 * time, and back navigation depends on which one is.
 */
package com.evtevio.happimeter.activities;

import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.evtevio.core.api.models.ActivityModel;
import com.evtevio.core.api.models.GenericQuestionModel;
import com.evtevio.core.customViews.JumpHappyView;
import com.evtevio.core.models.HMDialogBuilder;
import com.evtevio.core.utils.HMUtils;
import com.evtevio.core.utils.NetworkUtils;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.controllers.SurveyController;
import com.evtevio.happimeter.customViews.AnimatedImageView;
import com.evtevio.happimeter.customViews.SurveyCardView;
import com.evtevio.happimeter.utils.HMLocationManager;
import com.jaeger.library.StatusBarUtil;

import java.util.ArrayList;

public class SurveyActivity extends AppCompatActivity implements Handler.Callback,
        SurveyCardView.SurveyCardViewListener, HMLocationManager.HMLocationManagerListener, View.OnClickListener {

    /**
     * Request code passed to requestPermissions in didNeedPermission and matched in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS = 1;

    private SurveyController controller;
    private HMLocationManager locationManager;
    /**
     * Counts location retries for error TIMEOUT. It is never reset, so the limit covers the whole
     * life of this activity.
     */
    private int retryGPS = 0;

    private View loadingLayout;
    private AnimatedImageView loadingAnimation;
    private SurveyCardView surveyCard;
    private View surveyLayout;
    private View finishLayout;
    private JumpHappyView finishAnimation;
    private View noInternetView;

    private View locationCard;
    private TextView locationText;

    private View activityLayout;
    private LinearLayout activityIcons;
    private TextView activityText;

    /**
     * The activity icon now highlighted. Its tag holds the ActivityModel that
     * confirmActivityPressed sends to the controller. It stays null until the first icon tap.
     */
    private ImageView lastSelectedActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey);
        StatusBarUtil.setTranslucent(this, 0);

        loadingLayout = findViewById(R.id.loading_layout);
        loadingAnimation = findViewById(R.id.loading_animation);
        surveyLayout = findViewById(R.id.survey_layout);
        // The card reports confirm, skip and back to this activity through the listener set here.
        surveyCard = findViewById(R.id.survey_card); surveyCard.listener = this;
        finishLayout = findViewById(R.id.finish_layout);
        finishAnimation = findViewById(R.id.finish_animation);
        noInternetView = findViewById(R.id.not_internet_view);
        locationCard = findViewById(R.id.location_card);
        locationText = findViewById(R.id.location_text);
        activityLayout = findViewById(R.id.activities_layout);
        activityIcons = findViewById(R.id.activities_icons);
        activityText = findViewById(R.id.activity_text);

        controller = new SurveyController(this);
        // The controller posts its results to this Handler, and they arrive in
        // handleMessage(Message) below on the main thread.
        controller.addHandler(new Handler(this));
        locationManager = HMLocationManager.newManager(this, this);
        // The location request and the survey load start together, so either result may arrive
        // first.
        locationManager.updateLocation(true);
        controller.handleMessage(SurveyController.MESSAGE_LOAD_SURVEY, null);
    }

    @Override
    protected void onDestroy() {
        // Lets the controller release its work before the activity goes away.
        controller.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back while the activities or survey screen is visible goes to the controller as
        // MESSAGE_BACK_QUESTION and does not close the activity. Only other screens fall through
        // to the default back.
        if (activityLayout.getVisibility() == View.VISIBLE) {
            controller.handleMessage(SurveyController.MESSAGE_BACK_QUESTION, null);
        }
        else if (surveyLayout.getVisibility() == View.VISIBLE) {
            controller.handleMessage(SurveyController.MESSAGE_BACK_QUESTION, null);
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Close button handler. While the survey is on screen it asks for confirmation first.
     */
    public void closePressed(View sender) {
        if (surveyLayout.getVisibility() == View.VISIBLE) {
            HMDialogBuilder.dialogWithMessage(
                    SurveyActivity.this,
                    getString(R.string.DIALOG_QUIT_SURVEY),
                    getString(R.string.DIALOG_QUIT_SURVEY_OK),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Calls the superclass back directly, skipping this class's
                            // onBackPressed, which would send the press to the controller instead
                            // of closing.
                            SurveyActivity.super.onBackPressed();
                        }
                    },
                    getString(R.string.DIALOG_CANCEL),
                    null
            );
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Sends the tapped icon's ActivityModel to the controller. With no icon tapped yet it only
     * shows a prompt.
     */
    public void confirmActivityPressed(View sender) {
        if (lastSelectedActivity != null) {
            Object activity = lastSelectedActivity.getTag();
            controller.handleMessage(SurveyController.MESSAGE_ACTIVITY_CONFIRMED, activity);
        }
        else {
            HMDialogBuilder.dialogWithMessage(SurveyActivity.this,"Please, select one activity");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS: {
                boolean gotPermission = true;

                // Every result must be granted. Setting index to the length ends the loop at the
                // first denial. An empty array leaves gotPermission true.
                for (int index = 0; index < grantResults.length; index++) {
                    if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                        gotPermission = false;
                        index = grantResults.length;
                    }
                }

                if (gotPermission) {
                    // Repeats the location request once permission is granted. On a denial nothing
                    // else happens here.
                    locationManager.updateLocation(true);
                }
            }
        }
    }

    /**
     * The visibility checks make repeated calls with the same flag do nothing, so the fade and the
     * spinner are not restarted.
     */
    private void showLoading(boolean show) {
        if (show && loadingLayout.getVisibility() == View.GONE) {
            Animation show_loading = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            loadingLayout.startAnimation(show_loading);
            loadingLayout.setVisibility(View.VISIBLE);
            loadingAnimation.startAnimation();
        }
        else if (!show && loadingLayout.getVisibility() == View.VISIBLE) {
            Animation hide_loading = AnimationUtils.loadAnimation(this, R.anim.fade_out);
            hide_loading.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The spinner is stopped only when the fade-out ends, so it keeps moving while
                    // the layout fades.
                    loadingAnimation.stopAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            loadingLayout.startAnimation(hide_loading);
            // Setting GONE right after startAnimation still lets the fade play, because the view
            // animation runs on its own.
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the first question with no exit animation, because nothing was on screen before it.
     */
    private void showSurveyCard(GenericQuestionModel question) {
        surveyCard.setQuestion(question);
        surveyLayout.setVisibility(View.VISIBLE);
        Animation appear = AnimationUtils.loadAnimation(this, R.anim.survey_enter_from_right);
        surveyCard.startAnimation(appear);

        // getQuestionIn() of 0 means the first question, which has no earlier question to go back
        // to, so its back button is hidden.
        if (controller.getQuestionIn() == 0) {
            surveyCard.setBackButtonVisibility(View.INVISIBLE);
        } else {
            surveyCard.setBackButtonVisibility(View.VISIBLE);
        }
    }

    /**
     * Forward step: the card slides out to the left, and only when that ends is the new question
     * set and slid in from the right. The old question stays visible while it leaves.
     */
    private void moveToQuestion(final GenericQuestionModel question) {
        Animation disappear = AnimationUtils.loadAnimation(this, R.anim.survey_exit_to_left);
        disappear.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                surveyCard.setQuestion(question);
                Animation appear = AnimationUtils.loadAnimation(SurveyActivity.this, R.anim.survey_enter_from_right);
                surveyCard.startAnimation(appear);
                surveyCard.setVisibility(View.VISIBLE);

                if (controller.getQuestionIn() == 0) {
                    surveyCard.setBackButtonVisibility(View.INVISIBLE);
                } else {
                    surveyCard.setBackButtonVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        surveyCard.startAnimation(disappear);
        surveyCard.setVisibility(View.GONE);
    }

    /**
     * Exit and entry run at the same time with no listener, so the card and the activity layout
     * overlap during the change.
     */
    private void moveToActivities() {
        Animation disappear = AnimationUtils.loadAnimation(this, R.anim.survey_exit_to_left);
        surveyCard.startAnimation(disappear);
        surveyCard.setVisibility(View.GONE);

        Animation appear = AnimationUtils.loadAnimation(this, R.anim.survey_enter_from_right);
        activityLayout.startAnimation(appear);
        activityLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Returns from the activity picker to a question, moving right to mirror the forward step.
     */
    private void backFromActivities(final GenericQuestionModel question) {
        Animation disappear = AnimationUtils.loadAnimation(this, R.anim.survey_exit_to_right);
        disappear.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only the icon's look is reset here. lastSelectedActivity keeps its value.
                if (lastSelectedActivity != null) {
                    lastSelectedActivity.setBackgroundResource(R.drawable.circle_border_light_gray);
                    lastSelectedActivity.setColorFilter(ContextCompat.getColor(SurveyActivity.this, R.color.textLight));
                }
                surveyCard.setQuestion(question);
                Animation appear = AnimationUtils.loadAnimation(SurveyActivity.this, R.anim.survey_enter_from_left);
                surveyCard.startAnimation(appear);
                surveyCard.setVisibility(View.VISIBLE);

                if (controller.getQuestionIn() == 0) {
                    surveyCard.setBackButtonVisibility(View.INVISIBLE);
                } else {
                    surveyCard.setBackButtonVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        activityLayout.startAnimation(disappear);
        activityLayout.setVisibility(View.GONE);
    }

    /**
     * Same as moveToQuestion but in the opposite direction, for going back one question.
     */
    private void backToQuestion(final GenericQuestionModel question) {
        Animation disappear = AnimationUtils.loadAnimation(this, R.anim.survey_exit_to_right);
        disappear.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                surveyCard.setQuestion(question);
                Animation appear = AnimationUtils.loadAnimation(SurveyActivity.this, R.anim.survey_enter_from_left);
                surveyCard.startAnimation(appear);
                surveyCard.setVisibility(View.VISIBLE);

                if (controller.getQuestionIn() == 0) {
                    surveyCard.setBackButtonVisibility(View.INVISIBLE);
                } else {
                    surveyCard.setBackButtonVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        surveyCard.startAnimation(disappear);
        surveyCard.setVisibility(View.GONE);
    }

    /**
     * Adds one tappable 76dp square icon per activity that has an image. An imageResource of 0
     * skips that activity.
     */
    private void populateActivities(ArrayList<ActivityModel> activities) {
        int width = (int)HMUtils.dpToPx(76);
        int padding = (int)HMUtils.dpToPx(19);

        for (int i = 0; i < activities.size(); i++) {
            int resource = activities.get(i).imageResource(this);
            if (resource != 0) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width, 1f);
                params.leftMargin = (int)HMUtils.dpToPx(12);
                // The closing 12dp right margin depends on the list index, not on the icons added.
                // With 3 activities only index 2 gets it, even if that one is skipped for a 0
                // resource.
                if (i == activities.size() - 1) {
                    params.rightMargin = (int)HMUtils.dpToPx(12);
                }

                ImageView icon = new ImageView(this);
                icon.setImageResource(resource);
                icon.setBackgroundResource(R.drawable.circle_border_light_gray);
                icon.setColorFilter(ContextCompat.getColor(this, R.color.textLight));
                icon.setClickable(true);
                // The tag carries the model to onClick and to confirmActivityPressed.
                icon.setTag(activities.get(i));
                icon.setOnClickListener(this);
                icon.setLayoutParams(params);
                icon.setPadding(padding, padding, padding, padding);
                activityIcons.addView(icon);
            }
        }
    }

    /**
     * Animates out whichever panel is on screen, then in onAnimationEnd hides the survey and fades
     * in the finish view.
     */
    private void endSurvey() {
        Animation disappear = AnimationUtils.loadAnimation(this, R.anim.exit_to_left);
        disappear.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                surveyLayout.setVisibility(View.GONE);

                // The offline notice is added to the finish view when there is no connection at
                // the moment the survey ends.
                if (!NetworkUtils.isOnline(SurveyActivity.this)) {
                    noInternetView.setVisibility(View.VISIBLE);
                }
                Animation show_finish = AnimationUtils.loadAnimation(SurveyActivity.this, R.anim.fade_in);
                finishLayout.startAnimation(show_finish);
                finishLayout.setVisibility(View.VISIBLE);
                finishAnimation.jump(40);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        if (activityLayout.getVisibility() == View.VISIBLE) {
            activityLayout.startAnimation(disappear);
            activityLayout.setVisibility(View.GONE);
        }
        else {
            surveyCard.startAnimation(disappear);
            surveyCard.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case SurveyController.LOAD_SURVEY_END_SUCCESS: {
                // Only the first question is used here. Later questions come one at a time through
                // NEW_QUESTION_ON.
                final ArrayList<GenericQuestionModel> questions = (ArrayList<GenericQuestionModel>) message.obj;
                final GenericQuestionModel first = questions.get(0);

                // The 1500 ms delay keeps the loading view up for a short time even when loading
                // finishes quickly.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        showLoading(false);
                        showSurveyCard(first);
                    }
                }, 1500);
            } return true;
            case SurveyController.LOAD_SURVEY_END_EMPTY: {
                // With no questions the loading view is hidden and no card is shown.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        showLoading(false);
                    }
                }, 1500);
            } return true;
            case SurveyController.LOAD_SURVEY_START: {
                showLoading(true);
            } return true;
            case SurveyController.NEW_QUESTION_ON: {
                moveToQuestion((GenericQuestionModel) message.obj);
            } return true;
            case SurveyController.MOVE_TO_ACTIVITIES: {
                moveToActivities();
            } return true;
            case SurveyController.LOAD_ACTIVITIES_END_SUCCESS: {
                populateActivities((ArrayList<ActivityModel>)message.obj);
            } return true;
            case SurveyController.ACTIVITIES_BACKED: {
                backFromActivities((GenericQuestionModel) message.obj);
            } return true;
            case SurveyController.QUESTION_BACKED: {
                backToQuestion((GenericQuestionModel) message.obj);
            } return true;
            case SurveyController.SURVEY_ENDED: {
                endSurvey();
            } return true;
            // The controller has no earlier question, so back closes the screen through the
            // default behaviour.
            case SurveyController.NO_QUESTION_BACK: {
                super.onBackPressed();
            } return true;
        }

        // Returning false reports an unknown code as not handled.
        return false;
    }

    @Override
    public void didConfirmWithoutAnswer() {
        HMDialogBuilder.dialogWithMessage(SurveyActivity.this, getString(R.string.DIALOG_SURVEY_NO_ANSWER));
    }

    @Override
    public void didPressedConfirm(GenericQuestionModel question, int answer) {
        // Answers and skips are both MESSAGE_ANSWER_QUESTION. A skip is sent as -1.
        controller.handleMessage(SurveyController.MESSAGE_ANSWER_QUESTION, answer);
    }

    /**
     * -1 is the value used for skip.
     */
    @Override
    public void didPressedSkip() {
        controller.handleMessage(SurveyController.MESSAGE_ANSWER_QUESTION, -1);
    }

    /**
     * Sends the card's back button through onBackPressed, so it behaves like the system back key.
     */
    @Override
    public void didPressedBack() {
        onBackPressed();
    }

    @Override
    public void didNeedPermission(String[] permissions) {
        requestPermissions(permissions, PERMISSIONS);
    }

    // LOCATION

    @Override
    public void didUpdateLocation(Location location, String message) {
        // Shows coordinates to four decimals. For example, latitude 47.376887 is shown as 47.3769.
        locationText.setText(String.format("%.4f, %.4f", location.getLatitude(), location.getLongitude()));
        locationCard.setVisibility(View.VISIBLE);
        Animation appear = AnimationUtils.loadAnimation(this, R.anim.pop_face);
        locationCard.startAnimation(appear);

        // The card is updated first, then the location is passed to the controller.
        controller.handleMessage(SurveyController.MESSAGE_LOCATION_FOUND, location);
    }

    @Override
    public void didFailUpdatingLocation(int error, String message) {
        // Try three times before aborting
        if (error == HMLocationManager.TIMEOUT && retryGPS < 3) {
            // The initial request plus up to three retries makes at most four attempts for TIMEOUT.
            // Any other code fails at once.
            locationManager.updateLocation(true);
            retryGPS += 1;
        }
        else {
            // The dialog cannot be cancelled, so its confirm button is the only way out, and it
            // closes the screen without going through the controller.
            HMDialogBuilder.dialogWithMessage(
                    SurveyActivity.this,
                    getString(R.string.ERROR_SURVEY_LOCATION),
                    getString(R.string.DIALOG_CONFIRM),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SurveyActivity.super.onBackPressed();
                        }
                    },
                    null,
                    null
            ).setCancelable(false);
        }
    }

    // ACTIVITY

    @Override
    public void onClick(View sender) {
        // Removes the highlight from the earlier icon unless the same icon was tapped again.
        if (lastSelectedActivity != null && lastSelectedActivity != sender) {
            lastSelectedActivity.setBackgroundResource(R.drawable.circle_border_light_gray);
            lastSelectedActivity.setColorFilter(ContextCompat.getColor(SurveyActivity.this, R.color.textLight));
        }

        ImageView icon = (ImageView)sender;
        icon.setBackgroundResource(R.drawable.circle_border_brand);
        icon.setColorFilter(ContextCompat.getColor(SurveyActivity.this, R.color.brand));
        lastSelectedActivity = icon;

        // Shows the chosen activity's name below the icons.
        ActivityModel activity = (ActivityModel)sender.getTag();
        activityText.setText(activity.name);
    }
}
