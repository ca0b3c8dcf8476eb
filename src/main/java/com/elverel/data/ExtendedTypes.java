package com.elverel.data;

public class ExtendedTypes {

    // Timestamp with timezone
    public static final int TYPES_TIMESTAMP_WITH_TIMEZONE_SQL_CODE = -101;

    // Timestamp with local timezone
    public static final int TYPES_TIMESTAMP_WITH_LOCAL_TIMEZONE_SQL_CODE = -102;

    // Spatial and geographic (special cases)
    public static final int TYPES_SQLSERVER_SPATIAL_GEOMETRY_SQL_CODE = -157;
    public static final int TYPES_SQLSERVER_SPATIAL_GEOGRAPHY_SQL_CODE = -158;
}
