package io.embrace.android.gradle.swazzler.service.sentry;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;

import org.apache.commons.lang3.Validate;

/**
 * Reports the plug-in's failures to Sentry, at the DSN that the config store holds.
 */
public final class Sentry {
    private static final Logger logger = Logger.newLogger(Sentry.class);
    private static final long FLUSH_TIMEOUT_MILLIS = 5000;
    private final Context context;

    private Sentry(Context context) {
        this.context = context;
    }

    public static Sentry newInstance(Context context) {
        Validate.notNull(context, "Context is null.");
        return new Sentry(context);
    }

    /**
     * Sends the exception and waits until it is sent, so that a build that fails next still reports it.
     */
    public void sendException(Exception exception) {
        try {
            final String dsn = (String) context.getConfigStore().get("embrace", "services", "sentry", "dsn");
            io.sentry.Sentry.init(options -> options.setDsn(dsn));
            io.sentry.Sentry.captureException(exception);
            io.sentry.Sentry.flush(FLUSH_TIMEOUT_MILLIS);
        } catch (ConfigStoreException e) {
            logger.warn("No Sentry DSN configured; the exception was not reported.", e);
        } finally {
            io.sentry.Sentry.close();
        }
    }
}
