/*
 * Drives an animated thermometer screen by drawing image frames onto a mutable display bitmap
 * shown in an ImageView. The temperature comes from the ambient temperature sensor when the device
 * has one; otherwise it is estimated from the battery temperature broadcast. A Handler loop ticks
 * every interval milliseconds and maps the temperature to a frame index. Every fourth tick it
 * decodes the matching Celsius or Fahrenheit frame from consecutive raw resources and draws it.
 * Lifecycle callbacks start and stop that loop and the sensor listener.
 */
package com.ralnevex.s6thermo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.Random;

public class MainActivity extends Activity implements SensorEventListener
{
	/**
	 * Only batTemp is read from the broadcasts, in tenths of a degree, and it is used only when
	 * msTemp is null.
	 */
	private BroadcastReceiver mBatInfoReceiver;
	
    SensorManager mSensorManager;
    Sensor msTemp;
    float currentTemp = 0;
	
	ImageView iv1 = null;	
	/**
	 * Frame index from 0 to 480; the initial 310 corresponds to 21 degrees under the mapping in
	 * handleMessage.
	 */
	int frTemp = 310;

	BitmapFactory.Options options = null;
 
    Bitmap bmapDisplay = null;
    Bitmap bmapData_off = null;
    Bitmap bmapData_on = null;
    Canvas canvasDisplay = null;

    Bitmap bmapText = null;    
    Paint guiPaint = null;

    int batTemp = 0;
    String strTmp = "";
	
	int interval = 500;
	/**
	 * Counts ticks so that a new frame is decoded only on every fourth tick, about every two
	 * seconds at 500 ms.
	 */
	int counter = 0;
	
	int useScale = 0;	// 0: 섭씨	1: 화씨
	
	AdView av1 = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        try
        {
            // getActionBar can return null when the theme has no action bar; the resulting
            // exception is swallowed.
            getActionBar().hide();
        }
        catch(Exception e)
        {
        }

        guiPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        guiPaint.setStyle(Paint.Style.FILL);
		guiPaint.setTextSize(18);
		guiPaint.setColor(Color.rgb(255, 255, 255));
		guiPaint.setStrokeWidth(2);
		guiPaint.setAntiAlias(true);

		// The bitmaps must be mutable so canvasDisplay can draw into bmapDisplay, and unscaled so
		// the fixed pixel offsets used for drawing match the images. These options are reused for
		// every frame decode.
		options = new BitmapFactory.Options(); 
        options.inJustDecodeBounds = false;
        options.inScaled = false;
        options.inSampleSize = 1;
        options.inMutable = true;

        bmapData_off = BitmapFactory.decodeResource(getResources(), R.raw.data_off, options);       
        bmapData_off.setDensity(Bitmap.DENSITY_NONE);

        bmapData_on = BitmapFactory.decodeResource(getResources(), R.raw.data_on, options);
        bmapData_on.setDensity(Bitmap.DENSITY_NONE);

        bmapDisplay = BitmapFactory.decodeResource(getResources(), R.raw.display, options);       
        bmapDisplay.setDensity(Bitmap.DENSITY_NONE);

        canvasDisplay = new Canvas(bmapDisplay);
        canvasDisplay.setMatrix(null);

        iv1 = findViewById(R.id.iv1);
        iv1.setImageBitmap(bmapDisplay);        

        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        msTemp = mSensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        
        mBatInfoReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                batTemp = intent.getIntExtra("temperature", 0);
            }
        };
        
        // ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current battery state right
        // after registering.
        registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        
		MobileAds.initialize(this,"ca-app-pub-0000000000000000~0000000000");
		av1 = findViewById(R.id.av1);
        av1.loadAd(new AdRequest.Builder().build());
    }
    
    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }
    
    @Override
    public final void onSensorChanged(SensorEvent event)
    {
    	if(event.sensor.getType() == Sensor.TYPE_AMBIENT_TEMPERATURE)
        {
            currentTemp = event.values[0];
        }
    }
    
    public void clickPolicy(View v)
    {
    	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy.example/policy.html")));
    }
    
    public void clickScale(View v)
    {
    	// Dropping the pending tick before posting a new one keeps a single update loop running.
    	mHandler.removeMessages(MSG_UPDATE);
    	    	
    	if(useScale == 0)
    	{
    		useScale = 1;
    	}
    	else
    	{
    		useScale = 0;
    	}
    	
    	// Resetting the counter to 0 makes the next tick decode a frame in the new scale
    	// immediately.
    	counter = 0;
    	mHandler.sendEmptyMessageDelayed(MSG_UPDATE, 0);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        mHandler.removeMessages(MSG_UPDATE);
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        mHandler.removeMessages(MSG_UPDATE);
        mHandler.sendEmptyMessageDelayed(MSG_UPDATE, 0);
        mSensorManager.registerListener(this, msTemp, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
        mHandler.removeMessages(MSG_UPDATE);
        mSensorManager.unregisterListener(this);
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(mBatInfoReceiver);
        
        bmapDisplay = null;
        bmapText = null;
        
        options = null;
    }

    public static final int MSG_UPDATE = 1;

    public final Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // The next tick is scheduled before the work, so an exception caught below does not
            // stop the loop.
            mHandler.sendEmptyMessageDelayed(MSG_UPDATE, interval);

            try
            {
                // Without a temperature sensor, estimate from the battery temperature (tenths of a degree)
                if(msTemp == null)
                {
                    // For example, a battery reading of 315 gives 31.5 - 4 = 27.5 degrees.
                    currentTemp = (batTemp / 10.0f) - 4.0f;
                }

                // The range from -10 to 38 degrees maps linearly to frames 0 to 480. For example,
                // 27.5 gives (37.5 * 480) / 48 = 375. Values outside that range are clamped below.
                frTemp = (int)(((currentTemp + 10) * 480.0f) / 48.0f);                
				
                if(currentTemp < -10)
                {
                    frTemp = 0;
                }
				
                if(currentTemp > 38)
                {
                    frTemp = 480;
                }
				
				// The data_off indicator is drawn on about 20 of every 100 ticks, which makes it
				// flicker.
				if(new Random().nextInt(100) >= 80)
				{
					canvasDisplay.drawBitmap(bmapData_off, 90, 430, guiPaint);
				}
				else
				{
					canvasDisplay.drawBitmap(bmapData_on, 90, 430, guiPaint);
				}	

				if((counter % 4) == 0)
				{				
					// Frame images are consecutive raw resources, 481 per scale
					if(useScale == 0)
					{
						// 섭씨	
						bmapText = BitmapFactory.decodeResource(getResources(), frTemp + R.raw.temp_c000, options);						
					}
					else
					{
						// 화씨
						bmapText = BitmapFactory.decodeResource(getResources(), frTemp + R.raw.temp_f000, options);
					}	

					bmapText.setDensity(Bitmap.DENSITY_NONE);
					canvasDisplay.drawBitmap(bmapText, 190, 254, guiPaint);
				}

                iv1 = findViewById(R.id.iv1);
                // The canvas writes into the bitmap the view already shows, so invalidating is
                // enough to repaint it.
                iv1.invalidate();
				
                counter++;
            }
            catch(Exception e)
            {
            	
            }
        }
    };
}
