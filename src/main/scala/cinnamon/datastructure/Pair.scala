/*
 * Two values held together, such as a constructor's parameter type and its argument.
 */
package cinnamon.datastructure

final case class Pair[A, B](first: A, second: B)
