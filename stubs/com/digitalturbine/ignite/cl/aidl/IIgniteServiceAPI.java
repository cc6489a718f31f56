// Stand-in for Digital Turbine's IIgniteServiceAPI, the AIDL interface of a service on the device.
// AdServiceHolder only holds a reference to it.
package com.digitalturbine.ignite.cl.aidl;

import android.os.IInterface;

public interface IIgniteServiceAPI extends IInterface {
}
