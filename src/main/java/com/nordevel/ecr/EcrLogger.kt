package com.nordevel.ecr

/**
 * Lightweight diagnostic logger for the NordeVel Android SDK.
 *
 * Implement this interface to receive diagnostic messages from the SDK.
 */
fun interface EcrLogger {
    /** Logs a [message] at debug level. */
    fun debug(message: String)

    /**
     * Pass None where a logger is required but output is unwanted; debug messages are discarded.
     */
    companion object {
        /** A no-op logger. */
        val None: EcrLogger = EcrLogger { /* intentionally empty */ }
    }
}
