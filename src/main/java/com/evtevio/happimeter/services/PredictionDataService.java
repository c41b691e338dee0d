/*
 * Answers any message from the watch by sending it a classifier prediction under the data path
 * "/prediction". When the phone is online it fetches a fresh prediction, stores it in
 * PreferenceData and forwards it. When offline, or when the fetch fails, it forwards the last
 * stored prediction instead. gotPrediction serialises whatever it receives, and a null model
 * becomes an object with "empty": true, so the watch still gets a reply.
 */
package com.evtevio.happimeter.services;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.evtevio.core.api.callbacks.ClassifierPredictionCallback;
import com.evtevio.core.api.models.ClassifierPredictionModel;
import com.evtevio.core.api.services.ClassifierServices;
import com.evtevio.core.utils.LogUtils;
import com.evtevio.core.utils.NetworkUtils;
import com.evtevio.happimeter.utils.ConnectionUtils;
import com.evtevio.happimeter.utils.HMAplication;
import com.evtevio.happimeter.utils.PreferenceData;

import org.json.JSONObject;

/**
 * Class responsible to sync the prediction models
 */
public class PredictionDataService extends WearableListenerService {

    private static final String TAG = PredictionDataService.class.getSimpleName();


    @Override
    public void onMessageReceived(MessageEvent messageEvent) {

        HMAplication.initialize(getApplicationContext());

        // The online check only chooses the first attempt; a failed request falls back to the
        // stored prediction in the same way as being offline.
        if(NetworkUtils.isOnline(this)) {

            //get the prediction
            ClassifierServices.getClassifierPredictionSync(this, new ClassifierPredictionCallback() {
                // Saving before forwarding means a later offline or failed request can resend this
                // same prediction.
                @Override
                public void onSuccess(ClassifierPredictionModel model) {
                    //save to preferences
                    PreferenceData.setPredictionModel(model);
                    gotPrediction(model);

                }

                @Override
                public void onFailure(int statusCode, String message) {
                    //get the last received prediction from preferences
                    gotPrediction(PreferenceData.getPredictionModel());
                }
            });


        }
        else {
            //get the last received prediction from preferences
            gotPrediction(PreferenceData.getPredictionModel());

        }



    }

    /**
     * Example: a first run while offline with nothing stored gives a null model, so the payload is
     * {"empty":true}; after one successful fetch, the stored model's toJson output is sent
     * instead.
     */
    public void gotPrediction(ClassifierPredictionModel model) {

        try {
            JSONObject jo;
            if(model != null) {
                jo = model.toJson();

            }
            else {
                jo = new JSONObject();
                jo.put("empty", true);


            }
            // This overload takes no node id, unlike the call in LoginUserService, and its
            // listeners only log the outcome.
            ConnectionUtils.getInstance().syncData("/prediction", jo,  new OnSuccessListener<DataItem>() {
                        @Override
                        public void onSuccess(DataItem dataItem) {
                            LogUtils.log(TAG, "[SUCCESS]didUpdateLocation");

                        }
                    },
                    new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            LogUtils.log(TAG, "[FAILURE]didUpdateLocation");

                        }
                    });
        }
        catch (Exception e) {

        }
    }
}
