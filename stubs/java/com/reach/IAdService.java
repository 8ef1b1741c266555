// Stand-in for the com.reach ad SDK (not served): the ad service, which makes native ads for a placement.
package com.reach;

public interface IAdService {
    INativeAd getNativeAd(String placement, int width, int height, int count, Object options);
}
