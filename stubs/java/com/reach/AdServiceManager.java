// Stand-in for the com.reach ad SDK (not served): a plain ad service with no network. A native ad loads, on the
// main thread's next turn, as many placeholder items as asked for and then calls its listener with 0 (loaded);
// an item's bind puts its title in the "title" view and a plain grey media box in the "media.container" view.
package com.reach;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AdServiceManager {

    private static final IAdService SERVICE = new IAdService() {
        @Override
        public INativeAd getNativeAd(String placement, int width, int height, int count, Object options) {
            return new NativeAd(placement, width, height, count);
        }
    };

    public static void get(Context context, IServiceCallback<IAdService> callback) {
        callback.call(SERVICE);
    }

    private static final class NativeAd implements INativeAd {
        private final String placement;
        private final int width;
        private final int height;
        private final int count;
        private final List<IAdItem> items = new ArrayList<>();
        private ICallback onLoad;

        NativeAd(String placement, int width, int height, int count) {
            this.placement = placement;
            this.width = width;
            this.height = height;
            this.count = count;
        }

        @Override
        public void setAutoplayMode(boolean autoplay) {
            // the placeholder media does not play, so there is nothing to start
        }

        @Override
        public void setOnLoadLisenter(ICallback callback) {
            onLoad = callback;
        }

        @Override
        public void load() {
            new Handler(Looper.getMainLooper()).post(() -> {
                items.clear();
                for (int i = 0; i < count; i++) {
                    items.add(new AdItem("Ad " + (i + 1) + " (" + placement + ")", width, height));
                }
                if (onLoad != null) {
                    onLoad.call(0);
                }
            });
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public IAdItem getAdItem(int index) {
            return items.get(index);
        }
    }

    private static final class AdItem implements IAdItem {
        private final String title;
        private final int width;
        private final int height;

        AdItem(String title, int width, int height) {
            this.title = title;
            this.width = width;
            this.height = height;
        }

        @Override
        public void bind(View view, String[] names, int[] ids) {
            for (int i = 0; i < names.length; i++) {
                View target = view.findViewById(ids[i]);
                if ("title".equals(names[i]) && target instanceof TextView) {
                    ((TextView) target).setText(title);
                } else if ("media.container".equals(names[i]) && target instanceof ViewGroup) {
                    ViewGroup container = (ViewGroup) target;
                    View media = new View(container.getContext());
                    media.setBackgroundColor(Color.GRAY);
                    container.removeAllViews();
                    container.addView(media, new ViewGroup.LayoutParams(width, height));
                }
            }
        }
    }
}
