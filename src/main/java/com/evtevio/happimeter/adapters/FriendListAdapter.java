/*
 * Lists pending friend requests and current friends as two headed sections of one sectioned
 * recycler view, with the request section added first. The outer adapter's public methods only
 * forward to the matching section, and each section keeps its own list and rebinds after a change.
 * Both sections create FriendViewHolder rows, hide the buttons they do not use and tag the rest
 * with the row's index in the section's list. On a click, each section picks the listener method
 * by the clicked view's id. Both sections share the outer listener field, and while it is null,
 * clicks do nothing.
 */
package com.evtevio.happimeter.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import br.ixtevan.sectionedRecyclerView.RecyclerViewAdapterSection;
import br.ixtevan.sectionedRecyclerView.SectionedRecyclerViewAdapter;

import com.evtevio.core.api.models.FriendModel;
import com.evtevio.core.api.models.FriendRequestModel;
import com.evtevio.core.utils.MoodModelUtils;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.viewHolders.FriendViewHolder;

import java.util.ArrayList;

public class FriendListAdapter extends SectionedRecyclerViewAdapter {

    private Context mContext;

    /**
     * Public and optional, read by both inner sections.
     */
    public FriendListAdapterListener listener;

    private FriendsRequestSection requestSection;
    private FriendsSection friendsSection;

    public FriendListAdapter(Context context){
        this.mContext = context;

        // The sections are added once, here, with requests added before friends.
        this.requestSection = new FriendsRequestSection();
        this.addSection(this.requestSection);

        this.friendsSection = new FriendsSection();
        this.addSection(this.friendsSection);
    }

    public void setFriendList(ArrayList<FriendModel> friendList) {
        this.friendsSection.setFriendList(friendList);
    }

    public void toggleFriendSharing(long friendId) {
        this.friendsSection.toggleFriendSharing(friendId);
    }

    public void toggleFriendSharingLocation(long friendId) {
        this.friendsSection.toggleFriendSharingLocation(friendId);
    }

    public void removeFriend(long friendId) {
        this.friendsSection.removeFriend(friendId);
    }

    public void setRequestList(ArrayList<FriendRequestModel> requestList) {
        this.requestSection.setRequestList(requestList);
    }

    public void removeRequest(long requestId) {
        this.requestSection.removeRequest(requestId);
    }

    class FriendsSection extends RecyclerViewAdapterSection<FriendViewHolder> implements View.OnClickListener {

