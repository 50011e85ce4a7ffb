package es.zentarix.dixmax.android.billing;

/**
 * Resultado de una llamada al servicio In-app Billing: el código de respuesta y su mensaje.
 */
public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public String getMessage() { return mMessage; }
}
