// Stand-in for the MEGA SDK's MegaApiAndroid: the disk-backed cloud of MegaApiJava (the drive is the folder
// given by the system property "cineathome.drive", default "stubs/drive"), with every listener callback
// posted to the main looper.
package nz.mega.sdk;

import android.os.Handler;
import android.os.Looper;

public class MegaApiAndroid extends MegaApiJava {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MegaApiAndroid(String appKey, String userAgent, String basePath) {
        super(appKey, userAgent, basePath);
    }

    @Override
    protected void post(Runnable r) {
        handler.post(r);
    }
}
