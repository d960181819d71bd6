/*
 * Shared base for dial-pad screens: it loads normal and pressed images for the twelve keypad keys
 * and the add-contact button, swaps them on press and release, and plays a DTMF tone while a key
 * is held. Subclasses call afterCreate once their layout is set, send touches through
 * processAnyNumberKey, and react to presses through two empty hook methods. The tone generator
 * lives from afterCreate to onDestroy, and the dial-tone setting is read again on each resume.
 */
package com.milaren.android.icallapp.phone;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.milaren.android.R;
import com.milaren.android.comms.sip.CallController;
import com.milaren.android.icallapp.BaseActivity;
import com.milaren.android.utils.Log;

public abstract class PadActivity extends BaseActivity implements View.OnTouchListener
{
	private final String logTag = "iCall.PadActivity";

	/**
	 * Taken from navBar in afterCreate; subclasses use it for calls and the current number.
	 */
	protected CallController callController;

	protected ImageView callButton;
	protected ImageView contactButton;

	protected Bitmap imageKey1;
	protected Bitmap imageKey2;
	protected Bitmap imageKey3;
	protected Bitmap imageKey4;
	protected Bitmap imageKey5;
	protected Bitmap imageKey6;
	protected Bitmap imageKey7;
	protected Bitmap imageKey8;
	protected Bitmap imageKey9;
	protected Bitmap imageKeyStar;
	protected Bitmap imageKey0;
	protected Bitmap imageKeyPound;

	protected Bitmap imageKey1Over;
	protected Bitmap imageKey2Over;
	protected Bitmap imageKey3Over;
	protected Bitmap imageKey4Over;
	protected Bitmap imageKey5Over;
	protected Bitmap imageKey6Over;
	protected Bitmap imageKey7Over;
	protected Bitmap imageKey8Over;
	protected Bitmap imageKey9Over;
	protected Bitmap imageKeyStarOver;
	protected Bitmap imageKey0Over;
	protected Bitmap imageKeyPoundOver;

	protected Bitmap imageKeyAdd;
	protected Bitmap imageKeyAddOver;

	/**
	 * Decode options used by loadImage; afterCreate fills them in.
	 */
	protected BitmapFactory.Options bitmapOptions;

	/**
	 * Null when creation failed; every use checks for that.
	 */
	protected ToneGenerator toneGen;

	/**
	 * Tone volume passed to ToneGenerator, on its 0 to 100 scale.
	 */
	protected int volumePerc = 80;
	/**
	 * Read from settings in onResume, so a changed setting takes effect when the pad is shown
	 * again.
	 */
	protected boolean playDialTone;

