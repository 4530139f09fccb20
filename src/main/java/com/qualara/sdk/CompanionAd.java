/*
 * A creative whose duration is always zero, built from id, name and type.
 */
package com.qualara.sdk;

public final class CompanionAd extends Creative
{
    public CompanionAd(final String id, final String elementName, final String contentType) {
        super(id, elementName, contentType, 0);
    }
}
