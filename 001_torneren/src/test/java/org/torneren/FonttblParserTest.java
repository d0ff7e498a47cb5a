/*
 * Tests FonttblParser on a two-font table. It checks where canHandle accepts, that parse echoes
 * its input, how fonts are recorded in the static fonts map, how the default font is resolved, the
 * extra font added when RTF2.convertToUnicode is set, and how handleToken treats \f, \af and \dn.
 * Because both the fonts map and the flag are static, each test resets them.
 */
package org.torneren;

import static org.junit.Assert.*;

import java.io.BufferedWriter;
import java.io.StringWriter;

import org.junit.After;
import org.junit.Test;

public class FonttblParserTest
{
   /**
    * Fonts 0 and 1; the second entry holds a nested \* group before its name.
    */
   static final String TABLE = "{\\fonttbl{\\f0\\froman Times New Roman;}{\\f1\\fswiss{\\*\\panose 020b0604020202020204}Arial;}}";

   StringWriter sw = new StringWriter();
   BufferedWriter out = new BufferedWriter(sw);
   ParseState ps = new ParseState();
   FonttblParser p = new FonttblParser();

   /**
    * The flag is static, so it is reset to keep one test's setting out of the next.
    */
   @After
   public void reset()
   {
      RTF2.convertToUnicode = false;
   }

   // parses s from 0 after a \deff1 went through handleToken; returns the output
   String parse(String s) throws Exception
   {
      // Cleared here because fonts is static and keeps entries from earlier tests.
      FonttblParser.fonts.clear();
      // \deff1 stores 1 under _defaultFont in frame 0; after parse it is expected to hold the
      // font's name instead.
      p.handleToken(new RTF2("\\deff1", null).nextToken(0), ps);
      assertEquals("1", ps.get("_defaultFont", 0));
      // parse returns the index just past the table, here its full length.
      assertEquals(s.length(), p.parse(new RTF2(s, out), 0, ps));
      out.flush();
      return sw.toString();
   }

   @Test
   public void canHandle() throws Exception
   {
      // "{\rtf1" is six characters, so index 6 is the table's brace; the outer group and the group
      // after the table are refused.
      RTF2 rtf = new RTF2("{\\rtf1" + TABLE + "{\\colortbl;}}", null);
      assertFalse(p.canHandle(rtf, 0));
      assertTrue(p.canHandle(rtf, 6));
      assertFalse(p.canHandle(rtf, 6 + TABLE.length()));
   }

   @Test
   public void parse() throws Exception
   {
      // The output is the input unchanged, and font names are expected lower-cased.
      assertEquals(TABLE, parse(TABLE));
      assertEquals("times new roman", FonttblParser.fonts.get("0").fontName);
      assertEquals("arial", FonttblParser.fonts.get("1").fontName);
      assertEquals(2, FonttblParser.fonts.size());
      assertEquals("arial", ps.get("_defaultFont", 0));
      assertNull(ps.get("_unicodeFontPrefix", 0));
   }

   @Test
   public void parseKeepsLineEnds() throws Exception
   {
      // CR LF between entries must be copied, not dropped.
      String s = TABLE.replace("}{", "}\r\n{");
      assertEquals(s, parse(s));
   }

   @Test
   public void parseAddsUnicodeFont() throws Exception
   {
      // With the flag set, a third font entry is expected before the table's closing brace, along
      // with a prefix selecting it.
      RTF2.convertToUnicode = true;
      String entry = "{\\f2\\fswiss\\fcharset128\\fprq2{\\*\\panose 020b0604020202020204}Arial Unicode MS;}";
      assertEquals(TABLE.substring(0, TABLE.length() - 1) + entry + "}", parse(TABLE));
      assertEquals("\\loch\\f2 \\hich\\f2 ", ps.get("_unicodeFontPrefix", 0));
   }

   @Test
   public void parseNeedsBrace() throws Exception
   {
      try
      {
         // A leading space instead of '{' fails in startup, with the parser's name in the message.
         p.parse(new RTF2(" " + TABLE, out), 0, ps);
         fail();
      }
      catch (Exception e)
      {
         assertEquals("FonttblParser expecting a '{'", e.getMessage());
      }
   }

   @Test
   public void handleToken() throws Exception
   {
      parse(TABLE);
      RTF2 rtf = new RTF2("\\f1 \\af0\\dn6 \\f7", null);
      Token t = rtf.nextToken(0);
      // \f1 sets _font to the name of font 1 and marks that font used.
      p.handleToken(t, ps);
      assertEquals("arial", ps.get("_font", 0));
      assertTrue(FonttblParser.fonts.get("1").used);
      assertFalse(FonttblParser.fonts.get("0").used);
      t = rtf.nextToken(t.end);
      p.handleToken(t, ps);
      assertEquals("times new roman", ps.get("_afont", 0));
      assertTrue(FonttblParser.fonts.get("0").used);

      t = rtf.nextToken(t.end);
      // Handling \dn6 is expected to set its actual to 0, so dump writes \dn0 and keeps the
      // trailing space.
      p.handleToken(t, ps);
      sw.getBuffer().setLength(0);
      t.dump(out);
      out.flush();
      assertEquals("\\dn0 ", sw.toString());

      try
      {
         // \f7 names no font in the table.
         p.handleToken(rtf.nextToken(t.end), ps);
         fail();
      }
      catch (Exception e)
      {
         assertEquals("font number 7 not found", e.getMessage());
      }
   }
}
