package com.elverel.jdbc;

import java.sql.SQLException;

/**
 * A driver's SQLException, with the name and version of the driver that raised it.
 */
public class SQLExceptionWithDriverInfo extends SQLException {
  private final String driverName;
  private final String driverVersion;

  public SQLExceptionWithDriverInfo(SQLException cause, String driverName, String driverVersion) {
    super(cause.getMessage(), cause.getSQLState(), cause.getErrorCode(), cause);
    this.driverName = driverName;
    this.driverVersion = driverVersion;
  }

  public String getDriverName() {
    return driverName;
  }

  public String getDriverVersion() {
    return driverVersion;
  }
}
