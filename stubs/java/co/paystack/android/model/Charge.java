// Stand-in for the Paystack SDK (a billing service that cannot run here): a charge of a card under an access code.
package co.paystack.android.model;

public class Charge {
    private Card card;
    private String accessCode;

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
    }

    public String getAccessCode() {
        return accessCode;
    }

    public void setAccessCode(String accessCode) {
        this.accessCode = accessCode;
    }
}
