// Stand-in for Openpay's OpenpayServiceException: an error answered by the billing service.
package mx.openpay.android.exceptions;

public class OpenpayServiceException extends Exception {
    public OpenpayServiceException(String message) {
        super(message);
    }
}
