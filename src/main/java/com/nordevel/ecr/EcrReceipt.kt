package com.nordevel.ecr

/**
 * Result of an ECR receipt request for the transaction identified by [requestId].
 *
 * The receipt is a link: open [Ready.url] in a browser or web view to view and print the receipt.
 */
sealed interface EcrReceipt {
    /** The request id whose receipt was requested. */
    val requestId: String

    /** The receipt URL plus the raw body. */
    data class Ready(
        override val requestId: String,
        val url: String,
        val raw: String,
    ) : EcrReceipt

    /**
     * The ECR answered but has no receipt URL for [requestId]. [reason] is the ECR's own
     * explanation.
     */
    data class Unavailable(
        override val requestId: String,
        val reason: String,
        val raw: String,
    ) : EcrReceipt

    /** The receipt request itself failed. */
    data class Failed(
        override val requestId: String,
        val failure: Failure,
    ) : EcrReceipt
}
