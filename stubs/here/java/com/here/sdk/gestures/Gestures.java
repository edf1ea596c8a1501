// Stand-in for the HERE SDK's Gestures: keeps the tap and pan listeners so a test can fire them.
package com.here.sdk.gestures;

import java.util.EnumSet;
import java.util.Set;

public final class Gestures {
    private TapListener tapListener;
    private PanListener panListener;
    private final Set<GestureType> disabled = EnumSet.noneOf(GestureType.class);

    public TapListener getTapListener() { return tapListener; }
    public void setTapListener(TapListener tapListener) { this.tapListener = tapListener; }
    public PanListener getPanListener() { return panListener; }
    public void setPanListener(PanListener panListener) { this.panListener = panListener; }

    public void disableDefaultAction(GestureType gesture) { disabled.add(gesture); }
    public void enableDefaultActions(GestureType gesture) { disabled.remove(gesture); }
}
