/*
 * Checks where SplashActivity sends the user. A new user goes to IntroActivity, walks its three
 * scenes with Next and lands on LoginActivity with the intro flag cleared, while a signed-up user
 * goes straight to MainActivity. next asserts the class of the activity started next and returns
 * its intent so the test can start that activity itself.
 */
package com.evtevio.happimeter.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.evtevio.happimeter.AppTestCase;
import com.evtevio.happimeter.R;
import com.evtevio.happimeter.TestSupport;
import com.evtevio.happimeter.utils.PreferenceData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class SplashActivityTest extends AppTestCase {

    @Test
    public void newUserWalksTheIntroToLogin() {
        // a new user: nobody logged in and the intro not seen yet (preferences outlive a test)
        PreferenceData.logout();
        PreferenceData.setShowIntro(true);

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, next(splash, IntroActivity.class)).setup().get();
        for (int image : new int[]{R.id.image1, R.id.image2, R.id.image3}) {
            // each scene shows its image once it has slid in; Next waits for that
            TestSupport.waitFor(intro, () -> intro.findViewById(image).getVisibility() == View.VISIBLE);
            intro.findViewById(R.id.next_button).performClick();
        }

        next(intro, LoginActivity.class);
        assertFalse(PreferenceData.showIntro());
    }

    @Test
    public void loggedInUserGoesStraightToMain() {
        // A first splash is started before anyone is signed up; only the one started after the
        // sign-up is checked.
        Robolectric.buildActivity(SplashActivity.class).setup();
        TestSupport.signUp(RuntimeEnvironment.getApplication(), TestSupport.newMail(), "secret1");

        next(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainActivity.class);
    }

    private static Intent next(Activity from, Class<?> expected) {
        // Robolectric removes the intent it returns from the queue, so each call checks a
        // different start; with none pending it returns null and getComponent fails the test.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
