/*
 * Holds the dialect facts a JDBC driver reports about its database and renders them as a JSON
 * object. Callers fill the fields through the setters in any order. Every field may be null,
 * meaning unknown. toJson then writes only the fields that are set, under the matching tag
 * constants, and toString returns that JSON text.
 */
package com.elverel.jdbc;

import javax.json.Json;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class JDBCDialectProperties {

  // Tags
  public static final String tagSQL92Level = "SQL92Level";
  /**
   * Each tag is the exact JSON key toJson writes for its field, so anything that reads the output
   * must use these strings as spelled here.
   */
  public static final String tagNumericFunctions = "numeric_functions";
  public static final String tagStringFunctions = "string_functions";
  public static final String tagTimeDateFunctions = "timedate_functions";
  public static final String tagSystemFunctions = "system_functions";
  public static final String tagSchemaTerm = "schema_term";
  public static final String tagCatalogTerm = "catalog_term";
  public static final String tagSupportsOuterJoins = "support_outerjoins";
  public static final String tagIdentifierQuoteString = "identifier_quote_string";
  public static final String tagCatalogSeparator = "catalog_separator";
  public static final String tagSupportsMixedCaseQuotedIdentifiers = "supports_mixed_case_quoted_identifiers";
  public static final String tagSupportsMixedCaseIndentifiers = "supports_mixed_case_indentifiers";

  // Our private builder factory
  private static final JsonBuilderFactory factory = Json.createBuilderFactory(null);

  /**
   * These fields are object types so that null can mean "not set"; toJson leaves out the key for a
   * null field instead of writing a JSON null.
   */
  private SQL92_LEVEL sql92level;
  private String numericFunctions;
  private String stringFunctions;
  private String timedateFunctions;
  private String systemFunctions;
  private String schemaTerm;
  private String catalogTerm;
  /**
   * Boolean rather than boolean keeps three states: true, false, and null for unknown, which is
   * left out of the JSON.
   */
  private Boolean supportOuterJoins;
  private String identifierQuoteString;
  private String catalogSeparator;
  private Boolean supportsMixedCaseQuotedIdentifiers;
  private Boolean supportsMixedCaseIdentifiers;

  /**
   * toJson stores a level by its name(), so SQL92_ENTRY becomes the string "SQL92_ENTRY"; renaming
   * a constant changes the JSON that is produced.
   */
  public enum SQL92_LEVEL {
    SQL_MINIMUM,
    SQL92_ENTRY,
    SQL92_TRANSITIONAL,
    SQL92_INTERMEDIATE,
    SQL92_FULL;
  }

  public SQL92_LEVEL getSQL92Level() {
    return sql92level;
  }

  /**
   * Passing null clears the level, so toJson writes no SQL92Level key.
   */
  public void setSQL92Level(SQL92_LEVEL level) {
    sql92level = level;
  }

  public String getNumericFunctions() {
    return numericFunctions;
  }

  public void setNumericFunctions(String functions) {
    numericFunctions = functions;
  }

  public String getStringFunctions() {
    return stringFunctions;
  }

  public void setStringFunctions(String functions) {
    stringFunctions = functions;
  }

  public String getTimedateFunctions() {
    return timedateFunctions;
  }

  public void setTimedateFunctions(String functions) {
    timedateFunctions = functions;
  }

  public String getSystemFunctions() {
    return systemFunctions;
  }

  public void setSystemFunctions(String functions) {
    systemFunctions = functions;
  }

  public String getSchemaTerm() {
    return schemaTerm;
  }

  public void setSchemaTerm(String term) {
    schemaTerm = term;
  }

  public String getCatalogTerm() {
    return catalogTerm;
  }

  public void setCatalogTerm(String term) {
    catalogTerm = term;
  }

  public Boolean getSupportOuterJoins() {
    return supportOuterJoins;
  }

  public void setSupportOuterJoins(Boolean support) {
    supportOuterJoins = support;
  }

  public String getIdentifierQuoteString() {
    return identifierQuoteString;
  }

  public void setIdentifierQuoteString(String quotestring) {
    identifierQuoteString = quotestring;
  }

  public String getCatalogSeparator() {
    return catalogSeparator;
  }

  public void setCatalogSeparator(String separator) {
    catalogSeparator = separator;
  }

  public Boolean getSupportsMixedCaseQuotedIdentifiers() {
    return supportsMixedCaseQuotedIdentifiers;
  }

  public void setSupportsMixedCaseQuotedIdentifiers(Boolean support) {
    supportsMixedCaseQuotedIdentifiers = support;
  }

  public Boolean getSupportsMixedCaseIdentifiers() {
    return supportsMixedCaseIdentifiers;
  }

  public void setSupportsMixedCaseIdentifiers(Boolean support) {
    supportsMixedCaseIdentifiers = support;
  }

  /**
   * Adds keys in field order and skips each null field, so an object with nothing set gives {}.
   * The Boolean fields become JSON true or false and the rest become strings; for example, with
   * only catalogSeparator set to "." the result is {"catalog_separator":"."}.
   */
  public JsonObject toJson() throws Exception {
    JsonObjectBuilder builder = factory.createObjectBuilder();

    if (sql92level != null) {
      builder.add(tagSQL92Level, sql92level.name());
    }

    if (numericFunctions != null) {
      builder.add(tagNumericFunctions, numericFunctions);
    }

    if (stringFunctions != null) {
      builder.add(tagStringFunctions, stringFunctions);
    }

    if (timedateFunctions != null) {
      builder.add(tagTimeDateFunctions, timedateFunctions);
    }

    if (systemFunctions != null) {
      builder.add(tagSystemFunctions, systemFunctions);
    }

    if (schemaTerm != null) {
      builder.add(tagSchemaTerm, schemaTerm);
    }

    if (catalogTerm != null) {
      builder.add(tagCatalogTerm, catalogTerm);
    }

    if (supportOuterJoins != null) {
      builder.add(tagSupportsOuterJoins, supportOuterJoins);
    }

    if (identifierQuoteString != null) {
      builder.add(tagIdentifierQuoteString, identifierQuoteString);
    }

    if (catalogSeparator != null) {
      builder.add(tagCatalogSeparator, catalogSeparator);
    }

    if (supportsMixedCaseQuotedIdentifiers != null) {
      builder.add(tagSupportsMixedCaseQuotedIdentifiers, supportsMixedCaseQuotedIdentifiers);
    }

    if (supportsMixedCaseIdentifiers != null) {
      // The key comes from tagSupportsMixedCaseIndentifiers, so the JSON key is spelled as that
      // constant's value.
      builder.add(tagSupportsMixedCaseIndentifiers, supportsMixedCaseIdentifiers);
    }

    return builder.build();
  }

  @Override
  public String toString() {
    // If toJson throws, the stack trace is printed and the method returns an empty string, so
    // callers of toString never see the exception.
    try {
      return toJson().toString();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return "";
  }
}
