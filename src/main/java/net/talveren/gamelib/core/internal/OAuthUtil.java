/*
 * Text helpers for OAuth 1.0 signing. signatureBaseString, called by both signers, joins the
 * encoded method, the URL from normalizeUrl and the sorted parameter list. percentEncode is
 * applied to each part. wrapLines and charFromCode are standalone string helpers.
 */
package net.talveren.gamelib.core.internal;

import android.text.TextUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.TreeMap;

import net.talveren.gamelib.core.http.HttpRequest;

public final class OAuthUtil {

	/**
	 * Letters, digits and - . _ ~ pass through. Every other code point becomes %XX per byte of the
	 * platform default charset, so "a b" gives "a%20b". A null input returns null.
	 */
	public static String percentEncode(String s) {
		if (s == null) {
			return s;
		}
		StringBuilder out = new StringBuilder();
		// The index advances by charCount, so a surrogate pair is read and encoded as one code
		// point rather than as two halves.
		for (int i = 0, ch; i < s.length(); i += Character.charCount(ch)) {
			ch = s.codePointAt(i);
			if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')
					|| (ch >= '0' && ch <= '9') || ch == '-' || ch == '.'
					|| ch == '_' || ch == '~') {
				out.append((char) ch);
			} else {
				byte[] bytes = new String(Character.toChars(ch)).getBytes();
				for (byte b : bytes) {
					// %02X on a negative byte prints its unsigned value, so byte -29 becomes E3.
					out.append("%").append(String.format("%02X", b));
				}
			}
		}
		return out.toString();
	}
	
	public static String signatureBaseString(HttpRequest request, TreeMap<String, String> parameters) {
        String method = request.getMethod();
        String uri = request.getUrl();
        String normalizedUrl = "";
        try { 
        	URI u = new URI(uri);
        	normalizedUrl = normalizeUrl(u);
        } catch (URISyntaxException ex) {
        	// If the URL does not parse, normalizedUrl stays empty and the middle part of the base
        	// string is empty.
        	ex.printStackTrace();
        }
        String param = null;
        int qIndex = uri.indexOf('?');
        // Query pairs are split on '&' and written raw into the caller's map, overwriting equal
        // keys. For a=1&a=2 only a=2 survives, and it later appears in the header too.
        if (qIndex >= 0) {
            param = uri.substring(qIndex + 1);
            if (!TextUtils.isEmpty(param)) {
            		String[] params = param.split("&");
            		for (String s : params) {
                        int eq = s.indexOf('=');
                        String key = null;
                        String value = null;
                        
                        // A pair without '=' is stored with an empty value.
                        if (eq < 0 ) {
                        	key = s;
                        	value = "";
                        } else {
                            key = s.substring(0, eq);
                            value = s.substring(eq + 1);
                        }
                        parameters.put(key, value);            			
            		}
            }
        }

        StringBuilder stringbuilder = new StringBuilder();
        Object objects[] = parameters.keySet().toArray();

        for (int loopNum = 0; loopNum < objects.length; loopNum++) {
        	String key=(String)objects[loopNum];
        	// oauth_signature is left out because it is the value being computed from this string.
        	if (!("oauth_signature").equals(key)) {
        		stringbuilder.append(percentEncode(key));
        		stringbuilder.append("=");
        		stringbuilder.append(percentEncode(parameters.get(key)));
        		stringbuilder.append("&");
        	}
        }
        StringBuilder sb = new StringBuilder();
        sb.append(percentEncode(method));
        sb.append("&");
        sb.append(percentEncode(normalizedUrl));
        sb.append("&");
        sb.append(percentEncode(stringbuilder.substring(0, stringbuilder.lastIndexOf("&"))));
		
        return sb.toString();
    }
	
	public static String wrapLines(String line){
		int  counter = 0;
	    StringBuilder result = new StringBuilder();
		char[] value=line.toCharArray();
		for (int i=0;i < value.length; i++) {
			// A newline goes in before every character that follows a full run of 63, with none at
			// the end. So 63 characters stay on one line, and 130 become lines of 63, 63 and 4.
			if (counter ==63) {
				result.append("\n");
				counter=0;
			}
			
			result.append(value[i]);
			counter++;
		}
		return result.toString();
	}
	
    public static String normalizeUrl(URI uri) {
        String scheme = uri.getScheme();
        String authority = uri.getAuthority();
        boolean scheme_http = scheme.equals("http");
        boolean scheme_https = scheme.equals("https");
        boolean defaultPort = false;

        if ((scheme_http && uri.getPort() == 80)
            || (scheme_https && uri.getPort() == 443)) {
        	defaultPort = true;
        }

        // 既定ポートならauthorityからポート番号を外す
        if (defaultPort) {
            int index = authority.lastIndexOf(":");
            if (index >= 0) {
                authority = authority.substring(0, index);
            }
        }

        // The raw path keeps percent escapes as written. Query and fragment are dropped because
        // only scheme, authority and path are joined.
        String path = uri.getRawPath();
        if (path == null || path.length() <= 0) {
            path = "/";
        }

        return new StringBuilder(scheme)
            .append("://").append(authority)
            .append(path)
            .toString();
    }
    
   public static String charFromCode(int code) {
    	// Codes up to 0x7f are formatted as that character. For larger codes, masked bit groups
    	// are shifted and summed into one value before formatting.
    	if (code >0x7f) {
    		return String.format("%c", ((code & 0xF0000) >>> 4) + (((code & 0x3000) + (code & 0xC00)) >>> 2) + ((code & 0x300) >>> 2)
				+ (code & 0x30) + (code & 0xF));
   	} else {
   		return String.format("%c", code & 0xFF);
   	}
    }
}
