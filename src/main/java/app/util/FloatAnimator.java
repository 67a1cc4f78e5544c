/*
 * Moves a float linearly from a start value to an end value over a set number of milliseconds and
 * tells listeners at the start, at each step and at the end. start() posts an AnimationStep on a
 * Handler of the calling thread. Each step recomputes currentValue from the elapsed wall-clock
 * time and reposts itself until the duration has passed. The handler field is non-null only while
 * steps are scheduled, so it serves as the running flag.
 */
package app.util;

import android.os.Handler;

import com.zennolix.lockpattern.ListUtils;

import java.util.List;

public class FloatAnimator {  
	  public interface Listener {  
	    void onStart(final FloatAnimator animator);  
	    void onUpdate(final FloatAnimator animator);  
	    void onEnd(final FloatAnimator animator);
	  }
	  
	  public static class NoOpListener implements Listener {  
	    
		/**
		 * @see Listener#onEnd(FloatAnimator)
		 */
		@Override
		public void onEnd(final FloatAnimator animator) {
			//No-op
		}

		/**
		 * @see Listener#onStart(FloatAnimator)
		 */
		@Override
		public void onStart(final FloatAnimator animator) {
			//No-op
		}

		/**
		 * @see Listener#onUpdate(FloatAnimator)
		 */
		@Override
		public void onUpdate(final FloatAnimator animator) {
			//No-op
		} 
	  }  
	  
	  private final long duration;  
	  private final float endValue;  
	  private Handler handler;  
	  private List<Listener> listeners;  
	  private final float startValue;  
	  private long startTime;  
	  private float currentValue;  
	    
	  class AnimationStep implements Runnable {  

		@Override
		public void run() {
			if (null == handler)
				return;
			
			final long elapsedTime = System.currentTimeMillis() - startTime;
			if (elapsedTime > duration) {  
				// Cleared before notifyEnd so that a listener may call start() again from onEnd.
				handler = null;
				notifyEnd();
				return;
		    }
			
			// Example: going from 0 to 100 over 200 ms, a step at 50 ms gives ratio 0.25 and value
			// 25; a zero duration jumps straight to the end value.
			float elapsedRatio = (0 < duration) ? (float) elapsedTime / duration : 1.0f;  
		    currentValue = startValue + (endValue - startValue) * elapsedRatio;
		    notifyUpdate();
		    handler.postDelayed(this, 1);
		}  
	  }  
	    
	  public FloatAnimator(final float start, final float end, final long duration) {  
	    this.startValue = start;  
	    this.endValue = end;  
	    this.duration = duration;  
	    this.currentValue = startValue;  
	  }  
	    
	  public float getCurrentValue() {  
	    return currentValue;  
	  }  
	    
	  public void addListener(final Listener listener) {  
	    if (null == listeners)  
	      listeners = ListUtils.newList();  
	    listeners.add(listener);  
	  }  
	    
	  public void start() {  
	    if (null == handler) {  
	      notifyStart();  
	      // Listeners get onStart before startTime is taken, so time spent in onStart does not
	      // count toward the duration.
	      startTime = System.currentTimeMillis();
	      handler = new Handler();  
	      handler.post(new AnimationStep());  
	    }  
	  }  
	    
	  protected void notifyStart() {  
	    if (null != listeners) {
	      for (Listener listener : listeners)  
	        listener.onStart(this);  
        }
	  }  
	  
	  protected void notifyUpdate() {  
	    if (null != listeners) {  
	      for (Listener listener : listeners)  
	        listener.onUpdate(this);  
	    }  
	  }  
	    
	  protected void notifyEnd() {  
	    if (null != listeners) {  
	      for (Listener listener : listeners)  
	        listener.onEnd(this);  
	    }  
	  }  
	}
