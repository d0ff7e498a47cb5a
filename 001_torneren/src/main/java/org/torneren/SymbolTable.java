/*
 * Maps each class name to its set of members, and keeps beside it the length of its longest
 * member. Adding a class under a name already used replaces both entries.
 */
package org.torneren;

import java.util.Hashtable;

/**
 * The named classes of a transcoder file, each a set of white-space separated members.
 */
public class SymbolTable
{
   private Hashtable<String, Hashtable<String, Boolean>> classes = new Hashtable<String, Hashtable<String, Boolean>>();
   private Hashtable<String, Integer> maxKeyLengths = new Hashtable<String, Integer>();

   public void addClass(String name, String members)
   {
      Hashtable<String, Boolean> collection = new Hashtable<String, Boolean>();
      int maxKeyLength = 0;
      // Trimming first keeps leading white space from producing an empty first member; empty text
      // splits to one empty string, which is skipped, leaving an empty class with length 0.
      for (String member : members.trim().split("\\s+"))
      {
         if (member.length() == 0)
            continue;
         collection.put(member, Boolean.TRUE);
         maxKeyLength = Math.max(maxKeyLength, member.length());
      }
      classes.put(name, collection);
      maxKeyLengths.put(name, maxKeyLength);
   }

   public Hashtable<String, Boolean> getClassCollection(String name) throws Exception
   {
      Hashtable<String, Boolean> collection = classes.get(name);
      if (collection == null)
         throw new Exception(String.format("class %s is not defined", name));
      return collection;
   }

   public int getMaxKeyLength(String name) throws Exception
   {
      // Called for its exception, so an undefined name fails with a message instead of unboxing
      // null.
      getClassCollection(name);
      return maxKeyLengths.get(name);
   }
}
