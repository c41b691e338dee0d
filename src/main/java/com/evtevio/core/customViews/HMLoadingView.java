/*
 * Image view that loops a loading animation by alternating a "close" and an "open" animation,
 * swapping in a different mood image between them. startAnimation begins the cycle with the close
 * animation; onAnimationEnd chains the next animation while the animating flag is set.
 * stopAnimation only clears that flag, so the animation in progress finishes and no further one
 * starts.
 */
package com.evtevio.core.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.evtevio.core.R;
import com.evtevio.core.utils.MoodModelUtils;

public class HMLoadingView extends ImageView implements Animation.AnimationListener {

    private boolean animating;
    private int lastImage;
    private Animation openAnimation;
    private Animation closeAnimation;

    public HMLoadingView(Context context) {
        super(context);
        this.configure();
    }

    public HMLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.configure();
    }

    public HMLoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.configure();
    }

    public HMLoadingView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        this.configure();
    }

    private void configure(){
        this.openAnimation = AnimationUtils.loadAnimation(this.getContext(), R.anim.loading_open);
        this.openAnimation.setAnimationListener(this);

        this.closeAnimation = AnimationUtils.loadAnimation(this.getContext(), R.anim.loading_close);
        this.closeAnimation.setAnimationListener(this);

        this.randomizeImage();
    }

    private void randomizeImage(){
        int gen;
        // Picks 0, 1 or 2, redrawing until it differs from the previous pick, so consecutive
        // images never repeat; lastImage starts at 0, which means the first image is always 1 or
        // 2.
        do{
            gen = (int)(Math.random() * 3);
        }while(this.lastImage == gen);

        this.lastImage = gen;

        this.setImageResource(MoodModelUtils.getResourceForMood(gen));
    }

    public void startAnimation(){
        if(!this.animating){
            this.clearAnimation();
            this.randomizeImage();
            this.animating = true;
            this.startAnimation(this.closeAnimation);
        }
    }

    /**
     * No animation is cancelled here; the cycle ends when the current animation's onAnimationEnd
     * sees the flag is false.
     */
    public void stopAnimation(){
        this.animating = false;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // After close ends, the image changes while it is hidden and open plays; after open ends,
        // close plays again, so the image changes once per full cycle.
        if(this.animating){
            if(animation == this.closeAnimation){
                this.randomizeImage();
                this.startAnimation(this.openAnimation);
            }else{
                this.startAnimation(this.closeAnimation);
            }
        }


    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
