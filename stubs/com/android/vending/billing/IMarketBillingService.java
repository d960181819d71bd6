// Stand-in for the Android Market's in-app billing interface (IMarketBillingService.aidl, version 2).
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IMarketBillingService {
    Bundle sendBillingRequest(Bundle request) throws RemoteException;

    public static abstract class Stub extends Binder implements IMarketBillingService {
        // The Market stand-in runs in the same process, so its binder is the service itself.
        public static IMarketBillingService asInterface(IBinder binder) {
            // A binder from another process makes this cast throw ClassCastException; the real
            // AIDL stub wraps such a binder in a proxy.
            return (IMarketBillingService) binder;
        }
    }
}
