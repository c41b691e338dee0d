/*
 * Fetches the user's teams from the server into a RecyclerView and reports taps on a team card to
 * a listener. loadTeams replaces the whole list on success, and on failure it leaves the current
 * list untouched and passes the message to the listener. The adapter is the click listener of
 * every card and maps a click back to its team through the position stored as the card's tag.
 */
package com.evtevio.happimeter.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evtevio.core.api.callbacks.TeamListCallback;
import com.evtevio.core.api.models.TeamModel;
import com.evtevio.core.api.services.TeamsServices;
import com.evtevio.happimeter.R;

import java.util.ArrayList;

public class TeamListAdapter extends RecyclerView.Adapter<TeamListAdapter.TeamListViewHolder> implements View.OnClickListener {

    private ArrayList<TeamModel> teams;
    private Context mContext;
    /**
     * May be null, and each notification checks it first.
     */
    public TeamListListener listener;

    public TeamListAdapter(Context context, TeamListListener listener) {
        mContext = context;
        this.listener = listener;
    }

    class TeamListViewHolder extends RecyclerView.ViewHolder  {

        TextView name;
        View teamCard;

        public TeamListViewHolder() {
            super(View.inflate(mContext, R.layout.row_team_list, null));

            name = itemView.findViewById(R.id.name);
            teamCard = itemView.findViewById(R.id.team_card);
            teamCard.setClickable(true);
            teamCard.setOnClickListener(TeamListAdapter.this);

        }

    }

    public void loadTeams() {

        // The start notice is sent only when nothing is listed yet, so reloading a filled list
        // refreshes it quietly, while an end notice follows every request when a listener is set.
        if (teams == null || teams.size() == 0) {
            if (this.listener != null) {
                this.listener.didStartLoadingTeams();
            }
        }

        TeamsServices.getTeamList(mContext, new TeamListCallback() {
            @Override
            public void onSuccess(ArrayList<TeamModel> rows) {
                teams = rows;
                notifyDataSetChanged();
                if (listener != null) {
                    listener.didEndLoadingTeams(null);
                }
            }

            @Override
            public void onFailure(int status, String message) {
                if (listener != null) {
                    listener.didEndLoadingTeams(message);
                }
            }
        });

    }

    @NonNull
    @Override
    public TeamListViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new TeamListViewHolder();
    }

    @Override
    public void onBindViewHolder(@NonNull TeamListViewHolder teamListViewHolder, int i) {

        // Called only for positions below getItemCount, which is zero while teams is null, so
        // teams is set here.
        TeamModel model = teams.get(i);
        teamListViewHolder.name.setText(model.name);
        teamListViewHolder.teamCard.setTag(i);
    }

    @Override
    public int getItemCount() {
        if (teams != null) {
            return teams.size();
        }
        return 0;
    }

    @Override
    public void onClick(View v) {
        // The tag holds the position set in onBindViewHolder, and cards exist only once teams is
        // set.
        int index = (Integer) v.getTag();
        if (this.listener != null) {
            this.listener.didSelectTeam(teams.get(index));
        }

    }

    public interface TeamListListener {
        void didSelectTeam(TeamModel team);

        void didStartLoadingTeams();
        void didEndLoadingTeams(String error);
    }

}
