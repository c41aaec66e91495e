/*
 * Builds a local media stream holding one video track fed by a capturer picked by the direction
 * string, using the peer connection factory held by the RtcController singleton. The constructor
 * chains capturer, source, track and stream. destroy releases them again, and since it nulls each
 * field, a repeated call skips every step.
 */
package com.fenrotec.webrtc;

import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class Preview {

    private PeerConnectionFactory mPeerConnectionFactory;
    private MediaStream mMediaStream;
    private VideoSource mVideoSource;
    private VideoTrack mVideoTrack;
    private VideoCapturer mCapturer;

    public Preview(String direction) {
        // Needs the factory already made by RtcController's first queued command; until that
        // command has run, getPeerConnectionFactory returns null.
        mPeerConnectionFactory = RtcController.getInstance().getPeerConnectionFactory();
        mMediaStream = mPeerConnectionFactory.createLocalMediaStream("ARDAMS");
        mCapturer = Capture.getVideoCapturer(direction);
        mVideoSource = mPeerConnectionFactory.createVideoSource(mCapturer, new MediaConstraints());
        mVideoTrack = mPeerConnectionFactory.createVideoTrack("ARDAMSv0", mVideoSource);
        mMediaStream.addTrack(mVideoTrack);
    }

    public MediaStream getMediaStream() {
        return mMediaStream;
    }

    /**
     * The track is removed from the stream before the track is disposed, and the stream before the
     * capturer and source.
     */
    public void destroy() {
        if (mVideoTrack != null) {
            mMediaStream.removeTrack(mVideoTrack);
            mVideoTrack.dispose();
            mVideoTrack = null;
        }

        if (mMediaStream != null) {
            mMediaStream.dispose();
            mMediaStream = null;
        }

        if (mCapturer != null) {
            mCapturer.dispose();
            mCapturer = null;
        }

        if (mVideoSource != null) {
            mVideoSource.dispose();
            mVideoSource = null;
        }
    }
}
