/*
 * Describes one manuscript by id, directory name and a list of prefixes. It renders itself as a
 * JSON object holding "name" plus prefix data whose shape depends on how many prefixes there are.
 */
package org.torneren;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManuscriptInfo
        implements Serializable {
   public String id;
   public String directoryName;
   public ArrayList<String> prefixes=
          new ArrayList<>();
   public ManuscriptInfo(String id,String directoryName) {
      this.id=id;
      this.directoryName=directoryName;
   }
   @Override
   public String toString() {
      JSONObject json=new JSONObject();
      try {
         json.put("name",directoryName);
         // One prefix gives a "prefix" string and several give a "prefixes" array, while none adds
         // neither key; the id is never written. On failure the message is printed and the JSON
         // built so far is returned.
         if(prefixes.size() == 1) {
            json.put("prefix",prefixes.get(0));
         } else if(prefixes.size() > 1) {
            // This local array shadows the field, which is why the loop reads this.prefixes.
            JSONArray prefixes=new JSONArray();
            json.put("prefixes",prefixes);
            for(String prefix : this.prefixes) {
               prefixes.put(prefix);
            }
         }
      } catch(Exception ex) {
         System.out.format("In ManuscriptInfo.toString: %s",ex.getMessage());
      }
      return json.toString();
   }
}
