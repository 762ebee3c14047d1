// Stands in for the card billing service: the stand-in's only billing, which never takes the money.
package standin;

/** Billing that answers unpaid for every transaction. */
public class UnpaidBilling implements Billing {

	@Override
	public boolean pays(String transactionId) {
		return false;
	}
}
