/*
 * Sends a form-encoded POST carrying only the REFRESHTOKEN and instanceurl values to the given
 * Galop URI. It returns the response on a 2xx status and otherwise throws a
 * GalopRefreshTokenRequestError built from that response.
 */
package com.vallalor.oauth.requestors.galop;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.UrlEncodedContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class GalopRefreshTokenRequest {
  private Map<String, String> m_requestAttrs;
  private final NetHttpTransport m_httpTransport = new NetHttpTransport();
  private final JsonFactory m_jsonFactory = new GsonFactory();
  private URI m_galopUri;

  /**
   * Only the REFRESHTOKEN and instanceurl entries are copied, so other provided keys are dropped
   * and a missing key is stored with a null value.
   */
  public GalopRefreshTokenRequest(Map<String,String>providedAttrs, URI galopUri) {
    m_requestAttrs = new HashMap<>();
    m_requestAttrs.put("REFRESHTOKEN", providedAttrs.get("REFRESHTOKEN"));
    m_requestAttrs.put("instanceurl", providedAttrs.get("instanceurl"));
    m_galopUri = galopUri;
  }

  public HttpResponse execute() throws IOException {
    HttpRequestFactory requestFactory = m_httpTransport.createRequestFactory();
    HttpRequest request = requestFactory.buildPostRequest(
        new GenericUrl(m_galopUri),
        new UrlEncodedContent(m_requestAttrs));
    request.setParser(new JsonObjectParser(m_jsonFactory));
    // Keeps non-2xx responses from throwing HttpResponseException inside execute, so they reach
    // the status check below and become GalopRefreshTokenRequestError instead.
    request.setThrowExceptionOnExecuteError(false);
    HttpResponse response = request.execute();

    if (response.isSuccessStatusCode()) {
      return response;
    }

    throw new GalopRefreshTokenRequestError(response);
  }
}
