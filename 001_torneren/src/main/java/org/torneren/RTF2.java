package org.torneren;

import java.io.BufferedWriter;

/**
 * RTF text and the writer its copy goes to.
 */
public class RTF2
{
   public static boolean convertToUnicode = false;

   String rtf;
   BufferedWriter out;

   public RTF2(String rtf, BufferedWriter out)
   {
      this.rtf = rtf;
      this.out = out;
   }

   public String getRTF()
   {
      return rtf;
   }

   public BufferedWriter getOutput()
   {
      return out;
   }

   public void write(char c) throws Exception
   {
      out.write(c);
   }

   public void write(String s) throws Exception
   {
      out.write(s);
   }

   // the first index at or after n that is not CR or LF
   public int skipEOLs(int n)
   {
      while (n < rtf.length() && (rtf.charAt(n) == '\r' || rtf.charAt(n) == '\n'))
         n++;
      return n;
   }

   // as skipEOLs, copying the CR and LF characters to the output
   public int writeEOLs(int n) throws Exception
   {
      int start = n;
      n = skipEOLs(n);
      if (n > start)
         write(rtf.substring(start, n));
      return n;
   }

   // reads one token at n: a control word \name[-digits][space], or plain text up to the next
   // '\', '{' or '}'
   public Token nextToken(int n)
   {
      int length = rtf.length();
      if (rtf.charAt(n) != '\\')
      {
         int start = n;
         while (n < length && "\\{}".indexOf(rtf.charAt(n)) < 0)
            n++;
         return new Token(null, rtf.substring(start, n), n, false);
      }

      int start = ++n;
      while (n < length && Character.isLetter(rtf.charAt(n)))
         n++;
      String controlWord = rtf.substring(start, n);

      String value = null;
      start = n;
      if (n + 1 < length && rtf.charAt(n) == '-' && Character.isDigit(rtf.charAt(n + 1)))
         n++;
      while (n < length && Character.isDigit(rtf.charAt(n)))
         n++;
      if (n > start)
         value = rtf.substring(start, n);

      boolean space = n < length && rtf.charAt(n) == ' ';
      if (space)
         n++;
      return new Token(controlWord, value, n, space);
   }
}
