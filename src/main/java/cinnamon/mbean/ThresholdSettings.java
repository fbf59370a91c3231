/*
 * Holds a time threshold in nanoseconds and exposes it in milliseconds through its MBean
 * interface.
 */
package cinnamon.mbean;

import java.util.concurrent.TimeUnit;

public class ThresholdSettings implements ThresholdSettingsMBean {
    private long thresholdLimitNanos = 0L;

    public ThresholdSettings(long thresholdLimitMillis) {
        // toNanos saturates at Long.MAX_VALUE for huge inputs rather than overflowing.
        thresholdLimitNanos = TimeUnit.MILLISECONDS.toNanos(thresholdLimitMillis);
    }

    /**
     * Not in the MBean interface, so only Java callers can use it, not management clients.
     */
    public long getThresholdTimeNanos() {
        return thresholdLimitNanos;
    }

    @Override
    public long getThresholdTimeMillis() {
        return TimeUnit.NANOSECONDS.toMillis(thresholdLimitNanos);
    }

    @Override
    public void setThresholdTimeMillis(long thresholdTimeMillis) {
        this.thresholdLimitNanos = TimeUnit.MILLISECONDS.toNanos(thresholdTimeMillis);
    }
}
