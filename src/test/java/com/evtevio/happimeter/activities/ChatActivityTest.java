package com.evtevio.happimeter.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.evtevio.core.api.callbacks.StringCallback;
import com.evtevio.core.api.callbacks.TeamCallback;
import com.evtevio.core.api.callbacks.TeamMeetingDetailsCallback;
import com.evtevio.core.api.models.MeModel;
import com.evtevio.core.api.models.TeamMeetingDetail;
import com.evtevio.core.api.models.TeamModel;
import com.evtevio.core.api.services.TeamMeetingServices;
import com.evtevio.core.api.services.TeamsServices;
import com.evtevio.happimeter.AppTestCase;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.TestSupport;
import com.evtevio.happimeter.customViews.ChatRoomView;
import com.evtevio.happimeter.utils.PreferenceData;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatActivityTest extends AppTestCase {

    /** The sample the phone's microphone gives: 1000 is below the threshold of 0.1, 8000 above. */
    private volatile short microphone = 1000;

    @Test
    public void holdsAMeetingAndRatesIt() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                try { Thread.sleep(10); } catch (InterruptedException e) { return 0; }
                Arrays.fill(buffer, offset, offset + size, microphone);
                return size;
            }
        });
        MeModel other = TestSupport.signUp(context, TestSupport.newMail(), "secret1");
        MeModel me = TestSupport.signUp(context, TestSupport.newMail(), "secret1");
        AtomicReference<Object> result = new AtomicReference<>();
        TeamsServices.createTeam(context, "Crew", "pw", new TeamCallback() {
            @Override public void onSuccess(TeamModel model) { result.set(model); }
            @Override public void onFailure(int code, String response) { result.set(response); }
        });
        TestSupport.waitFor(() -> result.get() != null);
        TeamModel team = (TeamModel) result.getAndSet(null);

        Intent intent = new Intent(context, ChatActivity.class).putExtra("team", "Crew").putExtra("teamId", team.id.intValue())
                .putExtra("threshold", 0.1).putExtra("environment", 0.05);
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        ChatRoomView room = activity.findViewById(R.id.chat_view);
        View start = activity.findViewById(R.id.start_button);
        TestSupport.waitFor(() -> PreferenceData.lastChatRoom() == team.id);
        assertEquals(View.VISIBLE, start.getVisibility());

        // The other member is another client of the same database.
        DatabaseReference otherClient = FirebaseDatabase.getInstance().getReference("room/" + team.id);
        Map<String, Object> login = new HashMap<>();
        login.put("name", "Other");
        login.put("threshold", 0.1);
        login.put("environment", 0.05);
        login.put("online", 1);
        otherClient.child("members").child("" + other.id).updateChildren(login);
        TestSupport.waitFor(() -> !room.isEmpty(me.id));

        start.performClick();
        TestSupport.waitFor(() -> start.getVisibility() == View.GONE);
        long meetingId = (Long) read(otherClient.child("meeting_id"));

        // The other member speaks once: the master counts it, and this member is told to talk.
        otherClient.child("amplitude").child("" + other.id).setValue(0.5);
        TestSupport.waitFor(() -> room.getSpeechCount(other.id) == 1);
        View caution = activity.findViewById(R.id.caution_view);
        TextView cautionText = activity.findViewById(R.id.caution_text);
        assertEquals(View.VISIBLE, caution.getVisibility());
        assertTrue(cautionText.getText().toString().startsWith("You didn't talk much"));

        // This phone's microphone rises above the threshold: this member now talks too much.
        microphone = 8000;
        TestSupport.waitFor(() -> room.getSpeechCount(me.id) >= 4);
        microphone = 1000;
        assertTrue(cautionText.getText().toString().startsWith("You are talking to much"));

        activity.closePressed(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmaBtn).performClick();
        Dialog rating = ShadowDialog.getLatestDialog();
        rating.findViewById(R.id.star_4).performClick();
        rating.findViewById(R.id.confirmaBtn).performClick();
        TestSupport.waitFor(activity::isFinishing);
        assertEquals(-1, PreferenceData.lastChatRoom());
        assertEquals(0L, read(otherClient.child("status")));

        // The meeting was created, its figures saved and it was ended on the backend.
        long speech = room.getSpeechCount(me.id);
        TeamMeetingServices.getTeamMeetingDetails(context, (int) meetingId, new TeamMeetingDetailsCallback() {
            @Override public void onSuccess(ArrayList<TeamMeetingDetail> details) { result.set(details); }
            @Override public void onFailure(int code, String response) { result.set(response); }
        });
        TestSupport.waitFor(() -> result.get() != null);
        TeamMeetingDetail mine = ((ArrayList<TeamMeetingDetail>) result.get()).get(0);
        assertEquals(4, mine.rating.intValue());
        assertEquals(speech, mine.speechCount.longValue());
    }

    private static Object read(DatabaseReference reference) {
        AtomicReference<DataSnapshot> snapshot = new AtomicReference<>();
        reference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot data) { snapshot.set(data); }
            @Override public void onCancelled(DatabaseError error) { }
        });
        TestSupport.waitFor(() -> snapshot.get() != null);
        return snapshot.get().getValue();
    }
}