	/**
	 * Must run after setContentView, since it finds the key views by id, and after the nav bar
	 * exists, since it takes the call controller from it.
	 */
	protected void afterCreate()
	{
        setTitle("Internet Phone");

		callController = navBar.getCallController();

		bitmapOptions = new BitmapFactory.Options();
		
		bitmapOptions.inDither = true; // decoder should "dither"
		bitmapOptions.inScaled = false; // no resize for this quality
		bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888; // pick PixelFormat.RGBA_8888
		bitmapOptions.inPurgeable = true; // pixels can be purged if the system needs more memory
		// Each key shows its normal image now and gets this activity as touch listener, so presses
		// reach the subclass's onTouch.
		ImageView dial;
		dial = (ImageView)findViewById(R.id.dail1);
		imageKey1 = loadImage(dial, R.drawable.digit_1_normal);
		imageKey1Over = loadImage(R.drawable.digit_1_over);
		dial.setOnTouchListener(this);

		dial = (ImageView)findViewById(R.id.dail2);
		imageKey2 = loadImage(dial, R.drawable.digit_2_normal);
		imageKey2Over = loadImage(R.drawable.digit_2_over);
		dial.setOnTouchListener(this);
		
		dial = (ImageView)findViewById(R.id.dail3);
		imageKey3 = loadImage(dial, R.drawable.digit_3_normal);
		imageKey3Over = loadImage(R.drawable.digit_3_over);
		dial.setOnTouchListener(this);
		
		dial = (ImageView)findViewById(R.id.dail4);
		imageKey4 = loadImage(dial, R.drawable.digit_4_normal);
		imageKey4Over = loadImage(R.drawable.digit_4_over);
		dial.setOnTouchListener(this);
		
		dial = (ImageView)findViewById(R.id.dail5);
		imageKey5 = loadImage(dial, R.drawable.digit_5_normal);
		imageKey5Over = loadImage(R.drawable.digit_5_over);
		dial.setOnTouchListener(this);
		
		dial = (ImageView)findViewById(R.id.dail6);
		imageKey6 = loadImage(dial, R.drawable.digit_6_normal);
		imageKey6Over = loadImage(R.drawable.digit_6_over);
		dial.setOnTouchListener(this);
		
		dial = (ImageView)findViewById(R.id.dail7);
		imageKey7 = loadImage(dial, R.drawable.digit_7_normal);
		imageKey7Over = loadImage(R.drawable.digit_7_over);
		dial.setOnTouchListener(this);
		
		dial = (ImageView)findViewById(R.id.dail8);
		imageKey8 = loadImage(dial, R.drawable.digit_8_normal);
		imageKey8Over = loadImage(R.drawable.digit_8_over);
		dial.setOnTouchListener(this);
		
		dial = (ImageView)findViewById(R.id.dail9);
		imageKey9 = loadImage(dial, R.drawable.digit_9_normal);
		imageKey9Over = loadImage(R.drawable.digit_9_over);
		dial.setOnTouchListener(this);
		
		dial = (ImageView)findViewById(R.id.dail0);
		imageKey0 = loadImage(dial, R.drawable.digit_0_normal);
		imageKey0Over = loadImage(R.drawable.digit_0_over);
		dial.setOnTouchListener(this);
		
		dial = (ImageView)findViewById(R.id.dailPound);
		imageKeyPound = loadImage(dial, R.drawable.digit_pound_normal);
		imageKeyPoundOver = loadImage(R.drawable.digit_pound_over);
		dial.setOnTouchListener(this);
		
		dial = (ImageView)findViewById(R.id.dailStar);
		imageKeyStar = loadImage(dial, R.drawable.digit_star_normal);
		imageKeyStarOver = loadImage(R.drawable.digit_star_over);
		dial.setOnTouchListener(this);
		

		contactButton = (ImageView)findViewById(R.id.addContact);
		imageKeyAdd = loadImage(contactButton, R.drawable.btn_add_normal);
		imageKeyAddOver = loadImage(R.drawable.btn_add_over);
		contactButton.setOnTouchListener(this);
		
		try
		{
		    // The ToneGenerator constructor throws if the audio system cannot supply a generator;
		    // the pad then works without tones.
		    toneGen = new ToneGenerator(AudioManager.STREAM_DTMF, volumePerc);
		}
		catch(Exception ex)
		{
        	Log.w(logTag, "KeypadActivity.onCreate - Exception creating ToneGenerator", ex);
		}

	}

	@Override
	protected void onDestroy()
	{
		// Frees the generator's native resources; skipped when creation failed.
		if(toneGen != null)
			toneGen.release();
		super.onDestroy();
	}
	
	/**
	 * Decodes the image, shows it on the view, and returns it for later swaps.
	 */
	protected Bitmap loadImage(ImageView imageView, int resourceId)
	{
		Bitmap bitmap = loadImage(resourceId);
		imageView.setImageBitmap(bitmap);
		return bitmap;
	}
	
	protected Bitmap loadImage(int resourceId)
	{
		// Decodes as ARGB_8888, dithered and without density scaling.
		return BitmapFactory.decodeResource(getResources(), resourceId, bitmapOptions);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		playDialTone = settings.isPlayDialTone();
	}
	
