// Stand-in for the touch-pad remote's gesture library (see README): a double tap.
package com.sony.dtv.remotetouchpad.gesture;

public class DoubleTapEvent {
}
