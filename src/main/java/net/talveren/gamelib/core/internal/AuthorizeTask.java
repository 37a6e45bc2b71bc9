/*
 * Sends a signed POST to the authorize endpoint. The constructor builds one RsaSha1Signer from the
 * AuthConfig. authorize then takes a SignedRequest from createRequest, which carries that signer,
 * the config's settings and its custom values. It posts the request to the settings' base URL
 * joined with the authorize path and passes the reply to an AuthorizeResponseAdapter that wraps
 * the caller's callback.
 */
package net.talveren.gamelib.core.internal;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import net.talveren.gamelib.core.AuthorizeCallback;
import net.talveren.gamelib.core.http.GeneralRequest;
import net.talveren.gamelib.core.http.SignedRequest;

public final class AuthorizeTask extends AuthTask {
	public AuthConfig config = null;
	public RsaSha1Signer signer = null;
	
	public AuthorizeTask(AuthConfig config) {
		this.config = config;
		this.signer = new RsaSha1Signer(config.getConsumerKey(),config.getConsumerSecret(), config.getAppAsPrivateKey(), config.getAppAsRequestorId());
	}
	
	@Override
	public final void authorize(AuthorizeCallback callback) {
		GeneralRequest req = this.createRequest();
		String baseUrl = this.config.settings.baseUrl;
		req.request("POST", 
					  UrlJoiner.join(
						baseUrl,
						"/v1.0/auth/authorize"
					  ),
 					  new AuthorizeResponseAdapter(callback));
		
	}

	@Override
	public final SignedRequest createRequest() {
		SignedRequest req = new SignedRequest();
		req.setSigner(this.signer);
		req.setSettings(this.config.settings);
		AppSettings settings = this.config.settings;
		if (settings != null) {
			Map<String, String> customValues = settings.customValues;
			if (customValues != null) {
				// Each custom entry is copied onto the request in turn. Null settings or a null
				// customValues map leave the request with only its signer and settings.
				Iterator<Entry<String, String>> iter = customValues.entrySet().iterator();
				
				while (iter.hasNext()) {
					Entry<String, String> entry = iter.next();
					req.addCustomValues(entry.getKey(), entry.getValue());
				}
			}
		}
		return req;
	}

}
