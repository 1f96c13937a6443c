package host;

import android.content.pm.ApplicationInfo;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLoadedApk;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host stand-in (runs only): a phone gives every app a native library folder, which the Tor
 * controller's config reads; Robolectric leaves it unset, so this names one in the app's data
 * folder.
 */
@Implements(className = "android.app.LoadedApk", isInAndroidSdk = false)
public class ShadowNativeLibLoadedApk extends ShadowLoadedApk {

    @RealObject
    private Object realLoadedApk;

    @Implementation
    protected ApplicationInfo getApplicationInfo() {
        ApplicationInfo info = ReflectionHelpers.getField(realLoadedApk, "mApplicationInfo");
        if (info.nativeLibraryDir == null) info.nativeLibraryDir = new File(info.dataDir, "lib").getPath();
        return info;
    }
}
