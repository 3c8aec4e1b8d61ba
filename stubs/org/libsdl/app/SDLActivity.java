// Stand-in for SDL's SDLActivity (SDL's Java code is served by no registry reached here), with only
// the members the app uses: it loads the libraries, shows the surface and forwards keys to native code.
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    protected static SDLActivity mSingleton;
    protected static SurfaceView mSurface;

    protected String[] getLibraries() {
        return new String[]{"SDL3", "main"};
    }

    protected String getMainSharedObject() {
        String[] libraries = getLibraries();
        return "lib" + libraries[libraries.length - 1] + ".so";
    }

    public static Context getContext() {
        return mSingleton;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSingleton = this;
        try {
            for (String library : getLibraries()) {
                System.loadLibrary(library);
            }
        } catch (UnsatisfiedLinkError | SecurityException e) {
            Log.e(TAG, "cannot load " + getMainSharedObject() + ": " + e);
            // On a load failure this stub logs and finishes at once, whereas SDL's SDLActivity
            // shows an error dialog and finishes only after it is dismissed.
            finish();
            return;
        }
        mSurface = new SurfaceView(this);
        setContentView(mSurface);
    }

    public static native void onNativeKeyDown(int keycode);

    public static native void onNativeKeyUp(int keycode);
}
