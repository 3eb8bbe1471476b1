/*
 * Runs a picture clue game whose scenes are driven by rows loaded from a CSV asset. Each row names
 * an image, a type, a scene number, optional cue and reward audio, and a position. setScene builds
 * one scene and queues its reward cue on AudioThread, which plays queued sounds one at a time on
 * the shared mMediaPlayer. The completion callback then reveals and wiggles the first clue. Each
 * touched clue plays its reward audio, flies the next image from the clue's position via
 * MoveAnimation and enables the next clue. After the last clue, both its animation and its audio
 * must finish before readyForSceneChange moves to the next scene or plays the ending.
 */
package com.belnonia.viewaclue.spencerfree;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.concurrent.ArrayBlockingQueue;

public class ViewAClue extends Activity implements View.OnTouchListener
{
	private final static String TAG = "ViewAClue";
	
	/**
	 * Set true by setScene and false once the first clue is revealed; onResume rebuilds the
	 * current scene only when it had to create a new cue player while this is still true.
	 */
	boolean boardIsFresh = false;
	/**
	 * While true, animateQuestionMark keeps rescheduling itself; onPause and audioCompleted clear
	 * it, which stops the alternation after at most one more tick.
	 */
	boolean initialCue = true;
	/**
	 * Chooses what the next question-mark tick shows: the scene's question image when true, the
	 * first clue's image when false.
	 */
	boolean questionNext = true;
	/**
	 * Recorded in onPause so that onResume restarts cue audio only if it was actually playing at
	 * that moment.
	 */
	boolean audioPaused = false;
	String currentRewardString = null;
	/**
	 * These four sizes are in unscaled units and are multiplied by the screen-height factor in
	 * scaleProtagAndReward.
	 */
	private final int rewardBubbleHeight = 191;
	private final int protagHeight = 151;
	private final int rewardBubbleWidth = 100;
	private final int protagWidth = 100;
	/**
	 * View id of the first clue ImageView; clue i gets id ITEM_BASE + i, and its bitmap is stored
	 * in mBitmapHash under the same key.
	 */
	private final int ITEM_BASE = 1000;
	/**
	 * Used as the start offset of the reward flight, the wait before revealing the first clue and
	 * the question-mark toggle interval; REWARD_DELAY/5 is 50 ms.
	 */
	private final int REWARD_DELAY = 250;
	private final int REWARD_DURATION = 2000;
	private final int INITIAL_CUE_DELAY = 250;
	/**
	 * Milliseconds the audio thread sleeps before a clue or reward cue, counted from when the
	 * sound leaves the queue.
	 */
	private final int REWARD_CUE_DELAY = 375;
	/**
	 * Polling interval of the audio thread while it waits for playback to end, and its pause after
	 * each sound.
	 */
	private final int AUDIO_BUSY_DELAY = 100;
	private final int MOVIE_DELAY = 1000;
	/**
	 * LightingColorFilter multiplier with nothing added, so each channel of a pressed button is
	 * scaled by 0xCC/0xFF; for example, a white pixel becomes 0xCCCCCC.
	 */
	private final int HIGHLIGHT_TINT = 0xFFCCCCCC;
	
	/**
	 * The last bitmap decoded for each view id, kept so setImageFromAsset and setScene can recycle
	 * it before it is replaced.
	 */
	private HashMap<Integer,Bitmap> mBitmapHash;
	/**
	 * True while the current touch started on the view and is still inside it; a release acts only
	 * when this is true.
	 */
	private boolean mButtonDown;
	private LightingColorFilter mColorFilterCached;
	private BitmapFactory.Options mBitmapOptionsCached;
	/**
	 * Every parsed CSV row for all scenes, in file order.
	 */
	private ArrayList<LogicRecord> mLogics;
	/**
	 * The current scene's clue rows in shuffled order; index i is both the play order and view id
	 * ITEM_BASE + i.
	 */
	private ArrayList<LogicRecord> mClues;	
	/**
	 * Shared cue player: the audio thread prepares and plays on it, and the UI thread stops or
	 * pauses it.
	 */
	private MediaPlayer mMediaPlayer;
	private AudioThread mAudioThread;
	/**
	 * Target area of the reward image, recomputed by scaleProtagAndReward; calculateRewardScale
	 * fits the reward into it, and MoveAnimation ends there.
	 */
	private Rect REWARD_BOUNDS = new Rect(10,5,90,115);
	private Matrix mMatrixCached;	
	/**
	 * Two-party latch between the last clue's flight and the scene's reward audio: whichever
	 * finishes first sets it true, and the second calls readyForSceneChange.
	 */
	private boolean readyForSceneChange = false;
	
	/**
	 * Holds scene numbers 1 to 5 and is reshuffled on each Play tap.
	 */
	private ArrayList<Integer> mRandomScenes = new ArrayList<Integer>();
	/**
	 * Reward audio names in scene order 1 to 5; onCompletion reads index scene - 1.
	 */
	private ArrayList<String> mRewards = new ArrayList<String>();
	
	/**
	 * Current scene number, counting from 1.
	 */
	private int sceneIndex = 1;
	
	/**
	 * Looping background music player, kept separate from the cue player so cues and music can
	 * play together.
	 */
	private MediaPlayer ambientmp = null;
	
    /**
     * Any previous player is stopped and released first. The file must be openable with openFd,
     * and a failed open is only logged.
     */
    public void playAmbientMusic(String ambientMusicFile) {	
    	// Releasing the old player before creating a new one keeps only one ambient player alive.
    	if (ambientmp != null) {
    		ambientmp.stop();
    		ambientmp.release();
    	}
    	ambientmp = new MediaPlayer();    	
    	ambientmp.setVolume(0.5f,0.5f);
     	
    	try {		
    		AssetFileDescriptor afd = getAssets().openFd(ambientMusicFile);
    		if (afd != null) {
    			// The player gets data and looping only when the asset is non-empty.
    			if (afd.getLength() > 0) {
    				ambientmp.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(), afd.getLength());
    				ambientmp.prepare();
    				ambientmp.setLooping(true);
   				}
    			afd.close();
    		}
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	ambientmp.start();
    }
	
