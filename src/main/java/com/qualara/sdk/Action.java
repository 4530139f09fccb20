/*
 * Holds an action value and its type: unsupported, info, url or call.
 */
package com.qualara.sdk;

public final class Action {
    public String value;
    public ActionType type;

    public enum ActionType {
        unsupported,
        info,
        url,
        call;
    }
}
