// Stand-in for the HERE SDK's TextQuery: free text searched within an area.
package com.here.sdk.search;

import com.here.sdk.core.GeoCircle;

public final class TextQuery {
    private final String query;
    private final Area area;

    public static final class Area {
        private final GeoCircle inCircle;

        /**
         * Only a circle here, while the HERE SDK's Area also takes a center point.
         */
        public Area(GeoCircle inCircle) {
            this.inCircle = inCircle;
        }

        public GeoCircle getInCircle() { return inCircle; }
    }

    public TextQuery(String query, Area area) {
        this.query = query;
        this.area = area;
    }

    public String getQuery() { return query; }
    public Area getArea() { return area; }
}
