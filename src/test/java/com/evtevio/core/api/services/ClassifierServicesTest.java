/*
 * Checks that getClassifierPredictionByInterval succeeds for today's interval while the default
 * locale is Arabic (Egypt), a locale whose formatting can use digits other than ASCII ones.
 * Success stores the list and failure a "failed: " string. Either way the stored value becomes the
 * assertion's message, so a failure shows the backend's answer.
 */
package com.evtevio.core.api.services;

import android.app.Application;

import com.evtevio.core.api.callbacks.ClassifierPredictionListCallback;
import com.evtevio.core.api.models.SimpleClassifierPredictionModel;
import com.evtevio.happimeter.AppTestCase;
import com.evtevio.happimeter.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertTrue;

public class ClassifierServicesTest extends AppTestCase {

    /**
     * Captured once per test object, before the test changes it, and put back by restoreLocale
     * after each test.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void readsThePredictionsOfADayInALocaleWithOtherDigits() {
        // Set before the sign-up, so every request in this test, the sign-up's included, is made
        // under this locale.
        Locale.setDefault(new Locale("ar", "EG"));
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.signUp(app, TestSupport.newMail(), "secret1");

        AtomicReference<Object> result = new AtomicReference<>();
        ClassifierServices.getClassifierPredictionByInterval(app, Calendar.getInstance(), Calendar.getInstance(),
                new ClassifierPredictionListCallback() {
                    @Override public void onSuccess(ArrayList<SimpleClassifierPredictionModel> predictions) { result.set(predictions); }
                    @Override public void onFailure(int code, String response) { result.set("failed: " + response); }
                });
        Object predictions = TestSupport.await(result);
        // Only a list counts as success; a String here means the failure branch ran.
        assertTrue(String.valueOf(predictions), predictions instanceof ArrayList);
    }
}
