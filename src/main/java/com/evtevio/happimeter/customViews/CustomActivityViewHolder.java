/*
 * Inflates the custom activity row and keeps its button area, icon and name views, so a list
 * adapter can fill each row without looking them up again.
 */
package com.evtevio.happimeter.customViews;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evtevio.happimeter.R;

/**
 * View holder for the custom activity list
 */

public class CustomActivityViewHolder extends RecyclerView.ViewHolder{
    public View buttonLayout;
    public ImageView icon;
    public TextView name;

    public CustomActivityViewHolder(Context context) {
        // With no parent given, the root layout parameters in the row's XML are not applied.
        super(View.inflate(context, R.layout.row_custom_activity, null));

        buttonLayout = itemView.findViewById(R.id.button_layout);
        icon = itemView.findViewById(R.id.icon);
        name = itemView.findViewById(R.id.name);
    }
}
