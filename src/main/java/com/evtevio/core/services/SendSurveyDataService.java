/*
 * Uploads unpublished surveys, up to ten per intent, and marks each one published and saves it
 * once its post succeeds. A static running flag drops a run that begins while another is active.
 * The flag is cleared at the end of the run and in onDestroy. Connectivity is checked before every
 * survey, so losing the network midway leaves the rest unpublished for a later run.
 */
package com.evtevio.core.services;

import android.app.IntentService;
import android.content.Intent;

import br.ixtevan.reflectiondatabase.exception.QueryException;
import br.ixtevan.reflectiondatabase.model.WHERE_COMPARATION;
import br.ixtevan.reflectiondatabase.queries.Select;

import com.evtevio.core.api.services.GenericQuestionServices;
import com.evtevio.core.models.SurveyModel;
import com.evtevio.core.utils.LogUtils;
import com.evtevio.core.utils.NetworkUtils;

import java.util.ArrayList;

public class SendSurveyDataService extends IntentService {
    private static boolean running = false;
    public SendSurveyDataService() {
        super("SendSurveyDataService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(running)
            return;
        running = true;
        LogUtils.log("SendSurveyService", "STARTED");
        try {
            ArrayList<SurveyModel> sends = Select.from(SurveyModel.class)
                    .where("published", "0", WHERE_COMPARATION.EQUAL)
                    .limit(10)
                    .execute();
            if(sends != null && sends.size()>0){
                for(int i=0;i<sends.size();i++){
                    // Connectivity is checked for each item rather than once, so a connection drop
                    // during the batch stops further posts without ending the loop.
                    if(NetworkUtils.isOnline(this)) {
                        LogUtils.log("SendSurveyService", "SENDING : "+(i+1)+"/"+sends.size());
                        if (GenericQuestionServices.postSurveySync(this, sends.get(i))) {
                            LogUtils.log("SendSurveyService", "OK");
                            // Only success changes the row; a failure keeps published false, so
                            // the next run retries it.
                            sends.get(i).published = true;
                            sends.get(i).update();
                        }
                        else
                            LogUtils.log("SendSurveyService", "FAIL");
                    }
                    else
                        LogUtils.log("SendSurveyService", "NO INTERNET");
                }
            }
        }
        catch (QueryException e) {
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
