package in.soldadex.cilory.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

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
  public static void init(Glide glide) {
    // Replaces the process-wide Glide singleton with the given instance.
    Glide.init(glide);
  }

  /**
   * Initializes the Glide singleton from the given builder.
   *
   * @param context A context, ideally the application context will be used.
   * @param builder The builder that will be populated and used to construct a Glide singleton.
   */
  @SuppressLint("VisibleForTests")
  public static void init(Context context, GlideBuilder builder) {
    // Builds the singleton from the builder; the application context is taken from the given
    // context.
    Glide.init(context, builder);
  }

  /**
   * Tears down the Glide singleton.
   */
  @SuppressLint("VisibleForTests")
  public static void tearDown() {
    // Drops the current singleton so a later call can create a fresh one.
    Glide.tearDown();
  }


  /**
   * Returns the Glide singleton object.
   */
  public static Glide get(Context context) {
    return Glide.get(context);
  }

  public static File getPhotoCacheDir(Context context) {
    return Glide.getPhotoCacheDir(context);
  }

  public static File getPhotoCacheDir(Context context, String cacheName) {
    return Glide.getPhotoCacheDir(context, cacheName);
  }

  /**
   * Each with() overload casts to GlideRequests, which holds only while the registered request
   * manager factory produces that type.
   */
  public static GlideRequests with(Context context) {
    return (GlideRequests) Glide.with(context);
  }

  public static GlideRequests with(Activity activity) {
    return (GlideRequests) Glide.with(activity);
  }

  /**
   * Takes the androidx FragmentActivity.
   */
  public static GlideRequests with(androidx.fragment.app.FragmentActivity activity) {
    return (GlideRequests) Glide.with(activity);
  }

  public static GlideRequests with(Fragment fragment) {
    return (GlideRequests) Glide.with(fragment);
  }

  @Deprecated
  public static GlideRequests with(android.app.Fragment fragment) {
    return (GlideRequests) Glide.with(fragment);
  }

  /**
   * The request lifecycle follows the host that owns the view.
   */
  public static GlideRequests with(View view) {
    return (GlideRequests) Glide.with(view);
  }
}
