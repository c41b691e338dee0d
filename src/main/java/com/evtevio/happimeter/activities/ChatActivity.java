/*
 * Runs one member's session in a team's live meeting room, which is kept in Firebase under
 * "room/<teamId>". On entry, start, readMaster and loginChat run as a chain of single reads. They
 * reset a finished room, decide whether this user is the room master, register the member and
 * attach the live listeners. While the status is started, every client writes its microphone
 * amplitude when it passes the threshold. The master's checkSpeechRunnable loop picks the loudest
 * member and increments that member's speech count, and the speech listener turns the counts into
 * participation warnings. Leaving goes through stop, the rating dialog, getOut, proceedGetOut and
 * closeChat, which save meeting data, mark the member offline and, for the master, finish the
 * meeting.
 */
package com.evtevio.happimeter.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.evtevio.core.api.callbacks.IntegerCallback;
import com.evtevio.core.api.callbacks.StringCallback;
import com.evtevio.core.api.services.TeamMeetingServices;
import com.evtevio.core.models.HMDialogBuilder;
import com.evtevio.core.utils.HMUtils;
import com.evtevio.core.utils.LogUtils;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.customViews.ChatRoomView;
import com.evtevio.happimeter.customViews.CustomTopBarView;
import com.evtevio.happimeter.utils.AudioExtractor;
import com.evtevio.happimeter.utils.PreferenceData;
import com.jaeger.library.StatusBarUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ChatActivity extends AppCompatActivity {
    private static final String TAG = ChatActivity.class.getSimpleName();
    /**
     * Passed to postDelayed, so it is in milliseconds; the speech check runs again almost at once,
     * and each pass is paced by its database round trip.
     */
    private static final int SPEECH_CHECK_DELAY = 1;
    /**
     * Values of the room's "status" node: finished, open (waiting for the master to start) and
     * started.
     */
    private static final long CHAT_STATUS_FINISHED = 0;
    private static final long CHAT_STATUS_OPEN = 1;
    private static final long CHAT_STATUS_STARTED = 2;

    private FirebaseDatabase database;
    private DatabaseReference chatRoom;

    private String teamName;
    private String name;
    private String yourKey;
    private int teamId;
    private int rating;
    private double threshold;
    private double environment;

    private boolean roomMaster;
    /**
     * Stays -1 until start reads the room status; stop treats -1 like open and leaves without
     * rating.
     */
    private long currentChatStatus = -1;
    /**
     * Stays -1 until the "meeting_id" node is seen; getOut skips saving meeting data while it is
     * -1.
     */
    private long meetingId = -1;

    /**
     * Each client reports its own amplitude only while the room status is started and the reading
     * reaches this user's threshold; quieter readings are never written.
     */
    private AudioExtractor.AmplitudeListener amplitudeListener = new AudioExtractor.AmplitudeListener() {
        @Override
        public void didReceiveAmplitude(double currentAmplitude) {
            if (!AudioExtractor.running())
                return;

            if (currentChatStatus == CHAT_STATUS_STARTED) {
                if (currentAmplitude >= threshold) {
                    enterAmplitude(currentAmplitude);
                }
            }
        }

        @Override
        public void mute() {

        }
    };

    private ChatRoomView chatView;
    private Dialog ratingDialog;
    private View startButton;
    private TextView cautionText;
    private View cautionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        StatusBarUtil.setTranslucent(this, 0);

        // The title, Firebase path, threshold and environment all come from the launching intent;
        // a missing teamId yields the path "room/-1".
        teamName = getIntent().getStringExtra("team");
        ((CustomTopBarView) findViewById(R.id.top_bar)).setTitle(teamName + " chat room");

        teamId = getIntent().getIntExtra("teamId", -1);

        database = FirebaseDatabase.getInstance();
        chatRoom = database.getReference("room/" + teamId);

        // The user id as a string; it is parsed back with Long.valueOf and Integer.valueOf
        // elsewhere, so it must stay numeric, like every member key.
        yourKey = "" + PreferenceData.getMe().id;
        name = PreferenceData.getMe().getAbrevNameSur();
        threshold = getIntent().getDoubleExtra("threshold", 0.1);
        environment = getIntent().getDoubleExtra("environment", 0.1);
        chatView = findViewById(R.id.chat_view);
        startButton = findViewById(R.id.start_button);

        HMDialogBuilder ratingDialogBuilder = new HMDialogBuilder(this);
        final View dialogContent = View.inflate(this, R.layout.dialog_chat_rating, null);

        // Each star's tag holds its score; all stars are reset, then the cases deliberately fall
        // through so the chosen star and every lower one light up (tag 3 lights stars 3, 2 and 1).
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rating = Integer.valueOf(String.valueOf(view.getTag()));
                dialogContent.findViewById(R.id.star_1).setBackgroundResource(R.color.background_dark);
                dialogContent.findViewById(R.id.star_2).setBackgroundResource(R.color.background_dark);
                dialogContent.findViewById(R.id.star_3).setBackgroundResource(R.color.background_dark);
                dialogContent.findViewById(R.id.star_4).setBackgroundResource(R.color.background_dark);
                dialogContent.findViewById(R.id.star_5).setBackgroundResource(R.color.background_dark);
                switch(rating) {
                    case 5:
                        dialogContent.findViewById(R.id.star_5).setBackgroundResource(R.color.brand);
                    case 4:
                        dialogContent.findViewById(R.id.star_4).setBackgroundResource(R.color.brand);
                    case 3:
                        dialogContent.findViewById(R.id.star_3).setBackgroundResource(R.color.brand);
                    case 2:
                        dialogContent.findViewById(R.id.star_2).setBackgroundResource(R.color.brand);
                    case 1:
                        dialogContent.findViewById(R.id.star_1).setBackgroundResource(R.color.brand);
                }
            }
        };

        dialogContent.findViewById(R.id.star_1).setOnClickListener(listener);
        dialogContent.findViewById(R.id.star_2).setOnClickListener(listener);
        dialogContent.findViewById(R.id.star_3).setOnClickListener(listener);
        dialogContent.findViewById(R.id.star_4).setOnClickListener(listener);
        dialogContent.findViewById(R.id.star_5).setOnClickListener(listener);

        ratingDialogBuilder.setView(dialogContent);
        ratingDialogBuilder.setPositiveButton("Confirm");
        ratingDialogBuilder.setPositiveButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A rating of 0 means no star has been chosen yet, so the dialog stays open and
                // the user is asked to pick one.
                if (rating == 0) {
                    HMDialogBuilder.dialogWithMessage(ChatActivity.this, "Please, click on the stars to select your score");
                } else {
                    getOut();
                }
            }
        });

        ratingDialog = ratingDialogBuilder.create();
        // Non-cancelable, so the only way out of the rating dialog is Confirm with a score, which
        // leads to getOut.
        ratingDialog.setCancelable(false);

        ratingDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Clears the previous choice each time the dialog appears, so an earlier score is
                // never submitted silently.
                rating = 0;
                dialogContent.findViewById(R.id.star_1).setBackgroundResource(R.color.background_dark);
                dialogContent.findViewById(R.id.star_2).setBackgroundResource(R.color.background_dark);
                dialogContent.findViewById(R.id.star_3).setBackgroundResource(R.color.background_dark);
                dialogContent.findViewById(R.id.star_4).setBackgroundResource(R.color.background_dark);
                dialogContent.findViewById(R.id.star_5).setBackgroundResource(R.color.background_dark);
            }
        });
        cautionView = findViewById(R.id.caution_view);
        cautionText = findViewById(R.id.caution_text);
        start();
    }

    @Override
    protected void onPause() {
        chatView.stopAnimation();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        chatView.startAnimation();
    }

    @Override
    protected void onDestroy() {
        // The same four listeners are detached in getOut; this covers the activity being destroyed
        // without going through the exit flow.
        chatRoom.child("members").removeEventListener(memberEventListener);
        chatRoom.child("status").removeEventListener(statusEventListener);
        chatRoom.child("meeting_id").removeEventListener(meetingIdEventListener);
        chatRoom.child("speech").removeEventListener(speechListener);
        AudioExtractor.stop();
        super.onDestroy();
    }

    public void closePressed(View view) {
        onBackPressed();
    }

    /**
     * Back never finishes the activity directly; stop decides between a confirmation, the rating
     * dialog or leaving at once.
     */
    @Override
    public void onBackPressed() {
        stop();
    }

    /**
     * First step of the join chain; the indicator stays up until loginChat or handleError
     * dismisses it.
     */
    private void start() {
        HMUtils.showIndicator(this);
        AudioExtractor.start(amplitudeListener);
        chatRoom.child("status").addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // Firebase returns whole numbers as Long, hence the cast; any status other
                    // than finished means a session is in progress, so it is joined as is.
                    currentChatStatus = (long) dataSnapshot.getValue();
                    if (currentChatStatus != CHAT_STATUS_FINISHED) {
                        readMaster();
                        return;
                    }
                }
                // A missing or finished room is wiped completely (master, members, amplitudes,
                // speech counts, meeting id) and reopened before the master is read, so no data
                // from an old meeting carries over.
                currentChatStatus = CHAT_STATUS_OPEN;
                chatRoom.setValue(null, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        chatRoom.child("status").setValue(CHAT_STATUS_OPEN, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                readMaster();
                            }
                        });
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                handleError(databaseError);
            }
        });
    }

    private void readMaster() {
        chatRoom.child("master").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The user becomes master if no master is set or the stored master is this user,
                // so a master who rejoins keeps the role.
                if (!dataSnapshot.exists() || yourKey.compareTo((String) dataSnapshot.getValue()) == 0) {
                    roomMaster = true;
                    // The start button only appears for the master and only before the meeting has
                    // started.
                    if (currentChatStatus == CHAT_STATUS_OPEN) {
                        startButton.setVisibility(View.VISIBLE);
                    }
                    chatRoom.child("master").setValue(yourKey);
                    // Before the meeting starts, the member list is cleared so stale entries from
                    // earlier joins are dropped; in a started meeting, existing members are kept.
                    if (currentChatStatus != CHAT_STATUS_STARTED) {
                        chatRoom.child("members").removeValue(new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                loginChat();
                            }
                        });
                    } else {
                        loginChat();
                    }
                } else {
                    loginChat();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                handleError(databaseError);
            }
        });
    }

    private void loginChat() {
        // The single read only orders the steps: its value is not used, and registration plus
        // listener setup run once it returns.
        chatRoom.child("members").child(yourKey).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                sendLogin();
                chatRoom.child("members").addChildEventListener(memberEventListener);
                chatRoom.child("status").addValueEventListener(statusEventListener);
                chatRoom.child("meeting_id").addValueEventListener(meetingIdEventListener);
                chatRoom.child("speech").addChildEventListener(speechListener);
                // Stored so this room can be reached again later; every exit path except the
                // master's "Later" choice resets it to -1.
                PreferenceData.setLastChatRoom(teamId, teamName);
                HMUtils.dismissIndicator();
                // A master rejoining a started meeting restarts the speech check loop, which
                // otherwise only startPressed begins.
                if (roomMaster && currentChatStatus == CHAT_STATUS_STARTED) {
                    chatView.postDelayed(checkSpeechRunnable, SPEECH_CHECK_DELAY);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                handleError(databaseError);
            }
        });
    }

    private void sendLogin() {
        Map<String, Object> update = new HashMap<>();
        update.put("name", name);
        // Firebase stores whole numbers as Long; adding 1e-5 keeps values such as 1.0 non-integral
        // (1.00001), so they read back as Double and match the Double casts in
        // memberEventListener.
        update.put("threshold", threshold + 1e-5);
        update.put("environment", environment + 1e-5);
        update.put("online", 1);
        chatRoom.child("members").child(yourKey).updateChildren(update);
    }

    /**
     * A started meeting asks for confirmation (master ends it, others leave) and then asks for a
     * rating; a finished one goes straight to the rating; open or unknown status leaves without
     * rating.
     */
    private void stop() {
        if (currentChatStatus == CHAT_STATUS_STARTED) {
            String customMsg = "Do you want to leave the meeting?";
            if (roomMaster) {
                customMsg = "Do you want to end the meeting?";
            }
            HMDialogBuilder.dialogWithMessage(this, customMsg, "Yes", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AudioExtractor.stop();
                    showRatingDialog();
                }
            }, "No", null);
        } else if (currentChatStatus == CHAT_STATUS_FINISHED) {
            AudioExtractor.stop();
            showRatingDialog();
        } else {
            AudioExtractor.stop();
            getOut();
        }
    }

    private void enterAmplitude(double amplitude) {
        // Overwrites this user's previous reading under "amplitude/<key>"; the master's loop reads
        // and then clears the whole amplitude node, so only readings since the last pass compete.
        // The 1e-5 keeps the value a Double for that loop's double cast.
        chatRoom.child("amplitude").child(yourKey).setValue(amplitude + 1e-5);

    }

    /**
     * Mirrors the "members" node into chatView. Added members get their full record, with defaults
     * for missing fields (an empty name, Double.MAX_VALUE thresholds, offline). Later changes only
     * update the online flag, and removals drop the member.
     */
    private ChildEventListener memberEventListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
            int idKey = Integer.valueOf(dataSnapshot.getKey());
            Map<String, Object> valuesMap = (Map<String, Object>) dataSnapshot.getValue();
            String name = "";
            Double threshold = Double.MAX_VALUE;
            Double environment = Double.MAX_VALUE;
            Long online = 0L;
            if (valuesMap.containsKey("name")) {
                name = (String) valuesMap.get("name");
            }
            if (valuesMap.containsKey("threshold")) {
                threshold = (Double) valuesMap.get("threshold");
            }
            if (valuesMap.containsKey("environment")) {
                environment = (Double) valuesMap.get("environment");
            }
            if (valuesMap.containsKey("online")) {
                online = (Long) valuesMap.get("online");
            }
            chatView.addMember(idKey, name, threshold, environment, online);
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
            int idKey = Integer.valueOf(dataSnapshot.getKey());
            Map<String, Object> valuesMap = (Map<String, Object>) dataSnapshot.getValue();
            Long online = 0L;
            if (valuesMap.containsKey("online")) {
                online = (Long) valuesMap.get("online");
            }
            chatView.toggleOnline(idKey, online);
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            int idKey = Integer.valueOf(dataSnapshot.getKey());
            chatView.removeMember(idKey);
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    private ValueEventListener statusEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            Object status = dataSnapshot.getValue();

            if (status != null) {
                // Any client seeing the finished status runs stop, which for a non-master opens
                // the rating dialog when the master ends the meeting.
                currentChatStatus = (long) dataSnapshot.getValue();
                if (currentChatStatus == CHAT_STATUS_FINISHED) {
                    stop();
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    private ValueEventListener meetingIdEventListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            Object idObj = dataSnapshot.getValue();
            if (idObj != null) {
                meetingId = (long) idObj;
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Each change to a member's speech count updates chatView, then compares this user's share of
     * speech with the room average. Take a share of 40 and an average of 25: the difference is 15,
     * and the "talking too much" caution shows if 15 exceeds SPEECH_GOOD_AVG. A difference below
     * its negative shows the "didn't talk much" caution, and anything in between hides the
     * caution.
     */
    private ChildEventListener speechListener = new ChildEventListener() {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
            chatView.updateSpeechMap(Long.valueOf(dataSnapshot.getKey()), (long) dataSnapshot.getValue());
            float percentage = chatView.getSpeechPercent(Long.valueOf(yourKey)) - chatView.getAvgSpeech();
            float threshold = ChatRoomView.SPEECH_GOOD_AVG;
            if (percentage > threshold) {
                cautionText.setText("You are talking to much! Let your teammates participate too");
                showCautionView();
            }
            else if (percentage < -threshold){
                cautionText.setText("You didn't talk much! Try to participate too");
                showCautionView();
            }
            else {
                dismissCautionView();
            }
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
            chatView.updateSpeechMap(Long.valueOf(dataSnapshot.getKey()), (long) dataSnapshot.getValue());

            float percentage = chatView.getSpeechPercent(Long.valueOf(yourKey)) - chatView.getAvgSpeech();
            float threshold = ChatRoomView.SPEECH_GOOD_AVG;
            if (percentage > threshold) {
                cautionText.setText("You are talking to much! Let your team participate too");
                showCautionView();
            }
            else if (percentage < -threshold){
                cautionText.setText("You didn't talk much! Try to participate too");
                showCautionView();
            }
            else {
                dismissCautionView();
            }
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            // A removed count is treated as zero speech for that member rather than being dropped
            // from the map.
            chatView.updateSpeechMap(Long.valueOf(dataSnapshot.getKey()), 0L);

            float percentage = chatView.getSpeechPercent(Long.valueOf(yourKey)) - chatView.getAvgSpeech();
            float threshold = ChatRoomView.SPEECH_GOOD_AVG;
            if (percentage > threshold) {
                cautionText.setText("You are talking to much! Let your team participate too");
                showCautionView();
            }
            else if (percentage < -threshold){
                cautionText.setText("You didn't talk much! Try to participate too");
                showCautionView();
            }
            else {
                dismissCautionView();
            }

        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Adds one to the winner's count under "speech/<id>", starting at 1 if the node is missing.
     * The loop is then rescheduled whether the read succeeds or fails, and only while the meeting
     * is started, so ending the meeting ends the loop.
     */
    private void updateWinner(final long winner) {
         chatRoom.child("speech").child(String.valueOf(winner)).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    long count = (long) dataSnapshot.getValue();
                    chatRoom.child("speech").child(dataSnapshot.getKey()).setValue(count + 1);
                } else {
                    chatRoom.child("speech").child(dataSnapshot.getKey()).setValue(1);
                }
                if (currentChatStatus == CHAT_STATUS_STARTED) {
                    chatView.postDelayed(checkSpeechRunnable, SPEECH_CHECK_DELAY);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (currentChatStatus == CHAT_STATUS_STARTED) {
                    chatView.postDelayed(checkSpeechRunnable, SPEECH_CHECK_DELAY);
                }
            }
        });
    }

    // The room master picks the member with the loudest normalized amplitude as the current speaker
    private Runnable checkSpeechRunnable = new Runnable() {
        @Override
        public void run() {
            chatRoom.child("amplitude").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        long mostLoudUser = -1;
                        // Double.MIN_VALUE is the smallest positive double, so a member wins only
                        // with a normalized amplitude above zero; if none qualifies, mostLoudUser
                        // stays -1 and no count changes.
                        double maxAmplitude = Double.MIN_VALUE;

                        HashMap<String, Object> amplitudes = (HashMap<String, Object>) dataSnapshot.getValue();
                        Set<String> keys = amplitudes.keySet();
                        for (String key : keys) {
                            // Raw amplitudes are compared only after chatView normalizes them per
                            // member, so a member with a loud environment does not win just for
                            // being louder in absolute terms.
                            double userAmplitude = chatView.normalizeAmplitude(Long.valueOf(key), (double) amplitudes.get(key));
                            if (userAmplitude > maxAmplitude) {
                                mostLoudUser = Long.valueOf(key);
                                maxAmplitude = userAmplitude;
                            }
                        }
                        // When a winner exists, updateWinner reschedules after its write;
                        // otherwise the loop reschedules here, so a pass never leaves the loop
                        // stopped while the meeting is started.
                        if (mostLoudUser != -1) {
                            updateWinner(mostLoudUser);
                        } else if (currentChatStatus == CHAT_STATUS_STARTED) {
                            chatView.postDelayed(checkSpeechRunnable, SPEECH_CHECK_DELAY);
                        }
                        // Clears the amplitudes right after reading, so the next pass sees only
                        // readings written after this one.
                        chatRoom.child("amplitude").removeValue();
                    } else if (currentChatStatus == CHAT_STATUS_STARTED) {
                        chatView.postDelayed(checkSpeechRunnable, SPEECH_CHECK_DELAY);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    if (currentChatStatus == CHAT_STATUS_STARTED) {
                        chatView.postDelayed(checkSpeechRunnable, SPEECH_CHECK_DELAY);
                    }
                }
            });
        }
    };

    private void showRatingDialog() {
        ratingDialog.show();
        // Reports RESULT_OK to the caller whenever the user had to rate, that is, after a started
        // or finished meeting.
        setResult(RESULT_OK);
    }

    /**
     * Listeners are detached first, so the master's later write of the finished status does not
     * trigger stop again through statusEventListener, and no member or speech events reach the
     * closing screen.
     */
    private void getOut() {
        ratingDialog.dismiss();
        chatRoom.child("members").removeEventListener(memberEventListener);
        chatRoom.child("status").removeEventListener(statusEventListener);
        chatRoom.child("meeting_id").removeEventListener(meetingIdEventListener);
        chatRoom.child("speech").removeEventListener(speechListener);
        HMUtils.showIndicator(this);
        // Meeting data is saved only for a meeting that went past open and whose id is known. A
        // save failure is only logged, so leaving is never blocked by the server.
        if (currentChatStatus != CHAT_STATUS_OPEN && meetingId != -1) {
            TeamMeetingServices.saveTeamMeetingData(this, meetingId, chatView.getSpeechCount(Integer.valueOf(yourKey)), rating, new StringCallback() {
                @Override
                public void onSuccess(String string) {
                    proceedGetOut();
                }

                @Override
                public void onFailure(int code, String detail) {
                    LogUtils.log(TAG,"saveTeamMeetingData error - " + detail);
                    proceedGetOut();
                }
            });
        } else {
            proceedGetOut();
        }
    }

    /**
     * Rewrites the member record with online 0 and the grade, which other clients see as a change
     * and use to show this member offline. Only after that write does the master mark the room
     * finished.
     */
    private void proceedGetOut() {
        Map<String, Object> update = new HashMap<>();
        update.put("name", name);
        update.put("grade", rating);
        update.put("online", 0);
        update.put("threshold", threshold + 1e-5);
        update.put("environment", environment + 1e-5);
        chatRoom.child("members").child(yourKey).updateChildren(update, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (roomMaster) {
                    chatRoom.child("status").setValue(CHAT_STATUS_FINISHED, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            closeChat();
                        }
                    });
                } else {
                    closeChat();
                }
            }
        });
    }

    private void closeChat() {
        if (roomMaster) {
            closeForMaster();
        } else {
            // A non-master clears the whole room only when chatView reports it as empty for this
            // user's key; otherwise the data stays for the others.
            if (chatView.isEmpty(Long.valueOf(yourKey))) {
                chatRoom.setValue(null);
            }
            PreferenceData.setLastChatRoom(-1, null);
            HMUtils.dismissIndicator();
            super.onBackPressed();
        }
    }

    /**
     * Ends the meeting on the server before leaving. On failure, "Try again" repeats the call with
     * the indicator shown, and "Later" leaves without ending the meeting or clearing the stored
     * last chat room.
     */
    private void closeForMaster() {
        TeamMeetingServices.endTeamMeeting(this, meetingId, new StringCallback() {
            @Override
            public void onSuccess(String string) {
                if (chatView.isEmpty(Long.valueOf(yourKey))) {
                    chatRoom.setValue(null);
                }
                PreferenceData.setLastChatRoom(-1, null);
                HMUtils.dismissIndicator();
                ChatActivity.super.onBackPressed();
            }

            @Override
            public void onFailure(int code, String detail) {
                HMUtils.dismissIndicator();
                HMDialogBuilder.dialogWithMessage(ChatActivity.this, "There was an error trying to finish the meeting.",
                        "Try again", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                HMUtils.showIndicator(ChatActivity.this);
                                closeForMaster();
                            }
                        },
                        "Later", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                HMUtils.dismissIndicator();
                                ChatActivity.super.onBackPressed();
                            }
                        });
            }
        });
    }

    /**
     * Any database read failure in the join chain lands here; the non-cancelable dialog clears the
     * stored room and then runs the normal exit through stop.
     */
    private void handleError(DatabaseError error) {
        HMUtils.dismissIndicator();
        HMDialogBuilder.dialogWithMessage(this,
                error.getMessage(), "Ok", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PreferenceData.setLastChatRoom(-1, null);
                        stop();
                    }
                }, null, null).setCancelable(false);
    }

    /**
     * The status is set to started before the server meeting exists, and is reverted to open if
     * creation fails. The loop begins only after the meeting id is published, so meeting data can
     * be saved on exit. For a non-master the button only hides.
     */
    public void startPressed(View view) {
        if (roomMaster) {
            HMUtils.showIndicator(this);
            chatRoom.child("status").setValue(CHAT_STATUS_STARTED, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    TeamMeetingServices.createTeamMeeting(ChatActivity.this, teamId, new IntegerCallback() {
                        @Override
                        public void onSuccess(Integer integer) {
                            chatRoom.child("meeting_id").setValue(integer);
                            HMUtils.dismissIndicator();
                            startButton.setVisibility(View.GONE);
                            currentChatStatus = CHAT_STATUS_STARTED;
                            chatView.postDelayed(checkSpeechRunnable, SPEECH_CHECK_DELAY);
                        }

                        @Override
                        public void onFailure(int code, final String response) {
                            chatRoom.child("status").setValue(CHAT_STATUS_OPEN, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                    HMUtils.dismissIndicator();
                                    HMDialogBuilder.dialogWithMessage(ChatActivity.this, response);
                                }
                            });
                        }
                    });

                }
            });
        } else {
            startButton.setVisibility(View.GONE);
        }
    }

    public void showCautionView() {
        cautionView.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE rather than GONE keeps the caution view's space in the layout, so showing it again
     * does not shift other views.
     */
    public void dismissCautionView() {
        cautionView.setVisibility(View.INVISIBLE);
    }
}
