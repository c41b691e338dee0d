/*
 * Builds an Android Dialog around the inflated dialog_hm layout. The constructor hides the button
 * row and both buttons, and each setter then edits that same layout, showing the parts it fills.
 * create() sets the layout as the dialog's content and returns the one Dialog held since
 * construction, so setters called after create() still change the visible dialog, which the first
 * static helper relies on. The background flag is read only inside create(), so cleanBackground
 * must run before it. The two static helpers build, show and return a message dialog whose buttons
 * dismiss it after any caller listener runs.
 */
package com.evtevio.core.models;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.evtevio.core.R;

public class HMDialogBuilder {

    private LayoutInflater mInflater;
    private Dialog dialog;
    private View layout;
    /**
     * Card that frames the whole dialog; setBackgroundColor tints it and cleanBackground swaps its
     * background.
     */
    private CardView master;
    /**
     * Container that setView adds custom views into.
     */
    private RelativeLayout conteudo;
    /**
     * Set by cleanBackground and read by create() to decide whether the window background becomes
     * transparent.
     */
    private boolean cleanBackground;
    /**
     * Only written here and in setProgress; the spinner's visibility is changed directly on the
     * view.
     */
    private boolean progress = false;

    public HMDialogBuilder(Context context) {
        dialog = new Dialog(context);
        // Requesting no title has to happen before any content is set, which is why it runs here
        // and setContentView waits until create().
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layout = mInflater.inflate(R.layout.dialog_hm, null);
        this.master = (CardView) this.layout.findViewById(R.id.master_layout);
        this.conteudo = (RelativeLayout) this.layout.findViewById(R.id.content);
        // The row and both buttons start hidden; the button text and click setters show a button
        // together with its row.
        this.layout.findViewById(R.id.buttons).setVisibility(View.GONE);
        this.layout.findViewById(R.id.confirmaBtn).setVisibility(View.GONE);
        this.layout.findViewById(R.id.cancelaBtn).setVisibility(View.GONE);
    }

    /**
     * Shows a message with a single Ok button that dismisses the dialog.
     */
    public static Dialog dialogWithMessage(Context context, String message) {
        HMDialogBuilder builder = new HMDialogBuilder(context);
        builder.setTitle(message);
        builder.setPositiveButton("Ok");
        final Dialog dialog = builder.create();
        // The listener is attached after create(), which still works because create() reuses the
        // same layout that the setters change; the final local lets the anonymous listener dismiss
        // this dialog.
        builder.setPositiveButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Showing is skipped for an Activity that is finishing, while a non-Activity context
        // always shows; the dialog is returned either way.
        if (!(context instanceof Activity) || !((Activity) context).isFinishing())
            dialog.show();
        return dialog;
    }

    /**
     * Each button appears only when its text is non-null. A listener given for it runs first and
     * then the dialog is dismissed, while a null listener just dismisses. With both texts null no
     * button row appears, and this helper shows the dialog without checking for a finishing
     * Activity.
     */
    public static Dialog dialogWithMessage(Context context, String message, String positiveButton,
                                           final View.OnClickListener positiveListener, String negativeButton,
                                           final View.OnClickListener negativeListener) {
        HMDialogBuilder builder = new HMDialogBuilder(context);
        builder.setTitle(message);
        final Dialog dialog = builder.create();

        final View.OnClickListener defaultListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        };

        if (positiveButton != null) {
            builder.setPositiveButton(positiveButton);

            if (positiveListener != null) {
                builder.setPositiveButtonClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        positiveListener.onClick(v);
                        defaultListener.onClick(v);
                    }
                });
            } else {
                builder.setPositiveButtonClick(defaultListener);
            }
        }

        if (negativeButton != null) {
            builder.setNegativeButton(negativeButton);

            if (negativeListener != null) {
                builder.setNegativeButtonClick(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        negativeListener.onClick(v);
                        defaultListener.onClick(v);
                    }
                });
            } else {
                builder.setNegativeButtonClick(defaultListener);
            }
        }

        dialog.show();

        return dialog;
    }

    public void setTitle(String title) {
        TextView titulo = (TextView) layout.findViewById(R.id.titulo);
        titulo.setText(title);

        // A null or empty title hides the text view so it takes no space; any other text shows it
        // again.
        if (title == null || title.length() == 0)
            titulo.setVisibility(View.GONE);
        else
            titulo.setVisibility(View.VISIBLE);
    }

    public void setBackgroundColor(int color) {
        this.master.setCardBackgroundColor(color);
    }

    public void setPositiveButton(String text) {
        TextView btn_ok = (TextView) layout.findViewById(R.id.confirmaBtn);
        btn_ok.setVisibility(View.VISIBLE);
        // The shared row container must also be made visible, since the constructor hid it.
        layout.findViewById(R.id.buttons).setVisibility(View.VISIBLE);
        btn_ok.setText(text);
    }

    /**
     * Also shows the button and row, so calling it without setPositiveButton shows the button with
     * the text from the layout.
     */
    public void setPositiveButtonClick(View.OnClickListener listener) {
        TextView btn_ok = (TextView) layout.findViewById(R.id.confirmaBtn);
        btn_ok.setVisibility(View.VISIBLE);
        layout.findViewById(R.id.buttons).setVisibility(View.VISIBLE);
        btn_ok.setOnClickListener(listener);

    }

    /**
     * Toggles only the button itself; the row container keeps its current visibility.
     */
    public void setPostiveButtonVisible(boolean visible) {
        TextView btn_ok = (TextView) layout.findViewById(R.id.confirmaBtn);

        if (visible) {
            btn_ok.setVisibility(View.VISIBLE);
        } else {
            btn_ok.setVisibility(View.GONE);
        }
    }

    public void setNegativeButton(String text) {
        TextView btn_no = (TextView) layout.findViewById(R.id.cancelaBtn);
        btn_no.setVisibility(View.VISIBLE);
        layout.findViewById(R.id.buttons).setVisibility(View.VISIBLE);
        btn_no.setText(text);
    }

    public void setNegativeButtonClick(View.OnClickListener listener) {
        TextView btn_no = (TextView) layout.findViewById(R.id.cancelaBtn);
        btn_no.setVisibility(View.VISIBLE);
        layout.findViewById(R.id.buttons).setVisibility(View.VISIBLE);
        btn_no.setOnClickListener(listener);
    }

    /**
     * Hides the title and adds the view centred in the content area at wrap_content size; each
     * call adds another view and does not replace earlier ones.
     */
    public void setView(View view) {
        this.setTitle(null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        view.setLayoutParams(params);
        this.conteudo.addView(view);
    }

    /**
     * Records the flag for create(); passing true after create() clears the card background but
     * leaves the window background as it was.
     */
    public void cleanBackground(boolean flag) {
        if (flag) {
            layout.findViewById(R.id.master_layout).setBackgroundResource(android.R.color.transparent);
            cleanBackground = true;
        } else {
            layout.findViewById(R.id.master_layout).setBackgroundColor(Color.WHITE);
            cleanBackground = false;
        }
    }

    /**
     * Each call sets the same layout and returns the same Dialog instance.
     */
    public Dialog create() {
        dialog.setContentView(layout);
        if (cleanBackground) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    public void setProgress(boolean flag) {
        this.progress = flag;
        if (flag) {
            View prog = layout.findViewById(R.id.progressBar2);
            prog.setVisibility(View.VISIBLE);
        } else {
            View prog = layout.findViewById(R.id.progressBar2);
            prog.setVisibility(View.GONE);
        }
    }


}
