// Stands in for an OData v4 service (the service that ODataProtocolImpl queries): Apache Olingo's server
// library behind the JDK's HTTP server on loopback, serving the entity set "People" from memory.
package odata;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.olingo.commons.api.data.ContextURL;
import org.apache.olingo.commons.api.data.Entity;
import org.apache.olingo.commons.api.data.EntityCollection;
import org.apache.olingo.commons.api.data.Property;
import org.apache.olingo.commons.api.data.ValueType;
import org.apache.olingo.commons.api.edm.EdmEntitySet;
import org.apache.olingo.commons.api.edm.EdmPrimitiveTypeKind;
import org.apache.olingo.commons.api.edm.FullQualifiedName;
import org.apache.olingo.commons.api.edm.provider.CsdlAbstractEdmProvider;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityContainer;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityContainerInfo;
import org.apache.olingo.commons.api.edm.provider.CsdlEntitySet;
import org.apache.olingo.commons.api.edm.provider.CsdlEntityType;
import org.apache.olingo.commons.api.edm.provider.CsdlProperty;
import org.apache.olingo.commons.api.edm.provider.CsdlPropertyRef;
import org.apache.olingo.commons.api.edm.provider.CsdlSchema;
import org.apache.olingo.commons.api.format.ContentType;
import org.apache.olingo.commons.api.http.HttpHeader;
import org.apache.olingo.commons.api.http.HttpMethod;
import org.apache.olingo.commons.api.http.HttpStatusCode;
import org.apache.olingo.server.api.OData;
import org.apache.olingo.server.api.ODataHandler;
import org.apache.olingo.server.api.ODataRequest;
import org.apache.olingo.server.api.ODataResponse;
import org.apache.olingo.server.api.ServiceMetadata;
import org.apache.olingo.server.api.processor.EntityCollectionProcessor;
import org.apache.olingo.server.api.serializer.EntityCollectionSerializerOptions;
import org.apache.olingo.server.api.uri.UriInfo;
import org.apache.olingo.server.api.uri.UriResourceEntitySet;

public class ODataServiceStub implements AutoCloseable {
  public static final String[] COLUMNS = {"ID", "Name", "Active", "Score", "Born", "Wakes", "Updated"};
  private static final EdmPrimitiveTypeKind[] KINDS = {EdmPrimitiveTypeKind.Int64, EdmPrimitiveTypeKind.String,
      EdmPrimitiveTypeKind.Boolean, EdmPrimitiveTypeKind.Double, EdmPrimitiveTypeKind.Date,
      EdmPrimitiveTypeKind.TimeOfDay, EdmPrimitiveTypeKind.DateTimeOffset};
  private static final String NAMESPACE = "Stub";
  private static final FullQualifiedName PERSON = new FullQualifiedName(NAMESPACE, "Person");
  private static final FullQualifiedName CONTAINER = new FullQualifiedName(NAMESPACE, "Container");
  private static final String PATH = "/odata.svc";

  private final HttpServer server;
  private final List<Object[]> people;
  private final OData odata = OData.newInstance();
  private final ServiceMetadata metadata = odata.createServiceMetadata(new Provider(), Collections.emptyList());
  /** The headers of the last request received. */
  public volatile Headers lastHeaders;

  /** Serves the rows (values in COLUMNS order: Long, String, Boolean, Double, LocalDate, LocalTime, Timestamp). */
  public ODataServiceStub(List<Object[]> people) throws Exception {
    this.people = people;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext(PATH, this::handle);
    server.start();
  }

  public String getUrl() {
    return "http://localhost:" + server.getAddress().getPort() + PATH;
  }

