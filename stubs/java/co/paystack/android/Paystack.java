// Stand-in for the Paystack SDK (a billing service that cannot run here): callback types.
package co.paystack.android;

public class Paystack {
    private Paystack() {
    }

    public interface TransactionCallback {
        void onSuccess(Transaction transaction);

        void beforeValidate(Transaction transaction);

        void onError(Throwable error, Transaction transaction);
    }
}
