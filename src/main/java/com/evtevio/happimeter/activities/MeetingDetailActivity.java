/*
 * Shows one finished team meeting that the caller hands over through the static meeting field. The
 * header texts come straight from that model, then a server call fetches the per-member details.
 * When they arrive, fillDetail works out an average of the non-zero ratings and an average of the
 * per-member percentages. It then adds one rating view and one view per member to detailLayout. If
 * no meeting was set, the screen closes at once, and a failed load shows a message whose button
 * also closes it.
 */
package com.evtevio.happimeter.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evtevio.core.api.callbacks.TeamMeetingDetailsCallback;
import com.evtevio.core.api.models.TeamMeeting;
import com.evtevio.core.api.models.TeamMeetingDetail;
import com.evtevio.core.api.services.TeamMeetingServices;
import com.evtevio.core.models.HMDialogBuilder;
import com.evtevio.core.utils.DateUtils;
import com.evtevio.core.utils.HMUtils;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.customViews.MeetingDetailMemberView;
import com.evtevio.happimeter.customViews.MeetingRatingView;

import java.util.ArrayList;

public class MeetingDetailActivity extends AppCompatActivity {

    /**
     * Must be assigned before this activity starts, because onCreate reads it straight away. It is
     * gone when the process was restarted, and the screen then closes.
     */
    public static TeamMeeting meeting;

    private LinearLayout detailLayout;

    private TextView teamName;
    private TextView memberCount;
    private TextView startedAt;
    private TextView finishedAt;

    private View isMaster;
    private ArrayList<TeamMeetingDetail> details;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (meeting == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_meeting_detail);

        isMaster = findViewById(R.id.is_master);
        if (meeting.isMaster) {
            isMaster.setVisibility(View.VISIBLE);
        }
        else {
            isMaster.setVisibility(View.GONE);
        }
        teamName = findViewById(R.id.team_name);
        teamName.setText(meeting.teamName);

        memberCount = findViewById(R.id.member_count);
        // Concatenating with "" turns the number into a String, because setText given an int would
        // treat it as a string resource id.
        memberCount.setText(meeting.memberCount + "");

        startedAt = findViewById(R.id.started_at);
        startedAt.setText(DateUtils.readableDate(meeting.startedAt));

        finishedAt = findViewById(R.id.finished_at);
        finishedAt.setText(DateUtils.readableDate(meeting.finishedAt));

        detailLayout = findViewById(R.id.detail_layout);
        loadDetail();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.no_anim, R.anim.exit_to_bottom);
    }

    public void closePressed(View v) {
        onBackPressed();
    }

    private void loadDetail() {
        HMUtils.showIndicator(this);
        // The indicator shown above is dismissed first in both callbacks, so it never outlives the
        // request.
        TeamMeetingServices.getTeamMeetingDetails(this, meeting.id, new TeamMeetingDetailsCallback() {
            @Override
            public void onSuccess(ArrayList<TeamMeetingDetail> details) {
                HMUtils.dismissIndicator();
                MeetingDetailActivity.this.details = details;
                fillDetail();
            }

            @Override
            public void onFailure(int statusCode, String message) {
                HMUtils.dismissIndicator();
                // The Ok button closes the screen, and setCancelable(false) keeps the dialog from
                // being dismissed any other way, so a failed load always ends with leaving the
                // screen.
                HMDialogBuilder.dialogWithMessage(MeetingDetailActivity.this, message, "Ok", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                }, null, null).setCancelable(false);
            }
        });
    }

    private void fillDetail() {
        long totalSpeech = 0;
        int ratingCount = 0;
        int totalRating = 0;
        // Ratings of 0 are left out of both the sum and the count: ratings 4, 0 and 2 give 6 / 2 =
        // 3.0.
        for (int i = 0; i < details.size(); i++) {
            totalSpeech += details.get(i).speechCount;
            if (details.get(i).rating != 0) {
                totalRating += details.get(i).rating;
                ratingCount++;
            }
        }
        float averageRating = totalRating / (float)ratingCount;

        int totalpercent = 0;
        // setSpeechTime gets the summed speech count of all members and the meeting time, so the
        // first loop must finish before this one. The percent it leaves on each detail is summed
        // right after the call.
        for (int i = 0; i < details.size(); i++) {
            details.get(i).setSpeechTime(totalSpeech, meeting.getMeetingTime());
            totalpercent += details.get(i).percent;
        }
        // Integer division drops the remainder: percents 30, 45 and 26 give 101 / 3 = 33. An empty
        // list gives 0 instead of dividing by zero.
        int averagePercent = details.size() > 0 ? totalpercent / details.size() : 0;

        // One LayoutParams object is shared by the rating view and every member view.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);

        MeetingRatingView ratingView = new MeetingRatingView(this);
        ratingView.setLayoutParams(params);
        ratingView.showRating(averageRating);
        detailLayout.addView(ratingView);

        for (int i = 0; i < details.size(); i++) {
            MeetingDetailMemberView membersView = new MeetingDetailMemberView(this);
            membersView.setLayoutParams(params);
            detailLayout.addView(membersView);
            // Each member view receives its own detail together with the same group
            // averagePercent.
            membersView.showDetail(details.get(i), averagePercent);
        }

    }
}
