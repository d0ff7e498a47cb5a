package org.torneren.catalogs;

/**
 * One argument of an "include" line. When isAttribute is set, value names the attribute whose
 * buffered values are passed; otherwise value itself is passed.
 */
public class ArgumentInfo {

    public String name;
    public String value;
    public boolean isAttribute;

    public ArgumentInfo(String name, String value, boolean isAttribute) {
        this.name = name;
        this.value = value;
        this.isAttribute = isAttribute;
    }
}
