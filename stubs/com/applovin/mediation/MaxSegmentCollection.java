// Stand-in for AppLovin MAX's MaxSegmentCollection: built from the segments it is given.
package com.applovin.mediation;

public class MaxSegmentCollection {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public Builder addSegment(MaxSegment segment) {
            return this;
        }

        public MaxSegmentCollection build() {
            return new MaxSegmentCollection();
        }
    }
}
