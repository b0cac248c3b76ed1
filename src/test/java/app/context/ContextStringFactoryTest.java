/*
 * Runs under Robolectric's application context. It checks that the factory for the String binding
 * passes the package name through, and that a null package name ends in a NullPointerException
 * with Dagger's non-@Nullable message.
 */
package app.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContextStringFactoryTest {

    @Test
    public void givesTheContextsStringAndRefusesNull() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("com.tornelix.zkrypt", ContextStringFactory.create(() -> context).get());

        // Wraps the real context and changes only getPackageName, so provideString gets back null.
        Context nameless = new ContextWrapper(context) {
            @Override
            public String getPackageName() {
                return null;
            }
        };
        try {
            ContextStringFactory.create(() -> nameless).get();
            // Reached only if no exception was thrown, which would mean the null went through.
            fail();
        } catch (NullPointerException e) {
            assertEquals("Cannot return null from a non-@Nullable @Provides method", e.getMessage());
        }
    }
}
