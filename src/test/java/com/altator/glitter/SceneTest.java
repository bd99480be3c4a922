/*
 * Tests the Scene in its other hosts, the three onboarding pages, and the calibrated gyroscope
 * provider that tilts it. The first test starts the app on onboarding, reaches each page's Scene
 * by reflection, plays the GL callbacks, and checks each page's style, gyroscope listeners across
 * pause and resume, flare resizing, and that released scenes stop their "anr" thread and stop
 * reacting to preference changes. The second feeds the provider gyroscope events with chosen
 * timestamps and checks the resulting quaternion and Euler angles, including a stop and restart.
 * The field helper searches superclasses too.
 */
package com.altator.glitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import com.altator.glitter.fragment.OnboardingFragment1New;
import com.altator.glitter.fragment.OnboardingFragment2;
import com.altator.glitter.fragment.OnboardingFragment3;
import com.altator.glitter.fragment.OnboardingMainFragment;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import provider.CalibratedGyroscopeProvider;
import provider.Quaternion;

/** Scene's other hosts, the onboarding pages, and the gyroscope it tilts with. */
@RunWith(RobolectricTestRunner.class)
public class SceneTest {
    private final SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    /**
     * Each test adds this gyroscope to the shadow sensor manager itself before anything registers
     * for it.
     */
    private final Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);

    @After
    public void tearDown() {
        // Scene.currentStyle is static and changes when a page's surface is created, so it is put
        // back for later tests.
        Scene.currentStyle = ThemeStyle.RAINBOW;
        MainActivity.previewMode = false;
    }

    @Test
    public void onboardingPagesShowTheirOwnStyleAndFollowTheLifecycle() throws Exception {
        shadowOf(sensors).addSensor(gyroscope);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The stored preview style is UNICORN, yet each page must show its own style instead.
        prefs.edit().putString("key_style_p_enum", "UNICORN").commit();
        ActivityController<MainActivity> controller = TestSupport.startApp(false);
        controller.get().findViewById(R.id.onboarding_continue_button).performClick();
        TestSupport.idle();
        OnboardingMainFragment onboarding = (OnboardingMainFragment) controller.get().getSupportFragmentManager()
                .getFragments().stream().filter(f -> f instanceof OnboardingMainFragment).findFirst().get();
        List<Fragment> pages = onboarding.getChildFragmentManager().getFragments();
        Scene[] scenes = {
                field(((OnboardingFragment1New) pages.get(0)).surfaceView, "scene"),
                field(((OnboardingFragment2) pages.get(1)).surfaceView, "scene"),
                field(((OnboardingFragment3) pages.get(2)).surfaceView, "scene")};
        ThemeStyle[] styles = {ThemeStyle.BIG_DIAMOND, ThemeStyle.KING_DIAMONDS, ThemeStyle.GLITTER_CAT};
        for (int i = 0; i < 3; i++) {
            scenes[i].onSurfaceCreated(null, null);
            // Creating a page's surface sets the static current style to that page's style,
            // checked before the next page overwrites it.
            assertEquals("page " + i, styles[i], Scene.currentStyle);
        }
        // Each of the three scenes registers its own gyroscope listener.
        assertEquals("each page tilts", 3, shadowOf(sensors).getListeners().size());
        // A rotation resizes every flare of the scene.
        scenes[2].onSurfaceChanged(null, 128, 72);
        for (String flare : new String[]{"baseFlare", "mediumFlare", "bigFlare", "cinematicColorFlare", "cinematicFlare"}) {
            // Every flare takes the new surface height of 72, read from a field that may be
            // declared in a flare superclass.
            assertEquals(flare, 72, (int) this.<Integer>field(field(scenes[2], flare), "surfaceHeight"));
        }

        controller.pause();
        // Pausing the activity unregisters all three listeners, and resuming registers them again.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        controller.resume();
        assertEquals(3, shadowOf(sensors).getListeners().size());

        // On the last page the first page's view goes, and its scene with it.
        controller.get().findViewById(R.id.onboarding_continue_button).performClick();
        TestSupport.idle();
        Thread firstWatchDog = field(scenes[0], "anr");
        // Waits up to two seconds for the first page's watchdog thread to end after its view is
        // released.
        firstWatchDog.join(2000);
        assertFalse("a page's scene is released with its view", firstWatchDog.isAlive());

        controller.pause().stop().destroy();
        for (Scene scene : scenes) {
            Thread watchDog = field(scene, "anr");
            watchDog.join(2000);
            assertFalse("released scenes stop their ANR watchdog", watchDog.isAlive());
        }
        // Changed after all scenes are released; bitmapDirty staying false shows that no scene
        // reacts to the preference any longer.
        prefs.edit().putString("key_style_p_enum", "HOLOGRAM").commit();
        for (Scene scene : scenes) {
            assertFalse("released scenes stop listening", this.<Boolean>field(scene, "bitmapDirty"));
        }
    }

    @Test
    public void gyroscopeTurnsTheOrientationOnlyWhileStarted() {
        shadowOf(sensors).addSensor(gyroscope);
        CalibratedGyroscopeProvider provider = new CalibratedGyroscopeProvider(sensors);
        provider.start();
        assertTrue(shadowOf(sensors).hasListener(provider, gyroscope));
        // The first event at 1 second only sets the time base.
        turn(1, 0f);
        // a quarter turn a second about the screen's normal, for one second
        turn(2, (float) (Math.PI / 2));
        Quaternion q = new Quaternion();
        provider.getQuaternion(q);
        assertEquals(Math.sin(Math.PI / 4), q.z, 1e-4);
        assertEquals(Math.cos(Math.PI / 4), q.w, 1e-4);
        float[] angles = new float[3];
        provider.getEulerAngles(angles);
        // The quarter turn shows up only in the first Euler angle, as −π/2; the other two stay 0.
        assertEquals(-Math.PI / 2, angles[0], 1e-3);
        assertEquals(0, angles[1], 1e-3);
        assertEquals(0, angles[2], 1e-3);

        provider.stop();
        assertFalse(shadowOf(sensors).hasListener(provider));
        provider.start();
        // the first event after a restart only starts the clock: the stopped time is not a turn
        turn(100, 1f);
        provider.getQuaternion(q);
        assertEquals(Math.cos(Math.PI / 4), q.w, 1e-4);
    }

    private void turn(long second, float radiansPerSecond) {
        // Timestamps are in nanoseconds; the rate is given about z only.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
                .setValues(new float[]{0f, 0f, radiansPerSecond}).setTimestamp(second * 1_000_000_000L).build());
    }

    @SuppressWarnings("unchecked")
    private <T> T field(Object owner, String name) {
        try {
            // Walks up from the object's class through each superclass until the field is found,
            // and rethrows NoSuchFieldException once the chain ends.
            Class<?> type = owner.getClass();
            while (true) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return (T) field.get(owner);
                } catch (NoSuchFieldException e) {
                    type = type.getSuperclass();
                    if (type == null) throw e;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
