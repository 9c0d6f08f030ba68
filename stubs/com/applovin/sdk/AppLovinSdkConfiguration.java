// Stand-in for AppLovin's AppLovinSdkConfiguration: what initialization reports (nothing here).
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
