package org.torneren.webservice;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import org.torneren.FSM;
import org.torneren.Regex;
import org.torneren.ResourceInputStream;

/**
 * The transcoders named by a spec "font:source->target" ("*" for any font). They are taken from
 * fsmh under "source->target", or read once through ris and kept there.
 */
public class TransformMap
{
   public String font;
   public String source;
   public String target;
   public FSM[] fsms;

   public TransformMap(String spec, ResourceInputStream ris, Hashtable<String, FSM[]> fsmh) throws Exception
   {
      Regex re = new Regex(spec, "^([^:]+):(.+)->(.+)$");
      if (!re.matchEntireString())
         throw new Exception(String.format("%s is not of the form font:source->target", spec));
      font = re.getGroup(1);
      source = re.getGroup(2);
      target = re.getGroup(3);

      String key = String.format("%s->%s", source, target);
      fsms = fsmh.get(key);
      if (fsms == null)
      {
         ArrayList<FSM> list = new ArrayList<FSM>();
         for (InputStream is : ris.getInputStreams(source, target))
         {
            if (is != null)
               list.add(new FSM(is));
         }
         fsms = list.toArray(new FSM[0]);
         fsmh.put(key, fsms);
      }
   }
}
