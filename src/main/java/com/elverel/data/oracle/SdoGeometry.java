package com.elverel.data.oracle;

import java.math.BigDecimal;
import java.sql.SQLException;

/**
 * Wraps Oracle Spatial's SDO_GEOMETRY type.
 */
public interface SdoGeometry {
    public interface Point {
        /**
         * Returns the x coordinate.
         * @return The x coordinate.
         */
        BigDecimal getX();

        /**
         * Returns the y coordinate.
         * @return The y coordinate.
         */
        BigDecimal getY();

        /**
         * Returns the z coordinate.
         * @return The z coordinate.
         */
        BigDecimal getZ();
    }

    BigDecimal getGType();

    BigDecimal getSRID();

    Point getPoint() throws SQLException;

    boolean hasNextElement();

    BigDecimal nextElement() throws SQLException;

    boolean hasNextOrdinate();

    BigDecimal nextOrdinate() throws SQLException;
}
