// Stand-in for the HERE SDK's SearchError: why a search gave no list.
package com.here.sdk.search;

public enum SearchError {
    NO_RESULTS_FOUND,
    INVALID_ARGUMENT
}
