package com.elverel.data.oracle;

import com.elverel.data.SpatialUtility;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Struct;

/**
 * An implementation of SdoGeometry for a java.sql.Struct obtained via the Oracle Java API.
 */
public class DatabaseSdoGeometry implements SdoGeometry {
    static class DatabasePoint implements SdoGeometry.Point {
        private BigDecimal x;
        private BigDecimal y;
        private BigDecimal z;

        DatabasePoint(BigDecimal x, BigDecimal y, BigDecimal z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Override
        public BigDecimal getX() {
            return x;
        }

        @Override
        public BigDecimal getY() {
            return y;
        }

        @Override
        public BigDecimal getZ() {
            return z;
        }
    }

    private BigDecimal gtype;
    private BigDecimal srid;
    private Struct point;
    private ResultSet elementsResultSet;
    private boolean hasNextElement;
    private ResultSet ordinatesResultSet;
    private boolean hasNextOrdinate;

    /**
     * Initialize from a java.sql.Struct for an SDO_GEOMETRY instance.
     * @param geometryStruct The java.sql.Struct instance.
     * @throws SQLException If a database error occurs reading the underlying data.
     */
    public DatabaseSdoGeometry(Struct geometryStruct) throws SQLException {
        if (!SpatialUtility.isSdoGeometry(geometryStruct.getSQLTypeName())) {
            throw new IllegalArgumentException("Struct is not SDO_GEOMETRY");
        }

        Object[] attributes = geometryStruct.getAttributes();
        gtype = (BigDecimal) attributes[0];
        srid = (BigDecimal) attributes[1];
        point = (Struct) attributes[2];

        Array elements = (Array) attributes[3];
        elementsResultSet = (elements != null) ? elements.getResultSet() : null;
        hasNextElement = (elementsResultSet != null) ? elementsResultSet.next() : false;

        Array ordinates = (Array) attributes[4];
        ordinatesResultSet = (ordinates != null) ? ordinates.getResultSet() : null;
        hasNextOrdinate = (ordinatesResultSet != null) ? ordinatesResultSet.next() : false;
    }

    public BigDecimal getGType() {
        return gtype;
    }

    public BigDecimal getSRID() {
        return srid;
    }

    /**
     * Get the X, Y, Z coordinate of a point geometry
     *
     * @return A point geometry, null if the SDO_POINT attribute is null.
     * @throws SQLException If a database error occurs reading the underlying data.
     */
    public SdoGeometry.Point getPoint() throws SQLException {
        if (point == null) {
            return null;
        }
        Object[] xyz = point.getAttributes();
        return new DatabasePoint((BigDecimal)xyz[0], (BigDecimal)xyz[1], (BigDecimal)xyz[2]);
    }

    /**
     * Returns true if an element is available.
     * @return True if an element is available, false otherwise.
     */
    public boolean hasNextElement() {
        return hasNextElement;
    }

    public BigDecimal nextElement() throws SQLException {
        if (!hasNextElement()) {
            return null;
        }
        // SDO_ELEM_INFO is a JDBC array of numbers. Eg.
        // [ElemStartOffset1, ElemType1, Interp1, ElemStartOffset2, ElemType2, Interp2...]
        // Column 2 of the array result set holds the value.
        BigDecimal element =  elementsResultSet.getBigDecimal(2);
        hasNextElement = elementsResultSet.next();
        return element;
    }

    /**
     * Indicate if an ordinate is available.
     * @return True if an ordinate is available, false otherwise.
     */
    public boolean hasNextOrdinate() {
        return hasNextOrdinate;
    }

    /**
     * Get an ordinate from the SdoGeometry instance.
     * @return BigDecimal The next ordinate in SdoGeometry instance.
     * @throws SQLException If a database error occurs reading the underlying data.
     */
    public BigDecimal nextOrdinate() throws SQLException {
        if (!hasNextOrdinate()) {
            return null;
        }
        BigDecimal ordinate =  ordinatesResultSet.getBigDecimal(2);
        hasNextOrdinate = ordinatesResultSet.next();
        return ordinate;
    }
}
