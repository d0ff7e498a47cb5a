/*
 * Wraps one compiled Pattern and its Matcher over a text, which reset replaces. Each find steps to
 * the next match, and the group and offset getters read the latest successful find or
 * matchEntireString. The static helpers compile their pattern on every call.
 */
package org.torneren;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Regex
{
   private Pattern p;
   private Matcher m;

   public Regex(String text, String pattern)
   {
      p = Pattern.compile(pattern);
      m = p.matcher(text); 
   }

   public void reset(String text)
   {
      m.reset(text);
   }

   public boolean find()
   {
      return m.find();
   }

   public boolean matchEntireString() 
   {
      return m.matches();
   }
   
   public String getGroup(int n)
   {
      return m.group(n);
   }

   public int getOffset(int n)
   {
      return m.start(n);
   }

   public int getGroupCount()
   {
      return m.groupCount();
   }
   
   public String replace(String replacement) 
   {
      return m.replaceAll(replacement);
   }
   
   public static String replace(String s, String pattern, String replacement) 
   {
      Pattern p  = Pattern.compile(pattern);
      Matcher m = p.matcher(s); 
      return m.replaceAll(replacement);
   }

   public static boolean matches(String s, String pattern)
   {
      return Pattern.matches(pattern, s);
   }
}
