package org.torneren.webservice;

import java.io.File;
import java.io.FileInputStream;

import org.torneren.FSM;

/**
 * Carries a string from one encoding to another through the transcoders.
 */
public class WebServices
{
   public static String transformString(String s, TransformMap tm) throws Exception
   {
      for (FSM fsm : tm.fsms)
         s = fsm.transform(s);
      return s;
   }

   /**
    * Reads the transcoders of source and target from dir; a missing file throws, naming it.
    */
   public static String transformString(String s, String source, String target, String dir) throws Exception
   {
      for (String fileName : FSM.createFileNames(dir, source, target))
      {
         if (!new File(fileName).isFile())
            throw new Exception(String.format("transcoder %s not found", fileName));
         s = new FSM(new FileInputStream(fileName)).transform(s);
      }
      return s;
   }
}
