// Stand-in for the HERE SDK's LanguageCode: only the language the app asks for.
package com.here.sdk.core;

public enum LanguageCode {
    ES_MX
}
