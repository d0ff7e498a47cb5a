/*
 * Copies an RTF font table to the output while recording each entry's font number and lowercased
 * name in the static fonts table. This lets later \f, \af, \deff and \adeff tokens be turned into
 * font names in the parse state. After walking the entries, parse resolves any default font that
 * was stored as a number. When RTF2.convertToUnicode is set, it also appends one extra font entry
 * under the lowest free number and records its switching prefix in every parse-state frame.
 * handleToken needs parse to have filled fonts first, because an unknown \f or \af number throws.
 */
package org.torneren;

import java.io.BufferedWriter;
import java.util.Hashtable;

public class FonttblParser extends Parser
{   
   /**
    * Keys are theme font control words; only membership matters, and every value is true.
    */
   public static Hashtable<String, Boolean> themeFont = new Hashtable<String, Boolean>();
   static
   {
      themeFont.put("flomajor", true);
      themeFont.put("fhimajor", true);
      themeFont.put("fdbmajor", true);
      themeFont.put("fbimajor", true);
      themeFont.put("flominor", true);
      themeFont.put("fhiminor", true);
      themeFont.put("fdbminor", true);
      themeFont.put("fbiminor", true);
   }
   /**
    * Static and keyed by the font number as text, so all instances share it; each parse clears it.
    */
   public static Hashtable<String, FontInfo> fonts = new Hashtable<String, FontInfo>();
   BufferedWriter out;
   
   /**
    * Formatted with a single int, the new font number, so any replacement template must take
    * exactly that argument.
    */
   String unicodeFontTemplate = "{\\f%d\\fswiss\\fcharset128\\fprq2{\\*\\panose 020b0604020202020204}Arial Unicode MS;}"; 
  
   public void setUnicodeFontTemplate(String unicodeFontTemplate)
   {
      this.unicodeFontTemplate = unicodeFontTemplate;
   }
   
   @Override
   public boolean canHandle(RTF2 rtf, int n) throws Exception
   {
      // Must be called at a '{'; any other character throws rather than returning false.
      if (rtf.getRTF().charAt(n) != '{')
         throw new Exception("FonttblParser expecting a '{'");

      n = rtf.skipEOLs(n);
      Token t = rtf.nextToken(n+1);
      return t.controlWord.equals("fonttbl");
   }   

