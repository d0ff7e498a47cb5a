package org.torneren;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Frames of key/value pairs; frame 0 is the outermost and the handle of a frame is its index.
 */
public class ParseState
{
   ArrayList<Hashtable<String, String>> frames = new ArrayList<Hashtable<String, String>>();

   public ParseState()
   {
      frames.add(new Hashtable<String, String>());
   }

   public int getCurrentHandle()
   {
      return frames.size() - 1;
   }

   public String get(String key, int handle)
   {
      return frames.get(handle).get(key);
   }

   public void update(String key, String value, int handle)
   {
      frames.get(handle).put(key, value);
   }

   // puts the pair into the current frame
   public void addControlWord(String key, String value)
   {
      update(key, value, getCurrentHandle());
   }
}
