/*
 * Builds a MoodModel by hand with one pleasance answer of 70, a timestamp and a position. It
 * checks that getMarker uses the very bitmap that getBitmapForMood returns for the value 70.
 */
package com.evtevio.core.utils;

import android.app.Application;

import com.evtevio.core.api.models.MoodAnswersModel;
import com.evtevio.core.api.models.MoodModel;
import com.evtevio.happimeter.AppTestCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;

import static org.junit.Assert.assertSame;

public class MoodModelUtilsTest extends AppTestCase {

    @Test
    public void marksAMoodOfTheLargerScaleOnTheMapWithItsFace() {
        Application app = RuntimeEnvironment.getApplication();
        MoodAnswersModel answer = new MoodAnswersModel();
        answer.question = MoodAnswersUtils.MOOD_QUESTION.PLEASANCE.getId();
        answer.answer = 70;
        MoodModel mood = new MoodModel();
        mood.moodAnswers = new ArrayList<>();
        mood.moodAnswers.add(answer);
        mood.timestamp = new Date();
        mood.latitude = 47.37;
        mood.longitude = 8.54;

        // assertSame rather than assertEquals: the marker must hold the exact same Bitmap object,
        // so getBitmapForMood must return one shared instance for a given value.
        assertSame(MoodModelUtils.getBitmapForMood(app, 70), MoodModelUtils.getMarker(app, mood).getIcon().getBitmap());
    }
}