   @Override
   public int parse(RTF2 rtf, int n, ParseState ps) throws Exception
   {
      String s = rtf.getRTF();
      out = rtf.getOutput();
      n = startup(rtf, n, "FonttblParser");
      Token t = rtf.nextToken(n);
      if (!t.controlWord.equals("fonttbl"))
         return n;

      fonts.clear();

      // Walk each font entry, copying it to the output while recording
      // its font number and font name.
      t.dump(out);
      n = t.end;
      boolean inBrackets = false;

      String fontNumber = null;
      do
      {
         n = rtf.writeEOLs(n);
         
         // copy an opening bracket of the entry straight through
         inBrackets = s.charAt(n) == '{';
         if (inBrackets)
         {
            rtf.write('{');
            n++;
         }

         boolean more = true;
         // Copies nested groups and control words until the first token without a control word,
         // which holds the font name; \f sets the entry's number, so "{\f2\fswiss Arial;}" gives
         // number "2" and name "arial".
         do
         {
            if (s.charAt(n) == '{')
            {
               n = dumpGroup(s, n);
               more = true;
            }
            else
            {
               t = rtf.nextToken(n);
               more = t.controlWord != null;
               if (more)
               {
                  if (t.controlWord.equals("f"))
                     fontNumber = t.value;

                  t.dump(out);
                  n = t.end;
               }
            }
         } while (more);

         if (t.value == null)
            throw new Exception("Why is fontname null?");
         String fontName = t.value.toLowerCase();
         // Strips the terminating ';' when it comes within the name token.
         if (fontName.endsWith(";"))
            fontName = fontName.substring(0, fontName.length() - 1);

         if (fontNumber == null)
            throw new Exception("Why is font number null in FonttblParser?");
         fonts.put(fontNumber, new FontInfo(fontNumber, fontName, false));

         t.dump(out); 
         n = t.end;
         n = rtf.writeEOLs(n);
         
         // One trailing group after the name is copied through unchanged.
         if (s.charAt(n) == '{')
            n = dumpGroup(s, n);

         n = rtf.writeEOLs(n);
         // Copies a ';' that follows the name, which the name token did not include.
         if (s.charAt(n) == ';')
         {
            n++;
            rtf.write(";");
         }

         if (inBrackets)
         {
            rtf.write('}');
            n++;
         }
         
         fontNumber = null; // reset

         n = rtf.writeEOLs(n);

      } while (s.charAt(n) != '}');

      // replace any '_defaultFont' font numbers in the parse state with the font names
      int handle = ps.getCurrentHandle();
      // A \deff read before the table was stored as a raw number; this replaces it with the name
      // in each frame, from the current one down to 0.
      for (int i = handle; i >= 0; i--)
      {
         String dfn = ps.get("_defaultFont", i);
         if (dfn != null)
         {
            FontInfo fi = fonts.get(dfn);
            if (fi != null)
               ps.update("_defaultFont", fi.fontName, i);
         }
      }
      
      // emit a new unicode font entry.
      if (RTF2.convertToUnicode)
      {
         // Searches numbers 1 to 998, so 0 is never chosen; with fonts 0, 1 and 3 defined it picks
         // 2 and sets the prefix "\loch\f2 \hich\f2 " in every frame.
         for (int i = 1; i < 999; i++)
         {
            if (fonts.get(Integer.toString(i)) == null)  // we found an unused font entry
            {
               String entry = String.format(unicodeFontTemplate, i);
               rtf.write(entry);
               
               handle = ps.getCurrentHandle();
               for (int j = handle; j >= 0; j--)
                  ps.update("_unicodeFontPrefix", String.format("\\loch\\f%d \\hich\\f%d ", i, i), j);
               
               break;
            }
         }
      }

      // finish consuming the last } character.
      rtf.write(s.charAt(n++));
      return n;
   }

   // dump contents that may be ignored (not special cased)
   private int dumpGroup(String s, int n) throws Exception
   {
      // Copies from n through the first '}' found, without counting nested braces; nothing is
      // written when out is null.
      int start = n;
      while ((s.charAt(n) != '}'))
         n++;
      n++;

      if (out != null)
         out.write(s.substring(start, n));

      return n;
   }
   
   @Override 
   public void handleToken(Token t, ParseState ps, StringBuffer accumulateBuffer) throws Exception
   {
      if (t.controlWord == null)
         throw new Exception("No control word");
      
      String controlWord = t.controlWord;

      // \dn values are forced to zero.
      if (controlWord.equals("dn"))
      {
         t.value = "0";
         t.actual = "0";
         return;
      }

      boolean regularFont = controlWord.equals("f");
      boolean associatedFont = controlWord.equals("af");
      boolean defaultFont = (controlWord.equals("deff") || controlWord.equals("adeff"));

      FontInfo fi = fonts.get(t.value);
      // For \f and \af an unknown number throws; setting used records that the font is referenced.
      if (regularFont || associatedFont)
      {
         if (fi == null)
            throw new Exception(String.format("font number %s not found", t.value));

         // record the fact that the font is used
         fi.used = true;

         // push the font name into the current frame in the parse state.
         String key = null;
         if (regularFont)
            key = "_font";
         else
            key = "_afont";

         if (fi.fontName.equals("times"))
            fi.fontName = "times";

         ps.addControlWord(key, fi.fontName);
      }
      // deff / adeff set the default font.
      else if (defaultFont)
      {
         // If the table has not been read yet, the raw number is stored and later resolved by
         // parse.
         if (fi != null)
            ps.addControlWord("_defaultFont", fi.fontName);
         else
            ps.addControlWord("_defaultFont", t.value);
      }
   }
   // call the real method with a null accumulate buffer
   @Override
   public void handleToken(Token t, ParseState ps) throws Exception
   {
      handleToken(t, ps, null);
   }
}
