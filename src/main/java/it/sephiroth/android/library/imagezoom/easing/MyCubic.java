/*
 * Cubic easing curves: each method maps elapsed time to a value that begins at start and reaches
 * start plus end when time equals duration.
 */
package it.sephiroth.android.library.imagezoom.easing;

/**
 * Cubic
 * 
 */
public class MyCubic implements MyEasing {
	
	@Override
	public double easeOut( double time, double start, double end, double duration ) {
		// At half the duration, time becomes -0.5, giving start plus 0.875 of end.
		return end * ( ( time = time / duration - 1 ) * time * time + 1 ) + start;
	}
	
	@Override
	public double easeIn( double time, double start, double end, double duration ) {
		return end * ( time /= duration ) * time * time + start;
	}
	
	@Override
	public double easeInOut( double time, double start, double end, double duration ) {
		if( ( time /= duration / 2 ) < 1 )
			return end / 2 * time * time * time + start;
		return end / 2 * ( ( time -= 2 ) * time * time + 2 ) + start;
	}
}
