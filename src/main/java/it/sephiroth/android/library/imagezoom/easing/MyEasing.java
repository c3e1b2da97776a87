/*
 * Declares three easing methods, each taking elapsed time, start value, end value and duration and
 * returning a double.
 */
package it.sephiroth.android.library.imagezoom.easing;

/**
 * Interface to expose standard easing methods.
 * 
 */
public interface MyEasing {
	public double easeOut( double time, double start, double end, double duration );

	public double easeIn( double time, double start, double end, double duration );

	public double easeInOut( double time, double start, double end, double duration );
}
