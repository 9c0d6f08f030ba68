// Stand-in for Chromium's Cronet network engine (not served): builds an engine whose connections
// are java.net's own.
package org.chromium.net;

import android.content.Context;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class CronetEngine {
    public URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder enableHttp2(boolean value) {
            return this;
        }

        public CronetEngine build() {
            return new CronetEngine();
        }
    }
}
