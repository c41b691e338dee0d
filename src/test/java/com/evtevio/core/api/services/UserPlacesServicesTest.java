/*
 * Posts two moods at the same coordinates, each with answers for questions 1 and 2, then reads the
 * user's places and the statistic for the first place. It checks how many answers each question
 * has per answer index. Question 1's values 10 and 50 land in answers 0 and 1, while question 2's
 * values 80 and 90 both land in answer 2, which is therefore its top answer.
 */
package com.evtevio.core.api.services;

import android.content.Context;

import com.evtevio.core.api.callbacks.MyPlaceListCallback;
import com.evtevio.core.api.callbacks.PlaceStatisticCallback;
import com.evtevio.core.api.models.MeModel;
import com.evtevio.core.api.models.MyPlaceModel;
import com.evtevio.core.api.models.PlaceStatisticModel;
import com.evtevio.core.models.ActivityStatisticModel;
import com.evtevio.core.models.QuestionStatisticModel;
import com.evtevio.happimeter.AppTestCase;
import com.evtevio.happimeter.TestSupport;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;

public class UserPlacesServicesTest extends AppTestCase {

    @Test
    public void givesTheAnswersToEachQuestionAtAPlace() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MeModel me = TestSupport.signUp(context, TestSupport.newMail(), "secret1");
        // The same coordinates in both posts put the two moods into one place.
        TestSupport.postMood(context, me.id, TestSupport.location(47.37, 8.54), -1, new int[]{1, 10}, new int[]{2, 80});
        TestSupport.postMood(context, me.id, TestSupport.location(47.37, 8.54), -1, new int[]{1, 50}, new int[]{2, 90});

        AtomicReference<ArrayList<MyPlaceModel>> places = new AtomicReference<>();
        UserPlacesServices.getUserPlaces(context, 1, new MyPlaceListCallback() {
            @Override public void onSuccess(ArrayList<MyPlaceModel> result) { places.set(result); }
            @Override public void onFailure(int code, String response) { throw new AssertionError(response); }
        });
        TestSupport.waitFor(() -> places.get() != null);

        AtomicReference<PlaceStatisticModel> statistic = new AtomicReference<>();
        // The first place is taken, since both moods share it.
        UserPlacesServices.getPlaceStatistic(context, places.get().get(0).id, new PlaceStatisticCallback() {
            @Override public void onSuccess(PlaceStatisticModel stats, ArrayList<ActivityStatisticModel> activities) { statistic.set(stats); }
            @Override public void onFailure(int code, String response) { throw new AssertionError(response); }
        });
        TestSupport.waitFor(() -> statistic.get() != null);

        assertEquals(2, statistic.get().questions.size());
        // The test takes the first statistic entry to be question 1.
        QuestionStatisticModel activation = statistic.get().questions.get(0);
        assertEquals(1, activation.modelForAnswer(0).count);
        assertEquals(1, activation.modelForAnswer(1).count);
        assertEquals(2, statistic.get().questions.get(1).modelForAnswer(2).count);
        // Question 2 has two answers of index 2 and no others, so that index is its top answer.
        assertEquals(2, statistic.get().questions.get(1).topAnswer);
    }
}
