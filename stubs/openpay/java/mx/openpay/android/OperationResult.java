// Stand-in for Openpay's OperationResult: wraps the value of a successful call.
package mx.openpay.android;

public class OperationResult<T> {
    private final T result;

    public OperationResult(T result) {
        this.result = result;
    }

    public T getResult() {
        return result;
    }
}
