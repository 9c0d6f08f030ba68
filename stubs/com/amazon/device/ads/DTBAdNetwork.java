// Stand-in for Amazon APS's DTBAdNetwork: the mediation the bids are for.
package com.amazon.device.ads;

public enum DTBAdNetwork {
    MAX
}
