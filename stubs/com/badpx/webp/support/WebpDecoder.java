// Stand-in for the unserved WebP support library (com.badpx.webp): its one-time start call.
// The platform decodes WebP itself, so there is nothing to set up.
package com.badpx.webp.support;

public class WebpDecoder {

    public static void a() {
    }
}
