package com.calvotor.cinnamon.akka.pattern;

import cinnamon.config.Configuration;
import cinnamon.datastructure.Pair;

import com.calvotor.cinnamon.logging.Logger;
import com.typesafe.config.Config;

import java.util.Arrays;

/**
 * Provides functions for extracting a specific metric category from arguments in collecting ask-pattern metrics.
 *
 */
public interface MessageExtractor {
    /**
     * Extract an object for metrics given the provided argument.
     *
     * @param message to extract
     * @return extracted object
     */
    Object extract(Object message);

    /**
     * Default extractor returning the message unchanged, so metrics are grouped by the original
     * message.
     */
    final class Noop implements MessageExtractor {
        @Override
        public Object extract(Object message) {
            return message;
        }
    }

    /**
     * Load a configured MessageExtractor class using the configuration key "cinnamon.akka.ask-pattern.message-extractor.extractor-class".
     *
     * If the configured MessageExtractor can't be loaded, MessageExtractor.Noop is returned.
     *
     * @param providedConfig app config with cinnamon sub-config
     * @param classLoader classloader to load defined message extractor class
     * @param log logger for load failures
     * @return the configured extractor, or Noop as default
     */
    static MessageExtractor messageExtractor(Config providedConfig, ClassLoader classLoader, Logger log) {
        // Reads the extractor class from
        // cinnamon.akka.ask-pattern.message-extractor.extractor-class through the given class
        // loader.
        return (MessageExtractor) Configuration.createInstanceFromKey(
                "MessageExtractor",
                providedConfig,
                "cinnamon.akka.ask-pattern",
                "message-extractor",
                "extractor-class",
                classLoader,
                log,
                key -> Arrays.asList(new Pair[0])).orElseGet(() -> {
            // A missing or unloadable extractor logs a warning and degrades to Noop instead of
            // failing startup.
            log.warn("Cannot load the specified message extractor for Akka Ask-Pattern. Using default `noop` extractor instead.");
            return new MessageExtractor.Noop();
        });
    }
}
