// WebRTC stand-in (native, not on the JVM): what the app calls.
package org.webrtc;

public class MediaConstraints {}
