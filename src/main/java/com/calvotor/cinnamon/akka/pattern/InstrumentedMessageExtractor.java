/*
 * Returns each message unchanged, so metrics use the message object itself.
 */
package com.calvotor.cinnamon.akka.pattern;

public class InstrumentedMessageExtractor implements MessageExtractor {
    @Override
    public Object extract(Object message) {
        return message;
    }
}
