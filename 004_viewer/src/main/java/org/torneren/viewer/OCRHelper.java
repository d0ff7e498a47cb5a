/*
 * Backs an OCR preparation page over the directory named by the OCRPrep context parameter, acting
 * on a command parameter. loadImage returns a .jpg from that directory. getState returns a
 * manuscript's saved state text from the mappings folder, and saveState writes the posted state
 * there and replies OK. Any other command, including the default get, returns the generated
 * ocr.html. Before that it may run a rebuild that counts line images per manuscript and passes the
 * counts to ParseOCRPrep. A rebuildMappings.txt marker file decides whether that rebuild runs.
 */
package org.torneren.viewer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.torneren.IOAssistance;
import org.torneren.Regex;
import org.torneren.servlet.TorneRenServlet;

public class OCRHelper extends TorneRenServlet
{
   protected void doGet(HttpServletRequest request, HttpServletResponse response)  throws ServletException, IOException
   {
        String ocrPrep = getServletContext().getInitParameter("OCRPrep");
	    // A trailing slash is ensured because later paths, such as the mappings folder and the
	    // marker file, are joined to this one without a separator.
	    if (!ocrPrep.endsWith("/")) ocrPrep = ocrPrep + "/";
		String mappings = String.format("%smappings/",ocrPrep);
		// make sure folder exists
		File f = new File(mappings);
		// mkdirs also creates the OCRPrep folder itself if needed, and does nothing when the
		// folders already exist.
		f.mkdirs();
        String xml = getServletContext().getRealPath("ocr.xml");
        String html = getServletContext().getRealPath("ocr.html");

		String command = request.getParameter("command");
		if (command == null) command = "get";
		if (command.equals("loadImage"))
		{
		   // return an image
		   try
		   {
		      String image = request.getParameter("image");
		      String imageFile = String.format("%s/%s.jpg",ocrPrep,image);
		      // Each command that builds a file name from a request value first checks that the
		      // result stays under its base folder.
		      if (!isWithin(ocrPrep,imageFile)) throw new IOException("Invalid image name");
		      try (InputStream is = new FileInputStream(imageFile))
		      {
		         int len = is.available();
		         byte[] b = new byte[len];
		         is.read(b);
		         OutputStream os = response.getOutputStream();
		         os.write(b);
		      }
		   }
		   catch (Exception ex)
		   {
		      throw new IOException(ex.getMessage());
		   }
		   return;
		}
		else if (command.equals("getState"))
		{
		   // return the state information saved for a particular manuscript
		   try
		   {
		      String manuscriptName = request.getParameter("manuscriptName");
		      String stateFile = String.format("%s%s.txt",mappings,manuscriptName);
		      if (!isWithin(mappings,stateFile)) throw new IOException("Invalid manuscript name");
		      try (InputStream is = new FileInputStream(stateFile))
		      {
		         int len = is.available();
		         byte[] b = new byte[len];
		         is.read(b);
		         OutputStream os = response.getOutputStream();
		         response.setContentType("text/text");
		         os.write(b);
		      }
		   }
		   catch (Exception ex)
		   {
		      throw new IOException(ex.getMessage());
		   }
		   return;
		}
		else if (command.equals("saveState"))
		{
		   // save the state of a manuscript to a file
		   String manuscriptName = request.getParameter("manuscriptName");
		   String state = request.getParameter("state");
		   String stateFile = String.format("%s%s.txt",mappings,manuscriptName);
		   if (!isWithin(mappings,stateFile)) throw new IOException("Invalid manuscript name");
		   // The state is stored as UTF-8 bytes, and the file is replaced whole on every save.
		   byte[] b = state.getBytes("UTF-8");
		   try (OutputStream fos = new FileOutputStream(stateFile))
		   {
		      fos.write(b);
		   }
		   OutputStream os = response.getOutputStream();
		   response.setContentType("text/text");
		   os.write("OK".getBytes("UTF-8"));
		   return;
		}

        try
        {
		   File test = new File(ocrPrep + "rebuildMappings.txt");
		   boolean rebuildMappings = false;
	           // The rebuild runs only when the marker is absent. The marker is created before
	           // rebuilding, so the rebuild runs once until the file is removed, even if it then
	           // fails.
	           if (!test.exists())
		   {
		      rebuildMappings = true;
		      test.createNewFile();
		   }
		   if (rebuildMappings)
		   {
		      // Rebuild the mappings
              Hashtable<String,Integer> h = new Hashtable<String,Integer>();
              getLineCounts(ocrPrep,h);

              // Order the keys
              ArrayList<String> a = new ArrayList<String>();
              // The keys are sorted only for the console listing of line counts; ParseOCRPrep
              // receives the unsorted table.
              for (Enumeration<String> en = h.keys(); en.hasMoreElements(); )
              {
                 a.add(en.nextElement());
              }
              Collections.sort(a);
              for (String s : a)
              {
			     System.out.format("%s: %d\n",s,h.get(s));
              }
			  String templateHTML = getServletContext().getRealPath("template.html");
              ParseOCRPrep pop = new ParseOCRPrep(xml,html,getServletContext().getRealPath("manuscripts"),h,templateHTML); 
			  pop.setOCRPrepDirectory(ocrPrep);
              pop.parse();
		   }
		   // The page is read back from ocr.html on every request, whether or not it was just
		   // rebuilt.
		   String s = IOAssistance.readEntireFile(html);
           writeResult(response,s,new String[]{"text/html"});
        }
        catch (Exception ex)
        {
           throw new ServletException(ex);
        }
   }

   /**
    * Counts, for each prefix, the .jpg files named prefix_lineN.jpg directly in the folder, so
    * page12_line1.jpg and page12_line2.jpg give page12 a count of 2. Subfolders and other
    * extensions are skipped. A .jpg that does not fit the pattern aborts the whole count with an
    * IOException.
    */
   private void getLineCounts(String dirname, Hashtable<String,Integer> h) throws IOException
   {
      Regex re = new Regex("","^(.*)_line(\\d+)\\.jpg$");
      File dir = new File(dirname);
      if (!dir.exists())
	  {
         throw new IOException(String.format("Value of OCRPrep in Tomcat's context.xml is %s. This directory does not exist.",dirname));
      }
      File[] files = dir.listFiles();
      for (File f : files)
      {
         if (f.isDirectory()) continue;
         String fn = f.getName();
         if (!fn.endsWith(".jpg")) continue;
         re.reset(fn);
         if (!re.find())
         {
            throw new IOException(String.format("Unexpected file name %s in %s. Should match pattern ^(.*)_line(\\d+)\\.jpg$",fn,dirname));
         }
         String key = re.getGroup(1);
         int count = 0;
         if (h.get(key) != null)
         {
            count = h.get(key).intValue();
         }
         h.put(key,new Integer(++count));
      }
   }

   private static boolean isWithin(String baseDir, String fn) throws IOException
   {
      String base = new File(baseDir).getCanonicalPath();
      String path = new File(fn).getCanonicalPath();
      if (!base.endsWith(File.separator)) base = base + File.separator;
      return path.startsWith(base);
   }

   private long getTimestamp(String fn)
   {
      File file = new File(fn);
      if (file.exists())
      {
         return file.lastModified();
      }
      return 0;
   }

   private void display(StringBuilder sb, String fn)
   {
      File file = new File(fn);
      sb.append(String.format("Before Format : %s<br/>",Long.toString(file.lastModified())));
 
      SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
      sb.append(String.format("After Format : %s<br/>",sdf.format(file.lastModified())));
   }

   protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
   {
   }

   public String getServletInfo()
   {
      return "Short description";
   }

}
