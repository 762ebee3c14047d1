// Stands in for the card billing service behind the payment page: it decides whether a card
// payment or card top-up is paid once it closes.
package standin;

/** Decides how a closed card transaction comes out. */
public interface Billing {

	/** True when the transaction with this TrnId is paid. */
	boolean pays(String transactionId);
}
