/*
 * Shows a network camera's live picture on Android and drives its pan-tilt motors, sound and
 * two-way talk. The camera arrives serialized in the launching intent. onResume registers the
 * status and image handlers with the notification centre and starts the camera; onPause removes
 * them and stops the camera's streams. Button taps and fling gestures issue one motor step at a
 * time, and a timer ends each step with a stop command. Camera audio passes from OnAudio to a
 * looper thread that plays it, while the talk status starts a thread that sends microphone frames
 * back to the camera.
 */
package com.tortevel;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.misc.objc.NSData;
import com.misc.objc.NSNotification;
import com.misc.objc.NSNotificationCenter;
import com.misc.objc.NSSelector;

import java.util.Timer;
import java.util.TimerTask;

import net.reecam.IpCamera;
import net.reecam.SimpleAudioTrack;

public class CameraVideo extends Activity {
	
	// 网络相关
	IpCamera camera;
	
	/**
	 * Fed from onTouchEvent; its listener turns flings into pan or tilt steps, a tap into a stop
	 * and a long press into a full-screen request.
	 */
	GestureDetector mGestureDetector;
	
	/**
	 * Created anew by each OnTimer call and cancelled from inside its own first run.
	 */
	Timer timer = null;
	
	/**
	 * Microphone thread of beginRecord or beginCapture; the stop methods clear this reference, but
	 * the thread itself ends only when its loop flag turns false.
	 */
	Thread arthread = null;	
	/**
	 * Handler bound to the playback thread's looper; it is null until that thread has set itself
	 * up and again after it quits, so OnAudio drops frames in those gaps.
	 */
	private Handler mChildHandler;
	/**
	 * Holds the playback thread; stopAudioPlay clears it, but the thread is actually stopped
	 * through the null message.
	 */
	Thread apthread = null;
	
	volatile boolean iscapturing = false;
	
	/**
	 * Both flags are volatile because a recorder thread polls them while another thread clears
	 * them.
	 */
	volatile boolean isrecording = false;
	
	/**
	 * True while a motor step is running; direction calls made during that time are ignored.
	 */
	boolean bSetTimer = false;
	/**
	 * These flags mirror the talk and sound buttons and let onResume restart those streams after a
	 * pause.
	 */
	boolean btalk = false;
	boolean baudio = false;
	
	DomainToIPSet alarmDomainToIp;
	
	CheckBox cb;
	
	/**
	 * The task runs 500 ms later and cancels the timer on that first run, so only one run happens
	 * despite the 500 ms period; it then clears the busy flag and sends the stop.
	 */
	private void OnTimer()
	{
		timer = new Timer();		
        timer.schedule(new TimerTask(){            
            public void run(){
            	// 取消定时器
            	timer.cancel();
            	bSetTimer = false;
            	// 停止PTZ
            	camera.ptz_control(IpCamera.PTZ_COMMAND.PT_STOP);
            }
        }, 500, 500);   	
	}
	
	/**
	 * Sends one tilt command and starts the stop timer; a second call within the 500 ms window
	 * sends nothing. Down, Left and Right follow the same pattern.
	 */
	private void Up()
	{		
		if (!bSetTimer)
		{
			camera.ptz_control(IpCamera.PTZ_COMMAND.T_UP);
			bSetTimer = true;	
			OnTimer();
		}
	}
	
	private void Down()
	{		
		if (!bSetTimer)
		{
			camera.ptz_control(IpCamera.PTZ_COMMAND.T_DOWN);
			bSetTimer = true;	
			OnTimer();
		}
	}	
	
	private void Left() 
	{
		if (!bSetTimer)
		{
			camera.ptz_control(IpCamera.PTZ_COMMAND.P_LEFT);
			bSetTimer = true;			
			OnTimer();
		}
	}
	
