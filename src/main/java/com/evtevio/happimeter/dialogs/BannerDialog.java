/*
 * Builds a full-width, non-cancelable dialog that shows a banner image (static or animated), a
 * text and up to two buttons. Callers get an instance from create and chain the setters, each of
 * which returns the same dialog, before calling show. When the dialog appears, onShow starts the
 * animated banner only if a setter made it visible, so the animation runs while it is on screen
 * rather than when it is configured.
 */
package com.evtevio.happimeter.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtevio.happimeter.R;
import com.evtevio.happimeter.customViews.AnimatedImageView;

public class BannerDialog extends Dialog implements DialogInterface.OnShowListener {
    private ImageView banner;
    private TextView textView;
    private Button firstButton, seccondButton;
    private AnimatedImageView animatedBanner;

    private BannerDialog(Context context) {
        super(context);

        // Requested before setContentView, since window features must be requested before any
        // content is added.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View layout = inflater.inflate(R.layout.dialog_banner, null);
        banner = layout.findViewById( R.id.banner );
        animatedBanner = layout.findViewById( R.id.animated_banner );
        textView = layout.findViewById( R.id.text );
        firstButton = layout.findViewById( R.id.first_button );
        seccondButton= layout.findViewById( R.id.seccond_button );


        setContentView( layout );
        // Back presses and outside touches do not close it, so a button or the caller has to
        // dismiss it.
        setCancelable(false);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);

        setOnShowListener(this);
    }

    public static BannerDialog create(Context context) {
        return new BannerDialog( context );
    }

    public BannerDialog setImage( int drawableResource ) {
        banner.setImageResource( drawableResource );
        banner.setVisibility( View.VISIBLE );
        // Hides the animated banner so only one image shows; setImageAnimation does not hide the
        // static one in return.
        animatedBanner.setVisibility( View.GONE );

        return this;
    }

    public BannerDialog setImageAnimation( int drawableResource ) {
        animatedBanner.setDrawableResource( drawableResource );
        animatedBanner.setVisibility( View.VISIBLE );

        return this;
    }

    public BannerDialog setText( String text ) {
        textView.setText( text );

        return this;
    }

    public BannerDialog setFirstButton( String text, View.OnClickListener listener ) {
        firstButton.setText( text );
        firstButton.setVisibility( View.VISIBLE );

        // With a null listener the button just dismisses; a given listener replaces that
        // behaviour, so it must dismiss the dialog itself if needed.
        if ( listener != null ) {
            firstButton.setOnClickListener( listener );
        } else {
            firstButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BannerDialog.this.dismiss();
                }
            });
        }

        return this;
    }

    public BannerDialog setSeccondButton( String text, View.OnClickListener listener ) {
        seccondButton.setText( text );
        seccondButton.setVisibility( View.VISIBLE );

        // Same rule as the first button: null means close the dialog on click.
        if ( listener != null ) {
            seccondButton.setOnClickListener( listener );
        } else {
            seccondButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BannerDialog.this.dismiss();
                }
            });
        }

        return this;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // Only a banner made visible by setImageAnimation is started; calling setImage afterwards
        // hides it and skips the animation.
        if ( animatedBanner.getVisibility() == View.VISIBLE ) {
            animatedBanner.startAnimation();
        }
    }
}
