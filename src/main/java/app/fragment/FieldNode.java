/*
 * Holds a field's name, its start and end offsets and links to its parent and child nodes in a
 * chain of parse contexts. Each name set on it is checked against the owning FragmentStore, and a
 * name repeated within that owner raises a ParseFailure.
 */
package app.fragment;

import androidx.fragment.app.M_2;

import app.json.ParseFailure;
import app.json.StreamContext;
import app.json.TokenSource;

public final class FieldNode extends StreamContext {
   public final FragmentStore owner;
   public String name;
   public int start;
   public int end;
   public FieldNode child;
   public final FieldNode parent;

   /**
    * Rethrows any Throwable, checked or not, without declaring it; the cast to T is unchecked, so
    * the original object is thrown unchanged.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   public FieldNode(FieldNode parent, int depth, FragmentStore owner, int type, int start, int end) {
      this.parent = parent;
      this.owner = owner;
      this.type = type;
      this.start = start;
      this.end = end;
      this.index = -1;
      this.depth = depth;
   }

   @Override
   public final String currentName() {
      return this.name;
   }

   public final void setName(String name) {
      try {
         this.name = name;
         FragmentStore owner = this.owner;
         if (owner != null && owner.registerName(name)) {
            Object source = owner.added;
            // The failure carries the owner's added object only when it is a TokenSource,
            // otherwise null.
            throw new ParseFailure(source instanceof TokenSource ? (TokenSource)source : null, M_2.e("Duplicate field '", name, "'"));
         }
      } catch (Throwable failure) {
         throw sneakyThrow(failure);
      }
   }
}
