package com.elverel.data;

import java.sql.Types;

/**
 * Get the protobuf type to which a given MetadataField value is converted.
 */
public enum ProtobufType {
	UNKNOWN,
	BOOL,
	LONG,
	DOUBLE,
	STRING,
	TIMESTAMP,
	TIMESTAMP_TZ,
	DATE,
	TIME,
	TIME_TZ,
	DECIMAL,
	CHAR,
	GEOJSON,
	ORACLE_SPATIAL,
	WKB,
	SQLSERVER_SPATIAL,
	;

	/**
	 * Returns the ProtobufType for a JDBC SQLType value and type name.
	 * @param sqlType The JDBC SQLType value.
	 * @param typeName The SQL type string.
	 * @param precision Specifies the `NUMERIC_PRECISION` for a column.
	 * @param bindTimestampTZFromTypename If true, columns with an SQLType of TIMESTAMP will be
	 *                               bound as TIMESTAMP_TZ, if the SQLType string indicates the column has a timezone.
	 * @return The corresponding ProtobufType.
	 */
  public static ProtobufType fromSQLType(int sqlType, String typeName, int precision,
		  boolean bindTimestampTZFromTypename) {
		switch (sqlType) {
		// Vendor specific SQL Server spatial type codes
		case ExtendedTypes.TYPES_SQLSERVER_SPATIAL_GEOGRAPHY_SQL_CODE:
		case ExtendedTypes.TYPES_SQLSERVER_SPATIAL_GEOMETRY_SQL_CODE:
			if (SpatialUtility.isMsSQLSpatial(typeName)) {
				return ProtobufType.SQLSERVER_SPATIAL;
			}
			return ProtobufType.UNKNOWN;
		// Vendor specific Oracle timestamp with time zone type codes
		case ExtendedTypes.TYPES_TIMESTAMP_WITH_LOCAL_TIMEZONE_SQL_CODE:
		case ExtendedTypes.TYPES_TIMESTAMP_WITH_TIMEZONE_SQL_CODE:
			return ProtobufType.TIMESTAMP_TZ;
		case Types.VARCHAR:
		case Types.NVARCHAR:
		case Types.LONGVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.LONGVARBINARY:
		case Types.VARBINARY:
		case Types.BINARY:
		case Types.OTHER:
			if (SpatialUtility.isPgSpatial(typeName)) {
				return ProtobufType.WKB;
			} else if (SpatialUtility.isGeoJSON(typeName)) {
				return ProtobufType.GEOJSON;
			} else if (SpatialUtility.isMsHierarchyId(typeName)) {
				return ProtobufType.SQLSERVER_SPATIAL;
			}
			return ProtobufType.STRING;
		case Types.CHAR:
		case Types.NCHAR:
			return ProtobufType.CHAR;
		case Types.BIT:
			if (precision <= 1) {
				return ProtobufType.BOOL;
			} else {
				return ProtobufType.STRING;
			}
		case Types.BOOLEAN:
			return ProtobufType.BOOL;
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
			return ProtobufType.LONG;
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
			return ProtobufType.DOUBLE;
		case Types.DECIMAL:
		case Types.NUMERIC:
			return ProtobufType.DECIMAL;
		case Types.DATE:
			return ProtobufType.DATE;
		case Types.TIME:
			return ProtobufType.TIME;
		case Types.TIMESTAMP:
			if (bindTimestampTZFromTypename && (typeName.equals("timestamptz") || typeName.equals("timestamp with time zone"))) {
				return ProtobufType.TIMESTAMP_TZ;
			} else {
				return ProtobufType.TIMESTAMP;
			}
		case Types.STRUCT:
		case Types.ARRAY:
			if (SpatialUtility.isSdoGeometry(typeName)) {
				return ProtobufType.ORACLE_SPATIAL;
			}
			break;

			// These correspond to OffsetDateTime and OffsetTime
		case Types.TIME_WITH_TIMEZONE:
			return ProtobufType.TIME_TZ;
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return ProtobufType.TIMESTAMP_TZ;
		default:
			if (typeName.equals("TIMESTAMP WITH TIME ZONE")) {
				return ProtobufType.TIMESTAMP_TZ;
			} else if (typeName.equals("TIME WITH TIME ZONE")) {
				return ProtobufType.TIME_TZ;
			}
		}
		return ProtobufType.UNKNOWN;
	}
}