	/**
	 * The default ignores touches; subclasses override it and call processAnyNumberKey.
	 */
	public boolean onTouch(View view, MotionEvent event)
	{
		return false;
	}
	
	/**
	 * Hook for a press of a numeral key 0 to 9; it is not called for * or #.
	 */
	protected void doExtraNumeralDigitAction(char digit)
	{}
	
	/**
	 * Hook for every key press, including * and #, after any tone has started.
	 */
	protected void doExtraNumberKeyAction(char digit)
	{}
	

	private void processNumberAction(View view, boolean begin, char digit, Bitmap bitmap)
    {
        ImageView imageView = (ImageView)view;
		imageView.setImageBitmap(bitmap);
		int toneNum = 0;
		// * and # get their tone number on release too, though release only stops the tone.
		if(digit == '*')
		{
            toneNum = ToneGenerator.TONE_DTMF_S;
		}
		else if(digit == '#')
		{
            toneNum = ToneGenerator.TONE_DTMF_P;
		}
		else
		{
			if(begin)
			{
				// TONE_DTMF_0 to TONE_DTMF_9 run in order, so '7' maps to TONE_DTMF_0 + 7, which
				// is TONE_DTMF_7.
				toneNum = digit - '0' + ToneGenerator.TONE_DTMF_0;
				
				doExtraNumeralDigitAction(digit);
			}
		}
        // On release toneNum is not used; stopTone ends whatever tone is playing.
        if(playDialTone && (toneGen != null))
        {
        	if(begin)
        	{
        		toneGen.startTone(toneNum);
        	}
        	else
        	{
        		toneGen.stopTone();
        	}
        }
        
        if(begin)
        	doExtraNumberKeyAction(digit);
    }
	
	/**
	 * ACTION_DOWN counts as a press and any other action as a release, so callers pass only down
	 * and up events; views that are not pad keys give false.
	 */
	protected boolean processAnyNumberKey(View view, MotionEvent event)
	{
		boolean handled = true;
		boolean begin = (event.getAction() == MotionEvent.ACTION_DOWN);
        switch(view.getId())
        {
        	case R.id.dail1:
                processNumberAction(view, begin, '1', begin ? imageKey1Over : imageKey1);
        		break;
        	case R.id.dail2:
                processNumberAction(view, begin, '2', begin ? imageKey2Over : imageKey2);
	    		break;
        	case R.id.dail3:
                processNumberAction(view, begin, '3', begin ? imageKey3Over : imageKey3);
	    		break;
        	case R.id.dail4:
                processNumberAction(view, begin, '4', begin ? imageKey4Over : imageKey4);
	    		break;
        	case R.id.dail5:
                processNumberAction(view, begin, '5', begin ? imageKey5Over : imageKey5);
	    		break;
        	case R.id.dail6:
                processNumberAction(view, begin, '6', begin ? imageKey6Over : imageKey6);
	    		break;
        	case R.id.dail7:
                processNumberAction(view, begin, '7', begin ? imageKey7Over : imageKey7);
	    		break;
        	case R.id.dail8:
                processNumberAction(view, begin, '8', begin ? imageKey8Over : imageKey8);
	    		break;
        	case R.id.dail9:
                processNumberAction(view, begin, '9', begin ? imageKey9Over : imageKey9);
	    		break;
        	case R.id.dailStar:
                processNumberAction(view, begin, '*', begin ? imageKeyStarOver : imageKeyStar);
	    		break;
        	case R.id.dailPound:
                processNumberAction(view, begin, '#', begin ? imageKeyPoundOver : imageKeyPound);
	    		break;
        	case R.id.dail0:
                processNumberAction(view, begin, '0', begin ? imageKey0Over : imageKey0);
	    		break;
        	default:
        		handled = false;
        		break;
        	
        }
        
        return handled;
	}
	

}
