package com.bralelio.net;

/**
 * Helper for validating invalid-null (null or empty) request inputs.
 */
public final class Validator {

    /**
     * Checks whether a string is null or an empty string.
     *
     * @param str The string.
     * @return <code>true</code> if the string is null or an empty string.
     * <code>false</code> otherwise.
     */
    public static boolean isEmptyOrNullString(final String str) {
        // Whitespace-only counts as empty: "  " gives true.
        return (null == str || 0 == str.trim().length());
    }

    /**
     * Checks whether a string is empty or contains a null value.
     *
     * @param paramName The parameter name.
     * @param paramValue The parameter value.
     * @throws NullPointerException If the string is null.
     * @throws IllegalArgumentException If the string is empty.
     */
    public static void throwIfEmptyOrNull(final String paramName,
            final String paramValue) {
        // These asserts run only with -ea; otherwise a bad paramName goes unchecked.
        assert paramName != null;
        assert paramName.trim().length() != 0;

        // Null is checked first, so trim below never sees null.
        throwIfNull(paramName, paramValue);

        // Whitespace-only values are rejected too; the value itself is left untrimmed.
        if (0 == paramValue.trim().length()) {
            throw new IllegalArgumentException(paramName + " cannot be empty");
        }
    }

    /**
     * Checks whether an object contains a null value.
     *
     * @param paramName The parameter name.
     * @param paramValue The parameter value.
     * @throws NullPointerException If the parameter value is null.
     */
    public static void throwIfNull(final String paramName,
            final Object paramValue) {
        // A null value gives NullPointerException, not IllegalArgumentException, as documented
        // above.
        if (null == paramValue) {
            throw new NullPointerException(paramName + " cannot be null");
        }
    }

    /**
     * Not instantiable; this is a utility class.
     */
    private Validator() {
    }

}
