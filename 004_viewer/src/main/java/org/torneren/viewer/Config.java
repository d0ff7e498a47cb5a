/*
 * Reads an XML settings file with SAX while the object is being constructed, and keeps one result:
 * a table that maps each map element's name attribute to its target attribute. Only elements at
 * the path config.maps.map are used. While parsing, startElement and endElement push and pop
 * element names on a stack. buildPath joins that stack into a dotted path, which both selects map
 * elements and keys the per-path text buffers. Only filemap is serializable; the locator, stack
 * and buffers are transient and are not restored on deserialization, so parsing can only happen in
 * the constructor.
 */
package org.torneren.viewer;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.torneren.SAXParserHandler;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;

public class Config extends DefaultHandler2 implements SAXParserHandler, Serializable
{
   /**
    * Set by the parser before the first event; displayError reads it to report the line number of
    * the current event.
    */
   transient Locator locator;
   transient ArrayList<String> pathStack  = new ArrayList<String>();
   transient Hashtable<String,StringBuilder> buffers = new Hashtable<String,StringBuilder>();
   /**
    * Hashtable rejects null keys and values, so a map element missing name or target makes put
    * throw NullPointerException and aborts the parse. A repeated name keeps the last target.
    */
   Hashtable<String,String> filemap  = new Hashtable<String,String>();

   public Config(String fileName) throws Exception
   {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      SAXParser        saxParser = factory.newSAXParser();
      try
      {
         saxParser.parse(new File(fileName),this);
      }
      catch (Exception ex)
      {
         throw ex;
      }
   }

   private void push(String qName)
   {
      pathStack.add(qName);
   }

   /**
    * Returns null instead of throwing when the stack is empty.
    */
   private String pop()
   {
      int last = pathStack.size() - 1;
      String top = null;
      if (last >= 0)
      {
         top = pathStack.get(last);
         pathStack.remove(last);
      }
      return top;
   }

   private String peek()
   {
      int last = pathStack.size() - 1;
      String top = null;
      if (last >= 0)
      {
         top = pathStack.get(last);
      }
      return top;
   }

   /**
    * Joins the open element names with dots, root first; the stack [config, maps, map] gives
    * "config.maps.map".
    */
   private String buildPath()
   {
      StringBuilder sb = new StringBuilder();
      String delim = "";
      for (String name : pathStack)
      {
         sb.append(String.format("%s%s", delim, name));
         delim = ".";
      }
      return sb.toString();
  }

   private void displayError(String msg)
   {
      System.out.format("Line %d: %s\n",locator.getLineNumber(),msg);
   }

   public void warning(SAXParseException exception) throws SAXException
   {
      displayError(exception.getMessage());
   }

   public void error(SAXParseException exception) throws SAXException
   {
      displayError(exception.getMessage());
   }

   public void fatalError(SAXParseException exception) throws SAXException
   {
      displayError(exception.getMessage());
   }

   public void setDocumentLocator(Locator locator)
   {
      this.locator = locator;
   }

   public void startDocument() throws SAXException
   {
   }

   public void endDocument() throws SAXException
   {
   }

   public void startPrefixMapping(String prefix, String uri) throws SAXException
   {
   }

   public void endPrefixMapping(String prefix) throws SAXException
   {
   }

   public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
   {
      push(qName);
      // Matches only map elements at exactly this depth under a root named config; map elements
      // anywhere else are ignored.
      if (buildPath().equals("config.maps.map"))
      {
          String name = atts.getValue("name");
          String target = atts.getValue("target");
          filemap.put(name, target);
      }
   }

   public void endElement(String uri, String localName, String qName) throws SAXException
   {
      String        path   = buildPath();
      StringBuilder buffer = buffers.get(path);
      String        value  = "";
      if (buffer != null)
      {
         value = buffer.toString().trim();
         // Clearing the buffer lets a later element with the same path start from empty text.
         buffer.setLength(0);
      }
      // Popping only after the buffer is read keeps the path equal to the one that characters used
      // for this element.
      pop();
   }

   public void characters(char[] ch, int start, int length) throws SAXException
   {
      // The text of one element can arrive over several calls, so the chunks are appended to a
      // buffer kept per dotted path.
      String path = buildPath();
      StringBuilder sb = buffers.get(path);
      if (sb == null)
      {
         sb = new StringBuilder();
         buffers.put(path, sb);
      }
      sb.append(new String(ch, start, length));
   }

   public void comment(char[] ch, int start, int length) throws SAXException
   {
   }
}
