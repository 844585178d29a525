/*
 * Stand-in for libpes17.so, the game runtime's native library that
 * com.teltevo.recomp.NativeBridge loads. The real library runs the game; this one runs no
 * game and draws nothing. It keeps what the app hands it (paths, options, driver, pause,
 * memory and thermal state, surface size, pads, touch, keyboard and console input), checks a
 * game folder by its files (default.xex), and reports that state as text through
 * nativeStatus, nativeStats, nativeLogTail, nativeEngineReport, nativeRendererInfo and
 * nativeDriverDescription. It unpacks no game image: nativeInstallGame refuses.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>

#define PATH_LEN 1024
#define MAX_OPTIONS 64
#define LOG_LEN 16384

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static int initialised;
static char files_dir[PATH_LEN], external_dir[PATH_LEN], cache_dir[PATH_LEN], lib_dir[PATH_LEN];
static char option_keys[MAX_OPTIONS][64];
static char option_values[MAX_OPTIONS][PATH_LEN];
static int option_count;
static char driver_dir[PATH_LEN], driver_lib[256];
static float look_x = 1, look_y = 1, look_smoothing, look_saturation = 1;
static int look_invert;
static char game_dir[PATH_LEN], install_image[PATH_LEN], install_dir[PATH_LEN];
static int started, stop_requested, paused, trim_level, thermal_status, install_cancelled;
static int has_surface, surface_width, surface_height;
static float refresh_rate;
static int pads_enabled = 1;
static int pad_connected[4];
/* Slots 0-3 are pads, slot 4 is the touch overlay. */
static int pad_buttons[5], pad_left_trigger[5], pad_right_trigger[5];
static float pad_axes[5][4];
static int keyboard_ok;
static char keyboard_text[512], console_command[512];
static char status[PATH_LEN + 128] = "not started";
static char log_text[LOG_LEN];
static size_t log_size;

/* Appends one line to the log; when full, the older half is dropped. Call with the lock held. */
static void log_line(const char *format, ...)
{
    char line[PATH_LEN + 256];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line - 1, format, args);
    va_end(args);
    strcat(line, "\n");
    size_t n = strlen(line);
    if (log_size + n >= LOG_LEN) {
        size_t drop = log_size / 2;
        memmove(log_text, log_text + drop, log_size - drop);
        log_size -= drop;
    }
    memcpy(log_text + log_size, line, n);
    log_size += n;
    log_text[log_size] = '\0';
}

