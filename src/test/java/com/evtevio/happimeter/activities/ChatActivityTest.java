/*
 * Drives the chat room screen under Robolectric against the backend services and the shared
 * realtime database, and checks the meeting flow from joining to rating. Each scenario signs users
 * up, creates a team through the services and opens the activity with the team extras. It then
 * plays the other phones by writing straight under room/<teamId> in the database. Results are read
 * back from the database, from PreferenceData and from the meeting details on the backend. The
 * helpers turn asynchronous callbacks into blocking calls by polling an AtomicReference with
 * TestSupport.waitFor, and the microphone field lets a test set this phone's loudness by assigning
 * it.
 */
package com.evtevio.happimeter.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;
import android.widget.TextView;

import com.evtevio.core.api.callbacks.IntegerCallback;
import com.evtevio.core.api.callbacks.StringCallback;
import com.evtevio.core.api.callbacks.TeamCallback;
import com.evtevio.core.api.callbacks.TeamMeetingDetailsCallback;
import com.evtevio.core.api.models.MeModel;
import com.evtevio.core.api.models.TeamMeetingDetail;
import com.evtevio.core.api.models.TeamModel;
import com.evtevio.core.api.services.TeamMeetingServices;
import com.evtevio.core.api.services.TeamsServices;
import com.evtevio.core.utils.HMUtils;
import com.evtevio.happimeter.AppTestCase;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.TestSupport;
import com.evtevio.happimeter.customViews.ChatRoomView;
import com.evtevio.happimeter.utils.AudioExtractor;
import com.evtevio.happimeter.utils.PreferenceData;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ChatActivityTest extends AppTestCase {

    /** The sample the phone's microphone gives: 1000 is below the threshold of 0.1, 8000 above. */
    private volatile short microphone = 1000;

    /**
     * The member signed up last is the logged-in user and creates the team, so it can press start
     * as master. The other member exists only as rows written into the database.
     */
    @Test
    public void holdsAMeetingAndRatesIt() {
        Context context = RuntimeEnvironment.getApplication();
        // The supplier reads the field on each sample, so later assignments change what this phone
        // hears without reinstalling the sensors.
        TestSupport.phoneWithSensors(() -> microphone);
        MeModel other = TestSupport.signUp(context, TestSupport.newMail(), "secret1");
        MeModel me = TestSupport.signUp(context, TestSupport.newMail(), "secret1");
        TeamModel team = createTeam(context);

        // This member joins with threshold 0.1 and environment 0.05; the simulated member below is
        // given the same pair.
        Intent intent = new Intent(context, ChatActivity.class).putExtra("team", "Crew").putExtra("teamId", team.id.intValue())
                .putExtra("threshold", 0.1).putExtra("environment", 0.05);
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        ChatRoomView room = activity.findViewById(R.id.chat_view);
        View start = activity.findViewById(R.id.start_button);
        // Joining is asynchronous; lastChatRoom takes the team id once it has finished, so the
        // start button is checked only after that.
        TestSupport.waitFor(() -> PreferenceData.lastChatRoom() == team.id);
        assertEquals(View.VISIBLE, start.getVisibility());

        // The other member is another client of the same database.
        DatabaseReference otherClient = FirebaseDatabase.getInstance().getReference("room/" + team.id);
        Map<String, Object> login = new HashMap<>();
        login.put("name", "Other");
        login.put("threshold", 0.1);
        login.put("environment", 0.05);
        login.put("online", 1);
        // updateChildren merges these fields into members/<id> without replacing other children of
        // that node.
        otherClient.child("members").child("" + other.id).updateChildren(login);
        // Waits until the view no longer reports the room as empty for this member, which only
        // happens once the other member's row has arrived.
        TestSupport.waitFor(() -> !room.isEmpty(me.id));

        start.performClick();
        TestSupport.waitFor(() -> start.getVisibility() == View.GONE);
        // The database client gives whole numbers back as Long, hence the cast.
        long meetingId = (Long) read(otherClient.child("meeting_id"));

        // A round whose only amplitude comes from someone not in the room has no speaker; the
        // master goes on checking.
        otherClient.child("amplitude").child("" + (other.id + 1000)).setValue(0.5);
        // The id other.id + 1000 is not in members; the node being removed shows the master took
        // the round and cleared it without counting anyone.
        TestSupport.waitFor(() -> read(otherClient.child("amplitude")) == null);

        // The other member speaks once: the master counts it, and this member is told to talk.
        otherClient.child("amplitude").child("" + other.id).setValue(0.5);
        // With one speech for the other member and none for this one, the caution view asks this
        // member to talk.
        TestSupport.waitFor(() -> room.getSpeechCount(other.id) == 1);
        View caution = activity.findViewById(R.id.caution_view);
        TextView cautionText = activity.findViewById(R.id.caution_text);
        assertEquals(View.VISIBLE, caution.getVisibility());
        assertTrue(cautionText.getText().toString().startsWith("You didn't talk much"));

        // This phone's microphone rises above the threshold: this member now talks too much.
        microphone = 8000;
        // At 8000 the sample is above the threshold, so each round counts for this member; four
        // rounds against the other's one flip the caution.
        TestSupport.waitFor(() -> room.getSpeechCount(me.id) >= 4);
        // Back to 1000 so no further speech is counted after this point.
        microphone = 1000;
        assertTrue(cautionText.getText().toString().startsWith("You are talking to much"));

        // closePressed opens a confirmation dialog; confirming it opens the rating dialog, which
        // then becomes the latest dialog.
        activity.closePressed(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmaBtn).performClick();
        Dialog rating = ShadowDialog.getLatestDialog();
        rating.findViewById(R.id.star_4).performClick();
        rating.findViewById(R.id.confirmaBtn).performClick();
        TestSupport.waitFor(activity::isFinishing);
        // Leaving clears lastChatRoom to -1, and as master this member sets the room status to 0.
        assertEquals(-1, PreferenceData.lastChatRoom());
        assertEquals(0L, read(otherClient.child("status")));

        // The meeting was created, its figures saved and it was ended on the backend.
        TeamMeetingDetail mine = detailOf(context, meetingId, me);
        // The four stars chosen above are stored as this member's rating on the backend.
        assertEquals(4, mine.rating.intValue());
        // The speech count saved on the backend matches the view's own count for this member.
        assertEquals(room.getSpeechCount(me.id), mine.speechCount.longValue());
    }

    @Test
    public void drawsMembersBeforeAnyoneSpeaksAndTheBallAmongThoseStillInTheRoom() {
        // Exercises the view alone, with no activity or database, by capturing its draw calls.
        ChatRoomView room = new ChatRoomView(RuntimeEnvironment.getApplication());
        // A 600 by 600 layout puts the centre at (300, 300), which the ball position is checked
        // against.
        room.layout(0, 0, 600, 600);
        room.addMember(1, "Ann", 0.1, 0.05, 1);
        room.addMember(2, "Bob", 0.1, 0.05, 1);
        room.addMember(3, "Cid", 0.1, 0.05, 1);
        List<Float> squares = new ArrayList<>();
        List<PointF> circles = new ArrayList<>();
        // The overrides record each rectangle's width and each circle's centre, so the checks work
        // on geometry and not on pixels.
        Canvas canvas = new Canvas() {
            @Override public void drawRect(float left, float top, float right, float bottom, Paint paint) { squares.add(right - left); }
            @Override public void drawCircle(float cx, float cy, float radius, Paint paint) { circles.add(new PointF(cx, cy)); }
        };

        // the first speech count is zero: every member keeps the square of an average speaker
        room.updateSpeechMap(1, 0);
        room.draw(canvas);
        // One square per member, each dpToPx(50) truncated to an int, as no one has spoken yet.
        assertEquals(Collections.nCopies(3, (float) (int) HMUtils.dpToPx(50)), squares);

        // Cid, who spoke half the time, leaves: the ball (the second circle) sits between the two left
        room.updateSpeechMap(1, 2);
        room.updateSpeechMap(2, 2);
        room.updateSpeechMap(3, 4);
        room.removeMember(3);
        circles.clear();
        room.draw(canvas);
        // The two remaining members have equal counts of 2, so the ball is midway between them,
        // the centre within 2 pixels.
        assertEquals(300, circles.get(1).x, 2);
        assertEquals(300, circles.get(1).y, 2);
    }

    @Test
    public void memberRatesWhenTheMasterEnds() {
        Context context = RuntimeEnvironment.getApplication();
        TestSupport.phoneWithSensors(() -> microphone);
        MeModel me = TestSupport.signUp(context, TestSupport.newMail(), "secret1");
        // This member's token is kept so the session can be switched back after the master signs
        // up and creates the team.
        String myToken = PreferenceData.getUserCredentials();
        MeModel master = TestSupport.signUp(context, TestSupport.newMail(), "secret1");
        TeamModel team = createTeam(context);
        AtomicReference<Object> result = new AtomicReference<>();
        // The invite is made by the master, who is logged in now; either response ends the wait.
        TeamsServices.inviteMember(context, team.id, me.id, new StringCallback() {
            @Override public void onSuccess(String response) { result.set(response); }
            @Override public void onFailure(int code, String response) { result.set(response); }
        });
        TestSupport.waitFor(() -> result.get() != null);
        // result already holds the invite's string, so this wait looks for an Integer; a failure
        // stores a String, which never satisfies it.
        TeamMeetingServices.createTeamMeeting(context, team.id, new IntegerCallback() {
            @Override public void onSuccess(Integer id) { result.set(id); }
            @Override public void onFailure(int code, String response) { result.set(response); }
        });
        TestSupport.waitFor(() -> result.get() instanceof Integer);
        int meetingId = (Integer) result.get();
        // Back to this member's session, who now belongs to the team but is not its master.
        TestSupport.logIn(myToken, me);

        // The master's phone has opened the room and started the meeting.
        DatabaseReference masterClient = FirebaseDatabase.getInstance().getReference("room/" + team.id);
        // Keys holding a slash in updateChildren write nested paths, so the master's online flag
        // lands under members/<id>.
        Map<String, Object> room = new HashMap<>();
        room.put("status", 2);
        room.put("master", "" + master.id);
        room.put("meeting_id", meetingId);
        room.put("members/" + master.id + "/online", 1);
        masterClient.updateChildren(room);

        Intent intent = new Intent(context, ChatActivity.class).putExtra("team", "Crew").putExtra("teamId", team.id.intValue());
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> PreferenceData.lastChatRoom() == team.id);
        // The meeting is already running at status 2, so a member who is not master gets no start
        // button.
        assertEquals(View.GONE, activity.findViewById(R.id.start_button).getVisibility());
        // The master writes this member's speech count of 3, which is the figure saved to the
        // backend below.
        masterClient.child("speech").child("" + me.id).setValue(3);
        // Status 0 ends the meeting from the master's side, which makes this member's screen ask
        // for a rating.
        masterClient.child("status").setValue(0);

        // Waits for a dialog that has star_2, so a different dialog shown first does not count.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.star_2) != null);
        Dialog rating = ShadowDialog.getLatestDialog();
        rating.findViewById(R.id.star_2).performClick();
        rating.findViewById(R.id.confirmaBtn).performClick();
        TestSupport.waitFor(activity::isFinishing);
        assertEquals(-1, PreferenceData.lastChatRoom());
        TeamMeetingDetail mine = detailOf(context, meetingId, me);
        assertEquals(2, mine.rating.intValue());
        assertEquals(3, mine.speechCount.intValue());
    }

    @Test
    public void letsGoOfTheRoomAndTheMicrophoneWhenDestroyed() {
        Context context = RuntimeEnvironment.getApplication();
        TestSupport.phoneWithSensors(() -> microphone);
        TestSupport.signUp(context, TestSupport.newMail(), "secret1");
        TeamModel team = createTeam(context);
        ActivityController<ChatActivity> screen = join(context, team);
        assertTrue(AudioExtractor.running());

        // The system destroys the screen, as on a rotation, outside the leave flow.
        screen.pause().stop().destroy();
        assertFalse(AudioExtractor.running());
        // Ending the room after destruction: a listener still attached would open the rating
        // dialog.
        FirebaseDatabase.getInstance().getReference("room/" + team.id + "/status").setValue(0);
        // settle lets pending callbacks run before the dialogs are checked.
        TestSupport.settle();
        Dialog latest = ShadowDialog.getLatestDialog();
        // Either no dialog exists or the latest one is not a rating dialog.
        assertTrue(latest == null || latest.findViewById(R.id.star_1) == null);
    }

    @Test
    public void roomStaysOpenWhenTheMeetingCannotBeCreated() {
        Context context = RuntimeEnvironment.getApplication();
        TestSupport.phoneWithSensors(() -> microphone);
        MeModel me = TestSupport.signUp(context, TestSupport.newMail(), "secret1");
        String myToken = PreferenceData.getUserCredentials();
        // The second sign-up leaves that user logged in, so the team is created by them.
        TestSupport.signUp(context, TestSupport.newMail(), "secret1");
        TeamModel team = createTeam(context);
        // Back to the first user, who is not a member of the team.
        TestSupport.logIn(myToken, me);

        // Not a member of the team: the backend refuses to create its meeting.
        Intent intent = new Intent(context, ChatActivity.class).putExtra("team", "Crew").putExtra("teamId", team.id.intValue());
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> PreferenceData.lastChatRoom() == team.id);
        View start = activity.findViewById(R.id.start_button);
        start.performClick();
        // The refusal is shown as a dialog message.
        TestSupport.waitFor(() -> TestSupport.dialogMessage() != null);
        // The room status stays at 1 and the start button stays visible, so the room was not moved
        // into a meeting.
        assertEquals(1L, read(FirebaseDatabase.getInstance().getReference("room/" + team.id + "/status")));
        assertEquals(View.VISIBLE, start.getVisibility());
    }

    /**
     * Blocks until the callback answers; on failure the stored string makes the cast throw
     * ClassCastException.
     */
    private static TeamModel createTeam(Context context) {
        AtomicReference<Object> result = new AtomicReference<>();
        TeamsServices.createTeam(context, "Crew", "pw", new TeamCallback() {
            @Override public void onSuccess(TeamModel model) { result.set(model); }
            @Override public void onFailure(int code, String response) { result.set(response); }
        });
        TestSupport.waitFor(() -> result.get() != null);
        return (TeamModel) result.get();
    }

    /** Opens the team's room as the logged-in user, and waits until it has joined. */
    private static ActivityController<ChatActivity> join(Context context, TeamModel team) {
        Intent intent = new Intent(context, ChatActivity.class).putExtra("team", "Crew").putExtra("teamId", team.id.intValue());
        // setup runs create, start and resume; the controller is returned so the test can drive
        // the later lifecycle itself.
        ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        TestSupport.waitFor(() -> PreferenceData.lastChatRoom() == team.id);
        return screen;
    }

    /** The member's row in the meeting's detail on the backend. */
    private static TeamMeetingDetail detailOf(Context context, long meetingId, MeModel member) {
        // Blocks on the callback; a failure leaves a String, which the cast below rejects.
        AtomicReference<Object> result = new AtomicReference<>();
        TeamMeetingServices.getTeamMeetingDetails(context, (int) meetingId, new TeamMeetingDetailsCallback() {
            @Override public void onSuccess(ArrayList<TeamMeetingDetail> details) { result.set(details); }
            @Override public void onFailure(int code, String response) { result.set(response); }
        });
        TestSupport.waitFor(() -> result.get() != null);
        // Rows are matched by mail, the field both models share.
        for (Object detail : (ArrayList<?>) result.get()) {
            if (((TeamMeetingDetail) detail).mail.equals(member.mail)) return (TeamMeetingDetail) detail;
        }
        // Fails the test when the member has no row in the meeting.
        throw new AssertionError("no detail for " + member.mail);
    }

    /**
     * Reads a node once and blocks until it arrives; getValue is null for an absent node, which
     * the amplitude wait relies on. A cancelled read leaves the snapshot unset, so the wait does
     * not end.
     */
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
