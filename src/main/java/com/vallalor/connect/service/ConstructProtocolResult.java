/*
 * Mutable holder for the version strings, driver name and id that describe a constructed protocol;
 * the constructor and setters store values as given, with no checks.
 */
package com.vallalor.connect.service;

public class ConstructProtocolResult {
  private String dbmsVersionString; 
  private String driverInternalVersionString; 
  private String driverJDBCVersionString;
  private String driverName;
  private long protocolId;

  /**
   * Null arguments are stored unchanged, so the getters may return null.
   */
  public ConstructProtocolResult(
    String dbmsVersionString,
    String driverInternalVersionString,
    String driverJDBCVersionString,
    String driverName,
    long protocolId
  ) {
    this.dbmsVersionString = dbmsVersionString;
    this.driverInternalVersionString = driverInternalVersionString;
    this.driverJDBCVersionString = driverJDBCVersionString;
    this.driverName = driverName;
    this.protocolId = protocolId;
  }

  public String getDBMSVersionString() {
    return dbmsVersionString;
  }

  public String getDriverInternalVersionString() {
    return driverInternalVersionString;
  }

  /**
   * Returns driverJDBCVersionString; the getter and setter use the name JDBCVersionString rather
   * than the field name.
   */
  public String getJDBCVersionString() {
    return driverJDBCVersionString;
  }

  public String getDriverName() {
    return driverName;
  }

  public long getProtocolId() {
    return protocolId;
  }

  public void setDBMSVersionString(String value) {
    dbmsVersionString = value;
  }

  public void setDriverInternalVersionString(String value) {
    driverInternalVersionString = value;
  }

  public void setDriverName(String value) {
    driverName = value;
  }

  public void setJDBCVersionString(String value) {
    driverJDBCVersionString = value;
  }

  public void setProtocolId(long id) {
    protocolId = id;
  }
}
