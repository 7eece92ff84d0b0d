package com.nordevel.ecr

/**
 * Kind of transaction an operator can send, with the inputs each kind needs.
 *
 * @property movesMoney whether this type authorizes a charge/credit.
 * @property allowsOtherTerminal whether the sender may point at another
 *   terminal's transaction; true exactly for the types whose target
 *   transaction is named by [requiresOriginalStan].
 */
enum class EcrTransactionType(
    val messageType: String,
    val displayName: String,
    val requiresAmount: Boolean,
    val requiresOriginalStan: Boolean,
    val requiresOriginalDate: Boolean,
) {
    SALE(
        messageType = "SALE",
        displayName = "Sale",
        requiresAmount = true,
        requiresOriginalStan = false,
        requiresOriginalDate = false,
    ),

    /**
     * Void is the only type that names an original transaction by STAN alone, without an original
     * date.
     */
    VOID(
        messageType = "VOID",
        displayName = "Void",
        requiresAmount = false,
        requiresOriginalStan = true,
        requiresOriginalDate = false,
    ),

    /**
     * Refund is the one type needing an amount, original STAN and original date together.
     */
    REFUND(
        messageType = "REFUND",
        displayName = "Refund",
        requiresAmount = true,
        requiresOriginalStan = true,
        requiresOriginalDate = true,
    ),

    INQUIRY(
        messageType = "INQUIRY",
        displayName = "Inquiry",
        requiresAmount = false,
        requiresOriginalStan = true,
        requiresOriginalDate = true,
    ),

    /**
     * Receipt needs the same original STAN and date as inquiry but is left out of menuOptions, so
     * operators never pick it directly.
     */
    RECEIPT(
        messageType = "RECEIPT",
        displayName = "Receipt",
        requiresAmount = false,
        requiresOriginalStan = true,
        requiresOriginalDate = true,
    );

    /**
     * Void and refund are counted as money-moving alongside sale even though void needs no amount;
     * inquiry and receipt only read an existing transaction.
     */
    val movesMoney: Boolean get() = this == SALE || this == VOID || this == REFUND

    /** True exactly where [requiresOriginalStan]. */
    val allowsOtherTerminal: Boolean get() = requiresOriginalStan

    companion object {
        /** The four operator-facing types, in display order; Receipt is not here. */
        val menuOptions: List<EcrTransactionType> =
            listOf(SALE, VOID, REFUND, INQUIRY)
    }
}
