// Stand-in for Amazon APS's DTBAdResponse: a bid (it carries nothing the project reads).
package com.amazon.device.ads;

public class DTBAdResponse {
}
