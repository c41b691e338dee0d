/*
 * Saves a survey locally, then starts SendSurveyDataService only when NetworkUtils reports the
 * device online; offline, the survey is only inserted.
 */
package com.evtevio.happimeter.utils;

import android.content.Context;
import android.content.Intent;

import com.evtevio.core.models.SurveyModel;
import com.evtevio.core.services.SendSurveyDataService;
import com.evtevio.core.utils.NetworkUtils;

public class SurveyUtils {

	public static void insertSurvey(Context context, SurveyModel model) {
		model.insert();
		
		if(NetworkUtils.isOnline(context)){
			context.startService(new Intent(context.getApplicationContext(), SendSurveyDataService.class));
		}
	}
}
