// Stand-in for AppLovin MAX's MaxSegment: a segment key and its values.
package com.applovin.mediation;

import java.util.List;

public class MaxSegment {
    public MaxSegment(int key, List<Integer> values) {
    }
}
