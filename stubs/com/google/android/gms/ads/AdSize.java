// Stand-in for Google Mobile Ads' AdSize: the banner and MRec sizes the project names.
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();
    public static final AdSize MEDIUM_RECTANGLE = new AdSize();
}
