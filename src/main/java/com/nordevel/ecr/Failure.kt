package com.nordevel.ecr

/**
 * Why a send didn't complete.
 */
sealed interface Failure {
    /** One-line operator-facing description. */
    val message: String

    /** Could not reach the engine. */
    data class Unreachable(override val message: String) : Failure

    /** Connected, but no response in time. */
    data class Timeout(override val message: String) : Failure

    /** A message arrived but was not decodable into a response. */
    data class Malformed(override val message: String) : Failure

    /** Connection dropped mid-flow. */
    data class ConnectionLost(override val message: String) : Failure
}