static void get_string(JNIEnv *env, jstring value, char *out, size_t size)
{
    out[0] = '\0';
    if (value == NULL) return;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    if (chars == NULL) return;
    snprintf(out, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

static int is_file(const char *dir, const char *name)
{
    char path[PATH_LEN + 64];
    struct stat st;
    snprintf(path, sizeof path, "%s/%s", dir, name);
    return stat(path, &st) == 0 && S_ISREG(st.st_mode) && st.st_size > 0;
}

static jstring reply(JNIEnv *env, const char *text)
{
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT void JNICALL
Java_com_teltevo_recomp_NativeBridge_nativeInit(JNIEnv *env, jobject self, jstring files, jstring external,
        jstring cache, jstring libs, jobject listener)
{
    (void) self; (void) listener;
    pthread_mutex_lock(&lock);
    get_string(env, files, files_dir, sizeof files_dir);
    get_string(env, external, external_dir, sizeof external_dir);
    get_string(env, cache, cache_dir, sizeof cache_dir);
    get_string(env, libs, lib_dir, sizeof lib_dir);
    initialised = 1;
    log_line("init: files %s, external %s", files_dir, external_dir);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL
Java_com_teltevo_recomp_NativeBridge_nativeGameInstalled(JNIEnv *env, jobject self, jstring path)
{
    (void) self;
    char dir[PATH_LEN];
    get_string(env, path, dir, sizeof dir);
    return dir[0] != '\0' && is_file(dir, "default.xex") ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_com_teltevo_recomp_NativeBridge_nativeSelectDriver(JNIEnv *env, jobject self, jstring dir, jstring library)
{
    (void) self;
    pthread_mutex_lock(&lock);
    get_string(env, dir, driver_dir, sizeof driver_dir);
    get_string(env, library, driver_lib, sizeof driver_lib);
    if (driver_dir[0] == '\0' || driver_lib[0] == '\0') log_line("driver: system Vulkan driver");
    else log_line("driver: %s from %s", driver_lib, driver_dir);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL
Java_com_teltevo_recomp_NativeBridge_nativeDriverDescription(JNIEnv *env, jobject self)
{
    (void) self;
    char text[PATH_LEN + 300];
    pthread_mutex_lock(&lock);
    if (driver_dir[0] == '\0' || driver_lib[0] == '\0') snprintf(text, sizeof text, "system Vulkan driver");
    else snprintf(text, sizeof text, "custom driver %s (%s)", driver_lib, driver_dir);
    pthread_mutex_unlock(&lock);
    return reply(env, text);
}

/* An empty value clears the option. */
JNIEXPORT void JNICALL
Java_com_teltevo_recomp_NativeBridge_nativeSetOption(JNIEnv *env, jobject self, jstring key, jstring value)
{
    (void) self;
    char k[64], v[PATH_LEN];
    get_string(env, key, k, sizeof k);
    get_string(env, value, v, sizeof v);
    pthread_mutex_lock(&lock);
    int i = 0;
    while (i < option_count && strcmp(option_keys[i], k) != 0) i++;
    if (v[0] == '\0') {
        if (i < option_count) {
            option_count--;
            memmove(option_keys[i], option_keys[i + 1], sizeof option_keys[0] * (option_count - i));
            memmove(option_values[i], option_values[i + 1], sizeof option_values[0] * (option_count - i));
        }
    } else if (i < MAX_OPTIONS) {
        if (i == option_count) option_count++;
        snprintf(option_keys[i], sizeof option_keys[i], "%s", k);
        snprintf(option_values[i], sizeof option_values[i], "%s", v);
    }
    log_line("option %s=%s", k, v);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_teltevo_recomp_NativeBridge_nativeLookSettings(JNIEnv *env, jobject self, jfloat x, jfloat y,
        jfloat smoothing, jboolean invert, jfloat saturation)
{
    (void) env; (void) self;
    pthread_mutex_lock(&lock);
    look_x = x; look_y = y; look_smoothing = smoothing; look_invert = invert; look_saturation = saturation;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL
Java_com_teltevo_recomp_NativeBridge_nativeStart(JNIEnv *env, jobject self, jstring path)
{
    (void) self;
    char dir[PATH_LEN];
    get_string(env, path, dir, sizeof dir);
    pthread_mutex_lock(&lock);
    jboolean ok = JNI_FALSE;
    if (!initialised) {
        snprintf(status, sizeof status, "runtime not initialised");
    } else if (started) {
        snprintf(status, sizeof status, "already running from %s", game_dir);
    } else if (!is_file(dir, "default.xex")) {
        snprintf(status, sizeof status, "no default.xex in %s", dir);
    } else {
        snprintf(game_dir, sizeof game_dir, "%s", dir);
        started = 1;
        stop_requested = 0;
        snprintf(status, sizeof status, "started from %s (stand-in: no game runs)", game_dir);
        ok = JNI_TRUE;
    }
    log_line("start: %s", status);
    pthread_mutex_unlock(&lock);
    return ok;
}

JNIEXPORT void JNICALL
Java_com_teltevo_recomp_NativeBridge_nativeRequestStop(JNIEnv *env, jobject self)
{
    (void) env; (void) self;
    pthread_mutex_lock(&lock);
    stop_requested = 1;
    started = 0;
    snprintf(status, sizeof status, "stopped");
    log_line("stop requested");
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_teltevo_recomp_NativeBridge_nativeSetPaused(JNIEnv *env, jobject self, jboolean value)
{
    (void) env; (void) self;
    pthread_mutex_lock(&lock);
    paused = value;
    log_line(value ? "paused" : "resumed");
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_teltevo_recomp_NativeBridge_nativeTrimMemory(JNIEnv *env, jobject self, jint level)
{
    (void) env; (void) self;
    pthread_mutex_lock(&lock);
    trim_level = level;
    log_line("trim memory, level %d", level);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_teltevo_recomp_NativeBridge_nativeRestoreMemory(JNIEnv *env, jobject self)
{
    (void) env; (void) self;
    pthread_mutex_lock(&lock);
    trim_level = 0;
    log_line("memory restored");
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_teltevo_recomp_NativeBridge_nativeSetThermalStatus(JNIEnv *env, jobject self, jint value)
{
    (void) env; (void) self;
    pthread_mutex_lock(&lock);
    thermal_status = value;
    log_line("thermal status %d", value);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_teltevo_recomp_NativeBridge_nativeSurfaceChanged(JNIEnv *env, jobject self, jobject surface,
        jint width, jint height, jfloat hz)
{
    (void) env; (void) self;
    pthread_mutex_lock(&lock);
    has_surface = surface != NULL;
    surface_width = width;
    surface_height = height;
    refresh_rate = hz;
    log_line("surface %dx%d at %.1f Hz", width, height, hz);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_teltevo_recomp_NativeBridge_nativeSurfaceDestroyed(JNIEnv *env, jobject self)
{
    (void) env; (void) self;
    pthread_mutex_lock(&lock);
    has_surface = 0;
    log_line("surface destroyed");
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_teltevo_recomp_NativeBridge_nativePadEnabled(JNIEnv *env, jobject self, jboolean value)
{
    (void) env; (void) self;
    pthread_mutex_lock(&lock);
    pads_enabled = value;
    log_line(value ? "pads enabled" : "pads disabled");
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_teltevo_recomp_NativeBridge_nativePadConnected(JNIEnv *env, jobject self, jint slot, jboolean value)
{
    (void) env; (void) self;
    if (slot < 0 || slot > 3) return;
    pthread_mutex_lock(&lock);
    pad_connected[slot] = value;
    log_line("pad %d %s", slot, value ? "connected" : "disconnected");
    pthread_mutex_unlock(&lock);
}

static void set_pad(int slot, jint buttons, jint lt, jint rt, jfloat lx, jfloat ly, jfloat rx, jfloat ry)
{
    pthread_mutex_lock(&lock);
    pad_buttons[slot] = buttons;
    pad_left_trigger[slot] = lt;
    pad_right_trigger[slot] = rt;
    pad_axes[slot][0] = lx;
    pad_axes[slot][1] = ly;
    pad_axes[slot][2] = rx;
    pad_axes[slot][3] = ry;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_teltevo_recomp_NativeBridge_nativePadState(JNIEnv *env, jobject self, jint slot, jint buttons,
        jint lt, jint rt, jfloat lx, jfloat ly, jfloat rx, jfloat ry)
{
    (void) env; (void) self;
    if (slot >= 0 && slot < 4) set_pad(slot, buttons, lt, rt, lx, ly, rx, ry);
}

JNIEXPORT void JNICALL
Java_com_teltevo_recomp_NativeBridge_nativeTouchState(JNIEnv *env, jobject self, jint buttons,
        jint lt, jint rt, jfloat lx, jfloat ly, jfloat rx, jfloat ry)
{
    (void) env; (void) self;
    set_pad(4, buttons, lt, rt, lx, ly, rx, ry);
}

JNIEXPORT void JNICALL
Java_com_teltevo_recomp_NativeBridge_nativeKeyboardResult(JNIEnv *env, jobject self, jboolean ok, jstring text)
{
    (void) self;
    pthread_mutex_lock(&lock);
    keyboard_ok = ok;
    get_string(env, text, keyboard_text, sizeof keyboard_text);
    log_line("keyboard %s: %s", ok ? "ok" : "cancelled", keyboard_text);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_teltevo_recomp_NativeBridge_nativeRunConsoleCommand(JNIEnv *env, jobject self, jstring command)
{
    (void) self;
    pthread_mutex_lock(&lock);
    get_string(env, command, console_command, sizeof console_command);
    log_line("console: %s (stand-in: not run)", console_command);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_teltevo_recomp_NativeBridge_nativeCancelInstall(JNIEnv *env, jobject self)
{
    (void) env; (void) self;
    pthread_mutex_lock(&lock);
    install_cancelled = 1;
    log_line("install cancelled");
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL
Java_com_teltevo_recomp_NativeBridge_nativeStatus(JNIEnv *env, jobject self)
{
    (void) self;
    char text[sizeof status];
    pthread_mutex_lock(&lock);
    snprintf(text, sizeof text, "%s", status);
    pthread_mutex_unlock(&lock);
    return reply(env, text);
}

/* [0] fps, [1] texture MB, [2] width, [3] height, [4] frame ms, [5] paused, [6] thermal status,
 * [7] trim level. No frames are drawn, so fps, texture memory and frame time stay 0. */
JNIEXPORT void JNICALL
Java_com_teltevo_recomp_NativeBridge_nativeStats(JNIEnv *env, jobject self, jfloatArray out)
{
    (void) self;
    if (out == NULL) return;
    jfloat values[8] = {0};
    pthread_mutex_lock(&lock);
    values[2] = has_surface ? (jfloat) surface_width : 0;
    values[3] = has_surface ? (jfloat) surface_height : 0;
    values[5] = (jfloat) paused;
    values[6] = (jfloat) thermal_status;
    values[7] = (jfloat) trim_level;
    pthread_mutex_unlock(&lock);
    jsize n = (*env)->GetArrayLength(env, out);
    (*env)->SetFloatArrayRegion(env, out, 0, n < 8 ? n : 8, values);
}

JNIEXPORT jstring JNICALL
Java_com_teltevo_recomp_NativeBridge_nativeLogTail(JNIEnv *env, jobject self)
{
    (void) self;
    char text[LOG_LEN];
    pthread_mutex_lock(&lock);
    memcpy(text, log_text, log_size + 1);
    pthread_mutex_unlock(&lock);
    return reply(env, text);
}

JNIEXPORT jstring JNICALL
Java_com_teltevo_recomp_NativeBridge_nativeRendererInfo(JNIEnv *env, jobject self)
{
    (void) self;
    char text[PATH_LEN + 400];
    pthread_mutex_lock(&lock);
    snprintf(text, sizeof text, "stand-in runtime (no renderer)|%s|surface %dx%d at %.1f Hz",
            driver_dir[0] && driver_lib[0] ? driver_lib : "system Vulkan driver",
            has_surface ? surface_width : 0, has_surface ? surface_height : 0, refresh_rate);
    pthread_mutex_unlock(&lock);
    return reply(env, text);
}

JNIEXPORT jstring JNICALL
Java_com_teltevo_recomp_NativeBridge_nativeEngineReport(JNIEnv *env, jobject self)
{
    (void) self;
    char text[LOG_LEN + 8 * PATH_LEN];
    size_t n = 0;
    pthread_mutex_lock(&lock);
#define ADD(...) n += (size_t) snprintf(text + n, n < sizeof text ? sizeof text - n : 0, __VA_ARGS__)
    ADD("stand-in runtime: no game code runs\n");
    ADD("status: %s\n", status);
    ADD("initialised %d, started %d, stop requested %d, paused %d\n", initialised, started, stop_requested, paused);
    ADD("game folder: %s\n", game_dir);
    ADD("files %s, external %s, cache %s, libraries %s\n", files_dir, external_dir, cache_dir, lib_dir);
    ADD("driver: %s %s\n", driver_dir, driver_lib);
    ADD("surface: %s %dx%d at %.1f Hz\n", has_surface ? "yes" : "no", surface_width, surface_height, refresh_rate);
    ADD("thermal status %d, trim level %d\n", thermal_status, trim_level);
    ADD("install: %s into %s, cancelled %d\n", install_image, install_dir, install_cancelled);
    ADD("look: x %.2f, y %.2f, smoothing %.2f, invert %d, saturation %.2f\n",
            look_x, look_y, look_smoothing, look_invert, look_saturation);
    ADD("pads enabled %d\n", pads_enabled);
    for (int i = 0; i < 5; i++) {
        ADD("%s %d: %s buttons 0x%04x, triggers %d %d, axes %.2f %.2f %.2f %.2f\n", i < 4 ? "pad" : "touch", i,
                i < 4 ? (pad_connected[i] ? "connected," : "not connected,") : "",
                pad_buttons[i], pad_left_trigger[i], pad_right_trigger[i],
                pad_axes[i][0], pad_axes[i][1], pad_axes[i][2], pad_axes[i][3]);
    }
    ADD("keyboard: %s \"%s\"\n", keyboard_ok ? "ok" : "-", keyboard_text);
    ADD("console: %s\n", console_command);
    ADD("options (%d):\n", option_count);
    for (int i = 0; i < option_count; i++) ADD("  %s=%s\n", option_keys[i], option_values[i]);
#undef ADD
    pthread_mutex_unlock(&lock);
    if (n >= sizeof text) text[sizeof text - 1] = '\0';
    return reply(env, text);
}

/* Game image install: the real runtime unpacks a game disc image into the game folder. The
 * stand-in keeps the paths it is handed and unpacks nothing, so it refuses the install, and
 * nativeInstallProgress reports that nothing was written. */
JNIEXPORT jstring JNICALL
Java_com_teltevo_recomp_NativeBridge_nativeInstallGame(JNIEnv *env, jobject self, jstring image, jstring game)
{
    (void) self;
    pthread_mutex_lock(&lock);
    get_string(env, image, install_image, sizeof install_image);
    get_string(env, game, install_dir, sizeof install_dir);
    install_cancelled = 0;
    log_line("install: %s into %s (stand-in: not unpacked)", install_image, install_dir);
    pthread_mutex_unlock(&lock);
    return reply(env, "the stand-in runtime unpacks no game image");
}

JNIEXPORT jint JNICALL
Java_com_teltevo_recomp_NativeBridge_nativeInstallProgress(JNIEnv *env, jobject self)
{
    (void) env; (void) self;
    return 0;
}
