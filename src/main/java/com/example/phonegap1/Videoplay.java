/*
 * Plays a movie file on a SurfaceView with a MediaController; the file is named by the launching
 * intent's "moviepath" extra and is found under the external storage root. onCreate prepares a
 * MediaPlayer in the background. onPrepared and onVideoSizeChanged each set a flag, and whichever
 * arrives second calls startVideoPlayback, which sizes the surface or requests landscape, attaches
 * the display and starts playback. The activity is itself the controller's MediaPlayerControl and
 * passes each call on to the player. onPause releases the player and onResume rebuilds the
 * activity to get a new one.
 */
package com.example.phonegap1;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.LinearLayout;
import android.widget.MediaController;

import com.priviVio.sj.R;

import java.io.IOException;

public class Videoplay extends Activity implements
		MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnPreparedListener, MediaController.MediaPlayerControl {
	MediaPlayer mp;
	SurfaceView video;
	SurfaceHolder sh;
	MediaController mc;
	LinearLayout ly;
	/**
	 * Read once when the activity object is built; the movie name from the intent is joined onto
	 * it with a slash.
	 */
	String sdRoot = Environment.getExternalStorageDirectory().getPath();
	private Handler handler = new Handler();
	
    private boolean mIsVideoSizeKnown = false;
    private boolean mIsVideoReadyToBePlayed = false;
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Set in onCreate when the manufacturer string contains "asus" and the device string does not
     * contain "flo"; such devices get a landscape request instead of a resized surface.
     */
    private boolean isPadfone = false;
    /**
     * Makes onPause stop and release the player at most once; onResume reads it to decide whether
     * to recreate the activity.
     */
    private boolean isReleased = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isPadfone = (Build.MANUFACTURER.indexOf("asus") > -1) && (Build.DEVICE.indexOf("flo") < 0); 
		Log.i("DDD","isPadfone:"+isPadfone);
		setContentView(R.layout.videoplay);
		Bundle p = getIntent().getExtras();
		// Without extras nothing is built, so mp, sh and mc stay null and the touch and
		// configuration handlers skip their work.
		if(p != null){
			ly = (LinearLayout) findViewById(R.id.LinearLayout01);
			video = (SurfaceView) findViewById(R.id.VideoView01);
			sh = video.getHolder();
			mp = new MediaPlayer();
			String vfn=p.getCharSequence("moviepath").toString();
			try {
				String vfp = sdRoot+"/"+vfn;
				mp.setDataSource(vfp);
				 mp.setOnVideoSizeChangedListener(this);
				 mp.setOnPreparedListener(this);
				 // Preparation runs in the background; playback waits for both onPrepared and a
				 // non-zero onVideoSizeChanged.
				 mp.prepareAsync();
				 // The controller is created only once the data source was accepted; an
				 // IOException leaves it null.
				 mc = new MediaController(this);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
  
	@Override
	protected void onPause() {
		super.onPause();
		if (mp != null && !isReleased) {
			mp.stop();
			mp.release();
			isReleased = true;
		}
	}

	/**
	 * A player released at pause can't be used again, so a resume builds the screen anew, with a
	 * new player for the same movie.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (isReleased) recreate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		// There is no controller without a movie, or when its file could not be opened.
		if (mc != null) mc.show();
		// Returning false leaves the touch unconsumed.
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer MP) {
		 mIsVideoReadyToBePlayed = true;
        // Whichever of the two callbacks comes last starts playback; for example, if the size
        // arrived first, this call finds both flags set.
        if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown && sh!=null) {
            startVideoPlayback();
        }
	}

	
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // A zero width or height leaves the size flag unset, so this call cannot start playback.
        if (width != 0 && height != 0) {
            mIsVideoSizeKnown = true;
            mVideoWidth = width;
            mVideoHeight = height;
            if (mIsVideoReadyToBePlayed && mIsVideoSizeKnown) {
                startVideoPlayback();
            }
        }
        else{
        	Log.i("DDD","invalid video width(" + width + ") or height(" + height + ")" );
        }
    }

    private void startVideoPlayback() {
    	 if(isPadfone){
         	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
         } else {
        	 updateSize();
         }
         // attach the surface shortly after playback setup
         handler.postDelayed(new Runnable(){
        	  @Override
        	  public void run(){
         mp.setDisplay(sh);
        	  }
         }, 5);
         mc.setMediaPlayer(this);
         mc.setAnchorView(video);
         mc.setEnabled(true);
         mp.start();
    }
    
	private void updateSize(){
		 Display d = getWindowManager().getDefaultDisplay();
		  int screenWidth = d.getWidth();
		  // Fits the screen width and keeps the aspect ratio: a 640x360 video on a 1080-pixel-wide
		  // screen gives a scale of 1.6875 and a height of 607, since the cast drops the fraction
		  // of 607.5.
		  double scale = (double)screenWidth/mVideoWidth;
		  int scaledHeight = (int)(mVideoHeight * scale);
		  sh.setFixedSize(screenWidth, scaledHeight);
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Without a movie there is no surface to size.
		if (sh != null) updateSize();
	}

	@Override
	public void start() {
		mp.start();
	}

	@Override
	public void pause() {
		mp.pause();
	}

	@Override
	public int getDuration() {
		return mp.getDuration();
	}

	@Override
	public int getCurrentPosition() {
		return mp.getCurrentPosition();
	}

	@Override
	public void seekTo(int pos) {
		mp.seekTo(pos);
	}

	@Override
	public boolean isPlaying() {
		return mp.isPlaying();
	}

	@Override
	public int getBufferPercentage() {
		// Buffering is not tracked, so the controller always receives 0.
		return 0;
	}

	@Override
	public boolean canPause() {
		// All three capability checks return true, so the controller offers pause and seeking in
		// both directions.
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getAudioSessionId() {
		return 0;
	}
}
