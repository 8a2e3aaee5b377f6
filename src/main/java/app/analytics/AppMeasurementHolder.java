/*
 * Implements MeasurementConnector with a volatile static instance slot visible across threads; the
 * constructor throws NullPointerException when given a null measurement SDK.
 */
package app.analytics;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.measurement.api.AppMeasurementSdk;

import java.util.concurrent.ConcurrentHashMap;

public final class AppMeasurementHolder implements MeasurementConnector {
    public static volatile AppMeasurementHolder instance;

    public AppMeasurementHolder(AppMeasurementSdk appMeasurementSdk) {
        Preconditions.checkNotNull(appMeasurementSdk);
        new ConcurrentHashMap();
    }
}
