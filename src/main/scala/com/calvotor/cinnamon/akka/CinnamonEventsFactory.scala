package com.calvotor.cinnamon.akka

import com.calvotor.cinnamon.meta.Descriptor

/**
 * Cinnamon Events factory methods implemented in the corresponding metric recorder for each Akka class.
 */
abstract class CinnamonEventsFactory {

  /* Events without meta-data */
  def createInfoEvent(name: String): CinnamonEvent
  def createWarningEvent(name: String): CinnamonEvent
  def createErrorEvent(name: String): CinnamonEvent

  /* Events with descriptors */
  def createInfoEvent(descriptor: Descriptor): CinnamonEvent
  /**
   * These mirror the name-based overloads above. A concrete factory must implement both sets for
   * all three severities.
   */
  def createWarningEvent(descriptor: Descriptor): CinnamonEvent
  def createErrorEvent(descriptor: Descriptor): CinnamonEvent
}
