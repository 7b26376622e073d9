/*
 * Consumer whose behaviour is fixed by kind. Kind 0 passes each Method, with the wanted parameter
 * types and candidate TreeMap held in first and second, to MethodLookup.addCandidate. Any other
 * kind puts each String item into the Registry's entries mapped to the one StoredValue, replacing
 * an earlier value for that key.
 */
package app.reflect;

import app.model.Registry;
import app.value.StoredValue;

import java.lang.reflect.Method;
import java.util.TreeMap;
import java.util.function.Consumer;

public final class CandidateCollector implements Consumer {
   public final int kind;
   public final Object first;
   public final Object second;

   public CandidateCollector(int kind, Object first, Object second) {
      this.kind = kind;
      this.first = first;
      this.second = second;
   }

   public final void accept(Object item) {
      int kind = this.kind;
      if (kind != 0) {
         Registry registry = (Registry)this.first;
         StoredValue value = (StoredValue)this.second;
         String key = (String)item;
         registry.entries.put(key, value);
      } else {
         MethodLookup.addCandidate((Class[])this.first, (TreeMap)this.second, (Method)item);
      }
   }
}
