/*
 * Builds a labelled text field from the view_form layout: a title over an EditText, an underline
 * and a hint. Focus on the EditText drives open() and close(), which float the title up with a
 * shared scale-and-move animation when the field is empty, show or hide the hint, and recolour the
 * title and underline. The opened flag pins the title in its raised state and keeps the hint
 * shown, so most animation calls check it first. XML attributes set the title, hint, input type,
 * length limit and opened state during construction, after the child views and animations exist.
 */
package com.evtevio.happimeter.customViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evtevio.core.utils.HMUtils;
import com.evtevio.happimeter.R;

public class HMForm extends LinearLayout implements View.OnFocusChangeListener, View.OnClickListener {

    private TextView title;
    private EditText text;
    private View line;
    private TextView hint;
    /**
     * Static, so the first form to be built creates one pair of Animation objects and every form
     * in the process then shares them; they depend only on HMUtils.dpToPx(30), not on the
     * instance.
     */
    private static Animation openAnimation;
    private static Animation closeAnimation;
    /**
     * When true, the title stays raised and the hint stays shown whatever the focus or text; set
     * through setOpened or the hm_opened attribute.
     */
    private boolean opened;

    public HMForm(Context context) {
        super(context);
        configure(null);
    }

    public HMForm(Context context, AttributeSet attrs){
        super(context, attrs);
        configure(attrs);
    }

    public HMForm(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        configure(attrs);
    }

    public HMForm(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        super(context, attrs, defStyleAttr, defStyleRes);
        configure(attrs);
    }

    private void configure(AttributeSet attrs){
        // Inflates into this layout itself, so the find calls below search the inflated children.
        View.inflate(getContext(), R.layout.view_form, this);

        title = (TextView) findViewById(R.id.title);
        text = (EditText) findViewById(R.id.text);
        line = findViewById(R.id.line);
        hint = (TextView) findViewById(R.id.hint);

        if (openAnimation == null){
            // Shrinks the title to 80% about its top-left corner (pivot 0,0 in absolute pixels)
            // while moving it up by HMUtils.dpToPx(30) over 250 ms; fill-before and fill-after
            // hold the start and end poses, so the title stays raised after the animation ends.
            ScaleAnimation scaleAnimation = new ScaleAnimation(1f,.8f,1f,.8f, 0, 0);
            TranslateAnimation translateAnimation = new TranslateAnimation(0, 0,0,-HMUtils.dpToPx(30));

            AnimationSet animationSet = new AnimationSet(true);
            animationSet.setDuration(250);
            animationSet.addAnimation(scaleAnimation);
            animationSet.addAnimation(translateAnimation);
            animationSet.setFillBefore(true);
            animationSet.setFillAfter(true);

            openAnimation = animationSet;
        }

        if (closeAnimation == null){
            // Exact reverse of the open animation, taking the title from 80% and raised back to
            // full size at its resting place.
            ScaleAnimation scaleAnimation = new ScaleAnimation(.8f,1f,.8f,1f, 0, 0);
            TranslateAnimation translateAnimation = new TranslateAnimation(0, 0,-HMUtils.dpToPx(30),0);

            AnimationSet animationSet = new AnimationSet(true);
            animationSet.setDuration(250);
            animationSet.addAnimation(scaleAnimation);
            animationSet.addAnimation(translateAnimation);
            animationSet.setFillBefore(true);
            animationSet.setFillAfter(true);

            closeAnimation = animationSet;
        }

        // Focus changes on the EditText, not on this container, reach onFocusChange and so open or
        // close the form.
        text.setOnFocusChangeListener(this);

        TypedArray typedArray = null;
        if (attrs != null) {
            typedArray = getContext().getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.HMForm,
                    0, 0);

            if (typedArray.hasValue(R.styleable.HMForm_hm_title)) {
                String titleString = typedArray.getString(R.styleable.HMForm_hm_title);
                // When getString gives null, the value is resolved as a string resource id
                // instead, with R.string.empty as the fallback.
                if (titleString == null) {
                    titleString = getResources().getString(typedArray.getResourceId(R.styleable.HMForm_hm_title, R.string.empty));
                }
                setTitle(titleString);
            }

            if (typedArray.hasValue(R.styleable.HMForm_hm_hint)) {
                String hintString = typedArray.getString(R.styleable.HMForm_hm_hint);
                if (hintString == null) {
                    hintString = getResources().getString(typedArray.getResourceId(R.styleable.HMForm_hm_hint, R.string.empty));
                }
                setHint(hintString);
            }

            if (typedArray.hasValue(R.styleable.HMForm_hm_inputType)) {
                int inputType = typedArray.getInt(R.styleable.HMForm_hm_inputType, 0);
                // An input type of 0 is skipped, so the EditText keeps the type set in the layout.
                if (inputType != 0) {
                    setInputType(inputType);
                }
            }

            if (typedArray.hasValue(R.styleable.HMForm_hm_size)){
                int maxSize = typedArray.getInt(R.styleable.HMForm_hm_size, 255);
                setMaxLength(maxSize);
            }

            if (typedArray.hasValue(R.styleable.HMForm_hm_opened)){
                boolean start = typedArray.getBoolean(R.styleable.HMForm_hm_opened, false);
                // Runs after the title and hint are set, so setOpened already sees the hint text
                // when it decides whether to show it.
                setOpened(start);
            }
            typedArray.recycle();
        }

