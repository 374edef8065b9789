// Stand-in for the handset's in-app billing service, which is not part of this program.
// Every purchase is answered unpaid; only a test's own call to answer() changes that.
final class BillingService
{
    private static boolean paid;

    /** Asks to buy the full version; true when it was paid. */
    static boolean buyFullVersion() {return paid;}

    /** For tests: the answer that purchases get from now on. */
    static void answer(boolean isPaid) {paid = isPaid;}
}
