/*
 * Reports a failure in three steps. It logs the exception with its message, and shows the message
 * as the loader's progress text when the loader exists. It then throws an Error wrapping the
 * cause, so a call never returns normally.
 */
package com.github.garlatra.launcher.exception;

import com.github.garlatra.launcher.loader.Loader;
import com.github.garlatra.launcher.logger.Logger;

public final class Exception {

    public static final void exception(final java.lang.Exception exception, final String message) {
        Logger.error(exception, "%s", message);

        // Null while the loader itself is still being built.
        if(Loader.INSTANCE != null) {
            Loader.INSTANCE.setProgressText("%s", message);
        }

        throw new Error(message, exception);
    }

}
