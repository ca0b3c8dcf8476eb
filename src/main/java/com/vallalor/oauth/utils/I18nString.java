package com.vallalor.oauth.utils;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Represents a reference to a string
 * already defined in a resource bundle.
 * This class can be subclassed to provide
 * a strongly-typed reference to each individual
 * string in the bundle
 */
@Immutable
public class I18nString {
    /** The base name of the resource bundle */
    public final String bundleName;
    /** The name of the specific string in the bundle */
    public final String messageId;

    /**
     * Constructs an object that represents a reference to the string
     *
     * @param bundleName The base name of the resource bundle
     * @param messageId  The ID of the string in the resource bundle
     */
    public I18nString(final String bundleName, final String messageId) {
        this.bundleName = bundleName;
        this.messageId = messageId;
    }

    /**
     * Retrieves the string in the user's default locale.
     */
    @Nonnull
    public String getString() {
        return I18nStringUtils.getString(bundleName, messageId);
    }

    /**
     * Retrieves the string in the specified locale.
     */
    @Nonnull
    public String getString(@Nonnull final Locale locale) {
        return I18nStringUtils.getString(bundleName, messageId, locale);
    }

    /**
     * Retrieves the string in the specified locale and substitutes the parameters in the resulting string.
     *
     * @param params A list of parameters with objects of any type.
     *               These parameters are inserted into the string in index order:
     *               parameter 1 will be inserted at {0}, parameter 2 will be inserted at {1}, etc.
     */
    @Nonnull
    public String getMessage(@Nonnull final Locale locale, final Object... params) {
        return I18nStringUtils.getMessage(bundleName, messageId, locale, params);
    }

    /**
     * Retrieves the string in the user's default locale and substitutes the parameters in the resulting string.
     *
     * @param params A list of parameters with objects of any type.
     *               These parameters are inserted into the string in index order:
     *               parameter 1 will be inserted at {0}, parameter 2 will be inserted at {1}, etc.
     */
    @Nonnull
    public String getMessage(final Object... params) {
        return I18nStringUtils.getMessage(bundleName, messageId, params);
    }

    /**
     * Returns the bundle name and message ID joined by a dash.
     */
    @Nonnull
    public String getUniversalId() {
        return bundleName + "-" + messageId;
    }

}
