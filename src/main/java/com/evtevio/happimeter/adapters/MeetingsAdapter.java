/*
 * Pages through the user's team meetings from the server into a RecyclerView and reports row taps
 * to a listener. loadMeetings fetches the current page and appends it, and binding the last row
 * while more pages are expected fetches the next one, so scrolling to the end drives paging. The
 * loading flag keeps a second request from starting while one is in flight, and clear resets
 * paging to the first page. Each card carries its position as a tag, which the view holder reads
 * back on click to find the meeting.
 */
package com.evtevio.happimeter.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evtevio.core.api.callbacks.TeamMeetingsCallback;
import com.evtevio.core.api.models.TeamMeeting;
import com.evtevio.core.api.services.TeamMeetingServices;
import com.evtevio.core.utils.DateUtils;
import com.evtevio.happimeter.R;

import java.util.ArrayList;

public class MeetingsAdapter extends RecyclerView.Adapter<MeetingsAdapter.MeetingViewHolder> {
    /**
     * Next page to request, starting at 1, and it advances only after a page that returned rows.
     */
    private int page = 1;
    /**
     * Set after each successful page and false until the first one arrives, so only an explicit
     * loadMeetings call starts paging.
     */
    private boolean needLoadMore;
    private ArrayList<TeamMeeting> meetings = new ArrayList<>();
    private boolean loading;
    private Context mContext;
    private MeetingsAdapterListener listener;

    class MeetingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private View isMaster;
        private TextView teamName;
        private TextView memberCount;
        private TextView startedAt;
        private TextView finishedAt;

        public MeetingViewHolder() {
            super(View.inflate(mContext, R.layout.row_meeting, null));

            isMaster = itemView.findViewById(R.id.is_master);
            teamName = itemView.findViewById(R.id.team_name);
            memberCount = itemView.findViewById(R.id.member_count);
            startedAt = itemView.findViewById(R.id.started_at);
            finishedAt = itemView.findViewById(R.id.finished_at);

            itemView.findViewById(R.id.meeting_card).setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The tag is the position set in onBindViewHolder, so a click refers to the row last
            // bound to this card.
            int index = (Integer) view.getTag();
            listener.didSelectMeeting(meetings.get(index));
        }
    }

    public MeetingsAdapter(Context context, MeetingsAdapterListener listener) {
        mContext = context;
        this.listener = listener;
    }

    @NonNull
    @Override
    public MeetingViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new MeetingViewHolder();
    }

    @Override
    public void onBindViewHolder(@NonNull MeetingViewHolder meetingViewHolder, int i) {
        TeamMeeting meeting = meetings.get(i);
        if (meeting.isMaster) {
            meetingViewHolder.isMaster.setVisibility(View.VISIBLE);
        } else {
            meetingViewHolder.isMaster.setVisibility(View.GONE);
        }
        meetingViewHolder.teamName.setText(meeting.teamName);
        meetingViewHolder.memberCount.setText("" + meeting.memberCount);
        meetingViewHolder.startedAt.setText(DateUtils.readableDate(meeting.startedAt));
        meetingViewHolder.finishedAt.setText(DateUtils.readableDate(meeting.finishedAt));

        View card = meetingViewHolder.itemView.findViewById(R.id.meeting_card);
        card.setTag(i);
        // Binding the final row after a full page asks for the next one, and the loading flag
        // absorbs repeated binds of that row while the request runs.
        if (i == meetings.size() - 1 && needLoadMore == true) {
            loadMeetings();
        }
    }

    @Override
    public int getItemCount() {
        return meetings.size();
    }

    public void clear() {
        needLoadMore = false;
        page = 1;
        loading = false;
        meetings.clear();
        notifyDataSetChanged();
    }

    public void loadMeetings() {
        if (loading == true) {
            return;
        }
        // Only the first page sends a start notice, so later pages load without a second one.
        if (page == 1) {
            listener.didStartLoadingMeetings();
        }
        loading = true;
        TeamMeetingServices.getTeamMeetings(mContext, page, new TeamMeetingsCallback() {
            @Override
            public void onSuccess(ArrayList<TeamMeeting> rows) {
                // A first page replaces whatever is listed, for example after clear, instead of
                // appending to it.
                if (page == 1) {
                    meetings.clear();
                }
                meetings.addAll(rows);
                // A page of 20 or more rows counts as full, so another may follow.
                if (rows.size() >= 20) {
                    needLoadMore = true;
                } else {
                    needLoadMore = false;
                }
                // An empty page leaves page unchanged, so a later request asks for the same page.
                // For example, after pages 1 and 2 return 20 rows each, page is 3, and 5 rows on
                // page 3 make it 4 and stop paging.
                if (rows.size() > 0) {
                    page = page + 1;
                }
                notifyDataSetChanged();
                loading = false;
                listener.didEndLoadingMeetings(null);
            }

            @Override
            public void onFailure(int errorCode, String error) {
                // On failure, rows and paging state stay as they were, so the same page can be
                // requested again.
                loading = false;
                listener.didEndLoadingMeetings(error);
            }
        });
    }

    public interface MeetingsAdapterListener {
        void didSelectMeeting(TeamMeeting meeting);
        void didStartLoadingMeetings();
        void didEndLoadingMeetings(String error);
    }
}
