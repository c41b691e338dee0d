/*
 * Searches for users by text through the friends service and lists the matches in a RecyclerView,
 * with each row offering only an add button. searchForFriends clears the list, sends the trimmed
 * term and fills the list from the reply, while the searches counter lets a reply be dropped once
 * a newer search has started. The adapter listens to every row's add button and uses the position
 * stored as the button's tag to find the match and pass it to the listener.
 */
package com.evtevio.happimeter.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evtevio.core.api.callbacks.SearchFriendsCallback;
import com.evtevio.core.api.models.SearchFriendModel;
import com.evtevio.core.api.services.FriendsServices;
import com.evtevio.happimeter.viewHolders.FriendViewHolder;

import java.util.ArrayList;

public class SearchFriendsListAdapter extends RecyclerView.Adapter<FriendViewHolder> implements View.OnClickListener {

    private ArrayList<SearchFriendModel> models;
    private Context mContext;
    private SearchFriendsListAdapterListener listener;
    // Counts the searches, so that only the answer to the latest one is shown.
    private int searches;

    public SearchFriendsListAdapter(Context context, SearchFriendsListAdapterListener listener) {
        mContext = context;
        this.listener = listener;
        models = new ArrayList<>();

    }

    @NonNull
    @Override
    public FriendViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        FriendViewHolder viewHolder = new FriendViewHolder(mContext);
        // All holders share this adapter as the add button's listener, and the other friend
        // buttons are hidden because a result can only be added.
        viewHolder.addButton.setOnClickListener(this);
        viewHolder.removeButton.setVisibility(View.GONE);
        viewHolder.moodButton.setVisibility(View.GONE);
        viewHolder.locationButton.setVisibility(View.GONE);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull FriendViewHolder viewHolder, int i) {
        SearchFriendModel model = models.get(i);
        viewHolder.user.setText(model.getName());
        viewHolder.email.setText(model.email);
        viewHolder.addButton.setTag(i);
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    /**
     * A null or blank term clears the results and ends loading without a request.
     * didBeginLoadingFriends fires only when a request is sent, while didEndLoadingFriends follows
     * every call that no later call overtakes.
     */
    public void searchForFriends(String term) {
        // Incremented even for a blank term, so clearing the field also drops any reply still
        // pending. For example, a search makes it 3, a blank term makes it 4, and the reply to
        // search 3 is then ignored.
        final int search = ++searches;
        if (term != null) {
            term = term.trim();
            if (term.length() > 0) {
                // Old results are cleared before the request goes out, so the list is empty while
                // waiting.
                models.clear();
                notifyDataSetChanged();

                listener.didBeginLoadingFriends();
                FriendsServices.searchForFriends(mContext, term, new SearchFriendsCallback() {
                    @Override
                    public void onSuccess(ArrayList<SearchFriendModel> friends) {
                        // A reply from an older search returns without touching the list or the
                        // listener, leaving the end notice to the newer call.
                        if (search != searches) return;
                        models.clear();
                        models.addAll(friends);
                        notifyDataSetChanged();
                        listener.didEndLoadingFriends();
                    }

                    @Override
                    public void onFailure(int errorCode, String error) {
                        if (search != searches) return;
                        listener.didEndLoadingFriends();
                    }
                });
            } else {
                models.clear();
                notifyDataSetChanged();
                listener.didEndLoadingFriends();
            }
        } else {
            models.clear();
            notifyDataSetChanged();
            listener.didEndLoadingFriends();
        }

    }

    @Override
    public void onClick(View view) {
        // The tag is the row position set in onBindViewHolder.
        int index = (Integer) view.getTag();
        SearchFriendModel model = models.get(index);

        listener.didWantToAddFriend(model);

    }

    public interface SearchFriendsListAdapterListener {
        void didBeginLoadingFriends();

        void didEndLoadingFriends();

        void didWantToAddFriend(SearchFriendModel model);
    }
}
