/*
 * Builds app components at startup. discoverInitializers picks Initializer class names out of a
 * metadata Bundle by a marker value. initialize then constructs each class reflectively, first
 * building the classes its dependencies() lists and then calling create(appContext). Results are
 * cached per class in initialized, so each class is created at most once per registry, and one
 * in-progress set passed down the recursion detects dependency cycles.
 */
package app.loader;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import app.tracing.TraceX;
import com.teltevo.recomp.R;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Erstellt und initialisiert alle deklarierten Initializer.
 */
public final class StartupRegistry {

  /**
   * Volatile so the unlocked first check in getInstance sees a fully built registry.
   */
  public static volatile StartupRegistry instance;
  public static final Object lock = new Object();

  public final Context appContext;
  /**
   * Grows across discoverInitializers calls; on a later call, classes already here are served from
   * the cache instead of being built again.
   */
  public final HashSet<Class<? extends Initializer<?>>> initializerClasses;
  /**
   * Maps each initializer class to the component its create returned, which may be null;
   * containsKey, not get, decides whether a class is built.
   */
  public final HashMap<Class<?>, Object> initialized;

  public StartupRegistry(Context context) {
    this.appContext = context.getApplicationContext();
    this.initializerClasses = new HashSet<>();
    this.initialized = new HashMap<>();
  }

  /** Singleton-Zugriff. */
  public static StartupRegistry getInstance(Context context) {
    // Double-checked: the lock is taken only while no registry exists, and only the context of the
    // call that creates it is kept.
    if (instance == null) {
      synchronized (lock) {
        if (instance == null) {
          instance = new StartupRegistry(context);
        }
      }
    }
    return instance;
  }

  /**
   * Erkennt Initializer reflektiv aus den uebergebenen Meta-Daten: jeder Schluessel,
   * dessen Wert dem Marker entspricht, wird als Initializer-Klasse geladen.
   * Anschliessend werden alle erkannten Initializer initialisiert.
   */
  public final void discoverInitializers(Bundle metadata) {
    final String markerKey = appContext.getString(R.string.app_startup_meta_key);

    if (metadata != null) {
      HashSet<Class<?>> alreadyCreated = new HashSet<>();
      // Iteriere Meta-Data, finde Initializer-Schluessel
      for (String key : metadata.keySet()) {
        String value = metadata.getString(key, null);
        if (markerKey.equals(value)) {
          try {
            // Versuche, Initializer-Klasse zu laden
            Class<? extends Initializer<?>> initClass =
                (Class<? extends Initializer<?>>) Class.forName(key);
            // A class that loads but does not implement Initializer is skipped; a name that cannot
            // be loaded aborts discovery with NoBranchException.
            if (Initializer.class.isAssignableFrom(initClass)) {
              initializerClasses.add(initClass);
            }
          } catch (ClassNotFoundException e) {
            throw new NoBranchException(e);
          }
        }
      }

      // Initialisiere sortiert nach Abhaengigkeiten.
      for (Class<? extends Initializer<?>> initClass : initializerClasses) {
        // One alreadyCreated set is shared by the whole pass; initialize removes each class from
        // it once its component exists.
        initialize(initClass, alreadyCreated);
      }
    }
  }

  /**
   * Rekursive Initialisierung mit Abhaengigkeits-Resolution und Zyklusschutz.
   * Erzeugt zunaechst Abhaengigkeiten, dann die eigene
   * Komponente via create(); Ergebnisse werden gecacht.
   */
  public final Object initialize(
      Class<?> initializerClass,
      HashSet<Class<?>> alreadyCreated) {
    boolean tracing = TraceX.isEnabled();
    try {
      if (tracing) {
        TraceX.beginSection(initializerClass.getSimpleName());
      }
      // Zyklenschutz.
      if (alreadyCreated.contains(initializerClass)) {
        throw new IllegalStateException(
            "Cannot initialize " + initializerClass.getName()
                + ". Cycle detected.");
      }
      if (!initialized.containsKey(initializerClass)) {
        alreadyCreated.add(initializerClass);
        try {
          Constructor<?> constructor =
              initializerClass.getDeclaredConstructor();
          Initializer<?> initializer = (Initializer<?>) constructor.newInstance();

          // Erzeuge Abhaengigkeiten zuerst.
          List<Class<? extends Initializer<?>>> dependencies =
              initializer.dependencies();
          if (!dependencies.isEmpty()) {
            for (Class<? extends Initializer<?>> depClass : dependencies) {
              if (!initialized.containsKey(depClass)) {
                initialize(depClass, alreadyCreated);
              }
            }
          }

          // Erzeuge Komponente und cache sie.
          Object component = initializer.create(appContext);
          alreadyCreated.remove(initializerClass);
          initialized.put(initializerClass, component);
        } catch (Throwable t) {
          // Any failure in construction, in a dependency or in create reaches the caller wrapped,
          // including a cycle found one level down; the class is then not cached.
          throw new NoBranchException(t);
        }
      }
      return initialized.get(initializerClass);
    } finally {
      Trace.endSection();
    }
  }
}
