// Stand-in for the JSR-135 interface javax.microedition.media.control.RateControl,
// which MicroEmulator 2.0.4 does not ship. Only the member MediaPlayerManager calls.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface RateControl extends Control
{
    int setRate(int millirate);
}
