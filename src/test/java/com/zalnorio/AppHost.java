package com.zalnorio;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;



import com.zalnorio.download.DownloadService;
import com.zalnorio.tabs.TabsManager;
import com.zalnorio.views.Home;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host as a device would: the system's part (binding DownloadService
 * for the activities) is done here, since Robolectric does not bind services by itself.
 */
public final class AppHost {

    public static DownloadService service;

    private AppHost() {
    }

    public static ActivityController<Home> launch(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        TabsManager.setTabs(null);
        service = Robolectric.setupService(DownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
                service.onBind(new Intent(app, DownloadService.class)));
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class, intent).setup();
        idle();
        return controller;
    }

    public static Home launch() {
        return launch(new Intent(Intent.ACTION_MAIN)).get();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
