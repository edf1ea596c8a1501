// Stand-in for the HERE SDK's SpeedLimitOffset: how far over the limit a warning starts.
package com.here.sdk.navigation;

public final class SpeedLimitOffset {
    private double lowSpeedOffsetInMetersPerSecond;
    private double highSpeedOffsetInMetersPerSecond;
    private double highSpeedBoundaryInMetersPerSecond;

    public double getLowSpeedOffsetInMetersPerSecond() { return lowSpeedOffsetInMetersPerSecond; }
    public void setLowSpeedOffsetInMetersPerSecond(double value) { lowSpeedOffsetInMetersPerSecond = value; }
    public double getHighSpeedOffsetInMetersPerSecond() { return highSpeedOffsetInMetersPerSecond; }
    public void setHighSpeedOffsetInMetersPerSecond(double value) { highSpeedOffsetInMetersPerSecond = value; }
    public double getHighSpeedBoundaryInMetersPerSecond() { return highSpeedBoundaryInMetersPerSecond; }
    public void setHighSpeedBoundaryInMetersPerSecond(double value) { highSpeedBoundaryInMetersPerSecond = value; }
}
