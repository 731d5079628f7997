/*
 * Carries the two settings a REST client is built from, both fixed once created; callers chain the
 * Builder setters in any order and then call build, which is the only way to get an instance and
 * which refuses a relative server URI.
 */
package com.almevo.almevo_android.almevo_rest_api_client;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * What a REST client needs to reach its server: the Authorization header value and the base URI,
 * which must be absolute.
 */
public class RestApiClientConfig {
    private final String basicToken;
    private final URI serverUri;

    private RestApiClientConfig(final String basicToken, final URI serverUri) {
        this.basicToken = basicToken;
        this.serverUri = serverUri;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getBasicToken() {
        return basicToken;
    }

    public URI getServerUri() {
        return serverUri;
    }

    public static class Builder {
        private String basicToken;
        private URI serverUri;

        public Builder basicToken(final String basicToken) {
            this.basicToken = basicToken;
            return this;
        }

        public Builder serverUri(final URI serverUri) {
            this.serverUri = serverUri;
            return this;
        }

        public RestApiClientConfig build() throws URISyntaxException {
            if (!serverUri.isAbsolute()) {
                throw new URISyntaxException(serverUri.toString(), "the server URI must be absolute");
            }
            return new RestApiClientConfig(basicToken, serverUri);
        }
    }
}
