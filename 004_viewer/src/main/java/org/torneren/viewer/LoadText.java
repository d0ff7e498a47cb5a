/*
 * Answers text requests in three modes, chosen by which parameter is present. transcode converts
 * the given string between two encodings using the transcoders in the data directory. test returns
 * a text's raw .slp or .slp1 file. The default builds an HTML page that combines the .roman text,
 * split into numbered paragraphs, with the text's .bin structure, from which it makes a manuscript
 * option list and a per-manuscript highlight array. Text names are checked to stay inside the
 * texts folder, and any failure is sent back as escaped text rather than as an error status.
 */
package org.torneren.viewer;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.torneren.Annotation;
import org.torneren.IOAssistance;
import org.torneren.LineInfo;
import org.torneren.ManuscriptInfo;
import org.torneren.TextStructure;
import org.torneren.XML;
import org.torneren.servlet.TorneRenServlet;
import org.torneren.webservice.WebServices;

public class LoadText extends TorneRenServlet
{
   protected void doGet(HttpServletRequest request, HttpServletResponse response)
					throws ServletException, IOException
   {
      try
      {
         // In this mode text holds the string to convert, not a text name.
         String text = request.getParameter("transcode");
         if (text != null) {
           String srcEncoding = request.getParameter("srcEncoding");
           String tgtEncoding = request.getParameter("tgtEncoding");
           String transcodeDir = getServletContext().getInitParameter("dataDirectory")
                               + "transcoders";
           String result = WebServices.transformString(text,srcEncoding,tgtEncoding,transcodeDir);
           response.setContentType("text/plain; charset=UTF-8");
           PrintWriter pw = response.getWriter();
           pw.write(result);
         } else if (request.getParameter("test") != null) {
            String textDirectory = getServletContext().getInitParameter("dataDirectory") + 
										 "texts";
            String textname = request.getParameter("text");
            String fn = String.format("%s/%s.slp",textDirectory,textname);
            if (!isWithin(textDirectory,fn)) throw new IOException("Invalid text name");

            File f = new File(fn);
            // Falls back to the .slp1 extension when no .slp file exists, keeping the same
            // directory and name.
            if (!f.exists()) fn = String.format("%s/%s.slp1",textDirectory,textname);

            text = IOAssistance.readEntireFile(fn);
            writeResult(response,text,new String[]{"text/text"});
         } else {
            String textDirectory = getServletContext().getInitParameter("dataDirectory") + 
										 "texts";
            String textname = request.getParameter("text");
            String tsfn = String.format("%s/%s.bin",textDirectory,textname);

            String fn = String.format("%s/%s.roman",textDirectory,textname);
            // Both the .roman text path and the .bin structure path must stay inside the texts
            // folder.
            if (!isWithin(textDirectory,fn) || !isWithin(textDirectory,tsfn))
               throw new IOException("Invalid text name");
            text = IOAssistance.readEntireFile(fn);

            String anchor = request.getParameter("anchor");

            TextStructure ts = getTextStructure(request,tsfn);
            sendHTML(response,textname,text,ts,anchor);
         }
      }
      catch (Exception ex)
      {
         sendMessage(response,ex.getMessage());
      }
   }

   private void sendHTML(HttpServletResponse response, String textname, String text, TextStructure ts, String anchor) throws IOException
   {
      String scriptTemplate = null;
      try
      {
         // The template is a format string, filled in this order: text name twice, highlight
         // array, option list, paragraphs. Any literal percent sign in it must be written as %%.
         String textTemplateName = getServletContext().getRealPath("textTemplate.html");
         scriptTemplate = IOAssistance.readEntireFile(textTemplateName);
      }
      catch (Exception ex)
      {
         throw new IOException(ex.getMessage());
      }
      String highlights = createHighlightsArray(ts.manuscriptDirectories.size(),ts.lineInfo);
      StringBuilder options = new StringBuilder();
      for (ManuscriptInfo mi : ts.manuscriptDirectories)
      {
         options.append(String.format("<option value='%s'>%s</option>\n",mi.directoryName,mi.directoryName));
      }
      response.setContentType("text/html; charset=UTF-8");
      // split drops trailing empty lines, and each paragraph id is the line's 0-based index in
      // this array.
      String[] lines = text.split("\n");
      int numlines = lines.length; 

      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < numlines; i++)
      {
         String line = lines[i];
         // Every line that contains the anchor string gets a named link placed just before its
         // paragraph.
         if (anchor != null && line.contains(anchor))
         {
            sb.append(String.format("<a name='%s'/>\n",anchor));
         }
         sb.append(String.format("<p id='%d'>%s</p>\n",i,line));
      }

      PrintWriter pw = response.getWriter();
      pw.write(String.format(scriptTemplate,textname,textname,highlights,options.toString(),sb.toString()));
   }

   /**
    * Builds a nested array with one inner array per manuscript, run-length encoding whether each
    * line has an annotation for that manuscript. A positive count is a run of annotated lines and
    * a negative count is a run without; present, present, absent, present gives [2,-1,1].
    */
   private String createHighlightsArray(int numManuscripts, ArrayList<LineInfo> lis)
   {
      StringBuilder sb = new StringBuilder();
      sb.append("[\n");
      String outerDelim = "\t";
      String delim = "";
      for (int i = 0; i < numManuscripts; i++)
      {
         delim = "";
         boolean firstTime = true;
         boolean exists = false;
         sb.append(String.format("%s[",outerDelim));
         outerDelim = ",\n\t";
         int count = 1;
         for (LineInfo li : lis)
         {
            Annotation a = li.annotations.get(i);
            // The first line only sets the starting state; its run begins at 1 and nothing is
            // written yet.
            if (firstTime)
            {
               exists = (a != null);
               firstTime = false;
               count = 1;
               continue;
            }
            if (exists)
            {
               if (a != null)
               {
                  // same as preceding line
                  count++;
               }
               else
               {
                  // different from preceding line
                  exists = false;
                  sb.append(String.format("%s%d",delim,count));
                  delim = ",";
                  count = 1;
               }
            }
            else
            {
               if (a == null)
               {
                  // same as preceding line 
                  count++;
               }
               else
               {
                  // different from preceding line
                  exists = true;
                  sb.append(String.format("%s%d",delim,-count));
                  delim = ",";
                  count = 1;
               }
            }
         }
         // The last run is written after the loop. With no lines at all this still writes -1, so
         // every inner array has at least one entry.
         if (exists)
            sb.append(String.format("%s%d",delim,count));
         else
            sb.append(String.format("%s%d",delim,-count));
         sb.append("]");
      }
      sb.append("]");
      return sb.toString();
   }


   private static boolean isWithin(String baseDir, String fn) throws IOException
   {
      String base = new File(baseDir).getCanonicalPath();
      String path = new File(fn).getCanonicalPath();
      if (!base.endsWith(File.separator)) base = base + File.separator;
      return path.startsWith(base);
   }

   private void sendMessage(HttpServletResponse response, String msg) throws IOException
   {
      response.setContentType("text/html; charset=UTF-8");
      PrintWriter pw = response.getWriter();
      pw.write(XML.escape(msg));
   }

   public String getServletInfo()
   {
      return "Short description";
   }
}
