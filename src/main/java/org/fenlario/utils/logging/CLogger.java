/*
 * Wraps a java.util.logging Logger named after the given class's full name and forwards info
 * messages to it.
 */
package org.fenlario.utils.logging;

import java.util.logging.Logger;

/**
 * Class logger, written on java.util.logging.
 */
public class CLogger {
    private final Logger logger;

    public CLogger(Class<?> clazz) {
        this.logger = Logger.getLogger(clazz.getName());
    }

    public void info(String msg) {
        logger.info(msg);
    }
}
