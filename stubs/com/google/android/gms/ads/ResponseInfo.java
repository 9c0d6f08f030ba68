// Stand-in for Google Mobile Ads' ResponseInfo: the id and network of one loaded ad.
package com.google.android.gms.ads;

import android.os.Bundle;
import java.util.UUID;

public class ResponseInfo {
    private final String responseId = UUID.randomUUID().toString();
    private final Bundle responseExtras = new Bundle();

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
