package com.velvanex.nativepilot

/**
 * Ordena la opción "autopay" antes que las demás.
 */
class AutopayFirstComparator : Comparator<Nex5PaymentOption> {
    /**
     * Non-autopay options compare equal, so a stable sort keeps their order. The match is
     * case-sensitive.
     */
    override fun compare(
        a: Nex5PaymentOption,
        b: Nex5PaymentOption,
    ): Int =
        compareValues(
            if (a.mode == "autopay") 0 else 1,
            if (b.mode == "autopay") 0 else 1,
        )
}
