package com.elverel.data;

public class SpatialUtility {
  // This class contains helper functions to determine the spatial types of columns, depending on which database is serving the data.
  // These functions are simple string-searching on the SQL type name.

  public static boolean isGeoJSON(String sqlTypeName) {
    return sqlTypeName.contains("GEOJSON");
  }

  public static boolean isSdoGeometry(String sqlTypeName) {
    return sqlTypeName.contains("SDO_GEOMETRY");
  }

  public static boolean isPgGeometry(String sqlTypeName) {
    return sqlTypeName.contains("geometry");
  }

  public static boolean isPgGeography(String sqlTypeName) {
    return sqlTypeName.contains("geography");
  }

  public static boolean isPgSpatial(String sqlTypeName) {
    return isPgGeography(sqlTypeName) || isPgGeometry(sqlTypeName);
  }

  public static boolean isMsSQLSpatial(String sqlTypeName) {
    return isPgGeography(sqlTypeName) || isPgGeometry(sqlTypeName);
  }

  public static boolean isMsHierarchyId(String sqlTypeName) {
    return sqlTypeName.contains("hierarchyid");
  }

  public static boolean isSpatialType(String sqlTypeName) {
    return isGeoJSON(sqlTypeName) || isSdoGeometry(sqlTypeName) || isPgSpatial(sqlTypeName);
  }
}
