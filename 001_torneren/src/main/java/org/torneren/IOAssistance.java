/*
 * Static helpers that open UTF-8 readers and writers or read a whole file as UTF-8; the caller
 * must close what they return.
 */
package org.torneren;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Opens files for reading and writing, always in UTF-8.
 */
public class IOAssistance
{
   public static BufferedReader openReader(String fileName) throws Exception
   {
      return new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8));
   }

   /**
    * Missing parent folders are made first.
    */
   public static BufferedWriter openWriter(String fileName) throws Exception
   {
      // Made absolute first, so a bare name such as t.xml still has a parent folder to create.
      File parent = new File(fileName).getAbsoluteFile().getParentFile();
      if (parent != null)
         parent.mkdirs();
      // An existing file is overwritten.
      return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8));
   }

   public static String readEntireFile(String fileName) throws Exception
   {
      // Reads the whole file into memory at once.
      return new String(Files.readAllBytes(new File(fileName).toPath()), StandardCharsets.UTF_8);
   }
}
