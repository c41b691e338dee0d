/*
 * Button that always draws its label in the bold asset font and in upper case, whichever
 * constructor the layout inflater or code uses.
 */
package com.evtevio.core.customViews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.evtevio.core.R;

public class HMButton extends Button {

    public static Typeface bold;

    public HMButton(Context context) {
        super(context);
        config();
    }

    public HMButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        config();
    }

    public HMButton(Context context, AttributeSet attrs,
                    int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        config();
    }

    /**
     * Configura o font do componente.
     */
    public void config(){
        // The typeface is loaded from assets once and kept in a static field, so every later
        // button reuses it instead of reading the font file again.
        if(bold == null){
            bold =  Typeface.createFromAsset(this.getContext().getAssets(),
                    this.getResources().getString(R.string.font_bold));
        }

        this.setTypeface(bold);
        this.setAllCaps(true);
    }
}
