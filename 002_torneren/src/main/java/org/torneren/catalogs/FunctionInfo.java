package org.torneren.catalogs;

/**
 * The JavaScript that an "include" line runs. The body must evaluate to a string.
 */
public class FunctionInfo {

    public String body;

    public FunctionInfo(String body) {
        this.body = body;
    }
}
