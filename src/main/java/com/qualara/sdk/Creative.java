/*
 * Base for ad creatives, holding an id, name, content type, fixed duration and a mutable completed
 * flag.
 */
package com.qualara.sdk;

public abstract class Creative {
    private final String contentType;
    public final int duration;
    public boolean completed;
    public final String id;
    public final String name;

    public Creative(final String id, final String name, final String contentType, final int duration) {
        this.id = id;
        this.name = name;
        this.contentType = contentType;
        this.duration = duration;
    }

    /**
     * A non-numeric or null id gives -1; for example "42" gives 42 and "abc" gives -1.
     */
    public final int getNumericId() {
        try {
            return Integer.parseInt(id);
        } catch (Throwable e) {
            return -1;
        }
    }

}
