package com.caict.speed.api;

import android.view.SurfaceView;

/**
 * The SDK's entry as the host app sees it. Results arrive through the SpeedTaskListener given to
 * init; the methods here return at once.
 */
public interface ISpeedSystem {

    boolean init(String token, SpeedTaskListener listener);

    void uninit();

    int do_task(String json, SurfaceView surfaceView);

    void cancel_task();

    int getStatus();

    String getSettings();

    String getServerList();

    String get_history();

    void clear_history();

    void clear_specific_history(String json);

    void setLocation(SpeedLocation location);

    void setRouteInfo(String mac, String sn);

    void upload_log();
}
