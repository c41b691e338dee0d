/*
 * Shows the user's custom activities as tappable buttons loaded from ActivitiesServices, and
 * reports loading progress and taps through CustomActivitiesAdapterListener. load empties the list
 * and fetches it again. onBindViewHolder styles each row by its enabled flag and stores its
 * position as the button's tag, and onClick turns that tag back into the model passed to the
 * listener.
 */
package com.evtevio.happimeter.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evtevio.core.api.callbacks.ActivitiesListCallback;
import com.evtevio.core.api.models.ActivityModel;
import com.evtevio.core.api.services.ActivitiesServices;
import com.evtevio.core.utils.ActivityUtils;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.customViews.CustomActivityViewHolder;

import java.util.ArrayList;

public class CustomActivitiesAdapter extends RecyclerView.Adapter<CustomActivityViewHolder>  implements View.OnClickListener {

    private Context mContext;
    private ArrayList<ActivityModel> activityModels;

    /**
     * Required: load and onClick call it without a null check.
     */
    private CustomActivitiesAdapterListener listener;

    /**
     * Constructor
     *
     * @param context Activity context
     */
    public CustomActivitiesAdapter(Context context, CustomActivitiesAdapterListener listener) {
        this.mContext = context;
        this.listener = listener;
        this.activityModels = new ArrayList<>();
    }

    public void load(){
        // Clearing and notifying before the request removes the old rows while loading; on failure
        // the list stays empty.
        activityModels.clear();
        notifyDataSetChanged();
        listener.didStartLoading();

        ActivitiesServices.getCustomActivities(mContext, new ActivitiesListCallback() {
            @Override
            public void onSuccess(ArrayList<ActivityModel> activities) {
                activityModels.addAll(activities);
                notifyDataSetChanged();
                // A null error signals success; on failure the service's message is passed
                // instead.
                listener.didEndLoading(null);
            }

            @Override
            public void onFailure(int taskId, String message) {
                listener.didEndLoading(message);
            }
        });
    }

    @NonNull
    @Override
    public CustomActivityViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        CustomActivityViewHolder viewHolder = new CustomActivityViewHolder(mContext);

        viewHolder.buttonLayout.setClickable(true);
        // Every row shares the adapter as click listener; the row is identified by the tag set
        // during binding.
        viewHolder.buttonLayout.setOnClickListener(this);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull CustomActivityViewHolder holder, int position) {
        holder.icon.setImageResource(ActivityUtils.imageResource(mContext, activityModels.get(position).icon));
        holder.name.setText(activityModels.get(position).name);

        if(activityModels.get(position).enabled){
            holder.buttonLayout.setBackgroundResource(R.drawable.first_button_back);

            holder.icon.setColorFilter(Color.WHITE);
            holder.name.setTextColor(Color.WHITE);
        } else {
            holder.buttonLayout.setBackgroundResource(R.drawable.disabled_button_back);

            holder.icon.setColorFilter(ContextCompat.getColor(mContext, R.color.textDark));
            holder.name.setTextColor(ContextCompat.getColor(mContext, R.color.textDark));
        }

        // The tag is the position at bind time, and onClick reads it back with an int cast.
        holder.buttonLayout.setTag(position);
    }

    @Override
    public int getItemCount() {
        return activityModels.size();
    }

    @Override
    public void onClick(View v) {
        int pos = (int) v.getTag();
        listener.didSelectActivity(activityModels.get(pos));
    }

    public interface CustomActivitiesAdapterListener {
        void didSelectActivity(ActivityModel activity);
        void didEndLoading(String error);
        void didStartLoading();
    }
}
