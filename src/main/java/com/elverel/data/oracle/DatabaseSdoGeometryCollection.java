package com.elverel.data.oracle;

import com.elverel.data.SpatialUtility;

import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;

/**
 * An implementation of SdoGeometryCollection for a java.sql.Struct com.elverel.data.SdoGeometry instance and java.sql.Array
 * com.elverel.data.SdoGeometry instances obtained via the Oracle Java API.
 */
public class DatabaseSdoGeometryCollection implements SdoGeometryCollection {
	private SdoGeometry geo;
	private ResultSet geoCollectResultSet;
	private boolean isCollect;
	private boolean hasNext;

	/**
	 * Wraps a single com.elverel.data.SdoGeometry.
	 * @param geomStruct The java.sql.Struct instance.
	 * @throws SQLException If a database error occurs reading the underlying data.
	 */
	public DatabaseSdoGeometryCollection(Struct geomStruct) throws SQLException {
		geo = new DatabaseSdoGeometry(geomStruct);
		geoCollectResultSet = null; // There is no result set; only wrapping the com.elverel.data.SdoGeometry
		isCollect = false; // The object is not a collection
		hasNext = true;    // The object should be iterated at least once
	}

	/**
	 * Wraps a collection of SdoGeometry
	 * @param geomStructArray An Array of com.elverel.data.SdoGeometry structs
	 * @throws SQLException If a database error occurs reading the underlying data.
	 */
	public DatabaseSdoGeometryCollection(Array geomStructArray) throws SQLException {
		if (!SpatialUtility.isSdoGeometry(geomStructArray.getBaseTypeName())) {
			throw new IllegalArgumentException("Array is not SDO_GEOMETRY_ARRAY");
		}

		geoCollectResultSet = geomStructArray.getResultSet();
		isCollect = true;
		hasNext = (geoCollectResultSet != null) ? geoCollectResultSet.next() : false;
	}

	/**
	 * Returns true if the object is a collection
	 * @return True if the object is a collection, false otherwise.
	 */
	public boolean isCollect() {
		return isCollect;
	}

	/**
	 * Indicate whether a next object is available without constructing a DatabaseSdoGeometry.
	 * @return True if a next object is available, false otherwise.
	 */
	public boolean hasNext() {
		return hasNext;
	}

	/**
	 * Get the next com.elverel.data.SdoGeometry.
	 * @return null if no more SdoGeometry.
	 * @throws SQLException If a database error occurs reading the underlying data
	 */
	public SdoGeometry next() throws SQLException {
		if(!hasNext()) {
			return null;
		}

		if(geo != null) { // if not a collection
			hasNext = false;
			return geo;
		}

		Struct geomStruct = (Struct)geoCollectResultSet.getObject(2);
		boolean wasNull =  geoCollectResultSet.wasNull();
		hasNext = geoCollectResultSet.next();

		if(wasNull || geomStruct == null) {
			return null;
		}

		return new DatabaseSdoGeometry(geomStruct);
	}
}