	private void Right() 
	{
		if (!bSetTimer)
		{
			camera.ptz_control(IpCamera.PTZ_COMMAND.P_RIGHT);
			bSetTimer = true;			
			OnTimer();
		}
	}	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera);
		
		alarmDomainToIp =new DomainToIPSet();	
		Bundle bundle = this.getIntent().getExtras();   
		// Expects a serializable camera under the key "camera" in the intent extras.
		camera = (IpCamera) bundle.getSerializable("camera");	
		
		ImageButton btn=(ImageButton) findViewById(R.id.btn_return);
		btn.setBackgroundColor(Color.rgb(85, 85, 85));
		btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {		

				// Calling onPause directly stops the streams and drops the observers before the
				// "return" notification is posted with no object or user info.
				CameraVideo.this.onPause();								
				NSNotificationCenter.defaultCenter().postNotification("return", null, null);	
			}
		});
				
		ImageButton upBtn=(ImageButton) findViewById(R.id.btn_up);
		upBtn.setBackgroundColor(Color.rgb(85, 85, 85));
		upBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {	
				// Each arrow button calls the opposite-named move: up calls Down, down calls Up,
				// left calls Right and right calls Left.
				CameraVideo.this.Down();
			}
		});		
		
		ImageButton downBtn=(ImageButton) findViewById(R.id.btn_down);
		downBtn.setBackgroundColor(Color.rgb(85, 85, 85));
		downBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {	
				CameraVideo.this.Up();
			}
		});	
		
		ImageButton leftBtn=(ImageButton) findViewById(R.id.btn_left);
		leftBtn.setBackgroundColor(Color.rgb(85, 85, 85));
		leftBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {	
				CameraVideo.this.Right();
			}
		});	
		
		ImageButton rightBtn=(ImageButton) findViewById(R.id.btn_right);
		rightBtn.setBackgroundColor(Color.rgb(85, 85, 85));
		rightBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {	
				CameraVideo.this.Left();
			}
		});			

		ImageButton audioBtn=(ImageButton) findViewById(R.id.btn_audio);
		audioBtn.setBackgroundColor(Color.rgb(85, 85, 85));
		audioBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {	
				ImageButton tbtn=(ImageButton) findViewById(R.id.btn_audio);
				// The flag flips together with the camera call, so onResume can restart sound
				// after a pause; the icon shows the new state.
				if (!baudio)
				{
					baudio = true;
					camera.play_audio();
					tbtn.setImageResource(R.drawable.shengyin);	
				}
				else
				{
					baudio = false;
					camera.stop_audio();	
					tbtn.setImageResource(R.drawable.guanbishengyin);
				}
				
			}
		});	
		
		ImageButton talkBtn=(ImageButton) findViewById(R.id.btn_talk);
		talkBtn.setBackgroundColor(Color.rgb(85, 85, 85));
		talkBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				ImageButton tbtn=(ImageButton) findViewById(R.id.btn_talk);
				// Only the camera request is made here; microphone recording starts later, when
				// the talk status notification reports PLAYING.
				if (!btalk)
				{
					btalk = true;
					camera.start_talk();	
					tbtn.setImageResource(R.drawable.talk);	
				}
				else
				{
					btalk = false;
					tbtn.setImageResource(R.drawable.stoptalk);	
					camera.stop_talk();	
				}	
			}
		});			
		
		mGestureDetector = new GestureDetector(this,new MyGestureListener()); 
	}
	
	public void OnVideoStatusChanged(NSNotification note)
	{
		 String status = note.userInfo().get("status").toString();
		 // When the video stream stops while the camera is still running, playback is requested
		 // again, so the picture resumes by itself.
		 if (status.equals("STOPPED"))
		 {
			 if (camera.started)
			 {
				 camera.play_video();  
			 }
		 }
		 else if (status.equals("PLAYING"))
		 {
			 
		 }
	}
	
	public void OnCameraStatusChanged(NSNotification note)
	{
		String status = note.userInfo().get("status").toString();
		 
		// Starting video on CONNECTED covers the case where onResume ran before the camera had
		// connected.
		if (status.equals("CONNECTED"))
		{
			camera.play_video();
		}
	}
	
	public void OnAudioStatusChanged(NSNotification note)
	{
		IpCamera c = (IpCamera) note.object();
		Log.e("AUDIO STATUS", c.getHost()+":"+note.userInfo().get("status").toString());
		
		String status = note.userInfo().get("status").toString();
		
		// The camera's audio status drives the local player: PLAYING starts the playback thread
		// and STOPPED ends it.
		if (status.equals("PLAYING"))
		{
			startAudioPlay();
		}
		else if (status.equals("STOPPED"))
		{
			stopAudioPlay();
		}
	}
	
	public void OnAudio(NSNotification note)
	{
		// Hands each audio notification to the playback thread's queue; before that handler exists
		// or after it quits, the frame is dropped.
		if (mChildHandler != null)
		{
			Message msg = mChildHandler.obtainMessage();
			msg.obj = note;
			mChildHandler.sendMessage(msg);
		}
	}	
	
	public void OnImageChanged(NSNotification note)
	{
		// Frames from other cameras are ignored.
		if (note.object().equals(camera))
		{
			Bitmap image;
			
			NSData data = (NSData) note.userInfo().get("data");
			try {
				// On OutOfMemoryError the frame is dropped, the image observer is removed and
				// added again, and a collection is requested; the next frame is tried normally.
				image = BitmapFactory.decodeByteArray(data.bytes(), 0, data.length());
			} catch (OutOfMemoryError e) {
				NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
				nc.removeObserver(this, "IPCamera_Image_Notification", camera);
				nc.addObserver(this, new NSSelector("OnImageChanged"), "IPCamera_Image_Notification", camera);
				System.gc();
				return;
			}

			final ImageView iv = (ImageView) findViewById(R.id.imageView1);
			// The bitmap is set through post so that the view is updated on the UI thread.
			iv.post(new Runnable(){
				@Override
				public void run() {
					iv.setImageBitmap(image);					
				}
			});
		}
	}
	
	public void OnTalkStatusChanged(NSNotification note)
	{
		String status = note.userInfo().get("status").toString();
		Log.e("Talk Status", camera.getHost()+" "+status);
		
		// Talk PLAYING starts the microphone thread and STOPPED clears its loop flag.
		if (status.equals("PLAYING"))
		{
			beginRecord();
		}
		else if (status.equals("STOPPED"))
		{
			stopRecording();
		}
	}
	
	protected void stopRecording()
	{
		// Clearing the flag lets the thread finish its current read, then stop and release the
		// recorder; this method does not wait for that.
		isrecording = false;
		arthread = null;	
	}
	
	protected void beginRecord()
	{
		// The flag keeps a second call from opening another recorder while one is running.
		if (!isrecording)
		{
			isrecording = true;
			
			arthread = new Thread(){

				@Override
				public void run() {
					AudioRecord audioRecord = null;
					try {
						int audioSource = MediaRecorder.AudioSource.MIC;
						int samples = 8000;
						int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
						int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
						
						// 320 samples per frame is 640 bytes of 16-bit mono, or 40 ms at 8000
						// samples per second.
						int frame = 320;
						
						// Twice the minimum buffer gives the recorder room beyond a single read.
						int bufferSize = 2*AudioRecord.getMinBufferSize(samples, channelConfig, audioFormat);

						audioRecord = new AudioRecord(audioSource, samples, channelConfig, audioFormat, bufferSize);
						
						byte[] buffer = new byte[frame * 2];
						
						audioRecord.startRecording();
						
						Log.e("AudioTrack", "Begin Recording");
						
						while (isrecording)
						{
							int bufferReadResult = audioRecord.read(buffer, 0, frame * 2);
							
							camera.talk(buffer, bufferReadResult);
						}
						
						audioRecord.stop();
						
						Log.e("AudioTrack", "Stop Recording");
					} catch (Throwable t) {
						Log.e("AudioRecord", "Recording Failed");
					} finally {
						if (audioRecord != null)
							audioRecord.release();
					}
				}
				
			};
			arthread.start();
		}
	} 

	@Override
	protected void onPause() {
		super.onPause();
		
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		// Removes every registration of this activity, including the audio observer added by
		// startAudioPlay.
		nc.removeObserver(this);
		
		camera.stop_record();
	    camera.stop_video();
	    camera.stop_audio();
	    camera.stop_talk();
	    // The stopped notifications arrive after the observers are gone, so playback and recording
	    // end here.
	    stopAudioPlay();
	    stopRecording();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		 NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		 nc.addObserver(this, new NSSelector("OnCameraStatusChanged"), "IPCamera_CameraStatusChanged_Notification", camera);
		 nc.addObserver(this, new NSSelector("OnVideoStatusChanged"), "IPCamera_VideoStatusChanged_Notification", camera);		 
		 // This observer is registered with a null object, unlike the other four.
		 nc.addObserver(this, new NSSelector("OnAudioStatusChanged"), "IPCamera_AudioStatusChanged_Notification", null);	
		 nc.addObserver(this, new NSSelector("OnTalkStatusChanged"), "IPCamera_TalkStatusChanged_Notification", camera);
		 nc.addObserver(this, new NSSelector("OnImageChanged"), "IPCamera_Image_Notification", camera);
		
		// The camera is started only once; if it is already connected, video plays now, otherwise
		// OnCameraStatusChanged starts it on CONNECTED.
		if (!camera.started)
		{
			camera.start();
		}
		if (camera.camera_status.toString().equals("CONNECTED"))
		{
			camera.play_video();
		}
		// Sound and talk that onPause stopped start again as their buttons show them.
		if (baudio)
			camera.play_audio();
		if (btalk)
			camera.start_talk();
	}
	
	/**
	 * Same capture loop as beginRecord but under its own flag; it reads 640-byte frames, which
	 * hold the same 320 samples, and it shares the arthread field.
	 */
	protected void beginCapture()
	{
		if (!iscapturing)
		{
			iscapturing = true;
			
			arthread = new Thread(){

				@Override
				public void run() {
					AudioRecord audioRecord = null;
					try {
						int audioSource = MediaRecorder.AudioSource.MIC;
						int samples = 8000;
						int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
						int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
						
						int frame = 640;
						
						int bufferSize = 2*AudioRecord.getMinBufferSize(samples, channelConfig, audioFormat);

						audioRecord = new AudioRecord(audioSource, samples, channelConfig, audioFormat, bufferSize);
						
						byte[] buffer = new byte[frame];
						
						audioRecord.startRecording();
						
						Log.e("AudioTrack", "Begin Recording");
						
						while (iscapturing)
						{
							int bufferReadResult = audioRecord.read(buffer, 0, frame);
							
							camera.talk(buffer, bufferReadResult);
						}
						
						audioRecord.stop();
						
						Log.e("AudioTrack", "Stop Recording");
					} catch (Throwable t) {
						Log.e("AudioRecord", "Recording Failed");
					} finally {
						if (audioRecord != null)
							audioRecord.release();
					}
				}
				
			};
			arthread.start();
		}
	}
	
	protected void stopCapturing()
	{
		iscapturing = false;
		arthread = null;
	}
	
	protected void startAudioPlay()
	{
		// The thread builds its player first; if that fails, it returns before any handler exists,
		// so OnAudio keeps dropping frames.
		apthread = new Thread(new Runnable(){

			@Override
			public void run() {
				
				int samples = 8000;
				int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
				int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
				SimpleAudioTrack audioTrack;
				try {
					audioTrack = new SimpleAudioTrack(samples, channelConfig, audioFormat);
					audioTrack.init();
					Log.e("AudioTrack", "Ready");
				} catch (Throwable t) {
					Log.e("AudioTrack", "Playback Failed");
					return;
				}
				
				// Looper.prepare must come before the Handler is created, so that the handler
				// binds to this thread rather than to the caller's.
				Looper.prepare();
				
				// A null message ends playback and quits this thread's looper
				mChildHandler = new Handler() {

					@Override
					public void handleMessage(Message msg) {
						NSNotification note = (NSNotification) msg.obj;
						
						if (note == null)
						{
							mChildHandler = null;
							Log.e("AudioTrack", "Playback Quit");
							Looper.myLooper().quit();
						}
						else
						{
		
							int play_time = (Integer)note.userInfo().get("tick");
							int now_time = IpCamera.times(null);
							
							// Frames more than 10 ticks behind the camera clock are skipped: tick
							// 100 at time 105 gives -5 and plays, while at time 115 it gives -15
							// and is dropped.
							if (play_time - now_time >= -10)
							{
								NSData data = (NSData) note.userInfo().get("data");						
								audioTrack.playAudioTrack(data.bytes(), 0, data.length());
							}
						}
					}
				};
				
				Looper.loop();
			}
			
		});
		apthread.start();
		
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		// The audio observer is added only after the thread starts, and OnAudio drops any notes
		// that arrive before the handler exists.
		nc.addObserver(this, new NSSelector("OnAudio"), "IPCamera_Audio_Notification", camera);
	}
	
	protected void stopAudioPlay()
	{
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		// The observer is removed first so no more frames are queued; then a null message tells
		// the thread to quit once the frames queued before it are handled.
		nc.removeObserver(this, "IPCamera_Audio_Notification", camera);
		
		if (mChildHandler != null)
		{
			Message msg = mChildHandler.obtainMessage();
			msg.obj = null;
			mChildHandler.sendMessage(msg);
		}
		apthread = null;	
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
	    // Every touch goes to the gesture detector, and its result decides whether the event
	    // counts as handled.
	    return mGestureDetector.onTouchEvent(event);
	}

	class MyGestureListener implements GestureDetector.OnGestureListener
	{


		@Override
		public boolean onDown(MotionEvent arg0) {
			// 按下
			return true;
		}


		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// 滑行
			boolean result = false;
			// The deltas are start minus end, so a leftward swipe gives a positive dx: moving from
			// x 300 to x 100 gives dx 200, which is above 120 and calls Right.
			float dx = e1.getX() - e2.getX();
			float dy = e1.getY() - e2.getY();
			
			// A move counts as horizontal only when the vertical drift stays within 50 pixels, and
			// the reverse for vertical, so at most one direction fires.
			if (dy <= 50 && dy >= -50){
			    if (dx > 120) {
			    	CameraVideo.this.Right();
			    	result = true;
			    }
			    else if (dx < -120){
			    	CameraVideo.this.Left();
			    	result = true;
			    }
			}
			if (dx <= 50 && dx >= -50){
			    if (dy > 120){
			    	// An upward swipe, starting below where it ends, gives a positive dy and calls
			    	// Down.
			    	CameraVideo.this.Down();
			    	result = true;
			    }
			    else if (dy < -120){
			    	CameraVideo.this.Up();
			    	result = true;
			    }
			}
			
			return result;
		}
		
		@Override
		public void onLongPress(MotionEvent arg0) {
			Log.e("type:",  "Long Press!");
			NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
			// Posted with the camera as the notification object and no user info.
			nc.postNotification("show fullscreen video",camera, null);
		}


		@Override
		public boolean onScroll(MotionEvent arg0, MotionEvent arg1,
				float arg2, float arg3) {

			return true;
		}


		@Override
		public void onShowPress(MotionEvent arg0) {
			// 显示
		}


		/**
		 * A tap sends an immediate stop without clearing the busy flag, so the pending timer still
		 * sends its own stop.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent arg0) {
			// 单击

			camera.ptz_control(IpCamera.PTZ_COMMAND.PT_STOP);
			
			return true;
		}
		
	}
	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only the return button changes: it is hidden in landscape and shown in portrait, and any
		// other orientation leaves it as it is.
		super.onConfigurationChanged(newConfig);
	      // 2 is 横向

		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			ImageButton btn = (ImageButton) this.findViewById(R.id.btn_return);
			btn.setVisibility(View.GONE);
		}
		else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			ImageButton btn = (ImageButton) this.findViewById(R.id.btn_return);
			btn.setVisibility(View.VISIBLE);
		}
	}
}
