/*
 * Tests FetchSizeHelpers.updateFetchSize on H2 prepared statements. The cases are a single-row
 * mode, the passed default, a size derived from a buffer limit in a system property, and a fixed
 * size for spatial columns. Spatial metadata is faked with dynamic proxies that answer one method
 * and pass every other call to the real object.
 */
package com.elverel.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;

import org.junit.jupiter.api.Test;

class FetchSizeHelpersTest {

  @Test
  void fetchSizeIsSingleRowAdaptiveOrSpatial() throws Exception {
    try (Connection c = DriverManager.getConnection("jdbc:h2:mem:fetch")) {
      c.createStatement().execute("CREATE TABLE t(i INT, s VARCHAR(100))");

      PreparedStatement plain = c.prepareStatement("SELECT i, s FROM t");
      // With the second argument true the fetch size becomes 1; with it false the passed default
      // of 500 is used.
      FetchSizeHelpers.updateFetchSize(plain, true, true, false, 500);
      assertEquals(1, plain.getFetchSize());
      FetchSizeHelpers.updateFetchSize(plain, false, true, false, 500);
      assertEquals(500, plain.getFetchSize());
      // (4 + 100 bytes) a row, twice, in a 10 KB buffer.
      System.setProperty("java.max.result.buffer.size", "10K");
      try {
        FetchSizeHelpers.updateFetchSize(plain, false, true, false, 500);
        // 10K is read as 10000 bytes, not 10240, and integer division gives 10000 / 208 = 48 rows.
        assertEquals(10000 / 208, plain.getFetchSize());
      } finally {
        // Cleared in finally so the limit cannot leak into other tests in the same JVM.
        System.clearProperty("java.max.result.buffer.size");
      }

      // H2 names no spatial type: its metadata is shown as Oracle's driver names SDO_GEOMETRY.
      PreparedStatement spatial = withColumnTypeName(c.prepareStatement("SELECT i, s FROM t"), "MDSYS.SDO_GEOMETRY");
      FetchSizeHelpers.updateFetchSize(spatial, false, true, false, 500);
      assertEquals(FetchSizeHelpers.SPATIAL_FETCH_SIZE, spatial.getFetchSize());
    }
  }

  static <T> T delegate(Class<T> type, T target, InvocationHandler override) {
    // An override answering null means "not handled" and the call falls through to target, so an
    // override cannot itself return null.
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
      Object answer = override.invoke(p, m, a);
      return answer != null ? answer : m.invoke(target, a);
    }));
  }

  static PreparedStatement withColumnTypeName(PreparedStatement statement, String typeName) throws Exception {
    // Only getColumnTypeName is replaced, and it gives the same name for every column index.
    ResultSetMetaData metadata = delegate(ResultSetMetaData.class, statement.getMetaData(),
        (p, m, a) -> m.getName().equals("getColumnTypeName") ? typeName : null);
    // Only getMetaData is replaced; setFetchSize and getFetchSize still reach the real statement,
    // which is why the spatial assertion reads what was set.
    return delegate(PreparedStatement.class, statement,
        (p, m, a) -> m.getName().equals("getMetaData") ? metadata : null);
  }
}
