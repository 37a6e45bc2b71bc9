/*
 * Signs requests in the OAuth 1.0 style with RSA-SHA1, using a Base64 PKCS#8 private key.
 * signRequest builds the sorted OAuth parameters and adds xoauth_as_hash, an RSA signature over
 * the consumer secret followed by the timestamp, plus xoauth_requestor_id. It then signs
 * OAuthUtil's base string with the same key and writes every parameter into the Authorization
 * header. signString applies the same RSA signing to arbitrary text.
 */
package net.talveren.gamelib.core.internal;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import net.talveren.gamelib.core.http.HttpRequest;

public final class RsaSha1Signer extends BaseSigner {
	public String consumerKey = null;
	public String privateKey= null;
	public String requestorId = null;
	
	/**
	 * The consumer secret is stored as the shared secret and is used here only as the start of the
	 * as-hash seed. The RSA signatures themselves use the private key.
	 */
	public RsaSha1Signer(String consumerKey, String consumerSecret, String appAsPrivateKey, String appAsRequestorId) {
		this.consumerKey =consumerKey;
		this.privateKey = appAsPrivateKey;
		this.requestorId = appAsRequestorId;
		this.secret=consumerSecret;
	}

	@Override
	public final void signRequest(HttpRequest request) {
		
		TreeMap<String, String> parameters = new TreeMap<String, String>();
		
        String entity = request.getEntity();
        // The timestamp is read once so that oauth_timestamp and the xoauth_as_hash seed carry the
        // same second. Two separate reads could fall on either side of a second boundary and
        // differ.
        String timeStampSec=Long.toString(System.currentTimeMillis() / 1000);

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
        // oauth_body_hash is the Base64 SHA-1 of the UTF-8 body, where a null body counts as
        // empty. It is an empty string if no digest was produced.
        parameters.put("oauth_body_hash", b64Digest);
        parameters.put("oauth_consumer_key", consumerKey);
        parameters.put("oauth_nonce", Long.toString(new Random(System.nanoTime()).nextLong()));
        parameters.put("oauth_timestamp", timeStampSec);
        parameters.put("oauth_signature_method", "RSA-SHA1");
        parameters.put("oauth_version", "1.0");

        String asHash = null;
        String seedKey = this.secret;
        String appAsKey = this.privateKey;
        
        // The seed is plain concatenation, e.g. secret "s" with timestamp 1000 gives "s1000".
        String seed = seedKey + timeStampSec;
        
        byte[] signedSeed=null;
        Signature signer = null;
        try {
			// Each call decodes the Base64 key into a PKCS#8 spec and sets up a fresh SHA1withRSA
			// Signature. The same steps repeat for the base string and in signString.
			PKCS8EncodedKeySpec ks = new PKCS8EncodedKeySpec(Base64Codec.decode(appAsKey));
			KeyFactory kf = KeyFactory.getInstance("RSA");
			signer = Signature.getInstance("SHA1withRSA"); 
	        signer.initSign(kf.generatePrivate(ks));
	        signer.update(seed.getBytes("UTF-8"));
	        signedSeed = signer.sign();
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (NoSuchAlgorithmException ex) {
			ex.printStackTrace();
		} catch (InvalidKeyException ex) {
			ex.printStackTrace();
		} catch (InvalidKeySpecException ex) {
			ex.printStackTrace();
			
		} catch (SignatureException ex) {
			ex.printStackTrace();
			
		}
        asHash=Base64Codec.encode(signedSeed);
        parameters.put("xoauth_as_hash", asHash.trim());
        // Both xoauth values go in before the base string is built, so oauth_signature covers
        // them.
        parameters.put("xoauth_requestor_id", this.requestorId);
        String signature = null;
    	// signatureBaseString also adds the URL's query pairs to parameters, so they end up in the
    	// header as well.
    	String base = OAuthUtil.signatureBaseString(request, parameters);
    	byte[] value = null;
		// With no key or an empty base string nothing is signed, and oauth_signature is sent as an
		// empty string.
		if ((base == null || appAsKey == null) || base.length() == 0) {
			value = null;
		} else {
			try {
				PKCS8EncodedKeySpec ks = new PKCS8EncodedKeySpec(Base64Codec.decode(appAsKey));
				KeyFactory kf = KeyFactory.getInstance("RSA");
				signer = Signature.getInstance("SHA1withRSA"); 
		        signer.initSign(kf.generatePrivate(ks));
		        signer.update(base.getBytes("UTF-8"));
		        value = signer.sign();
			} catch (IOException ex) {
				ex.printStackTrace();
			} catch (NoSuchAlgorithmException ex) {
				ex.printStackTrace();
			} catch (InvalidKeyException ex) {
				ex.printStackTrace();
			} catch (InvalidKeySpecException ex) {
				ex.printStackTrace();
			} catch (SignatureException ex) {
				ex.printStackTrace();
			}
			signature = Base64Codec.encode(value).trim();
		}
        
        if (signature == null) {
            signature = "";
        }
        parameters.put("oauth_signature", signature);
        
        StringBuilder header = new StringBuilder();

        header.append("OAuth ");
        // TreeMap order puts every oauth_ key before the xoauth_ keys, since 'o' sorts before 'x'.
        // Each value is percent-encoded and quoted, and the last comma is trimmed.
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            header.append(entry.getKey()).append("=");
            header.append("\"").append(OAuthUtil.percentEncode(entry.getValue())).append("\"");
            header.append(",");
        }
        request.setHeader("Authorization", header.substring(0, header.lastIndexOf(",")));
	}

	@Override
	public final String signString(String text) {
    	String base = text;
    	String signature=null;
    	byte[] value = null;
		String appAsKey = this.privateKey;
		// Null or empty text, or a missing key, returns null instead of a signature. Otherwise the
		// result is the trimmed Base64 of the RSA signature over the text's UTF-8 bytes.
		if ((base == null || appAsKey == null) || base.length() == 0) {
			value = null;
		} else {
			try {
				PKCS8EncodedKeySpec ks = new PKCS8EncodedKeySpec(Base64Codec.decode(appAsKey));
				KeyFactory kf = KeyFactory.getInstance("RSA");
				Signature signer = Signature.getInstance("SHA1withRSA"); 
		        signer.initSign(kf.generatePrivate(ks));
		        signer.update(base.getBytes("UTF-8"));
		        value = signer.sign();
			} catch (IOException ex) {
				ex.printStackTrace();
			} catch (NoSuchAlgorithmException ex) {
				ex.printStackTrace();
			} catch (InvalidKeyException ex) {
				ex.printStackTrace();
			} catch (InvalidKeySpecException ex) {
				ex.printStackTrace();
			} catch (SignatureException ex) {
				ex.printStackTrace();
			}
			signature = Base64Codec.encode(value).trim();
		}
        
        return signature;
	}	
	
}
