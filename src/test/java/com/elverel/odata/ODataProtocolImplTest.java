/*
 * Runs the OData protocol against a local OData service stub seeded with two People entities; the
 * second has a null name and a null last column. Each test connects afresh with an OData version
 * and a property map. It then checks rows decoded from result blocks, metadata built from the
 * entity's properties, the request headers the service saw last, and error messages. A
 * BlockBuilder turns date, time and timestamp values back into SQL types so they compare against
 * the seeded values.
 */
package com.elverel.odata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elverel.data.BlockBuilder;
import com.elverel.data.ProtobufResultSet;
import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;
import com.elverel.util.DataConnectionAttributes;
import com.elverel.util.ODataJavaClient;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import odata.ODataServiceStub;

class ODataProtocolImplTest {
  /**
   * Millisecond precision, so the decoded timestamp must equal it exactly.
   */
  private static final Timestamp UPDATED = Timestamp.valueOf("2024-05-06 07:08:09.123");
  private static ODataServiceStub service;

  @BeforeAll
  static void start() throws Exception {
    // Column order follows ODataServiceStub.COLUMNS, and the asserts read values by these
    // positions.
    service = new ODataServiceStub(List.of(
        new Object[] {1L, "Ann", true, 1.5, LocalDate.of(1990, 1, 2), LocalTime.of(6, 30), UPDATED},
        new Object[] {2L, null, false, -2.25, LocalDate.of(2001, 12, 31), LocalTime.of(23, 59, 58), null}));
  }

  @AfterAll
  static void stop() {
    service.close();
  }

  private static ODataProtocolImpl connect(String version, Map<String, String> properties) {
    HashMap<String, String> attributes = new HashMap<>(Map.of(DataConnectionAttributes.ATTR_ODATA_VERSION, version));
    // The version goes in the attributes, while the properties map is passed separately; a test
    // below shows each property is sent as a request header.
    return new ODataProtocolImpl(service.getUrl(), 7, properties, attributes);
  }

  @Test
  void runQueryAnswersTheEntitiesAsRows() throws Exception {
    ProtobufResultSet result = connect("4.0", Map.of()).runQuery("People", List.of(), Optional.empty());
    List<DataStream.Row> rows = new ArrayList<>();
    while (result.hasMoreBlocks()) {
      rows.addAll(result.nextBlock().getRowsList());
    }
    assertEquals(2, rows.size());
    BlockBuilder codec = new BlockBuilder();
    List<DataStream.Value> first = rows.get(0).getValuesList();
    assertEquals(1L, first.get(0).getI());
    assertEquals("Ann", first.get(1).getStr());
    assertEquals(true, first.get(2).getB());
    assertEquals(1.5, first.get(3).getD());
    // BlockBuilder reverses the date, time and timestamp encodings, so decoded values compare
    // directly with the seeded ones.
    assertEquals(Date.valueOf("1990-01-02"), codec.decodeDate(first.get(4).getDt().getValue()));
    assertEquals(Time.valueOf("06:30:00"), codec.decodeTime(first.get(5).getT().getValue()));
    assertEquals(UPDATED, codec.decodeTimestamp(first.get(6).getTs().getValue()));
    List<DataStream.Value> second = rows.get(1).getValuesList();
    // The null name and null timestamp of the second entity leave their values unset.
    assertEquals(DataStream.Value.ValueCase.VALUE_NOT_SET, second.get(1).getValueCase());
    assertEquals(false, second.get(2).getB());
    assertEquals(Time.valueOf("23:59:58"), codec.decodeTime(second.get(5).getT().getValue()));
    assertEquals(DataStream.Value.ValueCase.VALUE_NOT_SET, second.get(6).getValueCase());
  }

  @Test
  void readMetadataAnswersThePropertiesAsColumns() throws Exception {
    ProtobufMetadata.MetadataMessage metadata = connect("4.0", Map.of()).readMetadata("People", "", "", false);
    List<String> names = new ArrayList<>();
    List<String> types = new ArrayList<>();
    for (ProtobufMetadata.MetadataField field : metadata.getFieldsList()) {
      names.add(field.getName());
      types.add(field.getProtobufType());
    }
    assertEquals(List.of(ODataServiceStub.COLUMNS), names);
    // The last property comes out as a zoned timestamp, and each field keeps its OData type name,
    // such as Edm.Int64.
    assertEquals(List.of("LONG", "STRING", "BOOL", "DOUBLE", "DATE", "TIME", "TIMESTAMP_TZ"), types);
    assertEquals("Edm.Int64", metadata.getFields(0).getTypeName());
    // The key property is not nullable; the name property is.
    assertFalse(metadata.getFields(0).getNullable());
    assertEquals(true, metadata.getFields(1).getNullable());
  }

  @Test
  void theVersionAndThePropertiesAreSentAsHeaders() throws Exception {
    // lastHeaders holds what the stub received on its latest request: the version under the 4.0
    // header name and X-Tenant as given.
    connect("4.0", Map.of("X-Tenant", "north")).runQuery("People", List.of(), Optional.empty()).hasMoreBlocks();
    assertEquals("4.0", service.lastHeaders.getFirst(ODataJavaClient.getVersionHeaderName("4.0")));
    assertEquals("north", service.lastHeaders.getFirst("X-Tenant"));

    connect("2.0", Map.of()).readMetadata("People", "", "", false);
    // OData 2.0 names its version header DataServiceVersion, and a metadata read sends it too.
    assertEquals("DataServiceVersion", ODataJavaClient.getVersionHeaderName("2.0"));
    assertEquals("2.0", service.lastHeaders.getFirst("DataServiceVersion"));
  }

  @Test
  void aQueryWithSpacesInItsOptionsRuns() throws Exception {
    // The filter has spaces inside the query options, and the request must still reach the service
    // and yield a block.
    ProtobufResultSet result = connect("4.0", Map.of()).runQuery("People?$filter=Name eq 'Ann'", List.of(),
        Optional.empty());
    assertEquals(true, result.hasMoreBlocks());
  }

  @Test
  void anUnknownEntitySetIsAnError() {
    // An entity set the service lacks fails, and the message names it.
    Exception e = assertThrows(Exception.class,
        () -> connect("4.0", Map.of()).runQuery("Planets", List.of(), Optional.empty()));
    assertEquals(true, e.getMessage().contains("Planets"));
  }
}
