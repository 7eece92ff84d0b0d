package com.nordevel.ecr

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Configuration for talking to an ECR.
 *
 * @property ecrId Identifier of this ECR.
 * @property currencyCode ISO 4217 numeric currency code (e.g. `512` for OMR).
 * @property minorUnitDigits Number of minor currency units (decimal places), between 0 and 4.
 * @property port TCP port of the ECR, between 1 and 65535.
 * @property connectTimeout Time allowed to establish the TCP connection to the ECR.
 * @property responseTimeout Time to wait for the terminal response after the request is sent.
 * @property probeTimeout Time allowed for a probe of the ECR.
 */
data class EcrConfig(
    val ecrId: String = "ECR01",
    val currencyCode: String = "512",
    val minorUnitDigits: Int = 3,
    val port: Int = DEFAULT_PORT,
    val connectTimeout: Duration = 10.seconds,
    val responseTimeout: Duration = 120.seconds,
    val probeTimeout: Duration = 3.seconds,
) {
    /**
     * Validation runs on every construction, including copy(), so an EcrConfig with an
     * out-of-range digit count or port can never exist; violations throw IllegalArgumentException.
     * With 3 digits, 1.250 is sent as 1250 minor units.
     */
    init {
        require(minorUnitDigits in 0..4) { "minorUnitDigits must be between 0 and 4" }
        // Zero is excluded, so a real port is always required.
        require(port in 1..65_535) { "port must be between 1 and 65535" }
    }

    companion object {
        /** Default ECR socket port (9100). */
        const val DEFAULT_PORT = 9100
    }
}
