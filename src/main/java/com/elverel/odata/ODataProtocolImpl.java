/*
 * Serves queries against an OData service by reading its metadata document once and each entity
 * set page by page. getEntityType resolves the set a query names and caches the service's Edm;
 * toMetadata turns the entity type's properties into columns, with toProtobufType choosing each
 * column's type. runQuery pairs that metadata with an EntitySource that follows next links and
 * parses each property's text into the Java class its column type expects. Columns and row values
 * follow the same property-name order, so they line up by index.
 */
package com.elverel.odata;

import com.elverel.data.DataValueSource;
import com.elverel.data.Protocol;
import com.elverel.data.ProtobufResultSet;
import com.elverel.data.ProtobufType;
import com.elverel.data.generated.ProtobufMetadata;
import com.elverel.util.DataConnectionAttributes;
import com.elverel.util.ODataJavaClient;

import java.net.URI;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientEntitySet;
import org.apache.olingo.client.api.domain.ClientProperty;
import org.apache.olingo.commons.api.Constants;
import org.apache.olingo.commons.api.edm.Edm;
import org.apache.olingo.commons.api.edm.EdmEntitySet;
import org.apache.olingo.commons.api.edm.EdmEntityType;
import org.apache.olingo.commons.api.edm.EdmPrimitiveType;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeKind;
import org.apache.olingo.commons.api.edm.EdmProperty;
import org.apache.olingo.commons.api.edm.EdmType;
import org.apache.olingo.commons.api.edm.constants.EdmTypeKind;

/**
 * A protocol over an OData service. A query names an entity set of the service, optionally followed by
 * query options ("People?$top=10"); its rows are the entities' properties, its columns the entity type's
 * properties. The connection's properties are sent as extra HTTP headers.
 */
public class ODataProtocolImpl extends Protocol {
  /**
   * The Java class each column type is parsed into; types not listed, such as STRING and DECIMAL,
   * stay as the property's text.
   */
  private static final Map<ProtobufType, Class<?>> JAVA_TYPES = Map.of(
      ProtobufType.BOOL, Boolean.class, ProtobufType.LONG, Long.class, ProtobufType.DOUBLE, Double.class,
      ProtobufType.DATE, LocalDate.class, ProtobufType.TIME, LocalTime.class,
      ProtobufType.TIMESTAMP_TZ, Timestamp.class);

  private final String serviceRoot;
  private final ODataJavaClient client;
  private Edm edm;

  public ODataProtocolImpl(String url, long protocolId, Map<String, String> properties,
      HashMap<String, String> attributes) {
    super(protocolId);
    // One trailing slash is dropped, so a query is appended as root/query with a single slash.
    this.serviceRoot = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    this.client = new ODataJavaClient(attributes.getOrDefault(DataConnectionAttributes.ATTR_ODATA_VERSION, ""));
    // Every connection property becomes a custom HTTP header on the client's requests.
    properties.forEach(client::addCustomHeader);
  }

  @Override
  public ProtobufResultSet runQuery(final String query, List<Object> parameters, Optional<Duration> timeout)
      throws Exception {
    EdmEntityType type = getEntityType(query);
    // Spaces become %20 because URI.create rejects them: People?$filter=Age gt 3 is requested as
    // People?$filter=Age%20gt%203.
    return new ProtobufResultSet(toMetadata(type), new EntitySource(
        URI.create(serviceRoot + "/" + query.trim().replace(" ", "%20")), type));
  }

  @Override
  public ProtobufMetadata.MetadataMessage readMetadata(String querystring, String catalog, String schema,
      boolean populateFinal) throws Exception {
    return toMetadata(getEntityType(querystring));
  }

  /**
   * The type of the entity set that the query names, from the service's metadata document.
   */
  private synchronized EdmEntityType getEntityType(String query) throws Exception {
    // The metadata document is fetched on the first call and kept; synchronized keeps concurrent
    // first calls from fetching it twice.
    if (edm == null) {
      edm = client.getRetrieveRequestFactory().getMetadataRequest(serviceRoot).execute().getBody();
    }
    // The set name is the text before the first ? or (: People(1) and People?$top=10 both give
    // People.
    String name = query.trim().split("[?(]", 2)[0];
    EdmEntitySet entitySet = edm.getEntityContainer().getEntitySet(name);
    if (entitySet == null) {
      throw new Exception(String.format("The OData service at %s has no entity set %s", serviceRoot, name));
    }
    return entitySet.getEntityType();
  }

