/*
 * Static-only Dagger module that binds String to the given Context's package name.
 */
package app.context;

import android.content.Context;
import dagger.Module;
import dagger.Provides;

@Module
public final class ContextModule {
  private ContextModule() {}

  @Provides
  public static String provideString(Context context) {
    return context.getPackageName();
  }
}
