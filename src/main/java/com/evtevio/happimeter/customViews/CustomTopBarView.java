package com.evtevio.happimeter.customViews;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evtevio.happimeter.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The type Custom top bar view.
 */
public class CustomTopBarView extends RelativeLayout {
    /**
     * closeMethodName is set only when the close attribute is present, and the click listener
     * reads it when the button is clicked.
     */
    private ImageView closeButton;
    private TextView title;
    private String closeMethodName;

    /**
     * Instantiates a new Custom top bar view.
     *
     * @param context the context
     */
    public CustomTopBarView(Context context) {
        super(context);
        this.configure(null);
    }

    /**
     * Instantiates a new Custom top bar view.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public CustomTopBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.configure(attrs);
    }

    /**
     * Instantiates a new Custom top bar view.
     *
     * @param context  the context
     * @param attrs    the attrs
     * @param defStyle the def style
     */
    public CustomTopBarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.configure(attrs);
    }

    /**
     * Instantiates a new Custom top bar view.
     *
     * @param context      the context
     * @param attrs        the attrs
     * @param defStyleAttr the def style attr
     * @param defStyleRes  the def style res
     */
    public CustomTopBarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.configure(attrs);
    }

    private void configure(AttributeSet attrs) {
        inflate(getContext(), R.layout.view_custom_top_bar,  this);

        closeButton = (ImageView) findViewById(R.id.close_button);
        title = (TextView) findViewById(R.id.title);

        // With no attributes, as from the one-argument constructor, no click listener is installed
        // and the close button does nothing.
        if (null != attrs) {
            TypedArray arr = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.CustomTopBarView, 0, 0);

            // white colors
            if(arr.hasValue(R.styleable.CustomTopBarView_ctb_white)) {
                boolean isWhite = arr.getBoolean(R.styleable.CustomTopBarView_ctb_white, false);
                setWhite(isWhite);
            }

            // title text
            if(arr.hasValue(R.styleable.CustomTopBarView_ctb_title)) {
                String text = arr.getString(R.styleable.CustomTopBarView_ctb_title);
                // A null string means the value is not plain text, so it is read as a string
                // resource id, with R.string.empty as the fallback.
                if (null == text) {
                    setTitle(getResources().getString(arr.getResourceId(R.styleable.CustomTopBarView_ctb_title, R.string.empty)));
                } else {
                    setTitle(text);
                }
            }

            // name of the close method
            if(arr.hasValue(R.styleable.CustomTopBarView_ctb_close)) {
                // Get the name of the method
                closeMethodName = arr.getString(R.styleable.CustomTopBarView_ctb_close);

                // make the close button clickable
                closeButton.setClickable(true);

                // implement button behaviour
                closeButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If the Context is an Activity run the close method
                        if (getContext() instanceof Activity) {
                            try {
                                // getMethod finds only public methods, so the named method must be
                                // public and take a single View. It receives this bar, not the
                                // button, and any failure is only printed.
                                Method method = getContext().getClass().getMethod(closeMethodName, View.class);
                                method.invoke(getContext(), CustomTopBarView.this);
                            } catch (NoSuchMethodException e) {
                                e.printStackTrace();
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            } catch (InvocationTargetException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            } else {
                // Without a close method name, the button falls back to the Activity's public
                // no-argument onBackPressed.
                closeButton.setClickable(true);

                // implement button behaviour
                closeButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If the Context is an Activity call its onBackPressed method
                        if (getContext() instanceof Activity) {
                            try {
                                Method method = getContext().getClass().getMethod("onBackPressed");
                                method.invoke(getContext());
                            } catch (NoSuchMethodException e) {
                                e.printStackTrace();
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            } catch (InvocationTargetException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
            arr.recycle();
        }
    }

    /**
     * Sets the title in the top bar.
     *
     * @param pTitle The title to set.
     */
    public void setTitle(String pTitle) {
        title.setText(pTitle);
    }

    /**
     * Sets the colors to dark or white.
     *
     * @param pIsWhite Indicate if the colors should be white.
     */
    public void setWhite(boolean pIsWhite) {
        if(pIsWhite) {
            title.setTextColor(Color.WHITE);
            closeButton.setColorFilter(Color.WHITE);
        } else {
            title.setTextColor(ContextCompat.getColor(getContext(), R.color.textDark));
            closeButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.textDark));
        }
    }
}
