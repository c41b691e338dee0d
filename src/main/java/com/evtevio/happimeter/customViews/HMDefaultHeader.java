/*
 * A header view that inflates its own layout and fills a title, an optional subtitle, a title
 * color and a background from XML attributes or setters. The background is applied to the inflated
 * inner layout rather than to this view.
 */
package com.evtevio.happimeter.customViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.evtevio.happimeter.R;

public class HMDefaultHeader extends RelativeLayout {

  private View masterLayout;

  private TextView title;
  private TextView subTitle;

  public HMDefaultHeader(Context context) {
    super(context);
    configure(null);
  }

  public HMDefaultHeader(Context context, AttributeSet attrs) {
    super(context, attrs);
    configure(attrs);
  }

  public HMDefaultHeader(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    configure(attrs);
  }

  public HMDefaultHeader(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    configure(attrs);
  }

  private void configure(AttributeSet attrs) {
    View.inflate(getContext(), R.layout.header_defaulf, this);
    masterLayout = findViewById(R.id.master_layout);
    title = findViewById(R.id.title);
    subTitle = findViewById(R.id.sub_title);

    if (attrs != null) {
      // Attributes are read only when the view comes from XML; each is applied only if it is set.
      TypedArray attributes = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.HMDefaultHeader, 0, 0);
      // title
      if (attributes.hasValue(R.styleable.HMDefaultHeader_header_title)) {
        String hardcodedTitle = attributes.getString(R.styleable.HMDefaultHeader_header_title);

        // When getString gives null, the value is read as a string resource id, with
        // R.string.empty as the fallback.
        setTitle(hardcodedTitle != null ?
            hardcodedTitle : getResources().getString(attributes.getResourceId(R.styleable.HMDefaultHeader_header_title, R.string.empty)));
      }

      // sub title
      if (attributes.hasValue(R.styleable.HMDefaultHeader_header_subtitle)) {
        String hardcodedSubTitle = attributes.getString(R.styleable.HMDefaultHeader_header_subtitle);
        setSubTitle(hardcodedSubTitle != null ?
            hardcodedSubTitle : getResources().getString(attributes.getResourceId(R.styleable.HMDefaultHeader_header_subtitle, R.string.empty)));
      }

      // title color
      if (attributes.hasValue(R.styleable.HMDefaultHeader_header_color)) {
        setColor(attributes.getColor(R.styleable.HMDefaultHeader_header_color, ContextCompat.getColor(getContext(), R.color.textLight)));
      }

      // background
      if (attributes.hasValue(R.styleable.HMDefaultHeader_header_background)) {
        setBackgroundResource(attributes.getResourceId(R.styleable.HMDefaultHeader_header_background, R.color.background));
      }
      // The TypedArray must be recycled after reading and must not be used afterwards.
      attributes.recycle();
    }
  }

  public void setTitle(int resId) {
    title.setText(resId);
  }

  public void setTitle(String title) {
    this.title.setText(title);
  }

  public void setSubTitle(String subTitle) {
    this.subTitle.setText(subTitle);

    // The subtitle takes no space unless it has text, so null or empty text hides it with GONE.
    if (subTitle != null && subTitle.length() > 0) {
      this.subTitle.setVisibility(VISIBLE);
    }
    else {
      this.subTitle.setVisibility(GONE);
    }
  }

  public void setColor(int color) {
    // Only the title color changes; the subtitle keeps its own color.
    this.title.setTextColor(color);
  }

  @Override
  public void setBackgroundResource(int resId) {
    // The background goes to the inflated master layout instead of this container, so the
    // attribute and callers both style the inner layout.
    masterLayout.setBackgroundResource(resId);
  }
}
