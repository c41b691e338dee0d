/*
 * EditText that swaps the platform typeface for the asset fonts, choosing bold or regular by the
 * style the view already has once its constructor has applied XML attributes. Both fonts are
 * cached in static fields shared by every instance.
 */
package com.evtevio.core.customViews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.evtevio.core.R;

public class HMEditText extends EditText {

    public static Typeface normal;
    public static Typeface bold;

    public HMEditText(Context context) {
        super(context);
        config();
    }

    public HMEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        config();
    }

    public HMEditText(Context context, AttributeSet attrs,
                      int defStyle) {
        super(context, attrs, defStyle);
        config();
    }

    public HMEditText(Context context, AttributeSet attrs, int defStyleAttr,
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

        // The style is read from the typeface the superclass set up, so android:textStyle="bold"
        // in XML gives the bold asset font and an absent or normal style gives the regular one.
        if(this.getTypeface() != null){
            if(this.getTypeface().getStyle() == Typeface.BOLD){
                this.setTypeface(HMEditText.bold);
            }else if(this.getTypeface().getStyle() == Typeface.ITALIC){

                // An italic style keeps its current typeface and only turns on all caps, so no
                // asset font is applied in that case.
                this.setAllCaps(true);

            }else{
                this.setTypeface(HMEditText.normal);
            }
        }else{
            this.setTypeface(HMEditText.normal);
        }
    }
}