        /**
         * Holds the caller's list itself, so removeFriend also removes from that list and the
         * toggles flip flags on the caller's model objects.
         */
        private ArrayList<FriendModel> friendList;
        @Override
        public FriendViewHolder onCreateViewHolder() {
            FriendViewHolder viewHolder = new FriendViewHolder(mContext);

            // The mood, remove and location buttons share this section as listener; onClick tells
            // them apart by view id.
            viewHolder.moodButton.setOnClickListener(FriendsSection.this);
            viewHolder.removeButton.setOnClickListener(FriendsSection.this);
            viewHolder.locationButton.setOnClickListener(this);

            // Friend rows have no add button; that button belongs to the request section.
            viewHolder.addButton.setVisibility(View.GONE);

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(FriendViewHolder holder, int position) {
            FriendModel friend = friendList.get(position);

            holder.user.setText(friend.getName());
            holder.email.setText(friend.email);

            holder.moodFace.setImageResource(MoodModelUtils.getResourceForMood(friend.pleasance));

            // The brand tint marks a shared item and the dark text colour an unshared one;
            // location below follows the same rule.
            if(friend.shareMood){
                holder.moodButton.setColorFilter(ContextCompat.getColor(mContext, R.color.brand));
            } else {
                holder.moodButton.setColorFilter(ContextCompat.getColor(mContext, R.color.textDark));
            }

            if(friend.shareLocation){
                holder.locationButton.setColorFilter(ContextCompat.getColor(mContext, R.color.brand));
            } else {
                holder.locationButton.setColorFilter(ContextCompat.getColor(mContext, R.color.textDark));
            }

            // Tags are indexes into friendList, read back in onClick.
            holder.removeButton.setTag(position);
            holder.moodButton.setTag(position);
            holder.locationButton.setTag(position);
        }

        @Override
        public int getItemCount() {
            if(friendList != null){
                return friendList.size();
            }
            return 0;
        }

        @Override
        public void onBindHeaderView(View view) {
            TextView textLabel = view.findViewById(R.id.title);

            textLabel.setText(R.string.TITLE_FRIEND_LIST);
        }

        @Override
        public int getHeaderLayout() {
            return R.layout.header_defaulf;
        }

        @Override
        public boolean hasHeader() {
            return true;
        }

        public void setFriendList(ArrayList<FriendModel> friendList) {
            this.friendList = friendList;
            notifyDataSetChanged();
        }

        public void toggleFriendSharing(long friendId) {
            if(friendList != null){

                for (int i=0; i < friendList.size(); i++){
                    // Only the first match changes: setting i to the size ends the loop right
                    // after the flip and refresh. A missing id or a null list leaves everything as
                    // is.
                    if(friendList.get(i).id == friendId){
                        friendList.get(i).shareMood = !friendList.get(i).shareMood;
                        i = friendList.size();
                        notifyDataSetChanged();
                    }
                }
            }
        }

        public void toggleFriendSharingLocation(long friendId) {
            if(friendList != null){

                for (int i=0; i < friendList.size(); i++){
                    if(friendList.get(i).id == friendId){
                        // Same single-match search as toggleFriendSharing, flipping shareLocation
                        // instead.
                        friendList.get(i).shareLocation = !friendList.get(i).shareLocation;
                        i = friendList.size();
                        notifyDataSetChanged();
                    }
                }
            }
        }

        public void removeFriend(long friendId) {
            if(friendList != null){

                for (int i=0; i < friendList.size(); i++){
                    if(friendList.get(i).id == friendId){
                        // Setting i to the new size after the removal stops the loop, so only the
                        // first row with this id is removed.
                        friendList.remove(i);
                        i = friendList.size();
                        notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        public void onClick(View v) {
            // pos indexes friendList, as tagged in onBindViewHolder.
            int pos = (int) v.getTag();
            if(listener != null){
                if(v.getId() == R.id.mood_button){
                    listener.toggleShareMood(friendList.get(pos));
                } else if(v.getId() == R.id.remove_button){
                    listener.removeFriend(friendList.get(pos));
                } else if(v.getId() == R.id.location_button){
                    listener.toggleShareLocation(friendList.get(pos));
                }
            }
        }
    }

    class FriendsRequestSection extends RecyclerViewAdapterSection<FriendViewHolder> implements View.OnClickListener {

        private ArrayList<FriendRequestModel> requestList;
        @Override
        public FriendViewHolder onCreateViewHolder() {
            FriendViewHolder viewHolder = new FriendViewHolder(mContext);

            viewHolder.addButton.setOnClickListener(this);
            // Request rows keep only the add and remove buttons, both tinted selection blue; mood
            // and location are hidden below.
            viewHolder.addButton.setColorFilter(ContextCompat.getColor(mContext, R.color.selection_blue));
            viewHolder.removeButton.setOnClickListener(this);
            viewHolder.removeButton.setColorFilter(ContextCompat.getColor(mContext, R.color.selection_blue));

            viewHolder.moodButton.setVisibility(View.GONE);

            viewHolder.locationButton.setVisibility(View.GONE);

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(FriendViewHolder holder, int position) {
            FriendRequestModel request = requestList.get(position);

            holder.user.setText(request.getName());
            holder.email.setText(request.email);

            // Requests carry no mood value, so every request row gets the face for the fixed
            // argument -1.
            holder.moodFace.setImageResource(MoodModelUtils.getResourceForMood(-1));

            holder.addButton.setTag(position);
            holder.removeButton.setTag(position);
        }

        @Override
        public int getItemCount() {
            if(requestList != null){
                return requestList.size();
            }
            return 0;
        }

        @Override
        public void onBindHeaderView(View view) {
            TextView textLabel = view.findViewById(R.id.title);

            // The request header differs from the friends header only in its blue title and
            // divider line.
            textLabel.setTextColor(ContextCompat.getColor(mContext, R.color.selection_blue));
            textLabel.setText(R.string.TITLE_FRIEND_REQUESTS);

            View line = view.findViewById(R.id.line);
            line.setBackgroundResource(R.color.selection_blue);
        }

        @Override
        public int getHeaderLayout() {
            return R.layout.header_defaulf;
        }

        @Override
        public boolean hasHeader() {
            return true;
        }

        public void setRequestList(ArrayList<FriendRequestModel> requests) {
            this.requestList = requests;
            notifyDataSetChanged();
        }

        public void removeRequest(long requestId) {
            if(requestList != null){

                for (int i=0; i < requestList.size(); i++){
                    // Same single-match removal as removeFriend in the friends section.
                    if(requestList.get(i).id == requestId){
                        requestList.remove(i);
                        i = requestList.size();
                        notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        public void onClick(View v) {
            int pos = (int) v.getTag();
            if(listener != null){
                // Add accepts the request through addFriend; remove calls cancelRequest, not
                // removeFriend.
                if(v.getId() == R.id.add_button){
                    listener.addFriend(requestList.get(pos));
                } else if(v.getId() == R.id.remove_button){
                    listener.cancelRequest(requestList.get(pos));
                }
            }
        }
    }

    /**
     * Callbacks fired by the two sections; each one gets the tapped model, not its position.
     */
    public interface FriendListAdapterListener {
        void toggleShareMood(FriendModel friend);
        void addFriend(FriendRequestModel request);
        void removeFriend(FriendModel friend);
        void cancelRequest(FriendRequestModel request);
        void toggleShareLocation(FriendModel friend);
    }
}
