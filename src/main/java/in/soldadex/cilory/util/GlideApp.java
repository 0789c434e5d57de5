package in.soldadex.cilory.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.c_2;
import com.bumptech.glide.d_2;

import java.io.File;

/**
 * Static entry point to Glide that returns {@link GlideRequests} for the given context.
 */
public final class GlideApp {
  /**
   * Not instantiable; all access goes through the static methods.
   */
  private GlideApp() { }
  /**
   * Installs the given Glide instance as the singleton.
   */
  @Deprecated
  @SuppressLint("VisibleForTests")
  public static void init(c_2 glide) {
    // Replaces the process-wide Glide singleton with the given instance.
    c_2.p(glide);
  }

  /**
   * Initializes the Glide singleton from the given builder.
   *
   * @param context A context, ideally the application context will be used.
   * @param builder The builder that will be populated and used to construct a Glide singleton.
   */
  @SuppressLint("VisibleForTests")
  public static void init(Context context, d_2 builder) {
    // Builds the singleton from the builder; the application context is taken from the given
    // context.
    c_2.o(context, builder);
  }

  /**
   * Tears down the Glide singleton.
   */
  @SuppressLint("VisibleForTests")
  public static void tearDown() {
    // Drops the current singleton so a later call can create a fresh one.
    c_2.u();
  }


  /**
   * Returns the Glide singleton object.
   */
  public static c_2 get(Context context) {
    return c_2.c(context);
  }

  public static File getPhotoCacheDir(Context context) {
    return c_2.j(context);
  }

  public static File getPhotoCacheDir(Context context, String cacheName) {
    return c_2.k(context, cacheName);
  }

  /**
   * Each with() overload casts to GlideRequests, which holds only while the registered request
   * manager factory produces that type.
   */
  public static GlideRequests with(Context context) {
    return (GlideRequests) c_2.A(context);
  }

  public static GlideRequests with(Activity activity) {
    return (GlideRequests) c_2.y(activity);
  }

  /**
   * Takes the androidx activity type named c_2 in that package, distinct from the Glide class c_2.
   */
  public static GlideRequests with(androidx.fragment.app.c_2 activity) {
    return (GlideRequests) c_2.D(activity);
  }

  public static GlideRequests with(Fragment fragment) {
    return (GlideRequests) c_2.C(fragment);
  }

  @Deprecated
  public static GlideRequests with(android.app.Fragment fragment) {
    return (GlideRequests) c_2.z(fragment);
  }

  /**
   * The request lifecycle follows the host that owns the view.
   */
  public static GlideRequests with(View view) {
    return (GlideRequests) c_2.B(view);
  }
}
