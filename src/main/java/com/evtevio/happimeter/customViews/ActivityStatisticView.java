/*
 * Shows one activity's icon, a number and its name in a layout inflated into this RelativeLayout.
 * Each setter fills the three views from its own model type.
 */
package com.evtevio.happimeter.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtevio.core.api.models.StatisticTopActivityModel;
import com.evtevio.core.models.ActivityStatisticModel;
import com.evtevio.core.utils.ActivityUtils;
import com.evtevio.happimeter.R;

public class ActivityStatisticView extends RelativeLayout {

    private ImageView medal;
    private TextView count;
    private TextView name;

    public ActivityStatisticView(Context context) {
        super(context);
        configure();
    }

    public ActivityStatisticView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure();
    }

    public ActivityStatisticView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configure();
    }

    public ActivityStatisticView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        configure();
    }

    private void configure(){
        // Inflating with this as the root attaches the layout's children directly, so the
        // findViewById calls below can find them and must run after it.
        View.inflate(getContext(), R.layout.view_activity_statistic, this);
        medal = findViewById(R.id.medal);
        count = findViewById(R.id.count);
        name = findViewById(R.id.name);
    }

    public void setActivityStatistic(ActivityStatisticModel model){
        medal.setImageResource(ActivityUtils.imageResource(getContext(), model.icon));
        // A plain integer count; the setter below shows an average instead.
        count.setText(model.count + "");
        name.setText(model.name);
    }

    public void setTopActivity(StatisticTopActivityModel model){
        medal.setImageResource(ActivityUtils.imageResource(getContext(), model.icon));
        // The average is shown to one decimal in the default locale, so 3.46 becomes "3.5" and
        // some locales use a comma.
        count.setText(String.format("%.1f", model.avg));
        name.setText(model.name);
    }
}
