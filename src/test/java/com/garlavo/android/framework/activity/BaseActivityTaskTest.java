/*
 * Runs BaseActivity's Task inside a minimal application and page, and checks how each outcome of
 * doInBackground reaches the page. A value arrives through onPostExecute. A null result and each
 * checked exception arrive through onError as the matching TaskError.
 */
package com.garlavo.android.framework.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.garlavo.android.common.exception.ConnectionException;
import com.garlavo.android.common.exception.NotFoundException;
import com.garlavo.android.common.exception.ParserException;
import com.garlavo.android.common.task.TaskError;
import com.garlavo.android.framework.config.ConfigManager;
import com.garlavo.android.framework.providers.IAdProvider;
import com.garlavo.android.framework.providers.IAnalyticsFactoryProvider;
import com.garlavo.android.framework.providers.IAudioFactoryProvider;
import com.garlavo.android.framework.providers.IDialogProvider;
import com.garlavo.android.framework.providers.IVideoFactoryProvider;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseActivityTaskTest.App.class)
public class BaseActivityTaskTest {

    /**
     * Returns null for every provider, so BaseApplication can be initialized with no ad, dialog,
     * player or analytics implementation behind it.
     */
    public static class App extends BaseApplication {
        @Override
        protected IAdProvider createAdProvider() {
            return null;
        }

        @Override
        protected IDialogProvider createDialogProvider() {
            return null;
        }

        @Override
        protected IAudioFactoryProvider createAudioFactoryProvider() {
            return null;
        }

        @Override
        protected IVideoFactoryProvider createVideoFactoryProvider() {
            return null;
        }

        @Override
        protected IAnalyticsFactoryProvider createAnalyticsFactoryProvider() {
            return null;
        }
    }

    public static class Page extends BaseActivity {
        /**
         * result and error are written by the task's callbacks and polled by run; whichever
         * becomes non-null ends the wait.
         */
        String result;
        TaskError error;

        @Override
        protected void onCreate() {
        }

        /**
         * Both fields are cleared first, so the wait loop reacts to this run's outcome and not to
         * the previous run's.
         */
        void run(final Callable<String> work) {
            result = null;
            error = null;
            new Task<String>() {
                @Override
                protected boolean onPreExecute(boolean fromRefresh) {
                    return true;
                }

                @Override
                protected String doInBackground() throws NotFoundException, ConnectionException, ParserException {
                    try {
                        return work.call();
                    } catch (NotFoundException | ConnectionException | ParserException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }

                @Override
                protected void onPostExecute(String r, boolean fromRefresh) {
                    result = r;
                }

                @Override
                protected void onError(TaskError e, boolean fromRefresh) {
                    error = e;
                }
            }.execute();
            // Idles the main looper until either callback has run or 5000 ms have passed. If
            // neither runs in time, both fields stay null and the caller's assertions fail.
            for (long end = System.currentTimeMillis() + 5000; result == null && error == null
                    && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    @Test
    public void eachFailureBecomesItsTaskError() {
        ConfigManager configManager = new ConfigManager();
        // The application is initialized with a loaded ConfigManager before any page is built from
        // it.
        configManager.initialize(RuntimeEnvironment.getApplication());
        ((App) RuntimeEnvironment.getApplication()).initialize(configManager, null);
        Page page = Robolectric.buildActivity(Page.class, new Intent().putExtra("x", true)).setup().get();

        page.run(() -> "data");
        assertEquals("data", page.result);
        assertNull(page.error);

        // A null result counts as missing data, giving the same DATA_NOT_FOUND as a
        // NotFoundException, and onPostExecute leaves result unset.
        page.run(() -> null);
        assertEquals(TaskError.DATA_NOT_FOUND, page.error);
        page.run(() -> {
            throw new NotFoundException("404");
        });
        assertEquals(TaskError.DATA_NOT_FOUND, page.error);
        page.run(() -> {
            throw new ConnectionException("down");
        });
        assertEquals(TaskError.CONNECTION_ERROR, page.error);
        page.run(() -> {
            throw new ParserException("bad");
        });
        assertEquals(TaskError.DATA_PARSE_ERROR, page.error);
    }
}
