package com.evtevio.happimeter.customViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtevio.happimeter.R;

/**
 * A view that represents an error.
 */
public class ErrorView extends RelativeLayout {
    private ImageView errorImage;
    private TextView errorMessage;

    /**
     * Instantiates a new Error view.
     *
     * @param context the context
     */
    public ErrorView(Context context) {
        super(context);
        this.configure(null);
    }

    /**
     * Instantiates a new Error view.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public ErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.configure(attrs);
    }

    /**
     * Instantiates a new Error view.
     *
     * @param context  the context
     * @param attrs    the attrs
     * @param defStyle the def style
     */
    public ErrorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.configure(attrs);
    }

    /**
     * Instantiates a new Error view.
     *
     * @param context      the context
     * @param attrs        the attrs
     * @param defStyleAttr the def style attr
     * @param defStyleRes  the def style res
     */
    public ErrorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.configure(attrs);
    }

    private void configure(AttributeSet attrs) {
        inflate(getContext(), R.layout.view_error,  this);
        errorImage = (ImageView) findViewById(R.id.error_image);
        errorMessage = (TextView) findViewById(R.id.error_message);

        if (null != attrs) {
            TypedArray arr = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.ErrorView, 0, 0);

            // error text
            if(arr.hasValue(R.styleable.ErrorView_ev_text)) {
                String text = arr.getString(R.styleable.ErrorView_ev_text);
                // Text that cannot be read as a string is taken as a string resource id, with
                // R.string.empty as the fallback.
                if (null == text) {
                    setError(getResources().getString(arr.getResourceId(R.styleable.ErrorView_ev_text, R.string.empty)));
                } else {
                    setError(text);
                }
            }

            // image resource
            if(arr.hasValue(R.styleable.ErrorView_ev_image)) {
                // R.drawable.empty is used if the value is not a resource reference.
                setImageResource(arr.getResourceId(R.styleable.ErrorView_ev_image, R.drawable.empty));
            }
            arr.recycle();
        }
    }

    /**
     * Sets the image.
     *
     * @param resId The resource id of the image.
     */
    public void setImageResource(int resId) {
        errorImage.setImageResource(resId);
    }

    /**
     * Sets the error text.
     *
     * @param error The error text.
     */
    public void setError(String error) {
        errorMessage.setText(error);
    }

    /**
     * Displays the error.
     */
    public void show() {
        // Only a GONE view fades in. An INVISIBLE one stays hidden, and calls while visible do not
        // restart the animation.
        if (getVisibility() == View.GONE) {
            startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
            setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes the error from view.
     */
    public void dimiss() {
        // Only a VISIBLE view fades out, so repeated calls do nothing.
        if (getVisibility() == View.VISIBLE) {
            startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_out));
            setVisibility(View.GONE);
        }
    }
}
