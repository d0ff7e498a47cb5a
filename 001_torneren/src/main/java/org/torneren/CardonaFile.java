/*
 * Converts one text file into nested XML, building one regex from the section markers and matching
 * each line after the heading against it. When a line matches, sections whose values changed are
 * closed and reopened, and a verse element is written with its text transcoded from SLP1 to roman.
 * Lines that do not match but hold ": " add to the verse still open. The writer keeps `open` and
 * `values` across lines, so the closing tags at the end balance whatever the last verse left open.
 */
package org.torneren;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.util.ArrayList;
import java.util.Hashtable;

import org.torneren.webservice.TransformMap;
import org.torneren.webservice.WebServices;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Converts a text file, read as SegmentSignature reads it, into XML: one nested section element per
 * level, and each verse, with its dotted number, in roman.
 */
public class CardonaFile
{
   private TransformMap tmSLP1toRoman;

   /**
    * fsmh is shared with TransformMap, so transcoders already read under the same source->target
    * key are reused rather than read again through ris.
    */
   public CardonaFile(Hashtable<String, FSM[]> fsmh, ResourceInputStream ris) throws Exception
   {
      tmSLP1toRoman = new TransformMap("*:slp1->roman", ris, fsmh);
   }

   public void convertToXml(String indir, String outdir, Node textnode) throws Exception
   {
      Element text = (Element) textnode;
      String name = text.getAttribute("name");
      ArrayList<SectionInfo> sections = new ArrayList<SectionInfo>();
      NodeList nodes = text.getElementsByTagName("section");
      for (int i = 0; i < nodes.getLength(); i++)
      {
         Element section = (Element) nodes.item(i);
         sections.add(new SectionInfo(section.getAttribute("display"), section.getAttribute("value"), section.hasAttribute("cum")));
      }
      int numSections = sections.size();
      StringBuilder pattern = new StringBuilder();
      for (int i = 0; i < numSections; i++)
         pattern.append(String.format("%s\\[([^\\]]+)%s", sections.get(i).value, i < numSections - 1 ? ".*" : ".*?: (.*)"));
      Regex re = new Regex("", pattern.toString());

      BufferedReader br = IOAssistance.openReader(String.format("%s/%s", indir, name));
      // t.txt becomes outdir/t.xml; a name without .txt keeps its whole name.
      String base = name.endsWith(".txt") ? name.substring(0, name.length() - 4) : name;
      BufferedWriter bw = IOAssistance.openWriter(String.format("%s/%s.xml", outdir, base));
      bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
      bw.write(String.format("<text name=\"%s\">\n", XML.escape(name)));

      String[] values = new String[numSections];
      int open = 0;   // section elements open now
      boolean inVerse = false;
      String line;
      // The first line is taken as a heading even if it would match; an empty file leaves the loop
      // with nothing but the text element written.
      br.readLine(); // skip the heading
      while ((line = br.readLine()) != null)
      {
         re.reset(line);
         if (re.find())
         {
            if (inVerse)
               bw.write("</verse>\n");
            // the first level whose value changed closes every level from it inward
            int changed = 0;
            // Only the section levels are compared, not the last level, since the verse is never a
            // section. After B[1] V[1], the line B[1] V[2] gives changed 1 and closes nothing,
            // while B[2] V[1] gives changed 0. On the first line values are null, so changed stays
            // 0.
            while (changed < numSections - 1 && re.getGroup(changed + 1).equals(values[changed]))
               changed++;
            // Each section is closed at indent(open), the same depth it was opened at, so the tags
            // line up.
            for (; open > changed; open--)
               bw.write(String.format("%s</section>\n", indent(open)));
            for (int i = 0; i < numSections; i++)
               values[i] = re.getGroup(i + 1);
            // Reopens levels changed to numSections-2, each holding its new value; open ends at
            // numSections-1.
            for (; open < numSections - 1; open++)
               bw.write(String.format("%s<section display=\"%s\" value=\"%s\">\n", indent(open + 1), XML.escape(sections.get(open).display), XML.escape(values[open])));
            // The verse number joins every level with dots, e.g. 1.2. The element is left open so
            // that continuation lines can append to it; the next match or the end of the file
            // closes it.
            bw.write(String.format("%s<verse display=\"%s\" n=\"%s\">%s", indent(open + 1), XML.escape(sections.get(numSections - 1).display),
                  XML.escape(String.join(".", values)), XML.escape(WebServices.transformString(re.getGroup(numSections + 1), tmSLP1toRoman))));
            inVerse = true;
         }
         else if (inVerse && line.indexOf(": ") != -1)
         {
            // extended text continues the verse
            bw.write(String.format("\n%s", XML.escape(WebServices.transformString(line.substring(line.indexOf(": ") + 2), tmSLP1toRoman))));
         }
      }
      br.close();
      if (inVerse)
         bw.write("</verse>\n");
      for (; open > 0; open--)
         bw.write(String.format("%s</section>\n", indent(open)));
      bw.write("</text>\n");
      bw.close();
   }

   /**
    * Two spaces per nesting level.
    */
   private String indent(int level)
   {
      return "  ".repeat(level);
   }
}
