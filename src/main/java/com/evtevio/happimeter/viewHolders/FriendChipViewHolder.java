package com.evtevio.happimeter.viewHolders;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evtevio.happimeter.customViews.FriendChipView;

/**
 * Class : FriendChipViewHolder
 * <p>
 * Description : View holder for one friend chip of the horizontal friend list
 */
public class FriendChipViewHolder extends RecyclerView.ViewHolder {

    /*
     * Attributes
     */
    public FriendChipView friendChipView;

    /*
     * Constructor
     */

    /**
     * Constructor
     *
     * @param context to build the chip with
     */
    public FriendChipViewHolder(Context context) {
        super(new FriendChipView(context));
        friendChipView = (FriendChipView) itemView;
        // The chips sit side by side, so each takes its own width rather than the list's.
        friendChipView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
