/*
 * Marker interface with no methods, implemented by MotionDetector.
 */
package fi.beltavio.motiondetector;

public interface DetectionStrategy 
{
}
