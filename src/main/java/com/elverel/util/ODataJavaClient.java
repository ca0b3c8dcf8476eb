/*
 * Extends the Olingo OData client so that the version-header object it hands out is one instance,
 * created with the client and preset with the protocol version header; custom headers are added to
 * that same object.
 */
package com.elverel.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.olingo.client.api.communication.header.ODataHeaders;
import org.apache.olingo.client.core.ODataClientImpl;
import org.apache.olingo.client.core.communication.header.ODataHeadersImpl;

public class ODataJavaClient extends ODataClientImpl {
	
	private ODataHeaders odataHeaders = new ODataHeadersImpl();
	
	private static final Map<Integer, String> versionToHeaderNameMap = createVersionToHeaderNameMap();

	private static Map<Integer, String> createVersionToHeaderNameMap() {
		Map<Integer, String> result = new HashMap<Integer, String>();
		
		result.put(1, "DataServiceVersion");
		result.put(2, "DataServiceVersion");
		result.put(3, "DataServiceVersion");
		result.put(4, "OData-Version");
		
		return Collections.unmodifiableMap(result);
	}

	/**
	 * For "4.0", '4' - '0' gives 4, which maps to "OData-Version"; "2.0" maps to
	 * "DataServiceVersion". A first character outside '1' to '4' yields null.
	 */
	public static String getVersionHeaderName(String version) {
		// leading digit of the version string is the major version
		int majorVersion = version.charAt(0) - '0';
		return versionToHeaderNameMap.get(majorVersion);
	}

	public ODataJavaClient(String odataVersion) {
		super();
		// An empty version skips the header, and with it the charAt(0) call in
		// getVersionHeaderName, which would fail on an empty string.
		if (!odataVersion.isEmpty()) {
			//set default version header
			odataHeaders.setHeader(getVersionHeaderName(odataVersion), odataVersion);
		}
		
	}

	/**
	 * Returns the same object on every call rather than a new one, so headers from the constructor
	 * and from addCustomHeader are shared by all callers.
	 */
	@Override
	public ODataHeaders newVersionHeaders() {
		return odataHeaders;
	}
	
	public void addCustomHeader(String name, String value) {
		odataHeaders.setHeader(name, value);	
	}
}
