package app.archive;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Trace;

import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;

import compat.AppDialog;
import deferred.DeferredTarget;
import fonts.FontEntry;
import functions.Supplier;
import registry.SlotKindRegistry;
import receivers.ReceiverRegistrar;
import recreate.MainThreadCallbackReflector;
import recreate.RecreateCallbacks;
import recreate.RecreateReflection;
import trace.TraceMarker;
import tracing.TraceUtil;
import typeface.TypefaceFactory;
import util.MathUtil;
import checks.Checks;

/**
 * Runs one of several unrelated actions chosen by mode; payload must have the type the chosen case
 * casts it to, or a ClassCastException is thrown.
 */
public final class DispatchRunnable implements Runnable {
    public final int mode;
    public final Object payload;

    public DispatchRunnable(int mode, Object payload) {
        this.mode = mode;
        this.payload = payload;
    }

    @Override
    public void run() {
        switch(mode) {
            case 0 -> {
                ((Supplier) payload).get();
            }
            case 1 -> {
                androidx.activity.k_2 fullyDrawnReporter =
                        (androidx.activity.k_2) payload;
                Checks.checkNotNullParameter(fullyDrawnReporter, "this$0");
                // The stored runnable runs at most once: the reference is cleared after it
                // returns, and a null reference means nothing to do.
                Runnable callback = fullyDrawnReporter.b;
                if (callback != null) {
                    callback.run();
                    fullyDrawnReporter.b = null;
                }
            }
            case 2 -> AppDialog.show((AppDialog) payload);
            case 3 -> {
                final androidx.emoji2.text.p_2 config = (androidx.emoji2.text.p_2) payload;
                // Nothing is loaded if h is already null when checked under lock d.
                synchronized (config.d) {
                    if (config.h == null) {
                        return;
                    }
                }
                Throwable failure;
                try {
                    final FontEntry font = config.c();
                    final int result_code = font.resultCode;
                    if (result_code == 2) {
                        synchronized (config.d) {
                            // Do nothing
                        }
                    }
                    // Any nonzero result code, including 2, throws and is reported through
                    // onFailed below.
                    if (result_code != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" +  result_code + ")");
                    }
                    androidx.emoji2.text.s_2 metadataRepo;
                    try {
                        final int traceLevel = TraceMarker.level;
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        final SlotKindRegistry registry = config.c_2;
                        final Context context = config.a;
                        registry.getClass();
                        final FontEntry[] fonts_param = { font };
                        final ReceiverRegistrar typefaceImpl = TypefaceFactory.impl;
                        TraceUtil.beginSection("TypefaceCompat.createFromFontInfo");
                        final Typeface typeface;
                        // The section opened by TraceUtil just above is closed here even if
                        // typeface creation throws, keeping begin and end calls paired.
                        try {
                            typeface = typefaceImpl.createTypeface(context, fonts_param, 0);
                        } finally {
                            Trace.endSection();
                        }
                        final MappedByteBuffer buffer = ReceiverRegistrar.mapFile(config.a, font.uri);
                        // Both the mapped buffer and the typeface must be present; either one
                        // missing is reported as a failure.
                        if (buffer == null || typeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            metadataRepo = new androidx.emoji2.text.s_2(typeface, MathUtil.parseMetadata(buffer));
                        } finally {
                            final int innerTraceLevel = TraceMarker.level;
                            Trace.endSection();
                        }
                    } finally {
                        final int outerTraceLevel = TraceMarker.level;
                        Trace.endSection();
                    }
                    // h is read again under d, and the callback runs while d is held.
                    synchronized(config.d) {
                        MathUtil load_callback = config.h;
                        if (load_callback != null) {
                            load_callback.onLoaded(metadataRepo);
                        }
                    }
                    // b() runs here on the success path and again below on the failure path.
                    config.b();
                    return;
                }
                catch (Throwable e) {
                    failure = e;
                }
                synchronized(config.d) {
                    MathUtil load_callback = config.h;
                    if (load_callback != null) {
                        load_callback.onFailed(failure);
                    }
                }
                config.b();
            }
            case 4 -> {
                androidx.lifecycle.y_2 lifecycle_owner =
                        (androidx.lifecycle.y_2) payload;
                Checks.checkNotNullParameter(lifecycle_owner, "this$0");
                // Pause is dispatched before stop, and stop is dispatched only if the c_2 flag is
                // set, either here or earlier.
                if (lifecycle_owner.b == 0) {
                    lifecycle_owner.c_2 = true;
                    lifecycle_owner.f.d(androidx.lifecycle.l_2.ON_PAUSE);
                }
                if (lifecycle_owner.a == 0 && lifecycle_owner.c_2) {
                    lifecycle_owner.f.d(androidx.lifecycle.l_2.ON_STOP);
                    lifecycle_owner.d = true;
                }
            }
            case 5 -> {
                final Activity activity = (Activity) payload;
                // A finishing activity is not recreated.
                if (!activity.isFinishing()) {
                    final int api_level = Build.VERSION.SDK_INT;
                    // From API 28 the plain recreate is used directly.
                    if (api_level >= 28) {
                        final Class clazz = RecreateReflection.activityThreadClass;
                        activity.recreate();
                    } else {
                        final Class clazz = RecreateReflection.activityThreadClass;
                        final boolean api_26_27 = api_level == 26 || api_level == 27;
                        final Method relaunchMethod = RecreateReflection.requestRelaunchMethod;
                        boolean relaunched = false;
                        // The reflective path needs the relaunch method on API 26 and 27, and at
                        // least one performStop method at any level below 28.
                        if ((!api_26_27 || relaunchMethod != null)
                                && (RecreateReflection.performStopTwoParamsMethod != null
                                    || RecreateReflection.performStopThreeParamsMethod != null)) {
                            try {
                                Object token = RecreateReflection.tokenField.get(activity);
                                if (token != null) {
                                    Object mainThread = RecreateReflection.mainThreadField.get(activity);
                                    if (mainThread != null) {
                                        final Application application = activity.getApplication();
                                        // The callbacks are registered and the first reflector is
                                        // posted before the relaunch call is made.
                                        final RecreateCallbacks activityLifecycleCallbacks = new RecreateCallbacks(activity);
                                        application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
                                        Handler handler = RecreateReflection.mainHandler;
                                        handler.post(new MainThreadCallbackReflector(activityLifecycleCallbacks, 0, token));
                                        try {
                                            if (api_26_27) {
                                                relaunchMethod.invoke(mainThread, token, null, null, 0, Boolean.FALSE, null,
                                                        null, Boolean.FALSE, Boolean.FALSE);
                                            }
                                            else {
                                                activity.recreate();
                                            }
                                        }
                                        finally {
                                            // Cleanup is posted in finally, so it is queued even
                                            // if the relaunch call throws.
                                            handler.post(new MainThreadCallbackReflector(application, activityLifecycleCallbacks, 1, false));
                                        }
                                        relaunched = true;
                                    }
                                }
                            }
                            catch (Throwable e) {
                                // Fall back to a plain recreate below.
                                relaunched = false;
                            }
                        }
                        // A missing token or main thread, or any exception, ends in a plain
                        // recreate.
                        if (!relaunched) {
                            activity.recreate();
                        }
                    }
                }
            }
            // Only dereferences the payload; a null payload throws NullPointerException.
            default -> {
                ((DeferredTarget) payload).getClass();
            }
        }
    }
}
