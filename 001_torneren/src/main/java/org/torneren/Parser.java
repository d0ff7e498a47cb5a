package org.torneren;

/**
 * A parser of one kind of RTF group.
 */
public abstract class Parser
{
   public abstract boolean canHandle(RTF2 rtf, int n) throws Exception;

   public abstract int parse(RTF2 rtf, int n, ParseState ps) throws Exception;

   public abstract void handleToken(Token t, ParseState ps, StringBuffer accumulateBuffer) throws Exception;

   public abstract void handleToken(Token t, ParseState ps) throws Exception;

   // copies the '{' at n to the output and returns the index after it
   protected int startup(RTF2 rtf, int n, String name) throws Exception
   {
      if (rtf.getRTF().charAt(n) != '{')
         throw new Exception(name + " expecting a '{'");

      rtf.write('{');
      return n + 1;
   }
}
