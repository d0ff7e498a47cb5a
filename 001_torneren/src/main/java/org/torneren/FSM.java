/*
 * A SAX handler that reads a transcoder XML file while it is being constructed. Class elements
 * fill the symbol table, map elements are indexed by their in string, and match elements attach
 * conditions to the last map read. Each match is resolved against the classes read so far. After
 * parsing, transform rewrites a string greedily with the maps. The fields text, className,
 * currentMap and currentMatch carry state between the SAX callbacks.
 */
package org.torneren;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A transcoder read from one file: the classes of its symbol table and its maps. At each position
 * the longest "in" whose matches all hold is replaced by its "out"; a character that no map takes
 * is copied unchanged.
 */
public class FSM extends DefaultHandler
{
   private SymbolTable symtab = new SymbolTable();
   /**
    * Several maps may share one in; they are tried in file order and the first one that holds
    * wins.
    */
   private Hashtable<String, ArrayList<MapInfo>> maps = new Hashtable<String, ArrayList<MapInfo>>();
   /**
    * The longest in read, which bounds the longest substring transform looks up.
    */
   private int maxInLength = 0;

   /**
    * Character data since the last start element; because startElement clears it, a class or match
    * sees only its own text.
    */
   private StringBuilder text = new StringBuilder();
   private String className;
   private MapInfo currentMap;
   private MatchItem currentMatch;

   public FSM(InputStream is) throws Exception
   {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      // Do not resolve external entities
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      SAXParser saxParser = factory.newSAXParser();
      try
      {
         saxParser.parse(is, this);
      }
      finally
      {
         // Closed whether the parse succeeds or throws.
         is.close();
      }
   }

   /**
    * The files that carry a text from source to target; none when the two are the same.
    */
   public static String[] createFileNames(String dir, String source, String target)
   {
      // With nothing to convert, the text passes through unchanged.
      if (source.equals(target))
         return new String[0];
      // For dir ../transcoders, source slp1 and target roman this gives
      // ../transcoders/slp1_roman.xml.
      return new String[] { String.format("%s/%s_%s.xml", dir, source, target) };
   }

   public String transform(String s)
   {
      StringBuilder sb = new StringBuilder();
      int idx = 0;
      while (idx < s.length())
      {
         MapInfo found = null;
         // Tries lengths from the longest down. With maps a and ai on aiX, ai is tried first and a
         // is used only when no ai map holds. The found check ends the loop as soon as a map
         // holds.
         for (int len = Math.min(maxInLength, s.length() - idx); len >= 1 && found == null; len--)
         {
            ArrayList<MapInfo> candidates = maps.get(s.substring(idx, idx + len));
            if (candidates == null)
               continue;
            for (MapInfo mi : candidates)
            {
               if (mi.holds(s, idx))
               {
                  found = mi;
                  break;
               }
            }
         }
         // No map applies here, so one character is copied and the scan moves on by one.
         if (found == null)
         {
            sb.append(s.charAt(idx++));
         }
         else
         {
            sb.append(found.out);
            // Skips the whole in, so matched characters are never read twice.
            idx += found.in.length();
         }
      }
      return sb.toString();
   }

   @Override
   public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
   {
      text.setLength(0);
      if (qName.equals("class"))
      {
         className = atts.getValue("name");
      }
      else if (qName.equals("map"))
      {
         // A map without out gets "", which deletes its in.
         currentMap = new MapInfo(atts.getValue("in"), atts.getValue("out"));
         ArrayList<MapInfo> list = maps.get(currentMap.in);
         if (list == null)
         {
            list = new ArrayList<MapInfo>();
            maps.put(currentMap.in, list);
         }
         list.add(currentMap);
         // Kept up to date here so that transform never needs to look up a substring longer than
         // any key.
         maxInLength = Math.max(maxInLength, currentMap.in.length());
      }
      else if (qName.equals("match"))
      {
         currentMatch = new MatchItem(atts);
      }
   }

   @Override
   public void endElement(String uri, String localName, String qName) throws SAXException
   {
      try
      {
         if (qName.equals("class"))
         {
            symtab.addClass(className, text.toString());
         }
         else if (qName.equals("match"))
         {
            // The trimmed text of the match element names the class it tests.
            currentMatch._classCollection = text.toString().trim();
            currentMatch.resolveclassCollection(symtab);
            currentMap.matches.add(currentMatch);
         }
      }
      catch (Exception ex)
      {
         // SAX callbacks may throw only SAXException, so the cause is wrapped and only its message
         // survives.
         throw new SAXException(ex.getMessage());
      }
   }

   @Override
   public void characters(char[] ch, int start, int length) throws SAXException
   {
      text.append(ch, start, length);
   }

   /**
    * One map: its in, its out, and the matches that must all hold.
    */
   class MapInfo
   {
      String in;
      String out;
      ArrayList<MatchItem> matches = new ArrayList<MatchItem>();

      MapInfo(String in, String out)
      {
         this.in = in;
         this.out = out == null ? "" : out;
      }

      /**
       * A left-to-right match is tested just after the in, otherwise just before idx. At the end
       * (or start) of the string a match with eolOverride is skipped, counting as held. For every
       * other match, the class being found must agree with exists, or the map is rejected.
       */
      boolean holds(String s, int idx)
      {
         for (MatchItem m : matches)
         {
            int edge = m.leftToRight ? idx + in.length() : idx;
            boolean atEnd = m.leftToRight ? edge >= s.length() : edge <= 0;
            if (atEnd && m.eolOverride)
               continue;
            boolean there = (m.leftToRight ? m.matchRight(s, edge) : m.matchLeft(s, edge)) != null;
            if (there != m.exists)
               return false;
         }
         return true;
      }
   }
}
