package com.nordedex.analytics;

/**
 * Settings for {@link Nordedex#init}. The app key and channel come from the manifest's
 * meta-data when they are not set here.
 */
public final class NordedexConfig {

    String appKey;
    String channel;
    long sessionTimeoutMillis = 30_000;
    boolean crashReport = true;
    boolean anrReport = true;
    boolean autoTrackScreens = true;

    String collectUrl() {
        return BuildConfig.DEFAULT_SERVER_URL + "/collect";
    }

    public static final class Builder {

        private final NordedexConfig config = new NordedexConfig();

        public Builder() {
        }

        /** Reports each resumed activity as a screen view. */
        public Builder autoTrackScreens(boolean on) {
            config.autoTrackScreens = on;
            return this;
        }

        public NordedexConfig build() {
            return config;
        }
    }
}
