/*
 * Controller with no requests of its own: handleMessage rejects every code, so its handlers get
 * only the shared broadcast messages from Controller.
 */
package com.evtevio.happimeter.controllers;

import android.content.Context;

public class MenuController extends Controller {

    public MenuController(Context context) {
        super(context);
    }

    @Override
    public boolean handleMessage(int what, Object obj) {
        return false;
    }
}
