/*
 * Shared base of the viewer's servlets. getTextStructure reads a TextStructure saved with
 * ObjectOutputStream, and writeResult sends a string as UTF-8.
 */
package org.torneren.servlet;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.torneren.TextStructure;

/**
 * Base class of the viewer's servlets: reads a text's serialized TextStructure and writes an
 * answer as UTF-8.
 */
public class TorneRenServlet extends HttpServlet
{
   protected TextStructure getTextStructure(HttpServletRequest request, String fileName) throws Exception
   {
      // The file is opened on each call and closed in the finally block, even when readObject
      // throws.
      ObjectInputStream ois = new ObjectInputStream(new FileInputStream(fileName));
      try
      {
         return (TextStructure)ois.readObject();
      }
      finally
      {
         ois.close();
      }
   }

   protected void writeResult(HttpServletResponse response, String text, String[] contentTypes) throws IOException
   {
      // The encoding is set before getWriter, since a servlet writer takes its charset when it is
      // obtained.
      response.setCharacterEncoding("UTF-8");
      // Only the first entry of contentTypes is used.
      response.setContentType(contentTypes[0]);
      PrintWriter pw = response.getWriter();
      pw.write(text);
   }
}
