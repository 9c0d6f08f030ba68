// Stand-in for Google Mobile Ads' AdValue: what one impression paid, in micros of a US dollar.
package com.google.android.gms.ads;

public class AdValue {
    private final long valueMicros;

    public AdValue(long valueMicros) {
        this.valueMicros = valueMicros;
    }

    public long getValueMicros() {
        return valueMicros;
    }

    /**
     * The stand-in's own pricing: the request's "floor" targeting (an eCPM in dollars) paid per
     * impression, e.g. "2.5" gives 2500 micros; without one, 1000 micros.
     */
    public static AdValue of(AdRequest request) {
        String floor = request == null ? null : request.getCustomTargeting().getString("floor");
        try {
            return new AdValue(Math.round(Double.parseDouble(floor) * 1000));
        } catch (NullPointerException | NumberFormatException e) {
            return new AdValue(1000);
        }
    }
}