	/**
	 * Pads full-screen containers so the protagonist sits at the bottom left and the reward bubble
	 * at the top left, scaled by screen height / 342. For a 1024 x 684 screen the factor is 2, so
	 * the protagonist padding is top 684 - 302 = 382 and right 1024 - 200 = 824.
	 */
	public void scaleProtagAndReward() {
		DisplayMetrics metrics = new DisplayMetrics( );
		getWindowManager( ).getDefaultDisplay( ).getMetrics( metrics );
		float hpix = metrics.heightPixels;
		float wpix = metrics.widthPixels;
		float scalePixType = hpix / 342.0f;
		
		RelativeLayout ll = (RelativeLayout) findViewById(R.id.protag_container_main);
		int top = (int) (hpix - (protagHeight * scalePixType));
		int bottom = 0;
		int left = 0;
		int right = (int) (wpix - (protagWidth * scalePixType));
		ll.setPadding(left, top, right, bottom);
		
		ll = (RelativeLayout) findViewById(R.id.reward_bubble_container_main);
		top = 0;
		// The bubble's bottom padding leaves a 382-pixel-high area at the top for a 191-unit
		// bubble at factor 2; the bottom padding is 684 - 382 = 302.
		bottom = (int) (hpix - (rewardBubbleHeight * scalePixType));
		left = 0;
		right = (int) (wpix - (rewardBubbleWidth * scalePixType));
		ll.setPadding(left, top, right, bottom);
		
		// With the example numbers, rewardRight = 1024 - 824 = 200 and rewardBottom = (int)(0.6 *
		// 382) = 229, so REWARD_BOUNDS becomes (0, 0, 200, 229), the upper 60 percent of the
		// bubble area.
		int rewardRight = (int) (wpix-right);
		int rewardBottom = (int) (0.6 * (hpix - bottom));
		REWARD_BOUNDS = new Rect(left, top, rewardRight, rewardBottom);
		
		// This is the remaining 40 percent of the bubble area, 382 - 229 = 153. Adding it to the
		// bottom padding (302 + 153 = 455) limits the question container to the same rows as
		// REWARD_BOUNDS.
		int biggerPlaceholder = (int) ((hpix - bottom) - (rewardBottom));
		
		ll = (RelativeLayout) findViewById(R.id.question_container);
		ll.setPadding(left, top, right, bottom + biggerPlaceholder);
    }
    
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.viewaclue);
        // Created once and reused for every button press.
        mColorFilterCached = new LightingColorFilter(HIGHLIGHT_TINT, 0);
        mBitmapOptionsCached = new BitmapFactory.Options();
        // A reused 16 KB decode buffer for every bitmap loaded through setImageFromAsset.
        mBitmapOptionsCached.inTempStorage = new byte[16 * 1024];
        mMatrixCached = new Matrix();
        mBitmapHash = new HashMap<Integer,Bitmap>();

        // Create audio
        mAudioThread = new AudioThread();
        mMediaPlayer = new MediaPlayer();
        // The audio thread relies on this listener to learn when a cue ends; onResume sets it
        // again on a newly created player.
        mMediaPlayer.setOnCompletionListener(mAudioThread);
      
        // Read in logics
        mLogics = new ArrayList<LogicRecord>();
        try
        {
            // Open logic file
            InputStream inputStream = this.getAssets().open("view_clue.csv", AssetManager.ACCESS_BUFFER);

            if (inputStream != null)
            {
                // Read lines
                InputStreamReader inputReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputReader, 4096);
                String line;
                while ((line = bufferedReader.readLine()) != null)
                {
                    // Strip quotes before tokenizing
                    line = line.replace("\"", "");
                    // NOTE: This parser isn't very smart
                    StringTokenizer tokenizer = new StringTokenizer(line, ",");
                    // Rows with fewer than seven tokens are skipped. With exactly seven, the fifth
                    // and sixth tokens are read as left and top and the seventh is not read. With
                    // eight or more, the fifth and sixth are audio and the seventh and eighth are
                    // left and top.
                    int count = tokenizer.countTokens();
                    if (tokenizer != null && count >= 7)
                    {
                        LogicRecord record = new LogicRecord();
                        try
                        {
                            // row 1: id
                            tokenizer.nextElement();
                            // row 2: image name
                            record.image = tokenizer.nextElement().toString();
                            // row 3: type
                            record.type = tokenizer.nextElement().toString();
                            // row 4: scene
                            record.scene = Integer.parseInt(tokenizer.nextElement().toString());
                            if (count > 7) {
                                // row 5: clue audio
                                record.audioCue = tokenizer.nextElement().toString();
                                   
                                // row 6: reward audio
                                record.audioReward = tokenizer.nextElement().toString();
                 
                            }
                            // row 7: left
                            record.left = Integer.parseInt(tokenizer.nextElement().toString());
                            // row 8: top
                            record.top = Integer.parseInt(tokenizer.nextElement().toString());
                            
                            // Clue and reward image names get the scene prefix; for example, scene
                            // 3 with "key.png" becomes "3-key.png". Protag and bubble names are
                            // used as written.
                            if (record.type.equals("clue") || record.type.equals("reward"))
                                record.image = record.scene + "-" + record.image; 
                            
                            mLogics.add(record);
                        }
                        catch (Exception e) 
                        {
                            // A row with a non-numeric scene, left or top is logged and dropped,
                            // and parsing continues with the next line.
                            Log.e(TAG, "scene, left, or top parsing exception of .csv file; line="+line);
                        }                        
                    }
                }
                bufferedReader.close();
                inputStream.close();
            }
            else 
            {
                Log.e(TAG, "Unable to create input stream");
            }
        }
        catch (IOException ioe)
        {
            Log.e(TAG, "Unable to load logic file");
        }
       
        // Collects reward audio for scenes 1 to 5 in scene order. A scene with no reward row
        // shifts later scenes down one index, and a scene with two reward rows adds two entries.
        for (int i = 1; i < 6; i++) {
        	for (int j = 0; j < mLogics.size(); j++) {
        		if (mLogics.get(j).type.equals("reward")) {
        			if (mLogics.get(j).scene == i) {
        				mRewards.add(mLogics.get(j).audioReward);
        				Log.d(TAG, "rewards " + mRewards.get(i-1));
        			}
        		}
        	}
        }

        int scene = 1;
        for (int i = 0; i < mLogics.size(); i++) {
        	if (scene < mLogics.get(i).scene) {
        		scene = mLogics.get(i).scene;
        	}
        }

        // These are the scene numbers that the Play button shuffles.
        mRandomScenes.add(1);
        mRandomScenes.add(2);
        mRandomScenes.add(3);
        mRandomScenes.add(4);
        mRandomScenes.add(5);
        
        // Add touch listener
        addTouchListener(R.id.info);
        addTouchListener(R.id.play);
        addTouchListener(R.id.buy);
        addTouchListener(R.id.done);
        
        // Init free memory until we need it
        int[] IMAGES =
        {
            R.id.app_layout,
            R.id.scene_layout,
            R.id.scene_scroller,
            R.id.scene_container,
            R.id.scene_background,
            R.id.protag,
            R.id.reward_bubble,
            R.id.reward,
            R.id.main_layout,
            R.id.main,
            R.id.info,
            R.id.play,
            R.id.buy,
            R.id.info_layout
        };
        // Drops the drawing caches of the listed views; their drawables are left in place.
        for (int i = 0; i < IMAGES.length; i++)
        {
            freeImageMemory(IMAGES[i]);
        }
        
        // Start audio/cue threads
        mAudioThread.start();
        
        // Animate in start image
        animateImage(R.id.startup_layout, R.anim.delayed_fade_out);

        // Start ambient music
        playAmbientMusic("bg.mp3");
        
        Log.d(TAG, "pre-gc: totalMemory=" + Runtime.getRuntime().totalMemory() + " maxMemory=" + Runtime.getRuntime().maxMemory() + " freeMemory=" + Runtime.getRuntime().freeMemory());
        // The collection runs between two memory log lines so the difference shows up in the log.
        Runtime.getRuntime().gc();
        Log.d(TAG, "post-gc: totalMemory=" + Runtime.getRuntime().totalMemory() + " maxMemory=" + Runtime.getRuntime().maxMemory() + " freeMemory=" + Runtime.getRuntime().freeMemory());
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
      
        // Start up state
        if (mMediaPlayer != null) {
        	Log.d("media player still alive","board is fresh " + boardIsFresh);
        	// Restarts cue audio only if onPause paused it, so a finished cue is not replayed.
        	if (audioPaused)
        		mMediaPlayer.start();
        } else {
        	Log.d("media playerNOTstill alive","board is fresh " + boardIsFresh);
        	// The cue player is null only after onDestroy has released it, so a fresh one is made
        	// and the scene is rebuilt if no clue had yet been revealed.
        	mMediaPlayer = new MediaPlayer();
        	if (boardIsFresh) {
        		setScene(getScene());
        	}
        }
        
        // Attached on every resume so a newly created player also reports completions to the audio
        // thread.
        mMediaPlayer.setOnCompletionListener(mAudioThread);
        if (ambientmp != null)
        	ambientmp.start();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Clearing the lists and releasing both players lets their memory and audio resources go
        // when the activity ends.
        if (mClues != null)
        {
            mClues.clear();
            mClues = null;
        }
        if (mLogics != null)
        {
            mLogics.clear();
            mLogics = null;
        }
        if (mMediaPlayer != null)
        {
            if (mMediaPlayer.isPlaying())
            {
                mMediaPlayer.stop();
            }

            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (mAudioThread != null)
        {
            // Interrupting wakes the thread from take or sleep with InterruptedException, and run
            // then returns.
            mAudioThread.interrupt();
            mAudioThread = null;
        }
        if (ambientmp != null) {
        	ambientmp.stop();
        	ambientmp.release();
        	ambientmp =  null;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Pause state
        initialCue = false;
        audioPaused = mMediaPlayer != null && mMediaPlayer.isPlaying();
        if (audioPaused)
        {
            mMediaPlayer.pause();
        }
        if (ambientmp != null) 	{
    		ambientmp.pause();
    	}
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The cue player and the music player are paused a second time here, in case either was
        // started between onPause and onStop.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying())
        {
            mMediaPlayer.pause();
        }
        if (ambientmp != null) 	{
       		ambientmp.pause();
       	}
    }

    /**
     * Scales the reward image to fit REWARD_BOUNDS with its aspect ratio kept, and centers it
     * there. For bounds (0,0,200,229) and a 400x300 image: scale = min(0.5, 0.763) = 0.5, the size
     * becomes 200x150, and the translation is (100-100, 114-75) = (0, 39). Returns 1 when the view
     * or its drawable is missing.
     */
    private float calculateRewardScale()
    {
        float rewardScale = 1;
        ImageView view = (ImageView) findViewById(R.id.reward);
        if (view != null)
        {
            Drawable drawable = view.getDrawable();
            if (drawable != null)
            {
                // Compute scale to fit picture
                rewardScale = Math.min((float) REWARD_BOUNDS.width() / (float) drawable.getIntrinsicWidth(), (float) REWARD_BOUNDS.height() / (float) drawable.getIntrinsicHeight());
                mMatrixCached.reset();
                // Calls with pre apply in reverse order, so each point is scaled first and the
                // scaled image is then moved to the center of the bounds.
                mMatrixCached.preTranslate(
                    (float) REWARD_BOUNDS.centerX() - (((float) drawable.getIntrinsicWidth() * rewardScale) / 2), 
                    (float) REWARD_BOUNDS.centerY() - (((float) drawable.getIntrinsicHeight() * rewardScale) / 2));
                mMatrixCached.preScale(rewardScale, rewardScale);
                view.setImageMatrix(mMatrixCached);
            }
            else
            {
                Log.e(TAG, "Unable to get drawable of reward image");
            }
        }
        else
        {
            Log.e(TAG, "Cannot find reward object");
        }
        return rewardScale;
    }

    private void addTouchListener(int identifier)
    {
        // The cast requires an ImageView, because onTouch also casts the touched view to
        // ImageView.
        ImageView view = (ImageView) findViewById(identifier);
        if (view != null)
        {
            view.setOnTouchListener(this);
        }
        else
        {
            Log.e(TAG, "addTouchListener: unable to get identifier: " + identifier);
        }
    }

    private void removeTouchListener(int identifier)
    {
        ImageView view = (ImageView) findViewById(identifier);
        if (view != null)
        {
            view.setOnTouchListener(null);
        }
        else
        {
            Log.e(TAG, "addTouchListener: unable to get identifier: " + identifier);
        }
    }
    
    /**
     * True from setScene until the scene's reward cue has finished; while true, completion
     * callbacks try audioCompleted instead of the scene-change latch.
     */
    public boolean waitingOnCompletion = true;
    
    /**
     * Acts only when the finished file is the audio cue of this scene's reward row. After
     * REWARD_DELAY it clears the question image, shows the first clue's image in the reward slot,
     * and makes that clue touchable, wiggling and cued.
     */
    private void audioCompleted(String audioFile) {    	
    	for (int i = 0; i < mLogics.size(); i++) {
    		LogicRecord lr = mLogics.get(i);
    		if (lr.scene == getScene() && lr.type.equals("reward")) {
    			if (lr.audioCue.equals(audioFile)) {
    				waitingOnCompletion = false;
    		        initialCue = false;
    				Handler handler = new Handler()  {
    					public void handleMessage(Message msg)  {
    						boardIsFresh = false;
    						ImageView imageView = (ImageView) findViewById(R.id.question);    						
    						imageView.setImageDrawable(null);   		
    	    		        Log.d(TAG, "REWARD-audioCompleted() ");
    	    		        removeAnimation(R.id.reward);    							
    	    		        setImageFromAsset(R.id.reward, mClues.get(0).image);
    	    		        calculateRewardScale();    
    	    		        addTouchListener(ITEM_BASE);
    	    		        animateImage(ITEM_BASE, R.anim.wiggle);
    	    		        mAudioThread.playAudio(mClues.get(0).audioCue, REWARD_CUE_DELAY);    							
    					}
    				};
    				handler.sendEmptyMessageDelayed(0, REWARD_DELAY);
    				// Only the first matching reward row is handled, so the reveal is scheduled
    				// once.
    				break;
    			}
    		}
    	}
    }
    
    /**
     * One CSV row; audioCue and audioReward stay null for rows with only seven tokens.
     */
    public class LogicRecord
    {
        public String image;
        public String type;
        public int scene;
        public String audioCue;
        public String audioReward;
        public int left;
        public int top;
    }

    public class AudioThread extends Thread implements MediaPlayer.OnCompletionListener
    {
        private String mAudioFile;
        /**
         * Holds at most 20 pending sounds; add throws IllegalStateException when the queue is
         * full.
         */
        private ArrayBlockingQueue<SoundDelay> mSounds = new ArrayBlockingQueue<SoundDelay>(20);

        public void playAudio(String audioFile)
        {
            // A delay of 0 plays the sound as soon as the thread is free.
            playAudio(audioFile, 0);
        }

        public void playAudio(String audioFile, int delay)
        {
            mSounds.add(new SoundDelay(audioFile, delay));
        }
        
        // Run loop
        public void run()
        {
            // The thread plays one queued sound at a time on the shared mMediaPlayer. Exceptions
            // are logged and the loop keeps going, until onDestroy interrupts it.
            while (true)
            {
                try
                {
                    // Wait for audio
                    SoundDelay sound = mSounds.take();
                    // Remembered so onCompletion can tell which file just finished.
                    mAudioFile = sound.mAudioFile;
                    if (sound.mDelay > 0)
                    {
                        // The delay starts when the sound is dequeued, that is, after the previous
                        // sound and its AUDIO_BUSY_DELAY pause.
                        sleep(sound.mDelay);
                    }
                    // Null or empty names, such as those from rows without audio, are skipped
                    // without playing anything.
                    if (mAudioFile != null && mAudioFile.length() > 0)
                    {
                        // Play it
                        if (mMediaPlayer != null)
                        {
                            AssetFileDescriptor afd = getAssets().openFd(mAudioFile);
                            if (afd != null)
                            {
                                if (afd.getLength() > 0)
                                {
                                	Log.d(TAG, "audio thread: mDelay=" + sound.mDelay + " audioFile=" + mAudioFile);
                                    
                                    // reset is needed before each setDataSource so the same player
                                    // can be reused for every sound.
                                    mMediaPlayer.reset();
                                    mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                                    mMediaPlayer.prepare();
                                    mMediaPlayer.start();
                                    // Blocking here until playback ends keeps queued sounds from
                                    // overlapping; a stop from the UI thread ends isPlaying and
                                    // releases the loop.
                                    while (mMediaPlayer.isPlaying())
                                    {
                                        sleep(AUDIO_BUSY_DELAY);
                                    }
                                    sleep(AUDIO_BUSY_DELAY);
                                }
                                else
                                {
                                    Log.e(TAG, "Empty audio file " + mAudioFile);
                                }
                                // The descriptor is closed only after playback has finished.
                                afd.close();
                            }
                            else
                            {
                                Log.e(TAG, "Unable to load audio file " + mAudioFile);
                            }
                        }
                    }
                }
                catch (IOException ioe)
                {
                    Log.e(TAG, "Trouble playing audio file " + mAudioFile);
                }
                catch (InterruptedException ie)
                {
                    Log.e(TAG, "Audio interruption error: " + ie.getMessage(), ie);
                    // Ending run here is the only way the loop exits.
                    return;
                }
                catch (IllegalStateException ise)
                {
                    // A player state error is logged and the loop moves on to the next queued
                    // sound.
                    Log.e(TAG, "Audio state error: " + ise.getMessage(), ise);
                }
            }
        }

        /**
         * A queued sound: the asset name and the milliseconds to wait before playing it.
         */
        private class SoundDelay
        {
            protected String mAudioFile;
            protected int mDelay;

            protected SoundDelay(String audioFile, int delay)
            {
                mAudioFile = audioFile;
                mDelay = delay;
            }
        }

        // MediaPlayer.OnCompletionListener
        public void onCompletion(MediaPlayer mp) {        	
        	
            String audioR = mRewards.get(getScene() - 1);        	
            if (waitingOnCompletion) {
            	if (mSounds.peek() == null) {
            		audioCompleted(mAudioFile);
            	}
            } else if (mAudioFile.equals(audioR)) {
            	if (readyForSceneChange) {
            		readyForSceneChange();
            	} else {
            		readyForSceneChange = true;
            	}
            }
        }

        // Clear audio
        public void flushOutAllWaitingAudio()
        {
            // Drops pending sounds without stopping the current one; callers stop mMediaPlayer
            // first when they need silence.
            mSounds.clear();
        }
    }

    /**
     * Decodes an asset into a bitmap for the view and recycles the bitmap last stored under the
     * same id. If openFd throws, nothing is recycled and the view keeps its image.
     */
    public void setImageFromAsset(int viewIdentifier, String assetFilename)
    {
        // Set if from asset
        ImageView view = (ImageView) findViewById(viewIdentifier);
        if (view != null)
        {
            try
            {
                AssetFileDescriptor afd = this.getAssets().openFd(assetFilename);
                Bitmap oldBitmap = mBitmapHash.get(viewIdentifier);
                if (oldBitmap != null) {
                	Log.d(TAG,"Recycling bitmap " + viewIdentifier);
                	// Recycled before the new bitmap is decoded, so both are never held in memory
                	// at once.
                	oldBitmap.recycle();
                }
               	Bitmap newBitmap = BitmapFactory.decodeStream(afd.createInputStream(), null, mBitmapOptionsCached);
               	view.setImageBitmap(newBitmap);
                afd.close();
                mBitmapHash.put(viewIdentifier, newBitmap);
            }
            catch (IOException ioe)
            {
                Log.e(TAG, "error setting image " + assetFilename + ": " + ioe.getMessage());
            }
        }
        else
        {
            Log.e(TAG, "Unable to find view image " + viewIdentifier);
        }
    }

    private void freeImageMemory(int viewIdentifier)
    {
        // Free bitmap/drawable memory eagerly
        View view = findViewById(viewIdentifier);
        if (view != null)
        {
            view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
            view.setDrawingCacheEnabled(false);
            view.destroyDrawingCache();
        }
    }
    
    /**
     * Visibility is set after the animation starts: fade-ins end visible, fade_out ends invisible,
     * and any other animation leaves visibility as it is.
     */
    public void animateImage(int identifier, int animation)
    {
        View view = findViewById(identifier);
        if (view != null)
        {
            view.startAnimation(AnimationUtils.loadAnimation(this, animation));

            // Update visibility based on animation/visibility
            if (animation == R.anim.fade_in || animation == R.anim.delayed_fade_in)
            {
                view.setVisibility(View.VISIBLE);
            }
            else if (animation == R.anim.fade_out)
            {
                view.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            Log.e(TAG, "Unable to animate image " + identifier);
        }
    }

    /**
     * Clearing the animation stops a running wiggle or fade on the view.
     */
    private void removeAnimation(int identifier)
    {
        ImageView imageView = (ImageView) findViewById(identifier);
        if (imageView != null)
        {
            imageView.clearAnimation();
        }
        else
        {
            Log.e(TAG, "Unable to unwiggle " + identifier);
        }
    }
    
    public int getScene() {
    	return sceneIndex;
    }
    
    public void setScene(int scene)
    {   
        // Set first because every later step reads the scene through getScene.
        sceneIndex = scene;
        boardIsFresh = true;      
        
        // Clear scene image
        RelativeLayout sceneContainer = (RelativeLayout) findViewById(R.id.scene_container);

        // Runs backward because removeViewAt shifts later children down. Every child except the
        // background is removed, which covers the clue views added by an earlier call.
        for (int index = sceneContainer.getChildCount(); index > 0; index--) {
        	View vi = sceneContainer.getChildAt(index - 1);
        	if (vi != null)  {
        		if (vi.getId() != R.id.scene_background) {
        			((ImageView) vi).setImageBitmap(null);
        			vi.destroyDrawingCache();
        			sceneContainer.removeViewAt(index-1);
        		}
        	}
        }
        
        // Background asset names follow the scene number; for example, scene 2 loads
        // "scene-2.png".
        setImageFromAsset(R.id.scene_background, "scene-" + getScene() + ".png");
        ImageView sceneView = (ImageView) findViewById(R.id.scene_background);
        Drawable d = sceneView.getDrawable();
        int sceneHeight = d.getIntrinsicHeight();
        int sceneWidth = d.getIntrinsicWidth();
        		
        ViewGroup.LayoutParams previousLayout = sceneView.getLayoutParams();
        // The background and its container both take the bitmap's intrinsic size, so the scroller
        // can reach the whole image.
        previousLayout.height = sceneHeight;
        previousLayout.width = sceneWidth;
        sceneView.setLayoutParams(previousLayout);
       
        sceneContainer = (RelativeLayout) findViewById(R.id.scene_container);
        previousLayout = sceneContainer.getLayoutParams();
        previousLayout.height = sceneHeight;
        previousLayout.width = sceneWidth;
        sceneContainer.setLayoutParams(previousLayout);
        
        
        TwoDScrollView scrollView = (TwoDScrollView) findViewById(R.id.scene_scroller);

        if (scrollView != null)  {
        	scrollView.fullScroll(View.FOCUS_DOWN, View.FOCUS_LEFT);
        }
        
        // Free bitmap memory for previous clues        
        if (mClues != null)
        {
        	// Recycles the old clue bitmaps stored under ITEM_BASE + i before those ids are reused
        	// for the new clues.
        	for (int i = 0; i < mClues.size(); i++) {
        		Bitmap bit = mBitmapHash.get(i+ITEM_BASE);
        		if (bit != null) {
        			Log.d(TAG,"recycling bitmap " + (i+ITEM_BASE));
        			bit.recycle(); 
        		}
        	}
        	mClues.clear();
        }
        mClues = new ArrayList<LogicRecord>();

        // Extract clue items for scene
        for (int i = 0; i < mLogics.size(); i++)
        {
            LogicRecord record = mLogics.get(i);
            if (record.scene == getScene())
            {
                if (record.type.equals("clue"))
                {
                    mClues.add(record);
                }
            }
        }

        // Randomize stuff
        for (int i = 0; i < mClues.size() * 4; i++)
        {
            int k = (int) (mClues.size() * Math.random());
            int j = (int) (mClues.size() * Math.random());
            
            if (k != j) {
            	LogicRecord temp = mClues.get(k);
                mClues.set(k,mClues.get(j));
                mClues.set(j,temp);
            }
        }
        
        // Add clue items for scene
        for (int i = 0; i < mClues.size(); i++)
        {
            LogicRecord record = mClues.get(i);
            String image = record.image;

            // Set/get layout
            ImageView imageView = new ImageView(this);
            imageView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
            imageView.setDrawingCacheEnabled(false);
            imageView.setId(ITEM_BASE + i);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ViewGroup.LayoutParams wrap = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(wrap);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.setMargins(record.left,record.top,0,0);
            sceneContainer.addView(imageView, params);

            // Set image
            setImageFromAsset(ITEM_BASE + i, image);
        }

        // Update scene image
        animateImage(R.id.reward, R.anim.fade_out);
        
        // Resize protag/reward to fit screen
        scaleProtagAndReward();
        
        animateImage(R.id.reward, R.anim.wiggle);

        // Free unused memory now that we have clues
        {
            // The startup view is detached on the first scene, so later calls find nothing to
            // remove.
            freeImageMemory(R.id.info_layout);
            freeImageMemory(R.id.info);
            freeImageMemory(R.id.credits);
            freeImageMemory(R.id.startup_layout);
            View startupView = findViewById(R.id.startup_layout);
            if (startupView != null)
            {
                startupView.setBackgroundDrawable(null);
                RelativeLayout mainLayout = (RelativeLayout) startupView.getParent();
                if (mainLayout != null)
                {
                    mainLayout.removeView(startupView);
                }
            }
        }

        animateImage(R.id.scene_layout, R.anim.fade_in);

        // Start scene
        for (int i = 0; i < mLogics.size(); i++)
        {
            LogicRecord record = mLogics.get(i);
            if (record.scene == getScene())
            {
                // Update item image -- NOTE: assume unique "only" items
                if (record.type.equals("protag"))
                {
                    setImageFromAsset(R.id.protag, record.image);
                }
                else if (record.type.equals("reward_bubble"))
                {
                    setImageFromAsset(R.id.reward_bubble, record.image);
                }
                else if (record.type.equals("reward"))
                {
                    setImageFromAsset(R.id.reward, record.image);
                    currentRewardString = record.image;
                    calculateRewardScale();
                }
            }
        }
        
        // The level music replaces the ambient track; for example, scene 2 plays "level2.mp3".
        String levelAudio = "level" + getScene() + ".mp3";
        
        playAmbientMusic(levelAudio);
        // Clear the reward image
        ImageView iv = (ImageView) findViewById(R.id.reward);
        iv.setImageDrawable(null);
        
        // Play reward cue audio
        for (int i = 0; i < mLogics.size(); i++) 
        {
            LogicRecord lr = mLogics.get(i);
            if (lr.scene == getScene() && lr.type.equals("reward")) {
                mAudioThread.playAudio(lr.audioCue, REWARD_CUE_DELAY);
            }
        }

        // Wait for clue to finish to play audioCue
        waitingOnCompletion = true;
        
        // After REWARD_DELAY/5 = 50 ms, the reward view fades in and the scroller is scrolled
        // again.
        Handler handler = new Handler()  {
            public void handleMessage(Message msg) {
                animateImage(R.id.reward, R.anim.fade_in);
                iv.setVisibility(View.VISIBLE);
           		TwoDScrollView scrollView = (TwoDScrollView) findViewById(R.id.scene_scroller);

                if (scrollView != null)  {
                	scrollView.fullScroll(View.FOCUS_DOWN, View.FOCUS_LEFT);
                }
            }
        };
        // show question mark
        handler.sendEmptyMessageDelayed(0, REWARD_DELAY/5);
        // Both flags are set before the loop starts, so its first tick shows the question image.
        initialCue = true;
        questionNext = true;
        animateQuestionMark();        
    }

    /**
     * Each tick, REWARD_DELAY ms apart, alternates the question view between "questionN.png" and
     * the first clue's image, then calls itself again. A new tick is scheduled only while
     * initialCue is true.
     */
    public void animateQuestionMark() {
    	Handler handler = new Handler()  {
    			public void handleMessage(Message msg) {
    				int scene = getScene();
    				Log.d(TAG, "changing question mark or reward");

    				if (questionNext) {
    					String questionImageString = "question" + scene + ".png";
    					setImageFromAsset(R.id.question,questionImageString);
    					questionNext = false;
    				} else {
    					setImageFromAsset(R.id.question,mClues.get(0).image);
    					questionNext = true;
    				}
    				animateQuestionMark();
    			}
    	};
    	if (initialCue) {
    		handler.sendEmptyMessageDelayed(0, REWARD_DELAY);
    	}
    }
    
    /**
     * Gives pressed buttons a tint that follows the finger and runs each button's action on
     * release. Returning true consumes every event, so the release always reaches this listener.
     */
    public boolean onTouch(View view, MotionEvent event)
    {
        switch (event.getAction())
        {
        case (MotionEvent.ACTION_DOWN):
        {
            ((ImageView) view).setColorFilter(mColorFilterCached);
            mButtonDown = true;
            break;
        }
        case (MotionEvent.ACTION_MOVE):
        {
            // Coordinates are relative to the view. Sliding off clears the tint and cancels the
            // click, and sliding back on restores both.
            Rect viewRect = new Rect(0, 0, view.getWidth(), view.getHeight());
            boolean down = viewRect.contains((int) event.getX(), (int) event.getY());
            if (mButtonDown != down)
            {
                if (down)
                {
                    ((ImageView) view).setColorFilter(mColorFilterCached);
                }
                else
                {
                    ((ImageView) view).clearColorFilter();
                }
                mButtonDown = down;
            }
            break;
        }
        case (MotionEvent.ACTION_UP):
        case (MotionEvent.ACTION_CANCEL):
        {
            ((ImageView) view).clearColorFilter();
            // A cancelled gesture never counts as a click.
            if (event.getAction() == MotionEvent.ACTION_CANCEL)
            {
                mButtonDown = false;
            }
            if (mButtonDown)
            {
                switch (view.getId())
                {
                case (R.id.reward_bubble):
                	// Never gets called through this path
                	Log.d(TAG, "REWARDBUBBLECODE-JB should never run");
                	// Play the scene's reward audio
                	for (int i = 0; i < mLogics.size(); i++)
                    {
                        LogicRecord lr = mLogics.get(i);
                        if ((lr.scene == getScene()) && lr.type.equals("reward")) {
                        	mAudioThread.playAudio(lr.audioReward, 10);
                        	break;
                        }
                    }
                    // Update scene image
                    removeAnimation(R.id.reward);
                    removeTouchListener(R.id.reward_bubble);
                    setImageFromAsset(R.id.reward, mClues.get(0).image);
                    calculateRewardScale();
                    animateImage(ITEM_BASE, R.anim.wiggle);
                    // Get clue cues
                    mAudioThread.playAudio(mClues.get(0).audioCue, REWARD_CUE_DELAY);
                    break;
                case (R.id.info):
                    // Show info
                    animateImage(R.id.info_layout, R.anim.fade_in);
                    // The info button is hidden and made untouchable while the info panel shows;
                    // done reverses this.
                    removeTouchListener(R.id.info);
                    animateImage(R.id.info, R.anim.fade_out);
                    
                    break;
                case (R.id.play):
                    // multiple scene shuffling
                	for (int i = 0; i < mRandomScenes.size() * 4; i++)
                    {
                        int k = (int) (mRandomScenes.size() * Math.random());
                        int j = (int) (mRandomScenes.size() * Math.random());
                        
                        if (k!=j) {
                        	Integer temp = mRandomScenes.get(k);
                        	mRandomScenes.set(k, mRandomScenes.get(j));
                        	mRandomScenes.set(j,temp);
                        }
                    }
                	
                	// Resetting the ending player stops any ending playback before the first scene
                	// starts.
                	if (endPlayer != null) {
                		endPlayer.reset();
                	}
                	
                	setScene(1);
                	
                	// Hide main image
                    animateImage(R.id.main_layout, R.anim.fade_out);
                    // Play stays disabled during the game; readyForSceneChange enables it again
                    // after the final scene.
                    removeTouchListener(R.id.play);
                    
                    break;
                case (R.id.buy):
                    String url = "market://details?id=com.example.cluegame.full" ;
                    // Opens the store listing through an ACTION_VIEW intent.
                    Intent market_intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url)); 
                    startActivity(market_intent);                    
                    
                	break;
                case (R.id.done):
                    // Hide info
                    animateImage(R.id.info_layout, R.anim.fade_out);
                    animateImage(R.id.info, R.anim.fade_in);
                    addTouchListener(R.id.info);
                    break;
                default:
                    // Only ids of the current scene's clues are handled; any other id does
                    // nothing.
                    if (view.getId() >= ITEM_BASE && view.getId() < ITEM_BASE + mClues.size())
                    {
                        
                    	int item = view.getId() - ITEM_BASE;
                    	LogicRecord record = mClues.get(item);
                        {
                            // Play selection audio
                            if (mMediaPlayer != null)
                            {
                                // Stopping playback and flushing the queue lets the selection
                                // audio play at once instead of after earlier cues.
                                mMediaPlayer.stop();
                            }
                            mAudioThread.flushOutAllWaitingAudio();
                            mAudioThread.playAudio(record.audioReward);

                            // Update item
                            removeAnimation(view.getId());
                            // A clue can be chosen only once: its wiggle stops, it loses its
                            // listener and it fades in to stay shown.
                            removeTouchListener(view.getId());
                            animateImage(view.getId(), R.anim.delayed_fade_in);

                            // Update scene
                            String rewardImage = null;
                            boolean sceneComplete = false;
                            // The last clue resets the latch and plays the scene reward row's
                            // audio, whose completion is the latch's other half. Its flight shows
                            // the scene's reward image.
                            if (item >= mClues.size() - 1)
                            {
                            	// no scene changes until we are done moving image
                            	readyForSceneChange = false;
                                sceneComplete = true;
                                for (int i = 0; i < mLogics.size(); i++)
                                {
                                    record = mLogics.get(i);
                                    if ((record.scene == getScene()) && record.type.equals("reward"))
                                    {
                                        rewardImage = record.image;
                                        break;
                                    }
                                }
                                mMediaPlayer.stop();
                                
                                mAudioThread.flushOutAllWaitingAudio();
                                mAudioThread.playAudio(record.audioReward);
                                
                            }
                            else
                            {
                                // For any other clue, the next clue's image flies into the reward
                                // slot.
                                rewardImage = mClues.get(item + 1).image;
                            }
                            
                            setImageFromAsset(R.id.reward, rewardImage);
                            float scale = calculateRewardScale();
                            {
                                ImageView imageView = (ImageView) findViewById(R.id.reward);
                                TwoDScrollView scrollView = (TwoDScrollView) findViewById(R.id.scene_scroller);
                                Rect bounds = new Rect();
                                // Converts the clue's rectangle to scroller viewport coordinates:
                                // its layout position minus the current scroll.
                                view.getDrawingRect(bounds);
                                bounds.offset(view.getLeft() - scrollView.getScrollX(), view.getTop() - scrollView.getScrollY());

                                // At the start, the image is scaled by 1/scale and shifted by
                                // these offsets so it appears over the touched clue. It then moves
                                // linearly to where calculateRewardScale placed it.
                                MoveAnimation animation = new MoveAnimation(scale, bounds.centerX() - (float) REWARD_BOUNDS.centerX() / scale, bounds.centerY() - (float) REWARD_BOUNDS.centerY() / scale);
                                animation.setStartOffset(REWARD_DELAY);
                                animation.setDuration(REWARD_DURATION);
                                // Only the last clue's flight takes part in the scene-change
                                // latch.
                                if (sceneComplete) {
                                	animation.setAnimationListener(new SceneListener());
                                }
                                imageView.startAnimation(animation);
                            }

                            // Enable next clue
                            addTouchListener(ITEM_BASE + item + 1);
                            animateImage(ITEM_BASE + item + 1, R.anim.wiggle);

                            // Get clue cue
                            if (item < mClues.size() - 1)
                            {
                                mAudioThread.playAudio(mClues.get(item + 1).audioCue, REWARD_CUE_DELAY);
                            }
                        }
                    }
                    break;
                }
            }
            mButtonDown = false;
            break;
        }
        default:break;
        }

        return true;
    }
 
    /**
     * Hides the reward and finds the highest scene number in mLogics. With scenes 1 to 5, scene 3
     * leads to setScene(4), and scene 5 re-enables Play and plays the ending.
     */
    public void readyForSceneChange() {

    	ImageView iv = (ImageView) findViewById(R.id.reward);
        iv.setVisibility(View.INVISIBLE);
    	
        Log.d(TAG, "sceneListener()");

        int scene = 1;
        for (int i = 0; i < mLogics.size(); i++) {
            if (scene < mLogics.get(i).scene) {
            	scene = mLogics.get(i).scene;
            }
        }
        
        if (sceneIndex  < scene) {
        	setScene(sceneIndex + 1);
        } else {        
        	addTouchListener(R.id.play);
        	playEndMovie();
        }
    }
    
    MediaPlayer endPlayer = null;
    
    /**
     * Releases any earlier ending player and creates a new one from the raw resource. After
     * MOVIE_DELAY it swaps in the final-scene and play-again images, fades the menu back in and
     * starts playback.
     */
    public void playEndMovie() {
    	if (endPlayer != null) {
    		endPlayer.release();
    	}
    	endPlayer = MediaPlayer.create(this, R.raw.end);
    	
    	Handler handler = new Handler() {
    		public void handleMessage(Message msg) {
    			ImageView imageView = (ImageView) findViewById(R.id.main);
    			if (imageView != null) {
    				imageView.setImageResource(R.drawable.final_scene);	
    			}
    			imageView = (ImageView) findViewById(R.id.play);
    			if (imageView != null) {
    				imageView.setImageResource(R.drawable.play_again);	
    			}
    			animateImage(R.id.main_layout, R.anim.fade_in);
    			animateImage(R.id.play, R.anim.delayed_fade_in);
        		animateImage(R.id.buy, R.anim.delayed_fade_in);
       			
    			endPlayer.start();
    		}
    	};
    	handler.sendEmptyMessageDelayed(0, MOVIE_DELAY);
    }
    
    /**
     * The flight-end half of the scene-change latch shared with onCompletion.
     */
    class SceneListener implements Animation.AnimationListener {

        public void onAnimationEnd (Animation animation) {
        	if (readyForSceneChange) {
        		readyForSceneChange();
        	} else {
        		readyForSceneChange = true;
        	}
        }

        public void onAnimationRepeat (Animation animation) {
    		
        }
        
        public void onAnimationStart (Animation animation) {

        }
    }
    
    /**
     * A ScaleAnimation with every factor set to 1, so the base class adds no scaling; all motion
     * comes from the replaced applyTransformation.
     */
    class MoveAnimation extends ScaleAnimation
    {
        private float mScale;
        private float mX;
        private float mY;

        public MoveAnimation(float scale, float x, float y)
        {
            super(1.0F, 1.0F, 1.0F, 1.0F);

            mScale = scale;
            mX = x;
            mY = y;
        }

        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
            // Transformation.set copies the matrix through getMatrix, so this override supplies
            // the computed matrix to the transformation used for drawing.
            class MoveTransformation extends Transformation
            {
                private float mScale;
                private float mX;
                private float mY;
                private float mInterpolatedTime;

                MoveTransformation(float scale, float x, float y, float interpolatedTime)
                {
                    mScale = scale;
                    mX = x;
                    mY = y;
                    mInterpolatedTime = interpolatedTime;
                }

                public Matrix getMatrix()
                {
                    // Rebuild the matrix from the interpolated time on every call
                    mMatrix.reset();
                    // it runs from 1 at the start of the animation to 0 at its end.
                    float it = 1.0F - mInterpolatedTime;
                    // With mScale 0.5, the scale is 2 at the start, 1.5 halfway and 1 at the end,
                    // while the translation shrinks from (mX, mY) to half of it and then to zero.
                    float scale = 1.0F + (((1.0F / mScale) - 1.0F) * it);
                    mMatrix.setScale(scale, scale);
                    mMatrix.postTranslate(mX * it, mY * it);
                    return mMatrix;
                }
            }

            MoveTransformation t2 = new MoveTransformation(mScale, mX, mY, interpolatedTime);
            t2.setTransformationType(Transformation.TYPE_MATRIX);
            t.set(t2);
        }
    }
}
