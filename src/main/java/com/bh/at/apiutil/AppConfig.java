/*
 * Holds a static helper that logs an exception with its own message.
 */
package com.bh.at.apiutil;

import org.slf4j.Logger;

public final class AppConfig {
    private AppConfig() {
    }

    static void logError(Logger log, Exception ex) {
        log.error(ex.getMessage(), ex);
    }
}
