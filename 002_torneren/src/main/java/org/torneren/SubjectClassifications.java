/*
 * Builds a map from each category's xml:id to the text of its catDesc element, reading the XML
 * file with SAX. Text tagged with xml:lang "sa-Latn-x-SLP1", on catDesc or on a nested foreign
 * element, is converted through WebServices.transformString using the transcoder directory from
 * Config. Each foreign element is converted with its own language, while the surrounding catDesc
 * text uses the catDesc language. The transcoded counter marks how much of catDescBuffer is
 * already converted, and getClassifications runs the parse and returns the map.
 */
package org.torneren;

import java.io.File;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.torneren.webservice.WebServices;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class SubjectClassifications
        extends DefaultHandler {
   Config config;
   static int elementNumber=0;
   /**
    * Holds the xml:id of the latest category start tag; text is collected only while this is
    * non-null.
    */
   String currentID=null;
   boolean inCatDesc=false;
   boolean inForeign=false;
   String catlang=null;
   String foreignlang=null;
   StringBuilder catDescBuffer=new StringBuilder();
   /** catDescBuffer up to here is already transcoded. */
   int transcoded=0;
   StringBuilder foreignBuffer=new StringBuilder();
   Locator locator;
   File filename;
   /**
    * Result map, filled at each catDesc end. A later catDesc under the same id replaces the
    * earlier entry.
    */
   Hashtable<String,String> h=new Hashtable<>();
   public SubjectClassifications(File fileName,Config config)
           throws Exception {
      this.filename=fileName;
      this.config=config;
   }
   /**
    * A failure during parsing is printed, and the entries gathered up to that point are still
    * returned.
    */
   public Hashtable<String,String> getClassifications() {
      SAXParserFactory factory=SAXParserFactory.newInstance();
      try {
         // Do not resolve external entities
         factory.setFeature("http://xml.org/sax/features/external-general-entities",false);
         factory.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
         SAXParser saxParser=factory.newSAXParser();
         saxParser.parse(filename,this);
      } catch(Throwable t) {
         t.printStackTrace();
      }
      return h;
   }
   @Override
   public void warning(SAXParseException exception)
           throws SAXException {
      throw new UnsupportedOperationException("Not supported yet.");
   }
   @Override
   public void error(SAXParseException exception)
           throws SAXException {
      throw new UnsupportedOperationException("Not supported yet.");
   }
   @Override
   public void fatalError(SAXParseException exception)
           throws SAXException {
      throw new UnsupportedOperationException("Not supported yet.");
   }
   @Override
   public void setDocumentLocator(Locator locator) {
      this.locator=locator;
   }
   @Override
   public void startDocument()
           throws SAXException {
   }
   @Override
   public void endDocument()
           throws SAXException {
   }
   @Override
   public void startPrefixMapping(String prefix,String uri)
           throws SAXException {
      throw new UnsupportedOperationException("Not supported yet.");
   }
   @Override
   public void endPrefixMapping(String prefix)
           throws SAXException {
      throw new UnsupportedOperationException("Not supported yet.");
   }
   @Override
   public void startElement(String uri,String localName,
                            String qName,Attributes atts)
           throws SAXException {
      ++elementNumber;
      if(qName.equals("category")) {
         currentID=atts.getValue("xml:id");
      } else if(qName.equals("catDesc")) {
         catlang=atts.getValue("xml:lang");
         if(catlang != null) {
            this.inCatDesc=true;
         }
         this.inCatDesc=true;
      } else if(inCatDesc && qName.equals("foreign")) {
         this.foreignlang=atts.getValue("xml:lang");
         this.inForeign=true;
      }
   }
   @Override
   public void endElement(String uri,String localName,String qName)
           throws SAXException {
      if(qName.equals("catDesc")) {
         if(currentID != null) {
            // The part already converted during foreign handling is kept, and only the tail after
            // transcoded is converted with catlang. For example, an SLP1 catDesc holding "x
            // <foreign xml:lang="en">y</foreign> z" ends as T("x ") + "y" + T(" z"), where T is
            // the SLP1-to-roman conversion.
            String transcodedText=catDescBuffer.substring(0,transcoded)
                   +transcodeText(catDescBuffer.substring(transcoded),
                           catlang);
            h.put(currentID,transcodedText);
         }
         // These resets give the next catDesc an empty buffer and no language.
         inCatDesc=false;
         catlang=null;
         catDescBuffer.setLength(0);
         transcoded=0;
      } else if(qName.equals("foreign")) {
         if(currentID != null && inCatDesc) {
            String transcodedText=
                   transcodeText(foreignBuffer.toString(),
                           foreignlang);
            // The pending catDesc text is converted in place before the foreign text is appended,
            // so text in two languages is never transcoded together.
            catDescBuffer.replace(transcoded,catDescBuffer.length(),
                   transcodeText(catDescBuffer.substring(transcoded),catlang));
            catDescBuffer.append(transcodedText);
            // Everything up to here is final; later catDesc text is converted from this point on.
            transcoded=catDescBuffer.length();
         }
         inForeign=false;
         foreignlang=null;
         foreignBuffer.setLength(0);
      }
   }
   /**
    * Only the language tag "sa-Latn-x-SLP1" triggers conversion, and any other or null language
    * returns s unchanged. After conversion each bracketed single character loses its brackets, so
    * "[a]" becomes "a". Failures are rethrown as SAXException, which ends the parse.
    */
   String transcodeText(String s,String lang)
           throws SAXException {
      try {
         if(lang != null && lang.equals("sa-Latn-x-SLP1")) {
            s=WebServices.transformString(s,
                    "slp1","roman",config.transcoderDirectory);
            String pattern="\\[(.)\\]";
            s=s.replaceAll(pattern,"$1");
         }
         return s;
      } catch(Exception ex) {
         throw new SAXException(ex.getMessage());
      }
   }
   @Override
   public void characters(char[] ch,int start,int length)
           throws SAXException {
      // Text outside catDesc, or before any category id is known, is dropped.
      if(!inCatDesc) {
         return;
      }
      if(currentID == null) {
         return;
      }
      String content=new String(ch,start,length);
      if(inForeign) {
         foreignBuffer.append(content);
      } else if(inCatDesc) {
         catDescBuffer.append(content);
      }
   }
}
