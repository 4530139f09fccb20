/*
 * Empty interface with no methods; types implement it only as a tag.
 */
package com.qualara.sdk;

public interface Trackable {
}
