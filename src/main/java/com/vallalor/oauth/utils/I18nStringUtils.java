package com.vallalor.oauth.utils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for retrieving strings from ResourceBundles.
 * <p/>
 * The strings in the bundles are formatted as defined by {@link MessageFormat}.
 * In particular, parameters are identified with an index by enclosing the index
 * in curly braces, as follows:
 * <code>
 * This is a formatted string with {0} and {1}.
 * </code>
 * When calling {@link #getMessage}, the other arguments you pass are inserted
 * into the string at the location identified with the number with a value that
 * corresponds to the index of the argument in {@code args}.
 */
public class I18nStringUtils {

    private static final Logger logger = LoggerFactory.getLogger(I18nStringUtils.class);
    /** Cache of all resource bundle files used by an application */
    public static final ConcurrentHashMap<BundleKey, ResourceBundle> BUNDLE_MAP = new ConcurrentHashMap<>();
    /** The JVM's default locale, used by the methods that take no locale */
    public static final Locale DEFAULT_LOCALE = Locale.getDefault();

    /**
     * Gets a string from the specified resource bundle in the default locale.
     *
     * @param stringId The ID for the string in the resource bundle.
     */
    @Nonnull
    public static String getString(@Nonnull String bundleName, @Nonnull String stringId) {
        return getString(bundleName, stringId, DEFAULT_LOCALE);
    }
    /**
     * Gets a string in the specified locale from the specified resource bundle.
     *
     * @param stringId The ID for the string in the resource bundle.
     * @param locale   The locale of the local bundle to use.
     */
    @Nonnull
    public static String getString(@Nonnull String bundleName, @Nonnull String stringId, @Nonnull final Locale locale) {
        try {
            final BundleKey bundleKey = new BundleKey(bundleName, locale);
            final ResourceBundle bundle = BUNDLE_MAP.computeIfAbsent(bundleKey, b -> b.createBundle());
            return bundle.getString(stringId);
        } catch (MissingResourceException mre) {
            // Only attempt the en_US fallback if we're not already looking in the en_US bundle.
            if (!locale.equals(Locale.US)) {
                // If the bundle doesn't exist or the key doesn't exist, attempt to fallback to English.
                return attemptFallbackGetEnglishString(bundleName, stringId, locale);
            }
            return handleStringDoesNotExist(bundleName, stringId, locale);
        }
    }

    /**
     * Gets a string with parameters substituted into it.
     *
     * @param stringId The ID for the message in the resource bundle.
     * @param args     The parameters to substitute in the string.
     *                 See {@link #getString(String, String, Locale)} for more details.
     */
    @Nonnull
    public static String getMessage(@Nonnull String bundleName, @Nonnull String stringId, @Nonnull Locale locale, final Object... args) {
        final String message = getString(bundleName, stringId, locale);

        final Object[] resolvedArgs = new Object[args.length];

        for (int i = 0; i < args.length; i++) {
            resolvedArgs[i] = transformParam(args[i], locale);
        }

        final MessageFormat messageFormat = new MessageFormat(message, locale);
        return messageFormat.format(resolvedArgs);
    }

    /**
     * Gets a string with parameters substituted into it.
     *
     * @param stringId The ID for the message in the resource bundle.
     * @param args     The parameters to substitute in the string.
     *                 See {@link #getString(String, String, Locale)} for more details.
     */
    @Nonnull
    public static String getMessage(@Nonnull String bundleName, @Nonnull String stringId, final Object... args) {
        return getMessage(bundleName, stringId, DEFAULT_LOCALE, args);
    }

    public static String attemptFallbackGetEnglishString(@Nonnull String bundleName, @Nonnull String stringId, @Nonnull final Locale originalLocale) {
        try {
            final BundleKey bundleKey = new BundleKey(bundleName, Locale.US);
            final ResourceBundle bundle = BUNDLE_MAP.computeIfAbsent(bundleKey, b -> b.createBundle());
            logger.error("Unable to load string {} from bundle {} using locale {} but found the string in the en_US bundle. This string has likely not been translated yet.", stringId, bundleName, originalLocale.toLanguageTag());
            return bundle.getString(stringId);
        } catch (MissingResourceException dualRe) {
            return handleStringDoesNotExist(bundleName, stringId, originalLocale);
        }

    }

    public static String handleStringDoesNotExist(@Nonnull String bundleName, @Nonnull String stringId, @Nonnull final Locale locale) {
        logger.error("Unable to load string {} from bundle {} using locale {}. Either the string or the bundle does not exist.", stringId, bundleName, locale.toLanguageTag());
        return bundleName + "-" + stringId;
    }


    private static Object transformParam(final Object param, final Locale locale) {
        if (param instanceof I18nString) {
            final I18nString i18nStringParam = (I18nString)param;
            return i18nStringParam.getString(locale);
        } else if (param instanceof Object[]) {
            final Object[] arrayParam = (Object[])param;
            final StringBuilder builder = new StringBuilder();

            for (int i = 0; i < arrayParam.length; i++) {
                if (i > 0) {
                    builder.append(", ");
                }

                builder.append(transformParam(arrayParam[i], locale));
            }

            return builder.toString();
        } else {
            return param;
        }
    }

    // Used to create the unique ResourceBundle you're looking for. This ensures we're not colliding with anything else
    // floating around from a shared bundle name and locale combination.
    private static class BundleKey {
        public final String bundleName;
        public final Locale locale;

        public BundleKey(final String bundleName, final Locale locale) {
            this.bundleName = bundleName;
            this.locale = locale;
        }

        public ResourceBundle createBundle() {
            return ResourceBundle.getBundle(bundleName, locale);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof BundleKey)) {
                return false;
            }
            BundleKey that = (BundleKey)obj;
            return Objects.equals(bundleName, that.bundleName) && Objects.equals(locale, that.locale);
        }

        @Override
        public int hashCode() {
            return Objects.hash(bundleName, locale);
        }
    }
}
