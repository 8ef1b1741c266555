// Stand-in for the com.reach ad SDK (not served): a set of native ads, loaded on request.
package com.reach;

public interface INativeAd {
    void setAutoplayMode(boolean autoplay);

    void setOnLoadLisenter(ICallback callback);

    void load();

    int getCount();

    IAdItem getAdItem(int index);
}
