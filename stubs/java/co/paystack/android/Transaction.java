// Stand-in for the Paystack SDK (a billing service that cannot run here): a charge attempt.
package co.paystack.android;

public class Transaction {
    private final String reference;

    Transaction(String reference) {
        this.reference = reference;
    }

    /** The reference Paystack gave the attempt, or null before it reached Paystack. */
    public String getReference() {
        return reference;
    }
}
