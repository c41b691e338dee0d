/*
 * Lists team meetings through MeetingsAdapter, which loads them and calls back when loading
 * starts, when it ends and when a meeting is picked. A picked meeting is handed to
 * MeetingDetailActivity through a static field before that activity is started. The new button
 * opens NewMeetingActivity for a result, and a RESULT_OK reply clears the list and loads it again.
 * When loading ends, the screen reveals an inline explanation if there are no meetings, or else
 * may show a one-time banner.
 */
package com.evtevio.happimeter.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evtevio.core.api.models.TeamMeeting;
import com.evtevio.core.models.HMDialogBuilder;
import com.evtevio.core.utils.HMUtils;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.adapters.MeetingsAdapter;
import com.evtevio.happimeter.customViews.RoundButtonView;
import com.evtevio.happimeter.dialogs.BannerDialog;
import com.evtevio.happimeter.utils.PreferenceData;
import com.jaeger.library.StatusBarUtil;

public class MeetingActivity extends AppCompatActivity implements MeetingsAdapter.MeetingsAdapterListener{

    private RecyclerView recyclerView;
    private MeetingsAdapter adapter;
    private static final String TAG = "MeetingActivity";
    private RoundButtonView newButton;
    private View meetingExplanation;
    /**
     * Request code for NewMeetingActivity, matched in onActivityResult.
     */
    private static final int NEW_MEETING = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meetings);

        StatusBarUtil.setTranslucent(this,0);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MeetingsAdapter(this, this);
        recyclerView.setAdapter(adapter);

        meetingExplanation = findViewById(R.id.meeting_explanation);
        newButton = (RoundButtonView) findViewById(R.id.new_button);

        adapter.loadMeetings();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == NEW_MEETING){
            if(resultCode == RESULT_OK){
                adapter.clear();
                adapter.loadMeetings();
            }
        }
    }

    public void closePressed(View view){
        onBackPressed();
    }

    @Override
    public void didStartLoadingMeetings() {
        // The blocking indicator appears only while the list is empty, so reloading an already
        // filled list shows none.
        if(adapter.getItemCount() == 0)
            HMUtils.showIndicator(this);
    }

    @Override
    public void didEndLoadingMeetings(String error) {
        HMUtils.dismissIndicator();
        if(error != null) {
            HMDialogBuilder.dialogWithMessage(this,error);
        }

        // An empty list shows the inline explanation and turns the banner preference off, so the
        // banner is not shown on later loads. With meetings present, the banner appears only while
        // the preference is still on.
        if(adapter.getItemCount() == 0){
            PreferenceData.setShowMeetingExplanation(false);
            meetingExplanation.setVisibility(View.VISIBLE);
        } else {
            if(PreferenceData.showMeetingExplanation()){
                showMeetingExplanation();
            }
        }

        // The new button is revealed after a load ends, whether or not it failed.
        if(newButton.getVisibility() == View.GONE) newButton.show();
    }

    @Override
    public void didSelectMeeting(TeamMeeting teamMeeting) {
        Intent i = new Intent(this, MeetingDetailActivity.class);
        // The meeting is passed through a static field, not the intent, so it must be set before
        // startActivity.
        MeetingDetailActivity.meeting = teamMeeting;
        startActivity(i);
        overridePendingTransition(R.anim.enter_from_bottom, R.anim.no_anim);
    }

    public void newPressed(View view) {
        Intent i = new Intent(this, NewMeetingActivity.class);
        startActivityForResult(i, NEW_MEETING);
        overridePendingTransition(R.anim.enter_from_bottom, R.anim.no_anim);
    }

    private void showMeetingExplanation() {
        // The preference is cleared before the banner is shown, so later loads skip it.
        PreferenceData.setShowMeetingExplanation(false);
        BannerDialog.create(this).setImage(R.drawable.meeting_image)
                .setText("Keep track of your team meetings and how to improve your colleagues' speech")
                .setFirstButton("Ok", null).show();
    }
}
