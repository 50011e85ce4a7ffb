package es.zentarix.dixmax.android.billing;

/**
 * Excepción generada cuando se produce un error durante una llamada
 * al servicio In-app Billing.
 *
 */
public class IabException extends Exception {
	IabResult mResult;

	public IabException(IabResult r) {
		this(r, null);
	}
	public IabException(int response, String message) {
		this(new IabResult(response, message));
	}
	public IabException(IabResult r, Exception cause) {
		// The message comes from the result, so r must not be null; cause may be null, as in the
		// one-argument form.
		super(r.getMessage(), cause);
		mResult = r;
	}
	public IabException(int response, String message, Exception cause) {
		this(new IabResult(response, message), cause);
	}

	/** Devuelve el resultado causante de la excepción*/
	public IabResult getResult() { return mResult; }
};
