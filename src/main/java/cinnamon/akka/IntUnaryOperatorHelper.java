/*
 * Builds operators that subtract a fixed delta from an int.
 */
package cinnamon.akka;

import java.util.function.IntUnaryOperator;

public class IntUnaryOperatorHelper {

  public static IntUnaryOperator decrementBy(int delta) {
     // Overflow wraps, as with plain int subtraction.
     return (v) -> v - delta;
  }
}
