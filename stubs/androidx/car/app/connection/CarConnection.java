// Stand-in for androidx.car.app.connection.CarConnection (androidx.car.app:app), which no registry
// reachable here serves. There is no car host (Android Auto or Automotive) off a head unit, so the
// connection type is always 0, "not connected".
package androidx.car.app.connection;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public final class CarConnection {

    private final MutableLiveData<Integer> type = new MutableLiveData<>(0);

    public CarConnection(Context context) {
    }

    /** 0 = not connected, 1 = native (Automotive OS), 2 = projection (Android Auto). */
    public LiveData<Integer> getType() {
        return type;
    }
}
