/*
 * Holds one pattern element: the class collection it matches, its cardinality, direction and
 * existence flags. It can find the longest collection key that starts or ends at a string
 * position. resolveclassCollection must run first to load the keys and the longest key length from
 * a symbol table.
 */
package org.torneren;

import java.util.Hashtable;

import org.xml.sax.Attributes;

public class MatchItem
{
   public String _classCollection;
   public String option;
   public boolean leftToRight;
   public Hashtable<String, Boolean> classCollection;
   /**
    * Stays 0 until resolution, and while it is 0 both match methods return null without reading
    * classCollection.
    */
   public int maxEdgeLength = 0;
   public boolean exists;
   public boolean eolOverride;
   
   public MatchItem()
   {}
   
   public MatchItem(XML doc) throws Exception
   {
      _classCollection = doc.getTextContent();
      option = doc.getOptionalAttribute("card", "+");
      // The direction defaults to "after"; any other value, compared case-insensitively, makes
      // leftToRight false.
      leftToRight = doc.getOptionalAttribute("dir", "after").toLowerCase().equals("after");
      String x = doc.getOptionalAttribute("x", null);
      exists = x != null;
      if (exists)
         parseXAttribute(x);
   }
   
   /**
    * _classCollection is not set here, so resolveclassCollection leaves classCollection null for
    * items built this way.
    */
   public MatchItem(Attributes atts)
   {

      // what is the cardinality of this sequence
      option = atts.getValue("card");
      if (option == null)
         option = "+";

      // does the sequence appears after or before.
      String value = atts.getValue("dir");
      if (value == null)
         leftToRight = true;
      else
         leftToRight = value.toLowerCase().equals("after");
      
      String x = atts.getValue("x"); 
      exists = x != null;
      
      if (exists)
         parseXAttribute(x);
   }
   
   private void parseXAttribute(String existance)
   {
      // Flags are '|'-separated and case-insensitive, and a later y or n wins, so "Y|N|EOL" gives
      // exists false and eolOverride true; unknown flags are ignored.
      String[] flds = existance.toLowerCase().split("\\|"); 
      for (String fld : flds)
      {
         if (fld.equals("y"))
            exists = true;
         else if (fld.equals("n"))
            exists = false;
         else if (fld.equals("eol"))
            eolOverride = true;
      }
   }

   public String matchRight(String s, int idx)
   {
      // Tries the longest key starting at idx first: with keys "a" and "ab" and maxEdgeLength 2,
      // "abc" at index 0 returns "ab".
      for (int len = Math.min(maxEdgeLength, s.length() - idx); len >= 1; len--)
      {
         String key = s.substring(idx, idx + len);
         if (classCollection.get(key) != null)
            return key;
      }
      return null;
   }

   public String matchLeft(String s, int idx)
   {
      // Same longest-first search, but for keys ending just before idx.
      for (int len = Math.min(maxEdgeLength, idx); len >= 1; len--)
      {
         String key = s.substring(idx - len, idx);
         if (classCollection.get(key) != null)
            return key;
      }
      return null;
   }
   
   public void resolveclassCollection(SymbolTable symtab) throws Exception
   {
      if (_classCollection != null)
      {
         classCollection = symtab.getClassCollection(_classCollection);
         maxEdgeLength = symtab.getMaxKeyLength(_classCollection);
      }
   }

}