  private void handle(HttpExchange exchange) throws java.io.IOException {
    lastHeaders = exchange.getRequestHeaders();
    URI uri = exchange.getRequestURI();
    ODataRequest request = new ODataRequest();
    request.setMethod(HttpMethod.valueOf(exchange.getRequestMethod()));
    exchange.getRequestHeaders().forEach(request::addHeader);
    request.setBody(exchange.getRequestBody());
    request.setProtocol(exchange.getProtocol());
    request.setRawBaseUri(getUrl());
    request.setRawODataPath(uri.getRawPath().substring(PATH.length()));
    request.setRawQueryPath(uri.getRawQuery());
    request.setRawRequestUri(getUrl() + uri.getRawPath().substring(PATH.length())
        + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
    ODataHandler handler = odata.createRawHandler(metadata);
    handler.register(new PeopleProcessor());
    ODataResponse response = handler.process(request);
    response.getAllHeaders().forEach(exchange.getResponseHeaders()::put);
    InputStream content = response.getContent();
    exchange.sendResponseHeaders(response.getStatusCode(), content == null ? -1 : 0);
    if (content != null) {
      try (OutputStream out = exchange.getResponseBody()) {
        content.transferTo(out);
      }
    }
    exchange.close();
  }

  @Override
  public void close() {
    server.stop(0);
  }

  private class PeopleProcessor implements EntityCollectionProcessor {
    @Override
    public void init(OData odata, ServiceMetadata serviceMetadata) {
    }

    @Override
    public void readEntityCollection(ODataRequest request, ODataResponse response, UriInfo uriInfo,
        ContentType format) throws org.apache.olingo.server.api.ODataApplicationException,
        org.apache.olingo.server.api.serializer.SerializerException {
      EdmEntitySet entitySet = ((UriResourceEntitySet) uriInfo.getUriResourceParts().get(0)).getEntitySet();
      EntityCollection collection = new EntityCollection();
      // Every row is returned whatever system query options the request carries ($filter, $top,
      // $select), because none are applied here, unlike a service that supports those options.
      for (Object[] row : people) {
        Entity entity = new Entity();
        for (int i = 0; i < COLUMNS.length; i++) {
          entity.addProperty(new Property(null, COLUMNS[i], ValueType.PRIMITIVE, row[i]));
        }
        collection.getEntities().add(entity);
      }
      ContextURL context = ContextURL.with().entitySet(entitySet).build();
      response.setContent(odata.createSerializer(format).entityCollection(metadata, entitySet.getEntityType(),
          collection, EntityCollectionSerializerOptions.with().contextURL(context).build()).getContent());
      response.setStatusCode(HttpStatusCode.OK.getStatusCode());
      response.setHeader(HttpHeader.CONTENT_TYPE, format.toContentTypeString());
    }
  }

  private static class Provider extends CsdlAbstractEdmProvider {
    @Override
    public CsdlEntityType getEntityType(FullQualifiedName name) {
      if (!PERSON.equals(name)) {
        return null;
      }
      List<CsdlProperty> properties = new ArrayList<>();
      for (int i = 0; i < COLUMNS.length; i++) {
        properties.add(new CsdlProperty().setName(COLUMNS[i]).setType(KINDS[i].getFullQualifiedName())
            .setNullable(i > 0).setPrecision(KINDS[i] == EdmPrimitiveTypeKind.DateTimeOffset ? 3 : null));
      }
      return new CsdlEntityType().setName(PERSON.getName()).setProperties(properties)
          .setKey(List.of(new CsdlPropertyRef().setName("ID")));
    }

    @Override
    public CsdlEntitySet getEntitySet(FullQualifiedName container, String name) {
      return CONTAINER.equals(container) && "People".equals(name)
          ? new CsdlEntitySet().setName(name).setType(PERSON) : null;
    }

    @Override
    public CsdlEntityContainerInfo getEntityContainerInfo(FullQualifiedName name) {
      return name == null || CONTAINER.equals(name) ? new CsdlEntityContainerInfo().setContainerName(CONTAINER) : null;
    }

    @Override
    public CsdlEntityContainer getEntityContainer() {
      return new CsdlEntityContainer().setName(CONTAINER.getName())
          .setEntitySets(List.of(getEntitySet(CONTAINER, "People")));
    }

    @Override
    public List<CsdlSchema> getSchemas() {
      return List.of(new CsdlSchema().setNamespace(NAMESPACE).setEntityTypes(List.of(getEntityType(PERSON)))
          .setEntityContainer(getEntityContainer()));
    }
  }
}
