/*
 * Collects the pieces of an outgoing request (method, target URI, headers, multipart parts, plugin
 * details and a proxy manager) and assembles them into an AuthenticatedRequest. Setters return the
 * builder so calls can be chained. addHmacAuthHeader signs the URI host, the path and the method
 * held at the moment it is called. build creates the matching GET, POST or PUT and copies the
 * collected headers onto it. It then hands the same URI and proxy manager to the request, so the
 * proxy lookup uses the target address.
 */
package com.torbetix.greenlight.common.runner;

import com.torbetix.greenlight.common.logging.GreenlightLogger;
import com.torbetix.greenlight.common.logging.ILogger;
import com.torbetix.greenlight.common.plugininfo.IPluginInfo;
import com.torbetix.greenlight.common.utils.IProxyManager;
import com.torbetix.security.apisigning.ClientCryptoLib;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.InputStreamBody;

public class AuthenticatedRequestBuilder {

	public final static String AUTH_HEADER_KEY = "Authorization";
	public final static String GET = "GET";
	public final static String POST = "POST";
	public final static String PUT = "PUT";
	/**
	 * setHttpMethod matches against this list case-sensitively, so 'post' is rejected and becomes
	 * GET.
	 */
	private final static List<String> validHttpMethods = Arrays.asList(GET, POST, PUT);
	private final ILogger log;
	
	private String httpMethod = null;
	private final URI uri;
	private IPluginInfo pluginInfo = null;
	private IProxyManager proxyManager = null;
	/**
	 * Keyed by header name, so adding the same name twice keeps only the last value.
	 */
	private final Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Keyed by part name, so a repeated name replaces the earlier part; parts are attached only
	 * for POST.
	 */
	private final Map<String, ContentBody> parts = new HashMap<String, ContentBody>();

	public AuthenticatedRequestBuilder(URI uri, String httpMethod){
		log = GreenlightLogger.getLog();
		this.uri = uri;
		setHttpMethod(httpMethod);
	}
	
	public AuthenticatedRequestBuilder addHeader(String key, String value) {
		headers.put(key, value);
		return this;
	}
	
	public AuthenticatedRequestBuilder addAuthHeader(String value) {
		return addHeader(AUTH_HEADER_KEY, value);
	}
	
	/**
	 * The signature covers the method held now, so setHttpMethod must be called first if the
	 * method will change. A null or empty key or secret, or a signing exception (which is logged),
	 * adds no header and still returns the builder.
	 */
	public AuthenticatedRequestBuilder addHmacAuthHeader(String apiKey, String apiSecret) {
		if(httpMethod == null) {
			log.error("HTTP Method must be set before creating HMAC Authorization header");
			return this;
		}
		if(apiKey == null || apiSecret == null || apiKey.isEmpty() || apiSecret.isEmpty()) {
			return this;
		}
		String authHeader;
		try {
			authHeader = ClientCryptoLib.calculateAuthorizationHeader("TORBETIX-HMAC-SHA-256", apiKey, apiSecret, uri.getHost(), uri.getPath(), httpMethod);
		} catch (InvalidKeyException | NoSuchAlgorithmException | IllegalStateException | UnsupportedEncodingException e) {
			log.exception(e, "Exception creating HMAC Authentication header.");
			return this;
		}
		return addAuthHeader(authHeader);
	}
	
	/**
	 * Any value not in the list, including null, falls back to GET with a warning, so httpMethod
	 * holds a valid method once the constructor has run.
	 */
	public AuthenticatedRequestBuilder setHttpMethod(String method){
		if(validHttpMethods.contains(method)) {
			httpMethod = method;
		}
		else {
			log.warning(String.format("Invalid HTTP method '%s'. Valid methods are: %s. Using default of %s",
					method, validHttpMethods.toString(), GET));
			httpMethod = GET;
		}
		return this;
	}
	
	public AuthenticatedRequestBuilder part(InputStream data, String filename, String partname) {
		parts.put(partname, new InputStreamBody(data, ContentType.APPLICATION_OCTET_STREAM, filename));
		return this;
	}
	
	public AuthenticatedRequestBuilder pluginInfo(IPluginInfo plugin) {
		pluginInfo = plugin;
		return this;
	}
	
	public AuthenticatedRequestBuilder proxyManager(IProxyManager proxy) {
		proxyManager = proxy;
		return this;
	}

	public AuthenticatedRequest build() {
		HttpUriRequest httpRequest;
		// The GET case also catches any other value, though setHttpMethod only ever stores one of
		// the three.
		switch (httpMethod) {
		case AuthenticatedRequestBuilder.POST: {
			HttpPost httpPost = new HttpPost(uri);
			// A POST with no parts is sent without an entity.
			if(parts.size() > 0) {
				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				for (Entry<String, ContentBody> entry: parts.entrySet()) {
					builder.addPart(entry.getKey(), entry.getValue());
				}
				httpPost.setEntity(builder.build());
			}
			httpRequest = httpPost;
			break;
		}
		case AuthenticatedRequestBuilder.PUT: {
			HttpPut httpPut = new HttpPut(uri);
			httpRequest = httpPut;
			break;
		}
		case AuthenticatedRequestBuilder.GET:
		default: {
			HttpGet httpGet = new HttpGet(uri);
			httpRequest = httpGet;
		}
		}
		// Plugin headers are written into the shared map here, so they overwrite same-named
		// headers added earlier. PLUGIN-VERSION is skipped when the plugin reports none.
		if(pluginInfo != null) {
			headers.put("IDE-VERSION", pluginInfo.getIDEVersion());
			headers.put("IDE", pluginInfo.getIDEName());
			headers.put("OS-NAME", pluginInfo.getOSName());
			String pluginVersion = pluginInfo.getPluginVersion();
			if(pluginVersion != null) {
				headers.put("PLUGIN-VERSION", pluginVersion);
			}
		}
		// HashMap iteration gives the headers no fixed order on the request.
		for(Entry<String, String> header:headers.entrySet()) {
			httpRequest.addHeader(header.getKey(), header.getValue());
		}
		AuthenticatedRequest request = new AuthenticatedRequest(httpRequest);
		if(proxyManager != null) {
			request.setProxyManager(proxyManager);
		}
		// The URI is always passed so the request's proxy lookup targets this address.
		request.setURI(uri);
		return request;
	}
}
