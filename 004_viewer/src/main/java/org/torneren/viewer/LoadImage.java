/*
 * Serves manuscript images from the data directory's mss folder as JPEG bytes, or returns a JSON
 * list of line boxes. Without a type parameter, the name parameter is taken as a path under mss.
 * With a type, an optional text parameter loads that text's .bin structure and finds the
 * manuscript's index and the requested line. The type then chooses how the image is found: a name
 * mapped in the context's Config, the line's own annotation image, or, for folio, JSON instead of
 * an image. Read and check errors are written back as escaped text.
 */
package org.torneren.viewer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.torneren.Annotation;
import org.torneren.LineInfo;
import org.torneren.ManuscriptInfo;
import org.torneren.TextFormatter;
import org.torneren.TextStructure;
import org.torneren.XML;
import org.torneren.servlet.TorneRenServlet;

public class LoadImage extends TorneRenServlet
{
   protected void doGet(HttpServletRequest request, HttpServletResponse response)
					throws ServletException, IOException
   {
      String imageFile = null;
      String mss = getServletContext().getInitParameter("dataDirectory") + "mss";
      String type = request.getParameter("type");
      if (type != null)
      {
         String manuscript = null;
         String dataDirectory = null;
         String textDirectory = null;
         String tsfn = null;
         int lineNumber = 0;
         int dirnum = 0;
         TextStructure ts = null;
         LineInfo li = null;
         String text = request.getParameter("text");
         if (text != null)
         {
            manuscript = request.getParameter("manuscript");
            // Integer.parseInt throws NumberFormatException for a missing or non-numeric line
            // parameter, and it is not caught here.
            lineNumber = Integer.parseInt(request.getParameter("line"));
            dataDirectory = getServletContext().getInitParameter("dataDirectory");
            textDirectory = dataDirectory + "texts";
            tsfn = String.format("%s/%s.bin",textDirectory,text);
            try
            {
               if (!isWithin(textDirectory,tsfn)) throw new IOException("Invalid text name");
               ts = getTextStructure(request,tsfn);
            }
            catch (Exception ex)
            {
               throw new ServletException(ex.getMessage());
            }
            // dirnum ends as the position of the matching directory name. With directories A, B, C
            // and manuscript B it is 1; with no match it equals the list size.
            for (ManuscriptInfo mi : ts.manuscriptDirectories)
            {
               if (mi.directoryName.equals(manuscript)) break;
               dirnum++;
            }
            li = ts.lineInfo.get(lineNumber);
         }
         if (type.equals("cropped"))
         {
            // We want a cropped image
            Config config = (Config)getServletContext().getAttribute("config");
            String file = request.getParameter("file");
            String img = request.getParameter("image");
            // The file parameter is looked up in the name-to-target table that Config built, and
            // the target becomes a folder under mss.
            String fn = config.filemap.get(file);
            if (fn == null)
            {
               PrintWriter pw = response.getWriter();
			   pw.write(String.format("%s not found in config.xml",XML.escape(file)));
			   return;
            }
            imageFile = String.format("%s/%s/%s.jpg",mss,fn,img);
         }
         else if (type.equals("sita"))
         {
            try
            {
               Annotation a = li.annotations.get(dirnum);
			   imageFile = TextFormatter.completeName(mss,manuscript,a.image,ts.manuscriptDirectories.get(dirnum).prefixes);
            }
            catch (Exception ex)
            {
               throw new IOException(ex.getMessage());
            }
         }
         else if (type.equals("folio"))
         {
 			// make a list of image settings for each line on the image and return the list as JSON
            Annotation a = li.annotations.get(dirnum);
			if (a.image == null) return;
			String image = a.image;
			int len = ts.lineInfo.size();
            int i;
            // Finds the first line whose annotation for this manuscript shows the same image as
            // the requested line.
            for (i = 0; i < len; i++)
            {
			   a = ts.lineInfo.get(i).annotations.get(dirnum); 
			   if (a != null) 
			   {
				  if (image.equals(a.image)) break;
			   }
			}
			StringBuilder list = new StringBuilder("[");
            String delim = "";
            for (; i < len; i++)
			{
			   a = ts.lineInfo.get(i).annotations.get(dirnum); 
			   if (a != null) 
			   {
			      if (!image.equals(a.image)) break;
				  list.append(String.format("%s{\"id\":%d, \"x1\":%d, \"y1\":%d, \"x2\":%d, \"y2\":%d}",delim,i,a.x1,a.y1,a.x2,a.y2));
				  delim = "\n,";
		       }
			}
			list.append("]");
			PrintWriter pw = response.getWriter();
			pw.write(list.toString());
			return;
         }
      }
      else
      {
         String name = request.getParameter("name");
         if (name == null)
         {
            PrintWriter pw = response.getWriter();
            pw.write(String.format("Parameter name is null"));
            return;
         }
         imageFile = String.format("%s/%s",mss,name);
      }
      try
      {
         // File names taken from the request, the config map or annotations all pass this check
         // before any file is opened.
         if (!isWithin(mss,imageFile)) throw new IOException("Invalid image name");
         try (FileInputStream fis = new FileInputStream(imageFile))
         {
            byte[] b = new byte[fis.available()];
            fis.read(b);
            response.setContentType("image/jpeg");
            ServletOutputStream sos = response.getOutputStream();
            sos.write(b);
         }
      }
      catch (Exception ex)
      {
         sendMessage(response,ex.getMessage());
      }
   }

   protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
   {
   }

   /**
    * Compares canonical paths, which resolve .. and links. Appending the separator keeps a base of
    * /d/mss from accepting /d/mss2/x.
    */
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