        // Clicks anywhere on the container go to onClick, which hands focus to the EditText.
        setClickable(true);
        setOnClickListener(this);

    }

    public void setTitle(String t){
        title.setText(t);
    }

    public String getTitle(){
        return title.getText().toString();
    }

    /**
     * Only outside opened mode does this animate the title: non-empty text raises it, while null
     * or empty text lowers it. The animation plays even if the title already has that pose.
     */
    public void setText(String t){
        text.setText(t);
        if (t != null && t.length() > 0){
            if (!opened) {
                title.startAnimation(openAnimation);
            }
        } else {
            if (!opened) {
                title.startAnimation(closeAnimation);
            }
        }
    }

    public String getText(){
        return text.getText().toString();
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener onEditorActionListener){
        text.setOnEditorActionListener(onEditorActionListener);
    }

    /**
     * If the field was not focused, requesting focus fires onFocusChange, so the form opens and
     * the error shows on the focused field.
     */
    public void setError(String error){
        text.setError(error);
        text.requestFocus();
    }

    /**
     * h may be null only while not opened, because h.length() is read only when opened is true.
     */
    public void setHint(String h){
        hint.setText(h);
        // Outside opened mode the hint appears only on focus, in open().
        if (opened && h.length() > 0){
            hint.setVisibility(View.VISIBLE);
        }
    }

    public void setInputType(int type){
        text.setInputType(type);
    }

    public void setMaxLength(int maxSize){
        // Replaces every input filter on the EditText with one limit of maxSize characters.
        text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxSize)});
    }

    /**
     * Opening sets the title's pivot, scale and translation directly to the open animation's end
     * pose, so the title appears raised with no animation. Closing with empty text resets those
     * properties and plays the close animation; with text present the title's properties are left
     * as they are.
     */
    public void setOpened(boolean o){
        opened = o;
        if (opened){
            // About the top-left corner, as the animation's pivot 0,0.
            title.setPivotX(0);
            title.setPivotY(0);
            title.setScaleX(.8f);
            title.setScaleY(.8f);
            title.setTranslationY(-HMUtils.dpToPx(30));
            if (hint.getText().length() > 0) {
                hint.setVisibility(View.VISIBLE);
            }
        } else {
            if (getText().length() == 0) {
                title.setScaleX(1f);
                title.setScaleY(1f);
                title.setTranslationY(0);
                title.startAnimation(closeAnimation);
            }
            hint.setVisibility(View.GONE);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        text.setEnabled(enabled);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus){
            open();
        } else {
            close();
        }
    }

    /**
     * Raises the title only when the field is empty and not opened. The hint appears when it has
     * text, and the title and underline turn the brand colour, with the underline scaled to three
     * times its height.
     */
    public void open(){
        if (getText().length() == 0 && !opened) {
            title.startAnimation(openAnimation);
        }
        if (hint.getText().length() > 0 && !opened) {
            hint.setVisibility(View.VISIBLE);
        }
        title.setTextColor(ContextCompat.getColor(getContext(), R.color.brand));
        line.setBackgroundResource(R.color.brand);
        line.setScaleY(3f);
    }

    /**
     * Lowers the title only when the field is empty and not opened, so typed text keeps it raised
     * after focus leaves, and hides the hint only outside opened mode. Colours and underline
     * height return to the textLight state.
     */
    public void close(){
        if (getText().length() == 0  && !opened) {
            title.startAnimation(closeAnimation);
        }
        if (!opened) {
            hint.setVisibility(View.GONE);
        }
        title.setTextColor(ContextCompat.getColor(getContext(), R.color.textLight));
        line.setBackgroundResource(R.color.textLight);
        line.setScaleY(1f);
    }

    @Override
    public void onClick(View view) {
        text.requestFocus();
    }
}
