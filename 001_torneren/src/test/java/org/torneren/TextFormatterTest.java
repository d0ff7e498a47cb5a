package org.torneren;

import static org.junit.Assert.*;

import org.junit.Test;

public class TextFormatterTest
{
   @Test
   public void conversions() throws Exception
   {
      // Non-ASCII characters become lower-case %xx per UTF-8 byte; CR is dropped and LF kept.
      assertEquals("a%c4%81%e0%a4%a4\n", TextFormatter.charToEscapedUTF8("a\u0101\u0924\r\n"));
      assertEquals("a\u0924 b", TextFormatter.slashUToChar("a\\u0924 b"));
      assertEquals("\u0924abc\u09051", TextFormatter.slashUToChar("\\u0924abc\\u09051"));
      assertEquals("\\u0061\\u0924", TextFormatter.charToSlashU("a\u0924"));
      assertEquals("\\u97", TextFormatter.charToSlashUDecimal('a'));
      assertEquals("a&#x0924;", TextFormatter.charToEntity("a\u0924"));
      // Entities with fewer digits are accepted, and the space between them is dropped.
      assertEquals("\u0924\u093e", TextFormatter.entityToChar("&#x0924; &#x93e;"));
      assertEquals("\\u0924", TextFormatter.entityToSlashU("&#x924;"));
      assertEquals("&#x0924;", TextFormatter.slashUToEntity("\\u0924"));
      try
      {
         TextFormatter.entityToChar("plain");
         fail();
      }
      catch (Exception ex)
      {
         assertEquals("Input not in form &#x...;", ex.getMessage());
      }
   }

   @Test
   public void padding()
   {
      assertEquals("0a", TextFormatter.toHexString(10));
      // Pads to the width with zeros; a longer number keeps only its last digits, so 0x12345 at
      // width 4 gives 2345.
      assertEquals("00000012", TextFormatter.toHexString(0x12, 8));
      assertEquals("0000012", TextFormatter.toHexString(0x12, 7));
      assertEquals("2345", TextFormatter.toHexString(0x12345, 4));
      assertEquals("0001", TextFormatter.intToString(1, 4));
      // Pads but never cuts a longer number.
      assertEquals("123456", TextFormatter.intToString(123456, 4));
      StringBuilder sb = new StringBuilder("abc");
      // Returns the spaces that bring a 3-character line to column 5; a column already passed
      // gives "".
      assertEquals("  ", TextFormatter.toCol(sb, 5));
      assertEquals("", TextFormatter.toCol(sb, 2));
   }

   @Test
   public void regex()
   {
      Regex re = new Regex("B[1] C[2]", "(\\w)\\[(\\d+)\\]");
      assertTrue(re.find());
      assertEquals("B", re.getGroup(1));
      assertTrue(re.find());
      // The second match C[2] has group 2 at index 7 of the input.
      assertEquals(7, re.getOffset(2));
      assertFalse(re.find());
      // Every match is replaced, not just the first.
      assertEquals("B C", re.replace("$1"));
      assertEquals("x-y", Regex.replace("x y", " ", "-"));
      // matches tests the whole string, so x1 fails \d while 1 passes.
      assertFalse(Regex.matches("x1", "\\d"));
      assertTrue(Regex.matches("1", "\\d"));
   }
}
