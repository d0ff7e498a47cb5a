/*
 * Holds the manuscripts of a text together with per-line LineInfo entries. Each line's annotations
 * list is indexed by the manuscript's position in manuscriptDirectories. Both methods walk the
 * lines for each manuscript and read the image named by that manuscript's annotation.
 * createImageIndices writes one index.json per manuscript listing its images in order, and
 * toString emits a JSON fragment giving each image's run of line numbers.
 */
package org.torneren;

import java.io.BufferedWriter;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TextStructure
        implements Serializable {
   public ArrayList<ManuscriptInfo> manuscriptDirectories
          =new ArrayList<>();
   /**
    * Must be set before either method is called. Entry i of each line's annotations belongs to
    * manuscript i, and null entries are allowed.
    */
   public ArrayList<LineInfo> lineInfo;
   public void createImageIndices(String textsDirectory,String fn)
           throws Exception {
      // Each manuscript's output goes to textsDirectory/fn/directoryName/index.json, and mkdirs
      // creates any missing directories along the way.
      String dir=String.format("%s/%s",textsDirectory,fn);
      File f=new File(String.format("%s/%s",textsDirectory,fn));
      f.mkdirs();
      int len=manuscriptDirectories.size();
      for(int i=0;i < len;i++) {
         if(manuscriptDirectories.size() == 0) {
            continue;
         }
         ManuscriptInfo mi=manuscriptDirectories.get(i);
         f=new File(String.format("%s/%s",dir,mi.directoryName));
         f.mkdirs();
         JSONObject json=new JSONObject();
         JSONObject manuscript=new JSONObject();
         json.put("manuscript",manuscript);
         manuscript.put("name",mi.directoryName);
         // Only the first prefix is written, and an empty prefix list gives "".
         String prefix="";
         if(mi.prefixes.size() > 0) {
            prefix=mi.prefixes.get(0);
         }
         manuscript.put("prefix",prefix);
         JSONArray images=new JSONArray();
         json.put("images",images);
         String lastImage=null;
         for(LineInfo li : lineInfo) {
            Annotation a=li.annotations.get(i);
            // Only a change of image adds an entry, so lines with images A, A, B, A give [A, B,
            // A].
            if(a != null && a.image != null &&
                    !a.image.equals(lastImage)) {
               lastImage=a.image;
               images.put(lastImage);
            }
         }
         BufferedWriter bw=
                 IOAssistance.openWriter(String.format(
                         "%s/index.json",f.getAbsolutePath()));
         // The writer is closed even when writing fails.
         try {
            bw.write(json.toString());
         } finally {
            bw.close();
         }
      }
   }
   @Override
   public String toString() {
      // The result starts with "manuscripts":[ and has no enclosing braces, so callers must place
      // it inside a JSON object.
      StringBuilder sb=new StringBuilder();
      int numManuscripts=manuscriptDirectories.size();
      int numLines=lineInfo.size();
      String delimManuscript="";
      int firstLine=0; // Keep compiler from complaining about a maybe-empty variable. 
      int lastLine=0;
      sb.append("\"manuscripts\":[");
      for(int i=0;i < numManuscripts;i++) {
         ManuscriptInfo mi=manuscriptDirectories.get(i);
         String prefix="";
         if(mi.prefixes.size() > 0) {
            prefix=mi.prefixes.get(0);
         }
         sb.append(String.format(
                 "%s{\"name\":\"%s\",\n\"prefix\":\"%s\",\n\"images\":[\n",
                 delimManuscript,mi.directoryName,prefix));
         delimManuscript=",\n";
         String lastImage=null;
         String delimImage="";
         for(int j=0;j < numLines;j++) {
            LineInfo li=lineInfo.get(j);
            // A line with no annotation entry for manuscript i ends the scan for that manuscript.
            if(i >= li.annotations.size()) {
               break;
            }
            Annotation a=li.annotations.get(i);
            // Lines with no annotation or no image are skipped without ending the current run.
            if(a == null || a.image == null) {
               continue;
            }
            lastLine=j;
            if(lastImage == null) {
               firstLine=j;
               lastImage=a.image;
            } else if(!a.image.equals(lastImage)) { // transition
               sb.append(String.format("%s{\"name\":\"%s\", \"start\":%d,"
                       +" \"end\":%d}",delimImage,lastImage,firstLine,j-1));
               delimImage=",\n";
               lastImage=a.image;
               firstLine=j;
            }
         }
         // The last run ends at the last line that had an image, not at the last line of the text.
         if(lastImage != null) {
            sb.append(String.format("%s{\"name\":\"%s\", \"start\":%d, "
                    +"\"end\":%d}",delimImage,lastImage,firstLine,lastLine));
         }
         sb.append("\n]}");
      }
      sb.append("\n]");
      return sb.toString();
   }
}
