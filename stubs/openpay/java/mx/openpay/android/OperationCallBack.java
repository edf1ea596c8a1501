// Stand-in for Openpay's OperationCallBack: the answer to an asynchronous Openpay call.
package mx.openpay.android;

import mx.openpay.android.exceptions.OpenpayServiceException;

public interface OperationCallBack<T> {
    void onError(OpenpayServiceException error);

    void onSuccess(OperationResult<T> result);
}
