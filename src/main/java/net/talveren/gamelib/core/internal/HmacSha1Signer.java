/*
 * Signs an HttpRequest in the OAuth 1.0 style with HMAC-SHA1. signRequest hashes the body into
 * oauth_body_hash and adds the consumer key, nonce, timestamp, method and version to a sorted map.
 * OAuthUtil builds the signature base string from the request and that map, which is then signed
 * with the consumer secret as the key. Every parameter in the map is then written into the
 * Authorization header.
 */
package net.talveren.gamelib.core.internal;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.talveren.gamelib.core.http.HttpRequest;

public final class HmacSha1Signer extends BaseSigner {
	public String consumerKey = null;

	public HmacSha1Signer(String consumerKey, String consumerSecret) {
		this.consumerKey =consumerKey;
		this.secret=consumerSecret;
	}

	@Override
	public final String signString(String body) {
		return null;
	}

	@Override
	public final void signRequest(HttpRequest request) {
		
		TreeMap<String, String> parameters = new TreeMap<String, String>();
        String entity = request.getEntity();
        // A missing body is hashed as the empty string. If hashing fails, oauth_body_hash is still
        // added, as an empty string.
        if (entity == null) entity = "";
        byte[] digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(entity.getBytes("UTF-8"));
            digest = md.digest();
        } catch (NoSuchAlgorithmException ex) {
        	ex.printStackTrace();
        } catch (UnsupportedEncodingException ex) {
        	ex.printStackTrace();
        }
        String b64Digest = "";
        if (digest != null) {
        	b64Digest = Base64Codec.encode(digest);
        }
        parameters.put("oauth_body_hash", b64Digest);
        parameters.put("oauth_consumer_key", this.consumerKey);
        // The nonce is the next long from a Random seeded with the current nanoTime, so it can be
        // negative. The timestamp is whole seconds since the epoch.
        parameters.put("oauth_nonce", Long.toString(new Random(System.nanoTime()).nextLong()));
        parameters.put("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000));
        parameters.put("oauth_signature_method", "HMAC-SHA1");
        parameters.put("oauth_version", "1.0");
        String signature = null;
        String seedKey = this.secret;
        byte[] value = null;
    	// signatureBaseString also merges the URL's query pairs into parameters, so they appear in
    	// the header as well as in the base string.
    	String base = OAuthUtil.signatureBaseString(request, parameters);
		// With no secret the MAC step is skipped, and oauth_signature ends up as an empty string.
		if (base == null || seedKey == null) {
			value = null;
		} else {
			try {
				byte[] seed;
				// The HMAC key is the UTF-8 bytes of the consumer secret alone.
				seed = seedKey.getBytes("UTF-8");
				Mac mac = Mac.getInstance("HmacSHA1");
				mac.init(new SecretKeySpec(seed, mac.getAlgorithm()));
				value = mac.doFinal(base.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException ex) {
				ex.printStackTrace();
			} catch (NoSuchAlgorithmException ex) {
				ex.printStackTrace();
			} catch (InvalidKeyException ex) {
				ex.printStackTrace();
			}
		}
        
        if (value != null) {
            signature = Base64Codec.encode(value).trim();
        } else {
            signature = "";
        }

        parameters.put("oauth_signature", signature);
        
        StringBuilder header = new StringBuilder();
        
        header.append("OAuth ");
        // TreeMap iteration yields keys in ascending order, e.g. OAuth
        // oauth_body_hash="…",oauth_consumer_key="…". Each value is percent-encoded and quoted,
        // and the final comma is cut with lastIndexOf.
        Iterator<Map.Entry<String, String>> iter = parameters.entrySet()
                .iterator();
        while (iter.hasNext()) {
        	Map.Entry<String, String> entry = iter.next();
            header.append(entry.getKey()).append("=");
            header.append("\"")
            .append(OAuthUtil.percentEncode(entry.getValue())).append("\"");
            header.append(",");
        }
        request.setHeader("Authorization", header.substring(0, header.lastIndexOf(",")));
	}
	
}
