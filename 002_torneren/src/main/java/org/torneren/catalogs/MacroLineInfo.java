/*
 * Holds one template line: its element name, optional attribute, literal value, existence
 * condition, variable name and, for script lines, the function and its arguments.
 */
package org.torneren.catalogs;

import java.util.ArrayList;

public class MacroLineInfo {

    public String elementName;
    public String attribute;
    public String value;
    public String exists;
    public String varname;

    public ArrayList<ArgumentInfo> arguments;
    public FunctionInfo function;

    public MacroLineInfo(String elementName) {
        this.elementName = elementName;
    }

    /**
     * The argument list is created on first use, so it stays null until an argument is added.
     * Arguments keep the order in which they were added.
     */
    public void addArgument(String name, String value, boolean isAttribute) {
        if (arguments == null) arguments = new ArrayList<ArgumentInfo>();
        arguments.add(new ArgumentInfo(name, value, isAttribute));
    }
}
