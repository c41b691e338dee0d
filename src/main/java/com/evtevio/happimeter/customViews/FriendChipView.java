package com.evtevio.happimeter.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.evtevio.core.api.models.FriendModel;
import com.evtevio.core.utils.MoodModelUtils;
import com.evtevio.happimeter.R;

/**
 * A chip view that shows a friend's name and mood.
 */
public class FriendChipView extends RelativeLayout {
    private CardView card;
    /**
     * Kept so getFriendModel can hand back the shown friend. It is null when the chip was cleared.
     */
    private FriendModel friendModel;
    private ImageView moodFace;
    private View moodCircle;
    private TextView user;

    /**
     * Instantiates a new Friend chip view.
     *
     * @param context the context
     */
    public FriendChipView(Context context) {
        super(context);
        this.configure();
    }

    /**
     * Instantiates a new Friend chip view.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public FriendChipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.configure();
    }

    /**
     * Instantiates a new Friend chip view.
     *
     * @param context  the context
     * @param attrs    the attrs
     * @param defStyle the def style
     */
    public FriendChipView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.configure();
    }

    /**
     * Instantiates a new Friend chip view.
     *
     * @param context      the context
     * @param attrs        the attrs
     * @param defStyleAttr the def style attr
     * @param defStyleRes  the def style res
     */
    public FriendChipView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.configure();
    }

    private void configure() {
        inflate(getContext(), R.layout.view_friend_chip,  this);
        card = (CardView) findViewById(R.id.card);
        moodCircle = findViewById(R.id.mood_circle);
        moodFace = (ImageView) findViewById(R.id.mood_face);
        user = (TextView) findViewById(R.id.user_name);
    }

    /**
     * Gets friend model.
     *
     * @return the friend model
     */
    public FriendModel getFriendModel() {
        return friendModel;
    }

    /**
     * Sets friend model.
     *
     * @param friendModel the friend model
     * @param useActivation the flag to use activation instead pleasance to define facial expression
     */
    public void setFriendModel(FriendModel friendModel, boolean useActivation) {
        this.friendModel = friendModel;

        // A null model clears the name and shows the face that getResourceForMood returns for -1.
        if (null != friendModel) {
            // useActivation picks which friend value decides the face: activation or pleasance.
            if (useActivation) {
                moodFace.setImageResource(MoodModelUtils.getResourceForActivation(friendModel.activation));
            } else {
                moodFace.setImageResource(MoodModelUtils.getResourceForMood(friendModel.pleasance));
            }
            user.setText(friendModel.getName());
        } else {
            moodFace.setImageResource(MoodModelUtils.getResourceForMood(-1));
            user.setText("");
        }
    }

    /**
     * Only the card colour changes. Super is not called, so isSelected and state-based drawables
     * are unaffected.
     */
    @Override
    public void setSelected(boolean pSelected) {
        if (pSelected) {
            card.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.background_dark));
        } else {
            card.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.background));
        }
    }

    /**
     * Displays the chip.
     */
    public void show() {
        // Fades in from both GONE and INVISIBLE. A visible chip is left alone so the animation is
        // not replayed.
        if (getVisibility() == View.GONE || getVisibility() == View.INVISIBLE) {
            startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
            setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes the chip from view.
     */
    public void dismiss() {
        // Only a VISIBLE chip fades out. It ends GONE rather than INVISIBLE, so it frees its
        // layout space.
        if (getVisibility() == View.VISIBLE) {
            startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_out));
            setVisibility(View.GONE);
        }
    }
}
