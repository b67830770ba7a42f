/*
 * A fluent profile builder. Setting languages returns the builder, addScheme returns a scheme
 * builder, and addField on that returns a field builder. checkAndApply validates the whole profile
 * and applies it, throwing ProfileCheckException on failure.
 */
package com.mitavik.mobile.rtr;

/** Builds a custom data-capture profile: languages and one scheme with one regex field. */
public interface IDataCaptureProfileBuilder {
    /**
     * The same shape as java.util.function.Predicate: test returns true when the value passes.
     */
    interface Predicate<T> {
        boolean test(T value);
    }

    /**
     * Unchecked, so callers of checkAndApply are not forced to catch it.
     */
    class ProfileCheckException extends RuntimeException {
        public ProfileCheckException(String message) {
            super(message);
        }
    }

    interface ISchemeBuilder {
        ISchemeBuilder setName(String name);

        IFieldBuilder addField(String id);
    }

    interface IFieldBuilder {
        IFieldBuilder setName(String name);

        IFieldBuilder setRegEx(String pattern);

        /**
         * The predicate is given each candidate field text as a String.
         */
        IFieldBuilder setOnValidate(Predicate<String> onValidate);
    }

    IDataCaptureProfileBuilder setRecognitionLanguage(Language... languages);

    ISchemeBuilder addScheme(String id);

    void checkAndApply() throws ProfileCheckException;
}
