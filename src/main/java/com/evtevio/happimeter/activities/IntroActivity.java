/*
 * Plays a three-step introduction. Each tap of the next button slides the current scene out to the
 * left and the next one in from the right. After the third scene, a tap records that the intro
 * should no longer show and replaces this activity with LoginActivity. Progress is not kept in a
 * counter: nextPressed reads which scene view is VISIBLE to choose the next step. The moving flag
 * is set when an enter animation starts and cleared in its end listener, so taps are ignored while
 * a scene slides in.
 */
package com.evtevio.happimeter.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.evtevio.happimeter.R;
import com.evtevio.happimeter.customViews.AnimatedImageView;
import com.evtevio.happimeter.utils.PreferenceData;
import com.jaeger.library.StatusBarUtil;

public class IntroActivity extends AppCompatActivity
{
    private View scene1;
    private AnimatedImageView image1;
    private View scene2;
    private AnimatedImageView image2;
    private View scene3;
    private AnimatedImageView image3;
    private Button nextButton;
    /**
     * True from the start of a scene's enter animation until its onAnimationEnd runs. While it is
     * set, nextPressed returns at once, so a quick second tap cannot skip a scene mid-slide.
     */
    private boolean moving;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        StatusBarUtil.setTranslucent(this,0);

        scene1 = findViewById(R.id.scene_1);
        image1 = (AnimatedImageView) findViewById(R.id.image1);

        scene2 = findViewById(R.id.scene_2);
        image2 = (AnimatedImageView) findViewById(R.id.image2);

        scene3 = findViewById(R.id.scene_3);
        image3 = (AnimatedImageView) findViewById(R.id.image3);

        nextButton = (Button) findViewById(R.id.next_button);

        // Posting to the main thread's Handler defers the first scene's animation to a later turn
        // of the looper, after onCreate has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run()
            {
                startActivity();
            }
        });
    }

    private void startActivity() {
        openScene1();
    }

    private void openScene1(){
        // The image stays hidden while the scene slides in. It is revealed, and its own animation
        // started, only once the enter animation ends.
        image1.setVisibility(View.INVISIBLE);
        moving = true;

        scene1.setVisibility(View.VISIBLE);
        Animation enterAnimation = AnimationUtils.loadAnimation(this, R.anim.enter_from_right);
        enterAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                image1.setVisibility(View.VISIBLE);
                image1.startAnimation();
                moving = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        scene1.startAnimation(enterAnimation);
    }

    /**
     * Same pattern as openScene1 for the second scene, plus it sends scene1 out with exit_to_left
     * and marks it GONE. That visibility change is what lets nextPressed tell that scene 2 is now
     * current.
     */
    private void openScene2(){
        image2.setVisibility(View.INVISIBLE);
        moving = true;
        scene2.setVisibility(View.VISIBLE);
        Animation enterAnimation = AnimationUtils.loadAnimation(this, R.anim.enter_from_right);
        enterAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                image2.setVisibility(View.VISIBLE);
                image2.startAnimation();
                moving = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        scene2.startAnimation(enterAnimation);

        scene1.startAnimation(AnimationUtils.loadAnimation(this, R.anim.exit_to_left));
        scene1.setVisibility(View.GONE);
    }

    private void openScene3(){
        image3.setVisibility(View.INVISIBLE);
        moving = true;
        scene3.setVisibility(View.VISIBLE);
        Animation enterAnimation = AnimationUtils.loadAnimation(this, R.anim.enter_from_right);
        enterAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                image3.setVisibility(View.VISIBLE);
                image3.startAnimation();
                moving = false;
                // Only the last scene relabels the button, marking that the next tap leaves the
                // intro instead of advancing.
                nextButton.setText(R.string.BUTTON_ENTER);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        scene3.startAnimation(enterAnimation);

        scene2.startAnimation(AnimationUtils.loadAnimation(this, R.anim.exit_to_left));
        scene2.setVisibility(View.GONE);
    }


    /**
     * Chooses the next step from visibility alone: if scene3 is visible, finish; else if scene2 is
     * visible, open scene3; else open scene2. Example: after the first tap, scene1 is GONE and
     * scene2 VISIBLE, so the second tap opens scene3.
     */
    public void nextPressed(View v) {
        if(moving) return;
        if(scene3.getVisibility() == View.VISIBLE){
            // The show-intro preference is cleared before handing off to login. finish removes
            // this activity from the back stack, so Back from login does not return here.
            PreferenceData.setShowIntro(false);
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.no_anim);
        }else if (scene2.getVisibility() == View.VISIBLE){
            openScene3();
        }else {
            openScene2();
        }
    }
}
