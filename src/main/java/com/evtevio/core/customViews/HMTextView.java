/*
 * TextView that maps any requested typeface to the asset fonts: bold styles get the bold font and
 * other styles the regular one, both loaded lazily into static fields shared by every instance.
 * Both setTypeface overloads load the fonts themselves because the TextView constructor can call
 * setTypeface before config runs, when the statics may still be null.
 */
package com.evtevio.core.customViews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evtevio.core.R;

public class HMTextView extends TextView {

    public static Typeface normal;
    public static Typeface bold;

    public HMTextView(Context context) {
        super(context);
        config();
    }

    public HMTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        config();
    }

    public HMTextView(Context context, AttributeSet attrs,
                      int defStyle) {
        super(context, attrs, defStyle);
        config();
    }

    public HMTextView(Context context, AttributeSet attrs, int defStyleAttr,
                      int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        config();
    }

    /**
     * Configura o font do componente.
     */
    public void config(){
        if(normal == null){
            normal =  Typeface.createFromAsset(this.getContext().getAssets(),
                    this.getResources().getString(R.string.font_regular));
        }

        if(bold == null){
            bold =  Typeface.createFromAsset(this.getContext().getAssets(),
                    this.getResources().getString(R.string.font_bold));
        }
    }

    /**
     * Only the style of the given typeface is used, never the typeface itself, so a caller passing
     * any bold font still gets the bold asset font.
     */
    @Override
    public void setTypeface(Typeface tp) {

        if(normal == null){
            normal =  Typeface.createFromAsset(this.getContext().getAssets(),
                    this.getResources().getString(R.string.font_regular));
        }

        if(bold == null){
            bold =  Typeface.createFromAsset(this.getContext().getAssets(),
                    this.getResources().getString(R.string.font_bold));
        }

        // Italic requests neither change the typeface nor call super; they only switch on all
        // caps.
        if(tp != null){
            if(tp.getStyle() == Typeface.BOLD){
                super.setTypeface(HMTextView.bold);
            }else if(tp.getStyle() == Typeface.ITALIC){

                this.setAllCaps(true);

            }else{
                super.setTypeface(HMTextView.normal);
            }
        }else{
            // A null typeface is passed through unchanged, which resets the view to the platform
            // default rather than the regular asset font.
            super.setTypeface(tp);
        }
    }

    /**
     * Same mapping as the one-argument overload, but the extra style is still forwarded to super
     * together with the chosen asset font.
     */
    @Override
    public void setTypeface(Typeface tf, int style) {
        if(normal == null){
            normal =  Typeface.createFromAsset(this.getContext().getAssets(),
                    this.getResources().getString(R.string.font_regular));
        }

        if(bold == null){
            bold =  Typeface.createFromAsset(this.getContext().getAssets(),
                    this.getResources().getString(R.string.font_bold));
        }

        if(tf != null){
            if(tf.getStyle() == Typeface.BOLD){
                super.setTypeface(HMTextView.bold, style);
            }else if(tf.getStyle() == Typeface.ITALIC){
                this.setAllCaps(true);
            }else{
                super.setTypeface(HMTextView.normal, style);
            }
        }else{
            super.setTypeface(tf, style);
        }
    }
}
