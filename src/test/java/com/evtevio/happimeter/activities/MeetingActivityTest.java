/*
 * Robolectric tests drive the meetings list and the meeting detail screen against the backend the
 * service calls reach: users are signed up, and teams and meetings are created through the service
 * classes before the screens are built. During setup one AtomicReference is shared by every
 * callback. Each callback stores either its success value or the failure text there, and
 * TestSupport.await reads it back before the next call is made. Screens are built with
 * Robolectric, and each intent a screen starts is taken from its shadow so the next screen can be
 * built from it by hand.
 */
package com.evtevio.happimeter.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evtevio.core.api.callbacks.IntegerCallback;
import com.evtevio.core.api.callbacks.TeamCallback;
import com.evtevio.core.api.models.MeModel;
import com.evtevio.core.api.models.TeamMeetingDetail;
import com.evtevio.core.api.models.TeamModel;
import com.evtevio.core.api.services.TeamMeetingServices;
import com.evtevio.core.api.services.TeamsServices;
import com.evtevio.core.utils.HMUtils;
import com.evtevio.happimeter.AppTestCase;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.TestSupport;
import com.evtevio.happimeter.adapters.MeetingsAdapter;
import com.evtevio.happimeter.customViews.ChatRoomView;
import com.evtevio.happimeter.customViews.MeetingDetailMemberView;
import com.evtevio.happimeter.utils.PreferenceData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MeetingActivityTest extends AppTestCase {

    @Test
    public void listsMeetingsPagedAndShowsDetail() {
        Context context = RuntimeEnvironment.getApplication();
        // Each sign-up leaves that user's token in PreferenceData, so it is read right after each
        // one; after the second, me is the signed-in user.
        MeModel other = TestSupport.signUp(context, TestSupport.newMail(), "secret1");
        String otherToken = PreferenceData.getUserCredentials();
        MeModel me = TestSupport.signUp(context, TestSupport.newMail(), "secret1");
        String myToken = PreferenceData.getUserCredentials();

        AtomicReference<Object> result = new AtomicReference<>();
        // Both callback paths write to result, so a failed creation hands the response text to the
        // TeamModel cast below, which throws instead of hanging.
        TeamsServices.createTeam(context, "Board", "pw", new TeamCallback() {
            @Override public void onSuccess(TeamModel team) { result.set(team); }
            @Override public void onFailure(int code, String response) { result.set(response); }
        });
        TeamModel team = (TeamModel) TestSupport.await(result);
        // Puts the other user in the team so that their figures saved below belong to the same
        // meeting.
        TeamsServices.inviteMember(context, team.id, other.id, TestSupport.strings(result));
        TestSupport.await(result);
        // The oldest meeting has the figures; twenty newer ones fill the first page.
        int meetingId = createMeeting(context, team.id, result);
        // Figures for me are speech 3 and rating 4; after the token swap, the next save records
        // speech 1 and rating 0 for the other user.
        TeamMeetingServices.saveTeamMeetingData(context, meetingId, 3, 4, TestSupport.strings(result));
        TestSupport.await(result);
        PreferenceData.setUserCredentials(otherToken);
        TeamMeetingServices.saveTeamMeetingData(context, meetingId, 1, 0, TestSupport.strings(result));
        TestSupport.await(result);
        // Switches back so that the meeting is ended, and the list is later opened, as its
        // creator.
        PreferenceData.setUserCredentials(myToken);
        TeamMeetingServices.endTeamMeeting(context, meetingId, TestSupport.strings(result));
        assertEquals("Meeting ended", TestSupport.await(result));
        // These twenty meetings are newer, so they come first and push the meeting with figures to
        // position 20, which is the first row of the second page.
        for (int i = 0; i < 20; i++) {
            createMeeting(context, team.id, result);
        }

        // setup() runs create, start and resume, which starts loading the first page.
        MeetingActivity activity = Robolectric.buildActivity(MeetingActivity.class).setup().get();
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // The first page holds 20 of the 21 meetings; scrolling to the last loaded row fetches the
        // next page, which raises the count to 21.
        TestSupport.waitFor(() -> recycler.getAdapter().getItemCount() == 20);
        recycler.scrollToPosition(19);
        TestSupport.waitFor(() -> recycler.getAdapter().getItemCount() == 21);
        recycler.scrollToPosition(20);
        // findViewHolderForAdapterPosition returns null until the scroll has laid out row 20.
        TestSupport.waitFor(() -> recycler.findViewHolderForAdapterPosition(20) != null);
        View row = recycler.findViewHolderForAdapterPosition(20).itemView;
        assertEquals("Board", ((TextView) row.findViewById(R.id.team_name)).getText().toString());
        // Robolectric only records the started intent, so the detail screen is built from it
        // below.
        row.findViewById(R.id.meeting_card).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        MeetingDetailActivity detail = Robolectric.buildActivity(MeetingDetailActivity.class, next).setup().get();
        ViewGroup rows = detail.findViewById(R.id.detail_layout);
        // There are three rows: the rating first, then one row per member, in the order me and
        // then other.
        TestSupport.waitFor(() -> rows.getChildCount() == 3);
        // Average of the ratings given (0 is unrated); speech shares 3 and 1 of 4.
        View rating = rows.getChildAt(0).findViewById(R.id.back_view);
        // Only my rating of 4 counts, so the average is 4 and the bar takes 4/5 of 249dp, cast to
        // int after the float product.
        assertEquals((int) (HMUtils.dpToPx(249) * 4 / 5f), rating.getLayoutParams().width);
        assertEquals(me.mail, text(rows.getChildAt(1), R.id.user_name));
        assertEquals("75%", text(rows.getChildAt(1), R.id.speech_percent));
        assertEquals(other.mail, text(rows.getChildAt(2), R.id.user_name));
        assertEquals("25%", text(rows.getChildAt(2), R.id.speech_percent));
        // The speaking time reads as hours:minutes:seconds, with two digits for minutes and for
        // seconds.
        assertTrue(text(rows.getChildAt(1), R.id.time).matches("\\d+:\\d\\d:\\d\\d"));

        // shown again, as a recycled row is, the bar keeps its share of the row
        MeetingDetailMemberView mine = (MeetingDetailMemberView) rows.getChildAt(1);
        View bar = mine.findViewById(R.id.bar);
        // Waits until layout has run and the measured width matches the width in the layout
        // params, then records it.
        TestSupport.waitFor(() -> bar.getWidth() > 0 && bar.getWidth() == bar.getLayoutParams().width);
        int width = bar.getWidth();
        // A new detail for the same member at 75 percent, passed to showDetail just as a recycled
        // row would receive one.
        TeamMeetingDetail again = new TeamMeetingDetail();
        again.mail = me.mail;
        again.percent = 75;
        mine.showDetail(again, 75);
        int happy = ContextCompat.getColor(detail, R.color.happy);
        // The happy background shows that the new detail has been applied; only then is the width
        // compared with the earlier one.
        TestSupport.waitFor(() -> ((ColorDrawable) bar.getBackground()).getColor() == happy);
        assertEquals(width, bar.getLayoutParams().width);
    }

    @Test
    public void detailClosesWhenRecreatedWithoutItsMeeting() {
        // The process was restarted while the detail was in the background: the meeting handed
        // over in the static field is gone.
        MeetingDetailActivity.meeting = null;
        // Creating from a Bundle with no intent mimics the restore after the process was killed.
        MeetingDetailActivity detail = Robolectric.buildActivity(MeetingDetailActivity.class).create(new Bundle()).get();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void listsTheMeetingJustHeld() {
        Context context = RuntimeEnvironment.getApplication();
        // The fake microphone returns 8000 on even read counts and 1000 on odd ones, so loud and
        // quiet buffers alternate while the room listens.
        TestSupport.phoneWithSensors(() -> TestSupport.microphoneReads.get() % 2 == 0 ? 8000 : 1000);
        MeModel me = TestSupport.signUp(context, TestSupport.newMail(), "secret1");
        AtomicReference<Object> result = new AtomicReference<>();
        TeamsServices.createTeam(context, "Studio", "pw", new TeamCallback() {
            @Override public void onSuccess(TeamModel team) { result.set(team); }
            @Override public void onFailure(int code, String response) { result.set(response); }
        });
        TestSupport.await(result);

        MeetingActivity meetings = TestSupport.openFromDrawer(R.string.MENU_MEETINGS, MeetingActivity.class);
        View newButton = meetings.findViewById(R.id.new_button);
        // With no meetings held yet, the new button appears once loading ends, and the explanation
        // is shown beside it.
        TestSupport.waitFor(() -> newButton.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, meetings.findViewById(R.id.meeting_explanation).getVisibility());
        newButton.performClick();
        // The screen was started for a result, so this intent is kept in order to hand the result
        // back later.
        Intent newIntent = shadowOf(meetings).getNextStartedActivityForResult().intent;
        NewMeetingActivity newMeeting = Robolectric.buildActivity(NewMeetingActivity.class, newIntent).setup().get();
        TestSupport.calibrate(newMeeting);
        RecyclerView teams = newMeeting.findViewById(R.id.team_list);
        TestSupport.waitFor(() -> teams.findViewHolderForAdapterPosition(0) != null);
        teams.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.team_card).performClick();

        Intent chatIntent = shadowOf(newMeeting).getNextStartedActivityForResult().intent;
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, chatIntent).setup().get();
        View start = chat.findViewById(R.id.start_button);
        TestSupport.waitFor(() -> start.getVisibility() == View.VISIBLE);
        start.performClick();
        ChatRoomView room = chat.findViewById(R.id.chat_view);
        // Waits until the room has counted at least two speech turns for me from the alternating
        // buffers.
        TestSupport.waitFor(() -> room.getSpeechCount(me.id) >= 2);
        // Closing asks for confirmation first and then shows the rating dialog, where five stars
        // and confirm finish the chat.
        chat.closePressed(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmaBtn).performClick();
        Dialog rating = ShadowDialog.getLatestDialog();
        rating.findViewById(R.id.star_5).performClick();
        rating.findViewById(R.id.confirmaBtn).performClick();
        TestSupport.waitFor(chat::isFinishing);

        // The results go back as Android hands them: the room to the calibration, that to the list.
        shadowOf(newMeeting).receiveResult(chatIntent, shadowOf(chat).getResultCode(), null);
        newMeeting.closePressed(null);
        shadowOf(meetings).receiveResult(newIntent, shadowOf(newMeeting).getResultCode(), null);
        RecyclerView list = meetings.findViewById(R.id.recycler);
        // The list loads again after the result, and the meeting just held is its first row.
        TestSupport.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Studio", text(row, R.id.team_name));
        row.findViewById(R.id.meeting_card).performClick();

        Intent next = shadowOf(meetings).getNextStartedActivity();
        MeetingDetailActivity detail = Robolectric.buildActivity(MeetingDetailActivity.class, next).setup().get();
        ViewGroup rows = detail.findViewById(R.id.detail_layout);
        TestSupport.waitFor(() -> rows.getChildCount() == 2);
        // A single five-star rating fills the whole 249dp bar.
        assertEquals((int) HMUtils.dpToPx(249), rows.getChildAt(0).findViewById(R.id.back_view).getLayoutParams().width);
        assertEquals("100%", text(rows.getChildAt(1), R.id.speech_percent));
    }

    @Test
    public void loadsTheMeetingsAgainAfterAFailedLoad() {
        Context context = RuntimeEnvironment.getApplication();
        TestSupport.signUp(context, TestSupport.newMail(), "secret1");
        AtomicReference<Object> result = new AtomicReference<>();
        TeamsServices.createTeam(context, "Board", "pw", new TeamCallback() {
            @Override public void onSuccess(TeamModel team) { result.set(team); }
            @Override public void onFailure(int code, String response) { result.set(response); }
        });
        // One meeting exists, so a successful load shows exactly one row.
        createMeeting(context, ((TeamModel) TestSupport.await(result)).id, result);

        String token = PreferenceData.getUserCredentials();
        // An invalid token makes the first load fail, and the test waits for its error dialog
        // before restoring the real token.
        PreferenceData.setUserCredentials("expired");
        MeetingActivity activity = Robolectric.buildActivity(MeetingActivity.class).setup().get();
        TestSupport.waitFor(() -> TestSupport.dialogMessage() != null);
        PreferenceData.setUserCredentials(token);
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        ((MeetingsAdapter) recycler.getAdapter()).loadMeetings();
        TestSupport.waitFor(() -> recycler.getAdapter().getItemCount() == 1);
    }

    /**
     * Reads the text of the view with this id inside the row; the cast throws if that view is not
     * a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Returns the new meeting's id. It overwrites whatever the caller's result held, and a failure
     * response makes the Integer cast throw.
     */
    private static int createMeeting(Context context, int teamId, AtomicReference<Object> result) {
        TeamMeetingServices.createTeamMeeting(context, teamId, new IntegerCallback() {
            @Override public void onSuccess(Integer id) { result.set(id); }
            @Override public void onFailure(int code, String response) { result.set(response); }
        });
        return (Integer) TestSupport.await(result);
    }


}
