/*
 * Uploads each stored survey whose published column is 0, posting it with the token of the user
 * connected for that survey's node. A successful post marks the row published, and a failed post
 * leaves it for a later run. A survey with no connected user is deleted. A static running flag
 * makes an intent that arrives mid-pass return at once.
 */
package com.evtevio.happimeter.services;

import android.app.IntentService;
import android.content.Intent;

import br.ixtevan.reflectiondatabase.exception.QueryException;
import br.ixtevan.reflectiondatabase.model.WHERE_COMPARATION;
import br.ixtevan.reflectiondatabase.queries.Select;

import com.evtevio.core.api.services.GenericQuestionServices;
import com.evtevio.core.models.SurveyModel;
import com.evtevio.core.utils.LogUtils;
import com.evtevio.core.utils.NetworkUtils;
import com.evtevio.happimeter.models.ConnectionUserModel;
import com.evtevio.happimeter.utils.PreferenceData;

import java.util.List;

public class SlaveSendSurveyDataService extends IntentService {

    /**
     * The flag is shared across instances; it is set before the query and cleared after the loop
     * and in onDestroy.
     */
    private static boolean running = false;

    public SlaveSendSurveyDataService() {
        super("SlaveSendSurveyDataService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(running) {
            return;
        }

        running = true;
        LogUtils.log("SlaveSendSurveyDataService", "STARTED");


        //first select all pending surveys to be sent
        try {
            List<SurveyModel> models = Select.from(SurveyModel.class).where("published", "0", WHERE_COMPARATION.EQUAL).execute();

            if(models != null && models.size() > 0) {

                for(int i=0; i<models.size(); i++) {

                    // Connectivity is re-checked for each survey, so rows reached while offline
                    // are only logged and stay pending.
                    if(NetworkUtils.isOnline(this)) {

                        LogUtils.log("SlaveSendSurveyDataService", "SENDING : " + (i + 1) + "/" + models.size());

                        SurveyModel m = models.get(i);

                        ConnectionUserModel user = PreferenceData.getUserConnectedForDevice(m.nodeId);

                        // Unlike the sensor uploader, there is no content check here; only a
                        // missing user causes deletion.
                        if(user != null) {

                            // This runs synchronously on the worker thread and reports success as
                            // a boolean.
                            boolean published = GenericQuestionServices.postSurveySync(this, user.userToken, m);

                            if(published) {

                                LogUtils.log("SlaveSendSurveyDataService", "OK");

                                models.get(i).published = true;
                                models.get(i).update();
                            }
                            else {
                                LogUtils.log("SlaveSendSurveyDataService", "FAIL");
                            }
                        }
                        else {
                            //we need to delete this
                            m.delete();
                        }


                    }
                    else {
                        LogUtils.log("SlaveSendSurveyDataService", "NO INTERNET");
                    }
                }

            }



        } catch (QueryException e) {
            // Only query errors are caught here, and the flag is still cleared after one.
            e.printStackTrace();
        }


        running = false;
    }

    @Override
    public void onDestroy() {
        running = false;
        super.onDestroy();
    }
}
