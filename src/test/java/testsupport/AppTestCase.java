/*
 * Sets up each test in order: clear statics, initialise WorkManager through androidx startup, then
 * bring MainActivity up with setup(). Teardown destroys the activity unless the test already did,
 * then clears the statics again. call() sends a channel method through DartSideExample and returns
 * the JSON reply.
 */
package testsupport;

import android.content.Context;

import androidx.startup.AppInitializer;
import androidx.work.WorkManagerInitializer;
import androidx.work.impl.WorkManagerImpl;

import app.debug.seed.BackgroundPublisher;

import com.obledex.app.MainActivity;

import dartside.DartSideExample;

import healthconnectstub.HealthConnectStub;

import integritystub.ShadowIntegrityManagerFactory;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts MainActivity as the program does (WorkManager initialised, engine configured) and sends
 * channel calls as the Dart side would. Statics that outlive a test are reset around each one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected Context context;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startApp() throws Exception {
        resetStatics();
        context = RuntimeEnvironment.getApplication();
        // Runs after resetStatics has cleared the AppInitializer and WorkManager singletons, so a
        // new instance is built for this test's application.
        AppInitializer.getInstance(context).initializeComponent(WorkManagerInitializer.class);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stopApp() throws Exception {
        // Some tests destroy the activity themselves, so it is torn down here only while it is
        // still alive.
        if (activity != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        resetStatics();
    }

    protected JSONObject call(String channel, String method, Object arguments) throws Exception {
        return DartSideExample.send(activity, channel, method, arguments);
    }

    private static void resetStatics() throws Exception {
        HealthConnectStub.reset();
        ShadowIntegrityManagerFactory.reset();
        DartExecutor.clearEntrypoints();
        BackgroundPublisher.INSTANCE.setBackgroundEngine(null);
        BackgroundPublisher.INSTANCE.setPublishJob(null);
        // These private singletons would otherwise keep an instance from an earlier test; clearing
        // them lets the next getInstance build a new one.
        setStatic(WorkManagerImpl.class, "sDefaultInstance", null);
        setStatic(WorkManagerImpl.class, "sDelegatedInstance", null);
        setStatic(AppInitializer.class, "sInstance", null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField finds fields declared on that exact class. setAccessible allows private
        // access, and the receiver is null because the fields are static.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
