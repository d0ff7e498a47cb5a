package org.torneren;

import java.io.BufferedWriter;

/**
 * One RTF token. A control word \name[-digits][space] has controlWord "name" and value and actual
 * its parameter (null where none). Plain text has controlWord null and value the text. end is the
 * index after the token.
 */
public class Token
{
   public String controlWord;
   public String value;
   public String actual;
   public int end;
   boolean space;

   public Token(String controlWord, String value, int end, boolean space)
   {
      this.controlWord = controlWord;
      this.value = value;
      this.actual = value;
      this.end = end;
      this.space = space;
   }

   // writes the token as it stood, with actual as the parameter of a control word
   public void dump(BufferedWriter out) throws Exception
   {
      if (controlWord == null)
      {
         out.write(value);
         return;
      }

      out.write("\\" + controlWord);
      if (actual != null)
         out.write(actual);
      if (space)
         out.write(' ');
   }
}
