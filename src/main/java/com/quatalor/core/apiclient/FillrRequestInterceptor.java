package com.quatalor.core.apiclient;

import java.util.Locale;

import retrofit.RequestInterceptor;

/**
 * Adds the device's default locale to every request as an accept-language header.
 */
class FillrRequestInterceptor implements RequestInterceptor {

    @Override
    public void intercept(RequestFacade request) {
        // getLanguageTag never returns null, so the header is always added.
        String languageTag = getLanguageTag();
        if (languageTag != null) {
            request.addHeader("accept-language", languageTag);
        }
    }

    private String getLanguageTag() {
        StringBuilder builder = new StringBuilder();
        Locale locale = Locale.getDefault();
        // Joins language and country with a dash, e.g. "en" and "US" give "en-US"; an empty
        // country gives "en".
        builder.append(locale.getLanguage());
        if (locale.getCountry().length() > 0) {
            builder.append("-").append(locale.getCountry());
        }
        return builder.toString();
    }
}
