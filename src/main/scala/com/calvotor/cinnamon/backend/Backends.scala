package com.calvotor.cinnamon.backend

import com.calvotor.cinnamon.meta.Identity
import com.calvotor.cinnamon.metric.MetricFactory

/**
 * Where the metrics of an identity are created.
 */
trait Backends {
  def metricsFor(identity: Identity): MetricFactory
}
