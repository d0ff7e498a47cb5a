package org.torneren;

import java.util.Hashtable;

/**
 * One element of the current location path: its name, its attributes and the line it starts on.
 */
public class StackEntry {
   public String name;
   public Hashtable<String,String> attributes;
   public int lineNumber;
   public StackEntry(String name,Hashtable<String,String> attributes,
                     int lineNumber) {
      this.name=name;
      this.attributes=attributes;
      this.lineNumber=lineNumber;
   }
}
