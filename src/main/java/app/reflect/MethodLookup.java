/*
 * Resolves a method named init on a class for given argument types by gathering the init methods
 * declared on the class and on each superclass. An exact parameter-type match is returned first.
 * Failing that, addCandidate ranks assignable methods in a TreeMap keyed by distance, and the
 * single method at the smallest distance wins; a tie raises IllegalStateException and no candidate
 * gives null.
 */
package app.reflect;

import app.lang.ClassSupport;
import app.model.MultiConsumer;
import app.util.Streams;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class MethodLookup {
   // Files the method under its distance from the wanted types; -1 when they are not assignable.
   public static void addCandidate(Class[] wanted, TreeMap candidates, Method method) {
      Class[] parameterTypes = method.getParameterTypes();
      int distance;
      if (!ClassSupport.isAssignableAll(wanted, parameterTypes)) {
         distance = -1;
      } else {
         distance = 0;
         // Each non-null wanted type that differs from its parameter costs 1 if it passes
         // isAssignable only with the flag true, else 2; null and identical types cost nothing.
         // For example, three slots (one equal, one passing only with true, one other) give 0 + 1
         // + 2 = 3.
         for (int index = 0; index < wanted.length; index++) {
            Class wantedType = wanted[index];
            Class parameterType = parameterTypes[index];
            if (wantedType != null && !wantedType.equals(parameterType)) {
               if (ClassSupport.isAssignable(wantedType, parameterType, true) && !ClassSupport.isAssignable(wantedType, parameterType, false)) {
                  distance += 1;
               } else {
                  distance += 2;
               }
            }
         }
      }

      // ValueMapper(4) supplies a fresh list for a new distance, so methods at equal distance
      // share one bucket.
      List atDistance = (List)candidates.computeIfAbsent(distance, new ValueMapper(4));
      atDistance.add(method);
   }

   public static Method findMethod(Class type, Class... parameterTypes) {
      List methods = (List)Arrays.stream(type.getDeclaredMethods()).filter(new MethodPredicate(1)).collect(Collectors.toList());
      HashMap typeTable = ClassSupport.typeTable;
      ArrayList superclasses = new ArrayList();
      // Walks up until the superclass is null, so Object's methods are included for ordinary
      // classes.
      for (Class superclass = type.getSuperclass(); superclass != null; superclass = superclass.getSuperclass()) {
         superclasses.add(superclass);
      }
      Stream inherited = superclasses.stream().map(new ValueMapper(2)).flatMap(new ValueMapper(3)).filter(new MethodPredicate(0));
      inherited.forEach(new MultiConsumer(3, methods));

      for (Method method : (List<Method>)methods) {
         // The first method in list order whose parameter types equal the requested ones exactly
         // is returned without ranking.
         if (Arrays.deepEquals(method.getParameterTypes(), (Object[])parameterTypes)) {
            return method;
         }
      }

      TreeMap candidates = new TreeMap();
      // Non-assignable methods are filtered out first, so the -1 bucket is never created here.
      methods.stream().filter(new MethodPredicate(parameterTypes)).forEach(new CandidateCollector(0, parameterTypes, candidates));
      if (candidates.isEmpty()) {
         return null;
      } else {
         // The TreeMap's first bucket holds the smallest distance.
         List closest = (List)candidates.values().iterator().next();
         if (closest.size() != 1) {
            throw new IllegalStateException(String.format("Found multiple candidates for method %s on class %s : %s", "init" + (String)Arrays.stream(parameterTypes).map(new ValueMapper(0)).collect(Streams.signatureJoining()), type.getName(), closest.stream().map(new ValueMapper(1)).collect(Streams.listJoining())));
         } else {
            return (Method)closest.get(0);
         }
      }
   }

   static {
      // Registers the Method-to-string mapper with Streams when the class loads.
      Streams.register(new ValueMapper(1));
   }
}
