/*
 * Checks HMMessagingService's two entry points. onNewToken must store the token even when logged
 * out, but send it only for a signed-in user, with the device's time zone. onMessageReceived must
 * post a notification on the channel named in the data, with the sound from raw resources and a
 * tap that opens SplashActivity, and must post nothing when the data has no message.
 * startHourOfMoodDay shows which zone the backend counts days in, and the @After restores the
 * default zone the Tokyo test changes.
 */
package com.evtevio.happimeter.services;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.evtevio.core.api.callbacks.StatisticPleasanceByDayCallback;
import com.evtevio.core.api.models.MeModel;
import com.evtevio.core.api.models.StatisticPleasanceByDayModel;
import com.evtevio.core.api.services.AuthServices;
import com.evtevio.core.api.services.StatisticsServices;
import com.evtevio.happimeter.AppTestCase;
import com.evtevio.happimeter.TestSupport;
import com.evtevio.happimeter.activities.SplashActivity;
import com.evtevio.happimeter.utils.PreferenceData;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class HMMessagingServiceTest extends AppTestCase {

    /**
     * Captures the default zone when the test instance is created, so restoreZone can put it back
     * after each test.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** The hour, in the device's zone, at which the backend starts the user's last mood day. */
    private static int startHourOfMoodDay(Context context) {
        // Fetches pleasance by day with argument 1, waits for the reply, and returns the hour of
        // the first day's date in the default zone. For example, a day starting at midnight UTC
        // reads as 9 in Tokyo (UTC+9), and a day starting at Tokyo midnight reads as 0.
        AtomicReference<List<StatisticPleasanceByDayModel>> days = new AtomicReference<>();
        StatisticsServices.getPlesanceByDay(context, 1, new StatisticPleasanceByDayCallback() {
            @Override public void onSuccess(List<StatisticPleasanceByDayModel> response) { days.set(response); }
            @Override public void onFailure(int code, String response) { throw new AssertionError(response); }
        });
        TestSupport.waitFor(() -> days.get() != null);
        Calendar day = Calendar.getInstance();
        day.setTime(days.get().get(0).date);
        return day.get(Calendar.HOUR_OF_DAY);
    }

    @Test
    public void storesANewTokenAndSendsItForALoggedInUser() throws Exception {
        // The token goes with the device's time zone, by which the backend then counts the user's days.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        Application app = RuntimeEnvironment.getApplication();
        HMMessagingService service = Robolectric.buildService(HMMessagingService.class).create().get();
        // The static flag is cleared, so the check below reflects only this test's token.
        AuthServices.pushTokenUpdated = false;
        PreferenceData.logout();

        service.onNewToken("token-logged-out");
        assertEquals("token-logged-out", PreferenceData.getPushToken());
        // While logged out, the token is stored but not sent.
        assertFalse(AuthServices.pushTokenUpdated);

        MeModel me = TestSupport.signUp(app, TestSupport.newMail(), "secret1");
        TestSupport.postMood(app, me.id, null, -1, new int[]{2, 80});
        // Before any token is sent with the zone, the day starts at 09:00 Tokyo time, which is
        // midnight UTC.
        assertEquals(9, startHourOfMoodDay(app));

        service.onNewToken("token-1");
        assertEquals("token-1", PreferenceData.getPushToken());
        // After a signed-in token update, the backend must start the day at Tokyo midnight; this
        // is polled because the update is asynchronous.
        TestSupport.waitFor(() -> startHourOfMoodDay(app) == 0);
    }

    @Test
    public void showsAMessageOnItsChannelOpeningTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        Map<String, String> data = new HashMap<>();
        data.put("title", "Team meeting");
        data.put("message", "Your meeting starts now");
        data.put("channel", "Meetings");
        data.put("sound", "alert");
        HMMessagingService service = Robolectric.buildService(HMMessagingService.class).create().get();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A copy of the data without "message" must post no notification at all.
        Map<String, String> noText = new HashMap<>(data);
        noText.remove("message");
        service.onMessageReceived(new RemoteMessage(noText));
        assertEquals(0, shadowOf(manager).size());

        service.onMessageReceived(new RemoteMessage(data));
        // Gets the notification posted under id 0 with no tag.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Meetings", notification.getChannelId());
        assertEquals("Meetings", manager.getNotificationChannel("Meetings").getName());
        assertEquals("Team meeting", shadowOf(notification).getContentTitle());
        assertEquals("Your meeting starts now", shadowOf(notification).getContentText());
        // The "sound" value names a raw resource, turned into an android.resource URI under the
        // app's package and set on the channel.
        assertEquals("android.resource://" + app.getPackageName() + "/raw/alert", manager.getNotificationChannel("Meetings").getSound().toString());
        assertEquals(SplashActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
