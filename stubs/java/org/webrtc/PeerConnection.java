/* Stand-in for the WebRTC library (its engine is native code that the JVM cannot load): only the members the app calls, doing plain in-process work. */
package org.webrtc;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds its SDP from the streams added to it, answers an offer with the same media sections,
 * gathers loopback candidates for each section once the local description is set, and connects
 * once both descriptions are set. Observer and SdpObserver callbacks come on the main Looper.
 */
public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public static class IceServer {
        public final String uri;

        public IceServer(String uri) {
            this.uri = uri;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    private static int nextPort = 50000;

    private final Observer observer;
    /**
     * Observer and SdpObserver callbacks are all posted to the main Looper through this handler.
     * WebRTC instead calls them on its own signaling thread, so code that relies on running on the
     * UI thread here would not get that with the library.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<MediaStream> localStreams = new ArrayList<MediaStream>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private MediaStream remoteStream;
    private boolean closed;
    private long bytesSent;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public boolean addStream(MediaStream stream) {
        localStreams.add(stream);
        return true;
    }

    public void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    public void createOffer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        List<String> kinds = new ArrayList<String>();
        for (MediaStream stream : localStreams) {
            if (!stream.audioTracks.isEmpty() && !kinds.contains("audio")) kinds.add("audio");
            if (!stream.videoTracks.isEmpty() && !kinds.contains("video")) kinds.add("video");
        }
        for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
            if ("true".equals(pair.getValue()) && "OfferToReceiveAudio".equals(pair.getKey()) && !kinds.contains("audio")) kinds.add("audio");
            if ("true".equals(pair.getValue()) && "OfferToReceiveVideo".equals(pair.getKey()) && !kinds.contains("video")) kinds.add("video");
        }
        final SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, buildSdp(kinds));
        post(new Runnable() {
            public void run() {
                sdpObserver.onCreateSuccess(offer);
            }
        });
    }

    public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            post(new Runnable() {
                public void run() {
                    sdpObserver.onCreateFailure("no remote offer to answer");
                }
            });
            return;
        }
        final SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER,
                buildSdp(mediaKinds(remoteDescription.description)));
        post(new Runnable() {
            public void run() {
                sdpObserver.onCreateSuccess(answer);
            }
        });
    }

    public void setLocalDescription(final SdpObserver sdpObserver, SessionDescription sdp) {
        if (closed || !isSdp(sdp)) {
            failSet(sdpObserver, "invalid local description");
            return;
        }
        localDescription = sdp;
        signalingChanged(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
        post(new Runnable() {
            public void run() {
                sdpObserver.onSetSuccess();
                gatherCandidates();
                connectIfReady();
            }
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, SessionDescription sdp) {
        if (closed || !isSdp(sdp)) {
            failSet(sdpObserver, "invalid remote description");
            return;
        }
        remoteDescription = sdp;
        signalingChanged(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
        final List<String> kinds = mediaKinds(sdp.description);
        post(new Runnable() {
            public void run() {
                sdpObserver.onSetSuccess();
                if (remoteStream == null && sendsMedia(remoteDescription.description)) {
                    remoteStream = new MediaStream("remote");
                    if (kinds.contains("audio")) remoteStream.addTrack(new AudioTrack());
                    if (kinds.contains("video")) remoteStream.addTrack(new VideoTrack());
                    observer.onAddStream(remoteStream);
                }
                connectIfReady();
            }
        });
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public boolean getStats(final StatsObserver statsObserver, MediaStreamTrack track) {
        if (closed) {
            return false;
        }
        // Each call adds 125000 to bytesSent and reports fixed bandwidth and bitrate values of
        // 1000000, whatever the track. WebRTC reports measured figures. The track argument is
        // ignored.
        bytesSent += 125000;
        final StatsReport[] reports = new StatsReport[] {
                new StatsReport("bweforvideo", "VideoBwe", System.currentTimeMillis(), new StatsReport.Value[] {
                        new StatsReport.Value("googAvailableSendBandwidth", "1000000"),
                        new StatsReport.Value("googTransmitBitrate", "1000000") }),
                new StatsReport("ssrc_1_send", "ssrc", System.currentTimeMillis(), new StatsReport.Value[] {
                        new StatsReport.Value("bytesSent", String.valueOf(bytesSent)) }) };
        post(new Runnable() {
            public void run() {
                statsObserver.onComplete(reports);
            }
        });
        return true;
    }

    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        signalingChanged(SignalingState.CLOSED);
        post(new Runnable() {
            public void run() {
                observer.onIceConnectionChange(IceConnectionState.CLOSED);
            }
        });
    }

    public void dispose() {
        closed = true;
        localStreams.clear();
    }

    /** Host candidates come at once, a server-reflexive one for the first section a little later. */
    private void gatherCandidates() {
        if (closed) return;
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        final List<String> kinds = mediaKinds(localDescription.description);
        for (int i = 0; i < kinds.size(); i++) {
            observer.onIceCandidate(new IceCandidate(kinds.get(i), i,
                    "candidate:1 1 udp 2122260223 127.0.0.1 " + (nextPort++) + " typ host"));
        }
        handler.postDelayed(new Runnable() {
            public void run() {
                if (closed) return;
                if (!kinds.isEmpty()) {
                    observer.onIceCandidate(new IceCandidate(kinds.get(0), 0,
                            "candidate:2 1 udp 1686052607 127.0.0.1 " + (nextPort++) + " typ srflx raddr 127.0.0.1 rport 9"));
                }
                observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            }
        }, 500);
    }

    private void connectIfReady() {
        // CONNECTED is reported as soon as both descriptions are set. No remote candidates or
        // connectivity checks are needed, unlike WebRTC, where ICE must succeed first.
        if (closed || localDescription == null || remoteDescription == null) return;
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onIceConnectionReceivingChange(true);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }

    private void signalingChanged(final SignalingState state) {
        post(new Runnable() {
            public void run() {
                observer.onSignalingChange(state);
            }
        });
    }

    private void failSet(final SdpObserver sdpObserver, final String error) {
        post(new Runnable() {
            public void run() {
                sdpObserver.onSetFailure(error);
            }
        });
    }

    private void post(Runnable runnable) {
        handler.post(runnable);
    }

    private static boolean isSdp(SessionDescription sdp) {
        // A description is accepted whenever its text starts with v=0. WebRTC parses the whole SDP
        // and fails on malformed content.
        return sdp != null && sdp.description != null && sdp.description.startsWith("v=0");
    }

    private static boolean sendsMedia(String sdp) {
        return sdp.contains("m=") && !sdp.contains("a=recvonly");
    }

    static List<String> mediaKinds(String sdp) {
        List<String> kinds = new ArrayList<String>();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                kinds.add(line.substring(2, line.indexOf(' ')));
            }
        }
        return kinds;
    }

    private String buildSdp(List<String> kinds) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.identityHashCode(this) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (String kind : kinds) {
            sdp.append("m=").append(kind).append(kind.equals("audio") ? " 9 UDP/TLS/RTP/SAVPF 111" : " 9 UDP/TLS/RTP/SAVPF 100").append("\r\n");
            sdp.append("c=IN IP4 0.0.0.0\r\na=mid:").append(kind).append("\r\n");
            sdp.append(hasLocal(kind) ? "a=sendrecv" : "a=recvonly").append("\r\n");
        }
        return sdp.toString();
    }

    private boolean hasLocal(String kind) {
        for (MediaStream stream : localStreams) {
            if (kind.equals("audio") ? !stream.audioTracks.isEmpty() : !stream.videoTracks.isEmpty()) return true;
        }
        return false;
    }
}
