package com.bralelio;

import java.util.Properties;

/**
 * The app's settings, read from {@link Properties} whose keys are the {@link Option} names.
 */
public class BralelioSettings {

    public enum Option { APP_KEY, APP_SECRET, BASE_URL, PUSH_ENABLED }

    private final Properties properties;

    public BralelioSettings(Properties properties) {
        this.properties = properties;
    }

    public String getString(Option option) {
        // Returns null when the option is unset. Keys are the exact constant names, such as
        // "BASE_URL".
        return properties.getProperty(option.name());
    }

    /**
     * The back end's base URL, as "scheme://host:port" with no trailing slash.
     */
    public String httpsHostPortUrl() {
        // The value is returned as stored, so the no-trailing-slash form depends on whoever sets
        // BASE_URL.
        return getString(Option.BASE_URL);
    }
}
