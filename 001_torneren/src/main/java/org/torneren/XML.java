package org.torneren;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A parsed XML file, standing for its root element.
 */
public class XML
{
   private Document document;
   private Element root;

   public XML(String fileName) throws Exception
   {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Do not resolve external entities
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      document = builder.parse(new File(fileName));
      root = document.getDocumentElement();
   }

   /**
    * Evaluates the path against the document, so "texts/text" gives the text elements of the
    * root texts.
    */
   public NodeList getNodeList(String xpath) throws Exception
   {
      return (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, document, XPathConstants.NODESET);
   }

   public String getTextContent()
   {
      return root.getTextContent();
   }

   public String getOptionalAttribute(String name, String defaultValue)
   {
      return root.hasAttribute(name) ? root.getAttribute(name) : defaultValue;
   }

   /**
    * The text with XML's special characters escaped, for element text and attribute values.
    */
   public static String escape(Object s)
   {
      return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
   }
}
