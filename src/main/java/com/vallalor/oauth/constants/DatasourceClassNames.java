/*
 * Names for the datasource classes that the OAuth code recognises, plus helpers that classify a
 * class string. The helpers decide whether a class is a cloud-file class, extract the cloud-file
 * provider name, and decide whether a class can use a service account. Every comparison is an
 * exact, case-sensitive equals or a startsWith on the cloudfile prefix.
 */
package com.vallalor.oauth.constants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatasourceClassNames {
  public static final String ATTR_BIGQUERY = "bigquery";
  public static final String ATTR_GOOGLEBIGQUERY = "googlebigquery";
  public static final String ATTR_BOX = "box";
  public static final String ATTR_DROPBOX = "dropbox";
  public static final String ATTR_GOOGLESHEETS = "google-sheets";
  public static final String ATTR_GOOGLEANALYTICS = "google-analytics";
  public static final String ATTR_ONEDRIVE = "onedrive";
  public static final String ATTR_SALESFORCE = "salesforce";
  public static final String ATTR_ANALYTICSDATASERVICE = "tableau-ads";
  public static final String ATTR_SNOWFLAKE = "snowflake";
  public static final String ATTR_GOOGLEDRIVE = "googledrive";
  public static final String ATTR_AZURE_DATA_LAKE_STORAGE_GEN_2 = "azuredatalakestoragegen2";
  public static final String ATTR_CLOUDFILE = "cloudfile";
  public static final String ATTR_TABLEAU_SERVER = "tableau-server";
  public static final String ATTR_SLACK = "slack";

  private static final Logger LOGGER = LoggerFactory.getLogger(DatasourceClassNames.class);

  /**
   * Returns true for five exact class names or for any class that starts with "cloudfile",
   * including "cloudfile" alone and "cloudfile:box-x"; a null class throws
   * IllegalArgumentException.
   */
  public static boolean isValidCloudFileClass(String dsClass) {
    if (dsClass == null) {
      String msg = "dsClass is null. Cannot determine if it is a valid Cloudfile class...";
      LOGGER.error(msg);
      throw new IllegalArgumentException(msg);
    }
    return (dsClass.equals(DatasourceClassNames.ATTR_DROPBOX)
        || dsClass.equals(DatasourceClassNames.ATTR_BOX)
        || dsClass.equals(DatasourceClassNames.ATTR_ONEDRIVE)
        || dsClass.equals(DatasourceClassNames.ATTR_GOOGLEDRIVE)
        || dsClass.equals(DatasourceClassNames.ATTR_AZURE_DATA_LAKE_STORAGE_GEN_2)
        || dsClass.startsWith(DatasourceClassNames.ATTR_CLOUDFILE));
  }

  public static String getCloudfileProviderFromClassName(String dsClass) {
    // For "cloudfile:box-v2", splitting on ":" gives "box-v2" and splitting that on "-" gives
    // "box"; any other class such as "dropbox" is returned unchanged.
    if (dsClass.startsWith(DatasourceClassNames.ATTR_CLOUDFILE)) {
      return dsClass.split(":")[1].split("-")[0];
    } else {
      return dsClass;
    }
  }

  /**
   * @return true for the Google classes whose tokens can come from a service account.
   */
  public static boolean supportsServiceAccount(String dsClass) {
    // Exact matches only; "googledrive" is accepted here and also by isValidCloudFileClass, while
    // "GoogleDrive" is accepted by neither.
    return dsClass.equals(ATTR_BIGQUERY)
        || dsClass.equals(ATTR_GOOGLEBIGQUERY)
        || dsClass.equals(ATTR_GOOGLESHEETS)
        || dsClass.equals(ATTR_GOOGLEANALYTICS)
        || dsClass.equals(ATTR_GOOGLEDRIVE);
  }
}
