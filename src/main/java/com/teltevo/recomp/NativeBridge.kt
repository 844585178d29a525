package com.teltevo.recomp

import android.view.Surface

/**
 * The game runtime's native library (libpes17.so): loads it once per process and declares its
 * JNI entry points. The runtime calls back through [listener] (keyboard, rumble, status).
 */
object NativeBridge {
    var isLoaded = false
        private set
    private var error: String? = null
    var listener: NativeListener? = null

    /** Loads the library; on failure the reason is kept for [loadError]. */
    fun load(): Boolean {
        if (!isLoaded) {
            try {
                System.loadLibrary("pes17")
                isLoaded = true
                error = null
            } catch (t: Throwable) {
                error = t.message ?: t.toString()
            }
        }
        return isLoaded
    }

    fun loadError(): String? = error

    /** An exception from nativeInit is reported like a load failure. */
    fun noteInitFailure(message: String) {
        error = message
    }

    external fun nativeInit(filesDir: String, externalDir: String, cacheDir: String, nativeLibDir: String, listener: NativeListener?)
    external fun nativeGameInstalled(path: String): Boolean
    external fun nativeSelectDriver(driverDir: String, library: String)
    external fun nativeDriverDescription(): String
    external fun nativeSetOption(key: String, value: String)
    external fun nativeLookSettings(lookX: Float, lookY: Float, smoothing: Float, invert: Boolean, saturation: Float)
    external fun nativeStart(gameDir: String): Boolean
    external fun nativeRequestStop()
    external fun nativeSetPaused(paused: Boolean)
    external fun nativeTrimMemory(level: Int)
    external fun nativeRestoreMemory()
    external fun nativeSetThermalStatus(status: Int)
    external fun nativeSurfaceChanged(surface: Surface, width: Int, height: Int, refreshRate: Float)
    external fun nativeSurfaceDestroyed()
    external fun nativePadEnabled(enabled: Boolean)
    external fun nativePadConnected(slot: Int, connected: Boolean)
    external fun nativePadState(slot: Int, buttons: Int, leftTrigger: Int, rightTrigger: Int, lx: Float, ly: Float, rx: Float, ry: Float)
    external fun nativeTouchState(buttons: Int, leftTrigger: Int, rightTrigger: Int, lx: Float, ly: Float, rx: Float, ry: Float)
    external fun nativeKeyboardResult(ok: Boolean, text: String)
    external fun nativeRunConsoleCommand(command: String)
    external fun nativeStatus(): String
    external fun nativeStats(out: FloatArray)
    external fun nativeLogTail(): String
    external fun nativeEngineReport(): String
    external fun nativeRendererInfo(): String
    external fun nativeCancelInstall()

    /** Installs the game image at [imagePath] into [gameDir]; "" on success, else the reason. */
    external fun nativeInstallGame(imagePath: String, gameDir: String): String
    /** Progress of the running install in thousandths. */
    external fun nativeInstallProgress(): Int
}
