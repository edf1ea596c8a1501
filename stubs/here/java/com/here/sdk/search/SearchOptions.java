// Stand-in for the HERE SDK's SearchOptions: result language and the most results to return.
package com.here.sdk.search;

import com.here.sdk.core.LanguageCode;

public final class SearchOptions {
    private LanguageCode languageCode;
    private Integer maxItems;

    public LanguageCode getLanguageCode() { return languageCode; }
    public void setLanguageCode(LanguageCode languageCode) { this.languageCode = languageCode; }
    public Integer getMaxItems() { return maxItems; }
    public void setMaxItems(Integer maxItems) { this.maxItems = maxItems; }
}
