/*
 * Gradle instantiates it through extensions.create with the project's ObjectFactory, which makes
 * the two lazy string properties; the setters store plain strings into them, while the getters
 * return the properties themselves, which stay unset until a value is set.
 */
package io.embrace.android.gradle.swazzler;

import org.gradle.api.model.ObjectFactory;
import org.gradle.api.provider.Property;

/**
 * The swazzler { } block of an app's build script: the Embrace app ID and API token.
 */
public class SwazzlerExtension {
    private final Property<String> appId;
    private final Property<String> apiToken;

    public SwazzlerExtension(ObjectFactory objectFactory) {
        this.appId = objectFactory.property(String.class);
        this.apiToken = objectFactory.property(String.class);
    }

    public Property<String> getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId.set(appId);
    }

    public Property<String> getApiToken() {
        return apiToken;
    }

    public void setApiToken(String apiToken) {
        this.apiToken.set(apiToken);
    }
}
