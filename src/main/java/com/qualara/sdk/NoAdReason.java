/*
 * Declares constants for why no ad came back, from the general noAd and error to specific network,
 * file, rate-limit and setup failures; main uses none of them and only prints a build banner.
 */
package com.qualara.sdk;

public enum NoAdReason
{
    noAd,
    error,
    ERROR_AUTHENTICATION,
    ERROR_BAD_URL,
    ERROR_CONNECT,
    ERROR_FAILED_SSL_HANDSHAKE,
    ERROR_FILE,
    ERROR_FILE_NOT_FOUND,
    ERROR_HOST_LOOKUP,
    ERROR_IO,
    ERROR_PROXY_AUTHENTICATION,
    ERROR_REDIRECT_LOOP,
    ERROR_TIMEOUT,
    ERROR_TOO_MANY_REQUESTS,
    ERROR_UNKNOWN,
    ERROR_UNSUPPORTED_AUTH_SCHEME,
    ERROR_UNSUPPORTED_SCHEME,
    ERROR_AD_DIMENSIONS_NOT_SET,
    ERROR_INVALID_APPID;
    
    public static void main(String[] args)
    {
        String sdkVersion = "5.4.2";
        String buildNumber = "62431";        
        String buildTimestamp = "11/07/2013 01:33 PM";
        
        // The three values are fixed literals, so this single standard-output line changes only
        // when they are edited here.
        System.out.println(String.format("RhythmSDK %s (%s %s)", sdkVersion, buildNumber, buildTimestamp));
    }    
}
