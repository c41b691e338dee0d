package com.evtevio.happimeter.viewHolders;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evtevio.happimeter.R;

/**
 * Class : FriendViewHolder
 * <p>
 * Description : View holder for a friend row, shared by the friend list, the friend requests and the
 * friend search; each adapter hides the buttons it does not offer
 */
public class FriendViewHolder extends RecyclerView.ViewHolder {

    /*
     * Attributes
     */
    public TextView user;
    public TextView email;
    public ImageView moodFace;
    public ImageView addButton;
    public ImageView removeButton;
    public ImageView moodButton;
    public ImageView locationButton;

    /*
     * Constructor
     */

    /**
     * Constructor
     *
     * @param context to inflate the row with
     */
    public FriendViewHolder(Context context) {
        super(View.inflate(context, R.layout.row_friend, null));
        // Inflated without a parent, so the row gets its list width here.
        itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        user = itemView.findViewById(R.id.user);
        email = itemView.findViewById(R.id.email);
        moodFace = itemView.findViewById(R.id.mood_face);
        addButton = itemView.findViewById(R.id.add_button);
        removeButton = itemView.findViewById(R.id.remove_button);
        moodButton = itemView.findViewById(R.id.mood_button);
        locationButton = itemView.findViewById(R.id.location_button);
    }
}
