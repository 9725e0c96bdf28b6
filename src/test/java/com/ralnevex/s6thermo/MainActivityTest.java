/*
 * Robolectric tests drive MainActivity through its lifecycle, sensor events, sticky battery
 * broadcasts and main-looper time, then check what the iv1 ImageView shows. launch() must run
 * first in each test because the other helpers read the controller, activity and sensor it sets.
 * Time passes only through ticks(), which advances the main looper by 500 ms per tick. Frames are
 * identified by colour with colourOf() and assertFrame(), not by comparing whole bitmaps.
 */
package com.ralnevex.s6thermo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest
{
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Sensor sensor;

    /**
     * The temperature sensor must be registered with the shadow SensorManager before setup(), so
     * the activity finds it when it is created.
     */
    private void launch(boolean withSensor)
    {
        if(withSensor)
        {
            SensorManager sm = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
            sensor = ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE);
            shadowOf(sm).addSensor(sensor);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void sense(float celsius)
    {
        // The event goes to every listener registered on the activity's own SensorManager, so
        // nothing arrives while the activity is unregistered.
        shadowOf(activity.mSensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {celsius}).build());
    }

    private void ticks(int count)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500L * count));
    }

    private Bitmap shown()
    {
        ImageView iv1 = activity.findViewById(R.id.iv1);
        return ((BitmapDrawable)iv1.getDrawable()).getBitmap();
    }

    private int pixel(int x, int y)
    {
        return shown().getPixel(x, y);
    }

    private int colourOf(String raw)
    {
        // Raw resources are looked up by name at run time, so a renamed or missing frame fails
        // here rather than at compile time.
        int id = activity.getResources().getIdentifier(raw, "raw", activity.getPackageName());
        return BitmapFactory.decodeResource(activity.getResources(), id).getPixel(0, 0);
    }

    private void assertFrame(String raw)
    {
        // A frame counts as shown when the display pixel at (190, 254) matches the raw resource's
        // top-left pixel, so every frame tested must differ in colour at that point.
        assertEquals(raw, colourOf(raw), pixel(190, 254));
    }

    @Test
    public void launchShowsDisplayWithActionBarHidden()
    {
        launch(false);
        assertSame(activity.bmapDisplay, shown());
        assertFalse(activity.getActionBar().isShowing());
    }

    @Test
    public void privacyPolicyOpensInBrowser()
    {
        launch(false);
        activity.clickPolicy(null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://privacy.example/policy.html"), started.getData());
    }

    @Test
    public void pauseStopsTicksAndResumeRunsOneChain()
    {
        launch(true);
        controller.pause();
        int paused = activity.counter;
        ticks(4);
        assertEquals(paused, activity.counter);
        assertFalse(shadowOf(activity.mSensorManager).hasListener(activity));

        controller.resume();
        // This second, direct onResume checks that a repeated resume does not start a second tick
        // chain; with two chains, four ticks would add eight.
        activity.onResume();
        // Runs the work that resume posts without delay, so the baseline counter is read after it.
        shadowOf(Looper.getMainLooper()).idle();
        int resumed = activity.counter;
        ticks(4);
        assertEquals(resumed + 4, activity.counter);
        assertTrue(shadowOf(activity.mSensorManager).hasListener(activity));
    }

    @Test
    public void destroyUnregistersBatteryReceiver()
    {
        launch(false);
        controller.pause().stop().destroy();
        // After destroy, the application holds no registered receivers at all.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void dataLightFlickersOffOnAboutOneTickInFive()
    {
        launch(false);
        int on = colourOf("data_on");
        int off = colourOf("data_off");
        int offs = 0;
        for(int i = 0; i < 200; i++)
        {
            ticks(1);
            int light = pixel(90, 430);
            assertTrue(light == on || light == off);
            offs += (light == off) ? 1 : 0;
        }
        // Over 200 ticks, one in five would give about 40 offs; the wide 15 to 70 band keeps a
        // random flicker from failing the test.
        assertTrue("off " + offs + " of 200", offs >= 15 && offs <= 70);
    }

    @Test
    public void sensorReadingShowsItsFrame()
    {
        launch(true);
        sense(25.0f);
        ticks(4);
        assertFrame("temp_c350");
    }

    @Test
    public void withoutSensorBatteryGivesEstimate()
    {
        launch(false);
        // With no sensor and no battery broadcast yet, the display starts on this fallback frame.
        assertFrame("temp_c060");

        // Android reports battery temperature in tenths of a degree Celsius, so 350 stands for
        // 35.0.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("temperature", 350);
        activity.sendStickyBroadcast(battery);
        ticks(4);
        assertFrame("temp_c410");
    }

    @Test
    public void scaleClickRedrawsAtOnceInOtherScale()
    {
        launch(true);
        sense(25.0f);
        ticks(4);

        activity.clickScale(null);
        // Idling without advancing time shows that a scale click redraws at once instead of
        // waiting for the next fourth tick.
        shadowOf(Looper.getMainLooper()).idle();
        assertFrame("temp_f350");

        activity.clickScale(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFrame("temp_c350");
    }

    @Test
    public void readingsOutsideRangeClampToEndFrames()
    {
        launch(true);
        sense(-20.0f);
        ticks(4);
        assertFrame("temp_c000");

        sense(50.0f);
        ticks(4);
        assertFrame("temp_c480");
    }

    @Test
    public void newFrameIsDecodedOnlyEveryFourthTick()
    {
        launch(true);
        // The display starts on this frame before any reading arrives; it stays for three ticks
        // and changes only on the fourth.
        assertFrame("temp_c100");
        sense(25.0f);
        ticks(3);
        assertFrame("temp_c100");
        ticks(1);
        assertFrame("temp_c350");
    }
}
