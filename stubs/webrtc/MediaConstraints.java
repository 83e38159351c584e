// Stand-in for WebRTC, which is native.
package org.webrtc;

public class MediaConstraints {}
