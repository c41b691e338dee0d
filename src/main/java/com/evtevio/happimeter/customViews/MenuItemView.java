/*
 * Builds one menu entry from view_menu_item: an icon, a title, a line and a notification badge
 * over a clickable background. XML attributes set the icon, title and colour, and name a method to
 * run on click. The click handler finds that public method on the hosting activity by reflection
 * and passes it this view. showNotification shows or hides the count badge and pops it in when it
 * first appears.
 */
package com.evtevio.happimeter.customViews;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evtevio.happimeter.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MenuItemView extends RelativeLayout {

    private View background;
    private ImageView image;
    private TextView title;
    private View line;
    /**
     * Name of the activity method run on click, read from hmm_click; the method must be public and
     * take one MenuItemView.
     */
    private String methodName;
    private TextView notification;

    public MenuItemView(Context context) {
        super(context);
        configure(null);
    }

    public MenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure(attrs);
    }

    public MenuItemView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        configure(attrs);
    }

    public MenuItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        super(context, attrs, defStyleAttr, defStyleRes);
        configure(attrs);
    }

    private void configure(AttributeSet attrs){
        View.inflate(getContext(), R.layout.view_menu_item, this);

        background = findViewById(R.id.background);
        image = (ImageView) findViewById(R.id.image);
        title = (TextView) findViewById(R.id.title);
        line = findViewById(R.id.line);
        notification = (TextView) findViewById(R.id.notification);

        TypedArray typedArray = null;
        if (attrs != null) {
            typedArray = getContext().getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.MenuItemView,
                    0, 0);

            if (typedArray.hasValue(R.styleable.MenuItemView_hmm_image)) {
                // hasValue has already confirmed the attribute, so the empty drawable is used only
                // if the attribute holds no resource id.
                int icon = typedArray.getResourceId(R.styleable.MenuItemView_hmm_image, R.drawable.empty);
                setImageResource(icon);
            }

            if (typedArray.hasValue(R.styleable.MenuItemView_hmm_title)) {
                String titleString = typedArray.getString(R.styleable.MenuItemView_hmm_title);
                if (titleString == null) {
                    titleString = getResources().getString(typedArray.getResourceId(R.styleable.MenuItemView_hmm_title, R.string.empty));
                }
                setTitle(titleString);
            }

            if (typedArray.hasValue(R.styleable.MenuItemView_hmm_click)) {
                methodName = typedArray.getString(R.styleable.MenuItemView_hmm_click);

                // Only the background view gets the click listener, so clicks must land on it.
                background.setClickable(true);
                background.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Calls the hosting activity's public method with the configured name, passing this view
                        if (getContext() instanceof Activity){
                            // The check looks only at the direct context: a view inflated with a
                            // wrapping context such as a ContextThemeWrapper is not an Activity,
                            // and its clicks do nothing.
                            try {
                                // getMethod finds only public methods, inherited ones included,
                                // and the lookup runs again on every click.
                                Method method = getContext().getClass().getMethod(methodName, MenuItemView.class);
                                method.invoke(getContext(), MenuItemView.this);
                            } catch (NoSuchMethodException e) {
                                // A missing or failing method is only printed as a stack trace;
                                // the click is otherwise ignored.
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

            if (typedArray.hasValue(R.styleable.MenuItemView_hmm_color)){
                int color = typedArray.getColor(R.styleable.MenuItemView_hmm_color, ContextCompat.getColor(getContext(), R.color.textDark));
                setColor(color);
            }
            typedArray.recycle();
        }
    }

    public void setImageResource(int imageResource){
        image.setImageResource(imageResource);
    }

    public void setImageBitmap(Bitmap bitmap){
        image.setImageBitmap(bitmap);
    }

    public void setTitle(String t){
        title.setText(t);
    }

    /**
     * One colour tints the icon and colours the title text and the line.
     */
    public void setColor(int color){
        image.setColorFilter(color);
        title.setTextColor(color);
        line.setBackgroundColor(color);
    }

    public View getBackgroundView(){
        return background;
    }

    public ImageView getImageView(){ return image; }

    public TextView getTitleView(){ return title; }

    /**
     * A positive count updates the text. Only when the badge was GONE does it play pop_face and
     * show the badge, so later counts don't replay the animation. A count of zero or less hides
     * it.
     */
    public void showNotification(int count){
        if (count > 0){
            notification.setText("" + count);
            if(notification.getVisibility() == View.GONE) {
                notification.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.pop_face));
                notification.setVisibility(View.VISIBLE);
            }
        } else {
            notification.setVisibility(View.GONE);
        }
    }
}
