/*
 * Management interface for a read-write threshold given in milliseconds.
 */
package cinnamon.mbean;

public interface ThresholdSettingsMBean {
    long getThresholdTimeMillis();
    void setThresholdTimeMillis(long thresholdTimeMillis);
}
