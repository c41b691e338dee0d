/*
 * Checks how backend dates are read under a fixed GMT+02:00 default zone. A mood posted through
 * TestSupport must come back from MoodServices with its timestamp kept to the whole second. A
 * TeamMeeting parsed from JSON must show its start in local time and give its length in
 * milliseconds. The zone is captured when the test object is built and restored after each test,
 * because TimeZone.setDefault changes it for the whole JVM.
 */
package com.evtevio.core.api.models;

import android.content.Context;

import com.evtevio.core.api.callbacks.MoodsCallback;
import com.evtevio.core.api.services.MoodServices;
import com.evtevio.core.models.SurveyModel;
import com.evtevio.core.utils.DateUtils;
import com.evtevio.happimeter.AppTestCase;
import com.evtevio.happimeter.TestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;

public class ModelDatesTest extends AppTestCase {

    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void readsTheBackendDatesOfAMoodAndAMeeting() throws Exception {
        // A zone two hours off UTC makes any zone mistake in parsing show up as a two-hour shift.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        Context context = RuntimeEnvironment.getApplication();
        MeModel me = TestSupport.signUp(context, TestSupport.newMail(), "secret1");
        SurveyModel survey = TestSupport.postMood(context, me.id, null, -1, new int[]{2, 80});

        AtomicReference<ArrayList<MoodModel>> moods = new AtomicReference<>();
        MoodServices.getMoodTimeFrame(context, Calendar.getInstance(), Calendar.getInstance(), new MoodsCallback() {
            @Override public void onSuccess(ArrayList<MoodModel> result) { moods.set(result); }
            @Override public void onFailure(int code, String message) { throw new AssertionError(message); }
        });
        TestSupport.waitFor(() -> moods.get() != null);
        // The expected value drops the milliseconds, for example 1715344203456 / 1000 * 1000 =
        // 1715344203000. The round trip through the backend therefore keeps whole seconds only.
        assertEquals(survey.getTimestamp() / 1000 * 1000, moods.get().get(0).timestamp.getTime());

        TeamMeeting meeting = TeamMeeting.parseJson(new JSONObject("{\"id\": 3, \"team_name\": \"Team\", "
                + "\"started_at\": \"2024-05-10 12:30:05\", \"finished_at\": \"2024-05-10 13:15:05\", "
                + "\"is_master\": true, \"member_count\": 2}"));
        // 12:30:05 shows as 14:30 in GMT+02:00, so the backend string is read as UTC. The readable
        // form leaves out the seconds.
        assertEquals("May 10, 2024 14:30", DateUtils.readableDate(meeting.startedAt));
        // 13:15:05 minus 12:30:05 is 45 minutes, which is 2,700,000 ms.
        assertEquals(45 * 60 * 1000, meeting.getMeetingTime());
    }
}
