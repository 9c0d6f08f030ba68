// Stand-in for IronSource's IntegrationHelper: the SDK's integration check, which here only records the call.
package com.ironsource.mediationsdk.integration;

import android.content.Context;

public class IntegrationHelper {
    public static void validateIntegration(Context context) {
        System.out.println("IntegrationHelper.validateIntegration");
    }
}
