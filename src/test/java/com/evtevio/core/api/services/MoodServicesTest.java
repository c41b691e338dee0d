/*
 * Posts one mood under the default locale, then switches to Arabic (Egypt) and checks that today's
 * moods are still read back. Only the read request therefore runs under the other locale. The
 * locale is restored after each test.
 */
package com.evtevio.core.api.services;

import android.app.Application;

import com.evtevio.happimeter.AppTestCase;
import com.evtevio.happimeter.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import static org.junit.Assert.assertEquals;

public class MoodServicesTest extends AppTestCase {

    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void readsTheMoodsOfADayInALocaleWithOtherDigits() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long userId = TestSupport.signUp(app, TestSupport.newMail(), "secret1").id;
        // {2, 80} is a (question id, value) pair.
        TestSupport.postMood(app, userId, null, -1, new int[]{2, 80});
        Locale.setDefault(new Locale("ar", "EG"));

        // Exactly one mood: the new user has posted only this one.
        assertEquals(1, TestSupport.todaysMoods(app).size());
    }
}
