package com.veldetia.cose.utils;

import com.veldetia.cose.exceptions.COSERuntimeException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * URL Encoder class for wrapping the COSE module's method of encoding URL
 * values.
 */
public class COSEURLEncoder {
    /* The encoding scheme to be used for URL values within the Inventory - 
     * there are several mechanisms for encoding (exclude . or encode as %2E) so additional 
     * interpretation may be needed when using this approach */
    private static String VALUE_ENCODING_SCHEME = "UTF-8";
    
    /**
     * Private constructor as we using static methods.
     */
    private COSEURLEncoder() {
        
    }
    
    /**
     * Encode a given String representation of a URL value. (Use with low level
     * web access services and any other mechanism that needs an encoded url
     * value)
     * @param urlValue The plain text URL value which needs to be encoded to ensure representation consistent with COSE norms.
     * @return the encoded URL value
     */
    public static String encodeURLValue(Object urlValue) {       
        // Periods are left unencoded by default.
        return encodeURLValue(urlValue, false);
    }
    
    /**
     * Encode a given String representation of a URL value. (Use with low level
     * web access services and any other mechanism that needs an encoded url
     * value)
     * @param urlValue The plain text URL value which needs to be encoded to ensure representation consistent with COSE norms. The value passed to 
     * this method may either be the raw url value or some form of object from which the String representation is to be retrieved using object.toString;
     * @param encodePeriod Toggles whether periods in names are encoded or not. A value of true will result in all .'s being encoded as %2E. By
     * default periods are not encoded.
     * @return the encoded URL value
     */
    public static String encodeURLValue(Object urlValue, boolean encodePeriod) {
        try {
            // URLEncoder does form encoding, so a space becomes "+" and ".", "-", "*" and "_" stay
            // as they are. For example "a b.c" gives "a+b.c". A null urlValue throws
            // NullPointerException.
            String encoded = URLEncoder.encode(urlValue.toString(), VALUE_ENCODING_SCHEME);                   
            if (encodePeriod) {                
                // replaceAll takes a regex, hence the escaped dot. It runs after encoding so the
                // added "%" is not encoded again, and "a b.c" becomes "a+b%2Ec".
                encoded = encoded.replaceAll("\\.", "%2E");
            }
            return encoded;
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is supported by every JVM, so this is not expected in practice.
            throw new COSERuntimeException("Attempting to encode url value with encoding scheme " + VALUE_ENCODING_SCHEME + " failed", e);
        }
    }
    
    /**
     * Decode a given encoded URL value.  (Use with low level
     * web access services and any other mechanism that needs to decode a URL value)
     * @param encodedURLValue The encoded URL value
     * @return The decoded URL value
     */
    public static String decodeURLValue(String encodedURLValue) {
        try {
            // Turns "+" into a space and "%2E" into ".", so both encodePeriod variants decode to
            // the same text. Malformed "%" sequences throw IllegalArgumentException.
            return URLDecoder.decode(encodedURLValue, VALUE_ENCODING_SCHEME);
        } catch (UnsupportedEncodingException e) {
            throw new COSERuntimeException("Attempting to decode url value with encoding scheme " + VALUE_ENCODING_SCHEME + " failed", e);
        }
    }
}
