// Stand-in for InMobi's InMobiSdk (not served): takes the publisher-provided unified id.
package com.inmobi.sdk;

import org.json.JSONObject;

public class InMobiSdk {
    public static void setPublisherProvidedUnifiedId(JSONObject id) {
    }
}
