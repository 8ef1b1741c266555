package com.akamai.android.sdk;

public final class R {
    public static final class attr {
        public static final int circleCrop = 0x7f0100db;
        public static final int imageAspectRatio = 0x7f0100da;
        public static final int imageAspectRatioAdjust = 0x7f0100d9;
    }

    public static final class array {
        public static final int batteryLevel = 0x7f0e0000;
        public static final int batteryLevelValues = 0x7f0e0001;
        public static final int contentRelevance = 0x7f0e0002;
        public static final int contentRelevanceValues = 0x7f0e0003;
        public static final int downloadOrder = 0x7f0e0004;
        public static final int downloadOrderValues = 0x7f0e0005;
        public static final int fileLimit = 0x7f0e0006;
        public static final int fileLimitValues = 0x7f0e0007;
        public static final int netWorkPreferenceValues = 0x7f0e0008;
        public static final int networkPreferences = 0x7f0e0009;
        public static final int storageLimit = 0x7f0e000b;
        public static final int storageValues = 0x7f0e000c;
    }

    public static final class color {
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 0x7f02006b;
    }

    public static final class id {
        public static final int adjust_height = 0x7f0f0038;
        public static final int adjust_width = 0x7f0f0039;
        public static final int none = 0x7f0f0012;
    }

    public static final class integer {
        public static final int google_play_services_version = 0x7f0c0006;
    }

    public static final class raw {
        public static final int server = 0x7f070001;
        public static final int server_below_api17 = 0x7f070002;
    }

    public static final class string {
        public static final int app_name = 0x7f080050;
        public static final int battery_charging = 0x7f080054;
        public static final int cache_settings = 0x7f08005a;
        public static final int cache_threshold = 0x7f08005b;
        public static final int cache_usage = 0x7f08005c;
        public static final int common_google_play_services_enable_button = 0x7f080024;
        public static final int common_google_play_services_enable_text = 0x7f080025;
        public static final int common_google_play_services_enable_title = 0x7f080026;
        public static final int common_google_play_services_install_button = 0x7f080027;
        public static final int common_google_play_services_install_title = 0x7f080029;
        public static final int common_google_play_services_notification_ticker = 0x7f08002a;
        public static final int common_google_play_services_unknown_issue = 0x7f08002b;
        public static final int common_google_play_services_unsupported_text = 0x7f08002c;
        public static final int common_google_play_services_update_button = 0x7f08002d;
        public static final int common_google_play_services_update_text = 0x7f08002e;
        public static final int common_google_play_services_update_title = 0x7f08002f;
        public static final int common_open_on_phone = 0x7f080032;
        public static final int common_signin_button_text = 0x7f080033;
        public static final int common_signin_button_text_long = 0x7f080034;
        public static final int content_relevance = 0x7f080063;
        public static final int daily_download_quota = 0x7f080065;
        public static final int daily_quota_ts = 0x7f080066;
        public static final int daily_quota_type = 0x7f080067;
        public static final int daily_quota_usage = 0x7f080068;
        public static final int debug_settings = 0x7f080069;
        public static final int device_policy = 0x7f08006c;
        public static final int downloadOrder = 0x7f08006e;
        public static final int file_limit = 0x7f080077;
        public static final int last_cache_fill = 0x7f080084;
        public static final int network_preferences = 0x7f08008b;
        public static final int prefetch_battery_level = 0x7f080095;
        public static final int prefetch_storage_limit = 0x7f080096;
        public static final int server_ip_address = 0x7f08009c;
        public static final int storage_available = 0x7f0800a1;
        public static final int tod_policy = 0x7f0800a5;
        public static final int total_storage = 0x7f0800a7;
    }

    public static final class styleable {
        /**
         * Attributes that can be used with a {@link com.akamai.android.sdk.R.styleable#LoadingImageView} .
         * 
         * @see #LoadingImageView_circleCrop
         * @see #LoadingImageView_imageAspectRatio
         * @see #LoadingImageView_imageAspectRatioAdjust
         */
        public static final int[] LoadingImageView = { R.attr.imageAspectRatioAdjust, R.attr.imageAspectRatio, R.attr.circleCrop };
        /**
         * <p>This symbol is the offset where the {@link com.akamai.android.sdk.R.attr#circleCrop}
         * attribute's value can be found in the {@link #LoadingImageView} array.
         * 
         * @attr name com.akamai.android.sdk:circleCrop
         */
        public static final int LoadingImageView_circleCrop = 2;
        /**
         * <p>This symbol is the offset where the {@link com.akamai.android.sdk.R.attr#imageAspectRatio}
         * attribute's value can be found in the {@link #LoadingImageView} array.
         * 
         * @attr name com.akamai.android.sdk:imageAspectRatio
         */
        public static final int LoadingImageView_imageAspectRatio = 1;
        /**
         * <p>This symbol is the offset where the {@link com.akamai.android.sdk.R.attr#imageAspectRatioAdjust}
         * attribute's value can be found in the {@link #LoadingImageView} array.
         * 
         * @attr name com.akamai.android.sdk:imageAspectRatioAdjust
         */
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
    }

    public static final class xml {
        public static final int debug_preferences = 0x7f060000;
        public static final int voc_preferences = 0x7f060003;
    }
}
