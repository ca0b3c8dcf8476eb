// Stand-in for Oracle's JDBC driver objects: the java.sql.Struct and java.sql.Array values that the driver
// returns for an SDO_GEOMETRY column (MDSYS.SDO_GEOMETRY structs, their SDO_POINT_TYPE, SDO_ELEM_INFO_ARRAY and
// SDO_ORDINATE_ARRAY attributes, and SDO_GEOMETRY arrays). Arrays answer their result set (column 1 the
// 1-based index, column 2 the value) through H2's SimpleResultSet.
package oracle;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Struct;
import java.sql.Types;

import org.h2.tools.SimpleResultSet;

public class OracleSpatialObjects {
    public static final String SDO_GEOMETRY = "MDSYS.SDO_GEOMETRY";

    public static Struct struct(String typeName, Object... attributes) {
        return (Struct) Proxy.newProxyInstance(Struct.class.getClassLoader(), new Class<?>[] {Struct.class},
            (proxy, method, args) -> {
                switch (method.getName()) {
                case "getSQLTypeName":
                    return typeName;
                case "getAttributes":
                    return attributes.clone();
                default:
                    throw new UnsupportedOperationException(method.getName());
                }
            });
    }

    public static Array array(String baseTypeName, Object... elements) {
        return (Array) Proxy.newProxyInstance(Array.class.getClassLoader(), new Class<?>[] {Array.class},
            (proxy, method, args) -> {
                switch (method.getName()) {
                case "getBaseTypeName":
                    return baseTypeName;
                case "getResultSet":
                    SimpleResultSet rs = new SimpleResultSet();
                    rs.addColumn("INDEX", Types.BIGINT, 19, 0);
                    rs.addColumn("VALUE", Types.OTHER, 0, 0);
                    for (int i = 0; i < elements.length; i++) {
                        rs.addRow(i + 1, elements[i]);
                    }
                    return rs;
                default:
                    throw new UnsupportedOperationException(method.getName());
                }
            });
    }

    /** An SDO_GEOMETRY point held in its SDO_POINT attribute. */
    public static Struct point(int srid, double x, double y) {
        return struct(SDO_GEOMETRY, BigDecimal.valueOf(2001), BigDecimal.valueOf(srid),
            struct("MDSYS.SDO_POINT_TYPE", BigDecimal.valueOf(x), BigDecimal.valueOf(y), null), null, null);
    }

    /** An SDO_GEOMETRY described by its element info and ordinates. */
    public static Struct geometry(int gtype, int srid, int[] elementInfo, double[] ordinates) {
        Object[] elements = new Object[elementInfo.length];
        for (int i = 0; i < elementInfo.length; i++) {
            elements[i] = BigDecimal.valueOf(elementInfo[i]);
        }
        Object[] values = new Object[ordinates.length];
        for (int i = 0; i < ordinates.length; i++) {
            values[i] = BigDecimal.valueOf(ordinates[i]);
        }
        return struct(SDO_GEOMETRY, BigDecimal.valueOf(gtype), BigDecimal.valueOf(srid), null,
            array("MDSYS.SDO_ELEM_INFO_ARRAY", elements), array("MDSYS.SDO_ORDINATE_ARRAY", values));
    }
}
