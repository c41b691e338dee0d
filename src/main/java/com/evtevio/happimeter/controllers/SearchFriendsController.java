/*
 * Bridges the friend-search list adapter and the controller's handlers. A SEARCH_FOR_FRIENDS
 * message hands its query string to the adapter, and the adapter reports back through the listener
 * methods here, which are relayed as begin and end loading events. Tapping add on a result opens a
 * confirmation dialog, and confirming sends the add-friend request and shows the reply in a
 * dialog.
 */
package com.evtevio.happimeter.controllers;

import android.content.Context;
import android.view.View;

import com.evtevio.core.api.callbacks.StringCallback;
import com.evtevio.core.api.models.SearchFriendModel;
import com.evtevio.core.api.services.FriendsServices;
import com.evtevio.core.models.HMDialogBuilder;
import com.evtevio.core.utils.HMUtils;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.adapters.SearchFriendsListAdapter;

public class SearchFriendsController extends Controller implements SearchFriendsListAdapter.SearchFriendsListAdapterListener{

	/**
	 * SEARCH_FOR_FRIENDS is received through handleMessage, while the two DID_ codes are only sent
	 * out through notifyHandlers.
	 */
	public static final int SEARCH_FOR_FRIENDS = 1;
	public static final int DID_BEGIN_LOADING_FRIENDS = 2;
	public static final int DID_END_LOADING_FRIENDS = 3;

	private SearchFriendsListAdapter adapter;

	public SearchFriendsController(Context context){
		super(context);
		adapter = new SearchFriendsListAdapter(context, this);
	}
	
	@Override
	public boolean handleMessage(int message, Object data) {
		switch (message) {
		case SEARCH_FOR_FRIENDS:
			// The data must be a String or null, because any other type fails this cast with
			// ClassCastException.
			String search = (String) data;
			adapter.searchForFriends(search);
			return true;
		default:
			break;
		}
		
		return false;
	}
	
	public SearchFriendsListAdapter getAdapter(){
		return adapter;
	}

	@Override
	public void didBeginLoadingFriends() {
		notifyHandlers(DID_BEGIN_LOADING_FRIENDS, null);
	}

	@Override
	public void didEndLoadingFriends() {
		// The end event carries the adapter's item count, so handlers can tell an empty result (0)
		// from a filled one.
		notifyHandlers(DID_END_LOADING_FRIENDS, adapter.getItemCount());
	}

	@Override
	public void didWantToAddFriend(final SearchFriendModel friend) {
		String title = String.format(mContext.getString(R.string.DIALOG_ADD_FRIEND_TITLE), friend.getName());
		HMDialogBuilder.dialogWithMessage(mContext, 
				title,
				mContext.getString(R.string.DIALOG_ADD_FRIEND_CONFIRM), 
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The indicator is dismissed in both the success and failure callbacks, so
						// it stays up only while the request is pending.
						HMUtils.showIndicator(mContext);
						FriendsServices.addFriend(mContext, friend.id, new StringCallback() {
							
							@Override
							public void onSuccess(String msg) {
								HMUtils.dismissIndicator();
								HMDialogBuilder.dialogWithMessage(mContext, msg);
							}
							
							@Override
							public void onFailure(int status, String err) {
								HMUtils.dismissIndicator();
								HMDialogBuilder.dialogWithMessage(mContext, err);
							}
						});
					}
				}, 
				mContext.getString(R.string.DIALOG_ADD_FRIEND_CANCEL),
				null);
	}
}
