/*
 * Builds a round, card-backed image button with an optional text hint on one side by inflating a
 * layout into this RelativeLayout and keeping its card, image and two text views. Every
 * constructor runs configure, which applies XML attributes through the same public setters that
 * callers use later. Only one hint side is active at a time. show animates the card in and, when
 * that animation ends, showHint briefly reveals the active hint.
 */
package com.evtevio.happimeter.customViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.evtevio.core.utils.HMUtils;
import com.evtevio.happimeter.R;

public class RoundButtonView extends RelativeLayout {

    private CardView card;
    private ImageView image;
    private TextView leftText;
    private TextView rightText;

    /**
     * These flags choose which side showHint animates; non-null text for one side clears the other
     * flag, so at most one is true.
     */
    private boolean hasLeftText;
    private boolean hasRightText;

    public RoundButtonView(Context context) {
        super(context);
        configure(null);
    }

    public RoundButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure(attrs);
    }

    public RoundButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configure(attrs);
    }

    public RoundButtonView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        configure(attrs);
    }

    private void configure(AttributeSet attrs) {
        // Inflating with this as root attaches the layout's views as children, which is why the
        // findViewById calls below can find them.
        inflate(getContext(), R.layout.view_round_button, this);

        card = findViewById(R.id.round_button);
        image = findViewById(R.id.round_button_image);
        leftText = findViewById(R.id.round_button_left_text);
        rightText = findViewById(R.id.round_button_right_text);

        if (attrs != null) {
            // Attributes are resolved with no default style attribute or resource, so the defStyle
            // arguments given to the constructors play no part here.
            TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.RoundButtonView, 0, 0);
            if (a.hasValue(R.styleable.RoundButtonView_rb_src)) {
                setImageResource(a.getResourceId(R.styleable.RoundButtonView_rb_src, R.drawable.empty));
            }
            // rb_back is read as a resource id and applied as the image's background resource, not
            // as a color int.
            if (a.hasValue(R.styleable.RoundButtonView_rb_back)) {
                setBackColor(a.getResourceId(R.styleable.RoundButtonView_rb_back, R.drawable.selectable_background));
            }
            if (a.hasValue(R.styleable.RoundButtonView_rb_tint)) {
                setImageTint(a.getColor(R.styleable.RoundButtonView_rb_tint, ContextCompat.getColor(getContext(), R.color.brand)));
            }

            // The right text is read only when no left text is given, so if both attributes are
            // set the left one wins.
            if (a.hasValue(R.styleable.RoundButtonView_rb_left_text)) {
                String leftText = a.getString(R.styleable.RoundButtonView_rb_left_text);
                // When getString yields null, the value is looked up as a string resource id,
                // falling back to R.string.empty.
                if (leftText == null) {
                    leftText = getResources().getString(a.getResourceId(R.styleable.RoundButtonView_rb_left_text, R.string.empty));
                }
                setLeftText(leftText);
            } else if (a.hasValue(R.styleable.RoundButtonView_rb_right_text)) {
                String rightText = a.getString(R.styleable.RoundButtonView_rb_right_text);
                if (rightText == null) {
                    rightText = getResources().getString(a.getResourceId(R.styleable.RoundButtonView_rb_right_text, R.string.empty));
                }
                setRightText(rightText);
            }

            if (a.hasValue(R.styleable.RoundButtonView_rb_small)) {
                setSmall(a.getBoolean(R.styleable.RoundButtonView_rb_small, false));
            }

            // Brand mode is applied last, and both of its branches overwrite the image background
            // and tint, so whenever rb_brand is present the effects of rb_back and rb_tint are
            // replaced.
            if (a.hasValue(R.styleable.RoundButtonView_rb_brand)) {
                setBrandMode(a.getBoolean(R.styleable.RoundButtonView_rb_brand, false));
            }
        }
    }

    /**
     * The text starts INVISIBLE so it keeps its layout space but stays hidden until showHint
     * animates it. Choosing the left side clears the right flag and removes the right text with
     * GONE. Passing null only clears the left flag and changes no visibility.
     */
    public void setLeftText(String text) {
        leftText.setText(text);
        hasLeftText = text != null;
        if (hasLeftText) {
            leftText.setVisibility(INVISIBLE);
            hasRightText = false;
            rightText.setVisibility(GONE);
        }
    }

    /**
     * This mirrors setLeftText: non-null text makes the right side the hint and removes the left
     * side with GONE.
     */
    public void setRightText(String text) {
        rightText.setText(text);
        hasRightText = text != null;
        if (hasRightText) {
            rightText.setVisibility(INVISIBLE);
            hasLeftText = false;
            leftText.setVisibility(GONE);
        }
    }

    public void setImageResource(int resId) {
        image.setImageResource(resId);
    }

    public void setImageBitmap(Bitmap bitmap) {
        image.setImageBitmap(bitmap);
    }

    public void setBackColor(int resId) {
        image.setBackgroundResource(resId);
    }

    public void setImageTint(int color) {
        image.setColorFilter(color);
    }

    /**
     * The card becomes a square whose corner radius is half its side, which makes a circle: 30 dp
     * with radius 15 when small, otherwise 56 dp with radius 28. The cast assumes that the card
     * carries RelativeLayout.LayoutParams.
     */
    public void setSmall(boolean small) {
        LayoutParams params = (LayoutParams) card.getLayoutParams();

        if (small) {
            params.width = (int) HMUtils.dpToPx(30);
            params.height = (int) HMUtils.dpToPx(30);

            card.setRadius(HMUtils.dpToPx(15));
        } else {
            params.width = (int) HMUtils.dpToPx(56);
            params.height = (int) HMUtils.dpToPx(56);

            card.setRadius(HMUtils.dpToPx(28));
        }

        card.setLayoutParams(params);
    }


    /**
     * Brand mode fills the card with R.color.brand and tints the icon with R.color.background.
     * Normal mode uses the reverse pairing. Each mode sets a matching selectable background on the
     * image.
     */
    public void setBrandMode(boolean brandMode) {
        if (brandMode) {
            card.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.brand));
            image.setBackgroundResource(R.drawable.selectable_brand);
            image.setColorFilter(ContextCompat.getColor(getContext(), R.color.background));
        } else {
            card.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.background));
            image.setBackgroundResource(R.drawable.selectable_background);
            image.setColorFilter(ContextCompat.getColor(getContext(), R.color.brand));
        }
    }

    /**
     * The hint is chained to the end of the card's entry animation, so the two never play at the
     * same time.
     */
    public void show() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.show_round_button);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }
            @Override
            public void onAnimationEnd(Animation animation) {
                showHint();
            }
            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        card.startAnimation(animation);
        setVisibility(VISIBLE);
    }

    /**
     * Posting through the view's queue makes the call return at once, while show still runs on the
     * UI thread after delay milliseconds.
     */
    public void showDelayed(long delay) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                RoundButtonView.this.show();
            }
        }, delay);
    }


    /**
     * The active side is made VISIBLE for its animation and set to GONE when the animation ends,
     * so the hint is transient. If neither side is set, nothing happens.
     */
    public void showHint() {
        if (hasLeftText) {
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.open_hint_left);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }
                @Override
                public void onAnimationEnd(Animation animation) {
                    RoundButtonView.this.leftText.setVisibility(GONE);
                }
                @Override
                public void onAnimationRepeat(Animation animation) { }
            });

            leftText.startAnimation(animation);
            leftText.setVisibility(VISIBLE);
        } else if (hasRightText){
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.open_hint_right);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }
                @Override
                public void onAnimationEnd(Animation animation) {
                    RoundButtonView.this.rightText.setVisibility(GONE);
                }
                @Override
                public void onAnimationRepeat(Animation animation) { }
            });

            rightText.startAnimation(animation);
            rightText.setVisibility(VISIBLE);
        }
    }

    public CardView getCard() {
        return card;
    }

    public ImageView getImage() {
        return image;
    }

    public TextView getLeftText() {
        return leftText;
    }

    public TextView getRightText() {
        return rightText;
    }
}