  private static ProtobufMetadata.MetadataMessage toMetadata(EdmEntityType type) {
    ProtobufMetadata.MetadataMessage.Builder metadata = ProtobufMetadata.MetadataMessage.newBuilder();
    for (String name : type.getPropertyNames()) {
      EdmProperty property = type.getStructuralProperty(name);
      // By the time setOrdinal runs, getFieldsCount already counts the field just added, so
      // ordinals start at 1 as in JDBC.
      metadata.addFieldsBuilder()
          .setOrdinal(metadata.getFieldsCount())
          .setName(name)
          .setTypeName(property.getType().getFullQualifiedName().getFullQualifiedNameAsString())
          .setPrecision(property.getPrecision() == null ? 0 : property.getPrecision())
          .setScale(property.getScale() == null ? 0 : property.getScale())
          .setNullable(property.isNullable())
          .setProtobufType(toProtobufType(property.getType()).name());
    }
    return metadata.build();
  }

  static ProtobufType toProtobufType(EdmType type) {
    if (type.getKind() != EdmTypeKind.PRIMITIVE) {
      // Complex and other non-primitive types are sent as strings.
      return ProtobufType.STRING;
    }
    switch (EdmPrimitiveTypeKind.valueOfFQN(type.getFullQualifiedName())) {
    case Boolean:
      return ProtobufType.BOOL;
    case Byte:
    case SByte:
    case Int16:
    case Int32:
    case Int64:
      // All integer kinds widen to LONG.
      return ProtobufType.LONG;
    case Single:
    case Double:
      return ProtobufType.DOUBLE;
    case Decimal:
      return ProtobufType.DECIMAL;
    case Date:
      return ProtobufType.DATE;
    case TimeOfDay:
      return ProtobufType.TIME;
    case DateTimeOffset:
      return ProtobufType.TIMESTAMP_TZ;
    default:
      // String, Guid, Binary and every other unlisted primitive kind fall back to STRING.
      return ProtobufType.STRING;
    }
  }

  /**
   * The entities of an entity set as rows, page by page (following the service's next links).
   */
  private class EntitySource implements DataValueSource {
    private final EdmEntityType type;
    private URI next;
    /**
     * Starts empty, so the first hasMore fetches the first page.
     */
    private Iterator<ClientEntity> entities = new ArrayList<ClientEntity>().iterator();

    EntitySource(URI uri, EdmEntityType type) {
      this.next = uri;
      this.type = type;
    }

    @Override
    public boolean hasMore() throws Exception {
      // Loops because a page can hold no entities yet still link to another; stops once an entity
      // is found or no next link remains.
      while (!entities.hasNext() && next != null) {
        ClientEntitySet page = client.getRetrieveRequestFactory().getEntitySetRequest(next).execute().getBody();
        entities = page.getEntities().iterator();
        next = page.getNext();
      }
      return entities.hasNext();
    }

    @Override
    public List<Object> getNext() throws Exception {
      // Expects a prior hasMore that returned true; otherwise the iterator throws
      // NoSuchElementException.
      ClientEntity entity = entities.next();
      List<Object> row = new ArrayList<Object>();
      for (String name : type.getPropertyNames()) {
        ClientProperty property = entity.getProperty(name);
        // An absent or null property gives a null value for its column.
        if (property == null || property.hasNullValue()) {
          row.add(null);
          continue;
        }
        EdmType edmType = type.getStructuralProperty(name).getType();
        String text = property.getValue().isPrimitive() ? property.getPrimitiveValue().toString()
            : property.getValue().toString();
        Class<?> javaType = JAVA_TYPES.get(toProtobufType(edmType));
        // The text is parsed into the column's Java class, so an Int32 "42" becomes the Long 42.
        row.add(javaType == null ? text : ((EdmPrimitiveType) edmType).valueOfString(text, true, null,
            Constants.DEFAULT_PRECISION, Constants.DEFAULT_SCALE, true, javaType));
      }
      return row;
    }

    @Override
    public void close() throws Exception {
      // Clearing the next link stops any further page from being fetched.
      next = null;
    }
  }
}
