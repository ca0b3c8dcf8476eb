package com.elverel.data.oracle;

import java.sql.SQLException;

/**
 * Wraps Oracle Spatial's SDO_GEOMETRY collection object (either a single SDO_GEOMETRY or a SDO_GEOMETRY_ARRAY).
 */
public interface SdoGeometryCollection {
	boolean isCollect();
	boolean hasNext();
	SdoGeometry next() throws SQLException;
}
