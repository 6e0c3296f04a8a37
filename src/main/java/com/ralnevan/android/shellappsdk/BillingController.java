package com.ralnevan.android.shellappsdk;

import android.content.Context;

import com.ralnevan.android.shellappsdk.billing.GoogleInAppBillingV3Controller;
import com.ralnevan.android.shellappsdk.util.AppLog;

/**
 * Owns the Google in-app billing controller of the process. Nothing else creates it: the billing
 * code reaches it through GoogleInAppBillingV3Controller.getInstance().
 */
public class BillingController {
    private Context context;
    private GoogleInAppBillingV3Controller controller;

    /**
     * RalnevanContext creates this after its other helpers, so initialize can read the
     * application info and the dialog controller. The bind is asynchronous: purchases answer
     * -1012 until the billing service has connected.
     */
    public BillingController(RalnevanContext ralnevanContext) {
        this.context = ralnevanContext.getContext();
        this.controller = GoogleInAppBillingV3Controller.createInstance();
        this.controller.initialize(ralnevanContext);
        this.controller.bindBillingService(this.context);
    }

    /**
     * Called when the app ends. The controller instance stays, so a later purchase answers -1012.
     */
    public void unbindBillingService() {
        AppLog.debug("BillingController", "unbindBillingService()");
        this.controller.unbindBillingService(this.context);
    }
}
