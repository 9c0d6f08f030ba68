// Stand-in for Google Mobile Ads' ResponseInfo: the id and network of one loaded ad, and the mediation
// group its request reached: one named for the request's "floor" targeting (ending in "_<floor>"),
// else the default group.
package com.google.android.gms.ads;

import android.os.Bundle;
import java.util.UUID;

public class ResponseInfo {
    private final String responseId = UUID.randomUUID().toString();
    private final Bundle responseExtras = new Bundle();

    ResponseInfo(AdRequest request) {
        String floor = request.getCustomTargeting().getString("floor");
        responseExtras.putString("mediation_group_name", floor == null ? "AdMob (default)" : "floor_" + floor);
    }

    public String getResponseId() {
        return responseId;
    }

    public String getMediationAdapterClassName() {
        return "AdMob";
    }

    public Bundle getResponseExtras() {
        return responseExtras;
    }
}
