/*
 * Draws an audio level meter as a row of bitmap segments over a scaled background, either vertical
 * or horizontal. Callers either set the level at once with setValueDirect or give a target with
 * setValue; a background ticker started by start() then calls doBallistic to move m_peakValue
 * toward that target and requests a redraw. m_lock guards the displayed level and the two pending
 * targets, which are shared by the caller's thread, the ticker thread and onDraw. onDraw builds
 * the scaled bitmaps lazily on its first pass and maps decibels to a fraction of the scale through
 * the piecewise-linear table m_scalePoints.
 */
package com.melsatia.audiorecorder;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.melsatia.androidlib.JPreferencesHelper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public final class JPeakMeter extends View
{
	public enum ORIENTATION {horizontal, vertical}
	public static final float MAX_PEAK=6, MIN_PEAK=-100;
	/**
	 * Each pair is a dB level and the fraction of the scale it fills. Both columns rise, and
	 * getScaledValue and getdBFromValue depend on that order when they search for a bracketing
	 * pair.
	 */
	protected static final float[][] m_scalePoints={{-60, 0},{-50, 0.03f}, {-40, 0.06f},{-30, 0.16f},{-20,0.33f},{-10,0.57f},{-5,0.72f},{0,0.86f},{5,1.0f}};
	protected static final boolean m_bUseExecutor=true;
	
	protected ORIENTATION m_orientation=ORIENTATION.vertical;
	protected Bitmap m_backBmp=null, m_backBmpScaled=null;
	protected int m_scaleTopOffset, m_scaleBottomOffset,  m_scaleMiddleOffset, m_scaleTopOffsetScaled, m_scaleBottomOffsetScaled;
	protected int m_scaleSize, m_segmentSize; // calculated from above values
	protected float m_scaleMiddleOffsetFloat;
	protected Bitmap m_greenBmp=null, m_greenBmpScaled=null, m_redBmp=null, m_redBmpScaled=null;
	protected int m_segments0dB=0;
	protected Bitmap m_clipBmp=null, m_clipBmpScaled=null;
	protected int m_clipBottomOffset, m_clipBottomOffsetScaled;
	protected boolean m_bClip=false;
	protected float m_peakValue=MIN_PEAK;
	/**
	 * Pending targets for the ticker, with at most one of them set: m_downPeak when the level must
	 * fall and m_upPeak when it must rise.
	 */
	protected Float m_downPeak=null, m_upPeak=null;
	protected final Object m_lock=new Object();
	protected Thread m_downThread=null;
	protected boolean m_bDownThreadCanceled=false;
	
	public JPeakMeter(Context context)
	{
		super(context);
	}
	
	public JPeakMeter(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(attrs, 0);
	}
	
	public JPeakMeter(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}
	
	protected void init(AttributeSet attrs, int defStyle)
	{
		// Load attributes
		final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.JPeakMeter, defStyle, 0);
		
		// Attribute indices 0 to 8 follow the order of the JPeakMeter styleable. When the
		// orientation attribute is absent, index 0 selects horizontal, which overrides the field's
		// vertical default.
		m_backBmp=BitmapFactory.decodeResource(getResources(), a.getResourceId(0, 0));
		m_greenBmp=BitmapFactory.decodeResource(getResources(), a.getResourceId(1, 0));
		m_redBmp=BitmapFactory.decodeResource(getResources(), a.getResourceId(2, 0));
		m_clipBmp=BitmapFactory.decodeResource(getResources(), a.getResourceId(3, 0));
		m_scaleTopOffset=a.getInt(4, 0);
		m_scaleBottomOffset=a.getInt(5, 0);
		m_scaleMiddleOffset=a.getInt(6, 0);
		m_clipBottomOffset=a.getInt(7, 0);
		m_orientation=ORIENTATION.values()[a.getInt(8, 0)];
		a.recycle();
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int w, h;
		
		h=View.MeasureSpec.getSize(heightMeasureSpec);
		w=View.MeasureSpec.getSize(widthMeasureSpec);
		final int hMode=View.MeasureSpec.getMode(heightMeasureSpec);
		final int wMode=View.MeasureSpec.getMode(widthMeasureSpec);
		
		// default size depending on orientation
		int defHeight=m_orientation==ORIENTATION.vertical?200:50;
		int defWidth=m_orientation==ORIENTATION.vertical?50:200;
		
		// The requested size is only adjusted for WRAP_CONTENT; an EXACTLY spec keeps its size.
		// For example, with a 100x400 background and w=60 under AT_MOST, h becomes 240, capped by
		// the parent's limit.
		if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT)
		{
			if (hMode == MeasureSpec.UNSPECIFIED)
			{
				h=Math.max(defHeight, getSuggestedMinimumHeight());  // use default height
			}
			else
				if (hMode == MeasureSpec.AT_MOST)
				{
					// keep aspect ratio of the background for the given width
					h=Math.min(Math.max(m_backBmp.getHeight() * w / m_backBmp.getWidth(), getSuggestedMinimumHeight()), h);
				}
		}
		
		if (getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT)
		{
			if (wMode == MeasureSpec.UNSPECIFIED)
			{
				w=Math.max(defWidth, getSuggestedMinimumWidth());   // use default width
			}
			else
				if (wMode == MeasureSpec.AT_MOST)
				{
					// default width limited to the given size
					w=Math.min(Math.max(defWidth, getSuggestedMinimumWidth()), w);
				}
		}
		setMeasuredDimension(w, h);
	}
	
	/**
	 * Shows the level at once without animation. Any pending target is left in place, so a running
	 * ticker keeps moving toward it.
	 */
	public void setValueDirect(float dbValue)
	{
		if (dbValue>MAX_PEAK)
			dbValue=MAX_PEAK;
		if (dbValue<MIN_PEAK)
			dbValue=MIN_PEAK;
		
		synchronized (m_lock)
		{
			m_peakValue=dbValue;
		}
		invalidate();
	}
	
	public void setClip(boolean bSet)
	{
		m_bClip=bSet;
		invalidate();
	}
	
	/**
	 * Only records a target and does not invalidate; the ticker animates toward the target and
	 * triggers the redraw. A value equal to the current level leaves the old target unchanged.
	 */
	public void setValue(float dbValue)
	{
		if (dbValue>MAX_PEAK)
			dbValue=MAX_PEAK;
		if (dbValue<MIN_PEAK)
			dbValue=MIN_PEAK;
		
		synchronized (m_lock)
		{
			if (m_peakValue!=dbValue)
			{
				if (dbValue>m_peakValue)
				{
					m_downPeak=null;
					m_upPeak=dbValue;
				}
				else
				{
					m_downPeak=dbValue;
					m_upPeak=null;
				}
			}
		}
	}
	
	/**
	 * Cancels the ticker before resetting, so no late tick can move the level off MIN_PEAK after
	 * the reset.
	 */
	public void stop()
	{
		stopDownThreadExecutor();
		synchronized (m_lock)
		{
			m_peakValue=MIN_PEAK;
		}
		invalidate();
	}
	
	public void start()
	{
		startDownThreadExecutor();
	}
	
	protected ScheduledFuture<?> m_downTask=null;
	protected ScheduledExecutorService m_downScheduler=null;
	
	/**
	 * Clearing m_downTask lets a later start() build a fresh scheduler.
	 */
	protected void stopDownThreadExecutor()
	{
		if (m_downTask!=null)
		{
			m_downTask.cancel(false);
			m_downTask=null;
			// Ends the scheduler's thread once that tick is done.
			m_downScheduler.shutdown();
		}
	}
	
	protected void stopDownThread()
	{
		if (m_downThread!=null)
		{
			m_bDownThreadCanceled=true;
			m_downThread.interrupt();
			m_downThread=null;
		}
	}
	
	/**
	 * Rates in dB per millisecond of elapsed time. At a 40 ms tick the level falls by 1 dB or
	 * rises by 16 dB, so rises are fast and falls are slow.
	 */
	protected float m_releaseFactor=0.025f;
	protected float m_attackFactor=0.4f;
	
	// moves the displayed peak towards the target value depending on the elapsed time
	protected void doBallistic(long lTimeDiff)
	{
		synchronized(m_lock)
		{
			if (m_downPeak!=null || m_upPeak!=null)
			{	
				float oldPeak=m_peakValue;
				
				if (m_downPeak!=null)
				{
					m_peakValue-=lTimeDiff * m_releaseFactor;
					// Clamps at the target so that a long gap between ticks cannot overshoot; the
					// target is then cleared, which stops further movement.
					if (m_peakValue<=m_downPeak)
					{
						m_peakValue=m_downPeak;
						m_downPeak=null;
					}
				}
				
				if (m_upPeak!=null)
				{
					m_peakValue+=lTimeDiff * m_attackFactor;
					if (m_peakValue>=m_upPeak)
					{
						m_peakValue=m_upPeak;
						m_upPeak=null;
					}
				}
				// postInvalidate is used because this runs on the ticker thread, not the UI
				// thread.
				if (m_peakValue!=oldPeak)
					postInvalidate();
			}
		}
	}
	
	protected void startDownThreadExecutor()
	{	
		// Repeated calls do nothing while a task is scheduled. The tick interval is read from
		// preferences only here, so a changed setting takes effect at the next start().
		if (m_downTask==null)
		{
			// The thread factory wraps each pool task so that it raises its own priority to
			// display level before running.
			ScheduledExecutorService scheduler=Executors.newScheduledThreadPool(1, new ThreadFactory(){
				@Override
				public Thread newThread(final Runnable run) 
				{
					Thread thread=new Thread(new Runnable(){
						@Override
						public void run() 
						{
							android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
							run.run();
						}
					});
					return thread;
				}
			});
			
			// A one-element array lets the anonymous task update the previous tick time. The first
			// tick runs at once with a difference near zero.
			final long[] lastTimeStamp={SystemClock.uptimeMillis()};
			
			m_downTask=scheduler.scheduleAtFixedRate(new Runnable(){
				@Override
				public void run() 
				{
					long lTimeDiff=SystemClock.uptimeMillis()-lastTimeStamp[0];
					lastTimeStamp[0]=SystemClock.uptimeMillis();
					doBallistic(lTimeDiff);
					
				}
			}, 0, JPreferencesHelper.getIntFromPreferences(PreferenceManager.getDefaultSharedPreferences(getContext()), getContext().getString(R.string.key_peak_release_timer), getResources().getInteger(R.integer.def_peak_release_timer)),
					TimeUnit.MILLISECONDS);
			m_downScheduler=scheduler;
		}
	}
	
	/**
	 * Thread-based ticker with the same timing logic, stopped through stopDownThread by both the
	 * flag and an interrupt.
	 */
	protected void startDownThread()
	{	
		if (m_downThread==null)
		{
			m_bDownThreadCanceled=false;
			final int sleep=JPreferencesHelper.getIntFromPreferences(PreferenceManager.getDefaultSharedPreferences(getContext()), getContext().getString(R.string.key_peak_release_timer), getResources().getInteger(R.integer.def_peak_release_timer));
			
			m_downThread=new Thread(new Runnable()
			{	
				@Override
				public void run()
				{
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
					
					long lastTimeStamp=SystemClock.uptimeMillis();
					
					// This is the thread-based alternative to startDownThreadExecutor. It ends on
					// interrupt or when m_bDownThreadCanceled is set.
					while (!Thread.interrupted() &&! m_bDownThreadCanceled)
					{
						long lTimeDiff=SystemClock.uptimeMillis()-lastTimeStamp;
						lastTimeStamp=SystemClock.uptimeMillis();
						doBallistic(lTimeDiff);
						
						try
						{
							Thread.sleep(sleep);
						}
						catch (InterruptedException e)
						{
							break;
						}
					}
				}
			});
			m_downThread.start();
		}
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Dropping the scaled background makes the next onDraw rebuild every scaled bitmap and
		// offset.
		m_backBmpScaled=null;
		invalidate();
	}
	
	protected void createScaledBitmaps()
	{
		// Everything is scaled to the content area inside the padding.
		int w=getWidth()-getPaddingLeft()-getPaddingRight();  // scaling for background
		int h=getHeight()-getPaddingTop()-getPaddingBottom();
		
		m_backBmpScaled=Bitmap.createScaledBitmap(m_backBmp, w,h, true);
		
		float fw=(float)w / m_backBmp.getWidth();  // scaling factor
		float fh=(float)h / m_backBmp.getHeight();
		
		m_greenBmpScaled=Bitmap.createScaledBitmap(m_greenBmp, (int)(m_greenBmp.getWidth() * fw + 0.5f), (int)(m_greenBmp.getHeight() * fh + 0.5f), true);
		m_redBmpScaled=Bitmap.createScaledBitmap(m_redBmp, (int)(m_redBmp.getWidth() * fw + 0.5f), (int)(m_redBmp.getHeight() * fh + 0.5f), true);
		m_clipBmpScaled=Bitmap.createScaledBitmap(m_clipBmp, (int)(m_clipBmp.getWidth() * fw + 0.5f), (int)(m_clipBmp.getHeight() * fh + 0.5f), true);
		m_segmentSize=m_orientation==ORIENTATION.vertical?m_greenBmpScaled.getHeight():m_greenBmpScaled.getWidth();
		
		// calculate scaled offsets
		m_scaleTopOffsetScaled=(int)(m_scaleTopOffset * (m_orientation==ORIENTATION.vertical?fh:fw) + 0.5f);
		m_scaleBottomOffsetScaled=(int)(m_scaleBottomOffset * (m_orientation==ORIENTATION.vertical?fh:fw) + 0.5f);
		m_clipBottomOffsetScaled=(int)(m_clipBottomOffset * (m_orientation==ORIENTATION.vertical?fh:fw) + 0.5f);
		m_scaleMiddleOffsetFloat=m_scaleMiddleOffset*(m_orientation==ORIENTATION.vertical?fw:fh);
	}
	
	// We draw from bottom to top with the segments and will move the center
	
	@Override
	public void onDraw(Canvas canvas)
	{
		float peakValue;
		
		synchronized(m_lock)
		{
			peakValue=m_peakValue;
		}
		Rect rDraw=new Rect(getPaddingLeft(), getPaddingTop(), getWidth()-getPaddingRight(), getHeight()-getPaddingBottom());
		
		if (m_backBmpScaled==null)
		{
			createScaledBitmaps();
			// The usable scale length excludes both end offsets. m_segments0dB is the number of
			// segments that reach 0 dB: with a 400 px scale and 8 px segments, 0.86*400/8 = 43.
			m_scaleSize=(m_orientation==ORIENTATION.vertical?rDraw.height():rDraw.width())-m_scaleTopOffsetScaled-m_scaleBottomOffsetScaled;
			m_segments0dB=(int)(getScaledValue(0) * m_scaleSize / m_segmentSize + 0.5f);
		}
		
		// draw bitmap background
		canvas.drawBitmap(m_backBmpScaled, rDraw.left, rDraw.top, null);
		
		float fFillValue=getScaledValue(peakValue);
		// Rounds to whole segments. For example, -25 dB maps to 0.245, so 0.245*400/8 = 12.25
		// gives 12 segments, all green; at 5 dB, 50 segments give 43 green and 7 red.
		int segmentsToDraw=(int)(m_scaleSize*fFillValue/m_segmentSize + 0.5f);  // 0 is bottom for vertical and left for horizontal
		
		int xPos, yPos;
		
		if (m_orientation==ORIENTATION.vertical)
		{
			// Centers the segment across the background's width, then shifts it by the middle
			// offset.
			xPos=(int)(rDraw.left+(m_backBmpScaled.getWidth()-m_greenBmpScaled.getWidth())/2.0f+m_scaleMiddleOffsetFloat+0.5f);
			yPos=rDraw.bottom-m_scaleBottomOffsetScaled-m_segmentSize; // draw first from bottom
		}
		else
		{
			xPos=rDraw.left+m_scaleBottomOffsetScaled;
			yPos=(int)(rDraw.top+(m_backBmpScaled.getHeight()-m_greenBmpScaled.getHeight())/2.0f+m_scaleMiddleOffsetFloat+0.5f);
		}
		
		int segments=Math.min(segmentsToDraw, m_segments0dB);
		
		for (int i=0; i<segments; ++i) // green
		{
			canvas.drawBitmap(m_greenBmpScaled, xPos, yPos, null);
			
			if (m_orientation==ORIENTATION.vertical)
				yPos-=m_segmentSize;
			else
				xPos+=m_segmentSize;
		}
		
		// Segments past the 0 dB count continue from where the green loop stopped, so red follows
		// on directly.
		for (int i=0; i<segmentsToDraw-segments; ++i) // red
		{
			canvas.drawBitmap(m_redBmpScaled, xPos, yPos, null);
			
			if (m_orientation==ORIENTATION.vertical)
				yPos-=m_segmentSize;
			else
				xPos+=m_segmentSize;
		}
		
		if (m_bClip)  // draw clip indicator
		{
			// Only the coordinate along the axis is replaced; the cross-axis coordinate keeps the
			// segments' alignment.
			if (m_orientation==ORIENTATION.vertical)
				yPos=rDraw.top+m_clipBottomOffsetScaled;
			else
				xPos=rDraw.right-m_clipBottomOffsetScaled;
			canvas.drawBitmap(m_clipBmpScaled, xPos, yPos, null);
		}
	}
	
	// input value in dB 
	protected float getScaledValue(float fInput)
	{
		// Levels at or below -60 dB give 0, so MIN_PEAK draws no segments; levels at or above 5
		// dB, including MAX_PEAK, fill the scale.
		if (fInput<=m_scalePoints[0][0])
			return m_scalePoints[0][1];
		else
			if (fInput>=m_scalePoints[m_scalePoints.length-1][0])
				return m_scalePoints[m_scalePoints.length-1][1];
			else
			{
				for (int i=1; i<m_scalePoints.length; ++i)
				{
					if (m_scalePoints[i][0]==fInput)
						return m_scalePoints[i][1];
					// Interpolates linearly inside the first bracket whose upper dB value exceeds
					// the input. For example, -25 dB lies between (-30, 0.16) and (-20, 0.33),
					// giving 0.16 + 0.017*5 = 0.245.
					if (m_scalePoints[i][0]>fInput)
						return m_scalePoints[i-1][1]+(m_scalePoints[i][1]-m_scalePoints[i-1][1])/(m_scalePoints[i][0]-m_scalePoints[i-1][0])*(fInput-m_scalePoints[i-1][0]);
				}
			}
		return 0;
	}
	
	// returns value in dB
	public static float getdBFromValue(float fInput)
	{
		if (fInput<=m_scalePoints[0][1])
			return m_scalePoints[0][0];
		else
			if (fInput>=m_scalePoints[m_scalePoints.length-1][1])
				return m_scalePoints[m_scalePoints.length-1][0];
			else
			{
				for (int i=1; i<m_scalePoints.length; ++i)
				{
					if (m_scalePoints[i][1]==fInput)
						return m_scalePoints[i][0];
					if (m_scalePoints[i][1]>fInput)
						return m_scalePoints[i-1][0]+(m_scalePoints[i][0]-m_scalePoints[i-1][0])/(m_scalePoints[i][1]-m_scalePoints[i-1][1])*(fInput-m_scalePoints[i-1][1]);
				}
			}
		return 1;
	}
	
}
