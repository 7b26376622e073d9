/*
 * Predicate over Method objects. The int constructor's kinds 0 and 1 both accept methods named
 * init, and the array constructor sets kind 2 to accept methods whose parameter types pass
 * ClassSupport.isAssignableAll against the stored types.
 */
package app.reflect;

import app.lang.ClassSupport;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.function.Predicate;

public final class MethodPredicate implements Predicate {
   public final int kind;
   public final Serializable operand;

   public MethodPredicate(int kind) {
      this.kind = kind;
      this.operand = "init";
   }

   public MethodPredicate(Class[] parameterTypes) {
      this.kind = 2;
      this.operand = parameterTypes;
   }

   public final boolean test(Object candidate) {
      int kind = this.kind;
      // Any kind other than 0 or 1 takes the assignability test.
      if (kind != 0) {
         if (kind != 1) {
            return ClassSupport.isAssignableAll((Class[])this.operand, ((Method)candidate).getParameterTypes());
         } else {
            String name = (String)this.operand;
            return ((Method)candidate).getName().equals(name);
         }
      } else {
         String name = (String)this.operand;
         return ((Method)candidate).getName().equals(name);
      }
   }
}
