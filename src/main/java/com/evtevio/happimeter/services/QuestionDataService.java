/*
 * Answers any message by loading the survey content and sending it to the watch as one JSON object
 * under "/gquestion". SurveyLoader.loadSurveySync hands back generic questions and activities
 * through its callback. Each item is converted with its own toJson and collected into the arrays
 * "questions" and "activities". The push result is only logged, and any exception while building
 * or sending is printed and dropped, so the watch receives nothing in that case.
 */
package com.evtevio.happimeter.services;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.evtevio.core.api.models.ActivityModel;
import com.evtevio.core.api.models.GenericQuestionModel;
import com.evtevio.core.utils.LogUtils;
import com.evtevio.core.utils.SurveyLoader;
import com.evtevio.happimeter.utils.ConnectionUtils;
import com.evtevio.happimeter.utils.HMAplication;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**

 This class is responsible for receiving the message to get the questions
 and send them to the wear device

 */
public class QuestionDataService extends WearableListenerService {
    private static final String TAG = QuestionDataService.class.getSimpleName();

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {

        HMAplication.initialize(getApplicationContext());

        // The content is built and sent inside the callback, so nothing happens if the loader
        // never calls didLoadSurvey.
        SurveyLoader.loadSurveySync(this, new SurveyLoader.SurveyLoaderCallback() {
            @Override
            public void didLoadSurvey(List<GenericQuestionModel> genericQuestions, List<ActivityModel> activities) {
                try {
                    JSONObject jo = new JSONObject();
                    JSONArray ja = new JSONArray();

                    //for each generic question save on json array
                    for(int i=0; i<genericQuestions.size(); i++) {
                        // The array keeps the list order returned by the loader, and an empty list
                        // still yields an empty "questions" array.
                        GenericQuestionModel gq = genericQuestions.get(i);
                        ja.put(gq.toJson());
                    }
                    //put the array to jsonobject
                    jo.put("questions", ja);
                    // A fresh array is needed because the first one is already held by jo under
                    // "questions"; appending activities to it would mix them into that list.
                    ja = new JSONArray();

                    //for each activity save on json array
                    for(int i=0; i<activities.size(); i++) {
                        ActivityModel a = activities.get(i);
                        ja.put(a.toJson());
                    }

                    //put the array to jsonobject
                    jo.put("activities", ja);

                    //send to wear
                    ConnectionUtils.getInstance().syncData("/gquestion", jo, new OnSuccessListener<DataItem>() {
                                @Override
                                public void onSuccess(DataItem dataItem) {
                                    LogUtils.log(TAG, "[SUCCESS]didUpdateQuestions");
                                }
                            },
                            new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    LogUtils.log(TAG, "[FAILURE]didUpdateQuestions");

                                }
                            });
                } catch (Exception e) {
                    // A null list or a failing toJson also lands here, and then the push is never
                    // made.
                    e.printStackTrace();
                }

            }
        });



    }
}
