/*
 * Function whose behaviour is picked by kind. It covers string forms of classes and methods, a
 * class's declared methods and their stream for flatMap, fresh ArrayList or HashMap values for
 * computeIfAbsent, string parsing, and FileNode and Option text. Any other kind gives a
 * MessageFormat built from the Messages bundle entry keyed by the input.
 */
package app.reflect;

import app.config.Option;
import app.files.FileNode;
import app.text.Messages;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.Function;

public final class ValueMapper implements Function {
   public final int kind;

   public ValueMapper(int kind) {
      this.kind = kind;
   }

   public final Object apply(Object input) {
      switch (this.kind) {
         case 0:
            return String.valueOf((Class)input);
         case 1:
            return ((Method)input).toString();
         case 2:
            return ((Class)input).getDeclaredMethods();
         case 3:
            return Arrays.stream((Method[])input);
         case 4:
            return new ArrayList();
         case 5:
            return String.valueOf((String)input);
         case 6:
            return Boolean.valueOf((String)input);
         case 7:
            // Expects ISO-8601 text, e.g. PT30S gives 30 seconds; bad text throws
            // DateTimeParseException.
            return Duration.parse((String)input);
         case 8:
            return Integer.valueOf((String)input);
         case 9:
            return new HashMap();
         case 10:
            return ((FileNode)input).getName();
         case 11:
            return ((Option)input).text;
         default:
            return new MessageFormat(Messages.bundle.getString((String)input));
      }
   }
}
