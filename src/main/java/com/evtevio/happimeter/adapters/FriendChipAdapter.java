/*
 * Shows friends as selectable chips with at most one selected, tracked by id in selectedId, where
 * -1 means none. setFriendList swaps the data and clears the selection, and onClick toggles the
 * selection and tells the listener. Every change rebinds all rows so the highlight follows
 * selectedId.
 */
package com.evtevio.happimeter.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evtevio.core.api.models.FriendModel;
import com.evtevio.happimeter.viewHolders.FriendChipViewHolder;

import java.util.ArrayList;

public class FriendChipAdapter extends RecyclerView.Adapter<FriendChipViewHolder> implements View.OnClickListener {

    private Context mContext;
    private long selectedId;
    private boolean showActivation;
    private ArrayList<FriendModel> friendList;

    /**
     * Public and optional; while it is null, taps change nothing.
     */
    public FriendChipAdapterListener listener;

    /**
     * Constructor
     *
     * @param context Activity context
     */
    public FriendChipAdapter(Context context) {
        this.mContext = context;
    }

    @NonNull
    @Override
    public FriendChipViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        FriendChipViewHolder viewHolder = new FriendChipViewHolder(mContext);

        viewHolder.friendChipView.setClickable(true);
        viewHolder.friendChipView.setOnClickListener(this);

        // Chips start hidden and are shown in onBindViewHolder once their data is set.
        viewHolder.friendChipView.setVisibility(View.GONE);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull FriendChipViewHolder holder, int position) {
        // showActivation is passed to each chip and changed through showActivation(boolean).
        holder.friendChipView.setFriendModel(friendList.get(position), showActivation);
        holder.friendChipView.setSelected(friendList.get(position).id == selectedId);
        holder.friendChipView.setTag(position);

        holder.friendChipView.show();
    }

    @Override
    public int getItemCount() {
        if(friendList != null){
            return friendList.size();
        }
        return 0;
    }

    /**
     * Replaces the friend list and clears the selection
     *
     * @param friends array of FriendModel
     */
    public void setFriendList(ArrayList<FriendModel> friends) {
        this.friendList = friends;

        selectedId = -1;
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if(listener != null) {
            int clickedPos = (int) v.getTag();

            // Tapping the selected chip clears the selection and reports null; tapping another
            // chip, for example id 7 while id 3 is selected, moves the selection to 7 and reports
            // that friend.
            if(selectedId == friendList.get(clickedPos).id) {
                selectedId = -1;
                listener.didSelectedFriend(null);
            } else {
                selectedId = friendList.get(clickedPos).id;
                listener.didSelectedFriend(friendList.get(clickedPos));
            }

            notifyDataSetChanged();
        }
    }

    public void showActivation(boolean show) {
        this.showActivation = show;
        notifyDataSetChanged();
    }

    public interface FriendChipAdapterListener {
        void didSelectedFriend(FriendModel friend);
    }
}
