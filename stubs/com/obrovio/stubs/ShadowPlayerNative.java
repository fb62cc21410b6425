/*
 * Stands in for the native player in Robolectric tests, with the natives' work done in plain Java:
 * every close(), which play() and stop() both call, bumps a shared generation counter, and the
 * reading thread and each callback it posts to the main looper check that counter, so a superseded
 * stream neither keeps its socket nor delivers late stream, status or error callbacks. Callbacks
 * reach PlayerNative's static methods by name through Robolectric's reflection helpers. The clock
 * adds up time between resume points in sPlayedMs, and getCurrentTime() reports it in whole
 * seconds, while seek() only records the position for getSeek().
 */
package com.obrovio.stubs;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.obrovio.ffmpeg.PlayerNative;
import com.obrovio.ffmpeg.StreamInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Robolectric shadow standing in for the native player libraries (ffmpeg, ffmpegplayer,
 * cpudetect) behind com.obrovio.ffmpeg.PlayerNative. It skips loading them and does what the
 * native side does for the Java code: play() reports loading, opens the stream URL over TCP, reads
 * the transport stream's PAT and PMT and reports the streams, the first audio stream and playing;
 * or the error callback when the stream can't be had. It keeps the play clock, echoes stream
 * choices through their callbacks, and decodes and draws nothing. Callbacks from its reading
 * thread arrive on the main looper. One player: its state is static.
 */
@Implements(className = "com.obrovio.ffmpeg.PlayerNative", isInAndroidSdk = false)
public class ShadowPlayerNative {
    private static volatile int sGeneration = 0;
    private static Socket sSocket = null;
    private static String sUrl = null;
    private static long sSeek = -1;
    private static long sPlayedMs = 0;
    private static long sClockStart = -1;

    @Implementation
    protected static void __staticInitializer__() {
    }

    /**
     * The URL of the last play(), or null.
     */
    public static String getUrl() {
        return sUrl;
    }

    /**
     * The position of the last seek(), or -1.
     */
    public static long getSeek() {
        return sSeek;
    }

    @Implementation
    protected void init() {
    }

    @Implementation
    protected void play(final String url, int swDecoding) {
        final int generation = close();
        sUrl = url;
        sSeek = -1;
        sPlayedMs = 0;
        sClockStart = -1;
        callback("OnStatusChangedInternal", int.class, 0);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL u = new URL(url);
                    Socket socket = new Socket();
                    synchronized (ShadowPlayerNative.class) {
                        if (generation != sGeneration)
                            return;
                        sSocket = socket;
                    }
                    socket.connect(new InetSocketAddress(u.getHost(), u.getPort() == -1 ? 80 : u.getPort()), 3000);
                    socket.setSoTimeout(5000);
                    String auth = u.getUserInfo() == null ? "" : "Authorization: Basic " + Base64.getEncoder()
                            .encodeToString(URLDecoder.decode(u.getUserInfo(), "UTF-8").getBytes(Charset.forName("UTF-8"))) + "\r\n";
                    OutputStream out = socket.getOutputStream();
                    out.write(("GET " + u.getFile() + " HTTP/1.0\r\nHost: " + u.getHost() + "\r\n" + auth + "\r\n")
                            .getBytes(Charset.forName("UTF-8")));
                    out.flush();
                    InputStream in = new BufferedInputStream(socket.getInputStream());
                    String status = line(in);
                    if (!status.matches("HTTP/\\S+ 200.*"))
                        throw new IOException("Server returned " + status.replaceFirst("^HTTP/\\S+ ", ""));
                    while (line(in).length() > 0) {
                    }
                    final StreamInfo[] streams = streams(new DataInputStream(in));
                    post(generation, new Runnable() {
                        @Override
                        public void run() {
                            callback("OnStreamInfoInternal", StreamInfo[].class, streams);
                            for (int i = 0; i < streams.length; i++) {
                                if (streams[i].getMediaType() == StreamInfo.CodecType.AUDIO) {
                                    callback("OnAudioStreamChangedInternal", int.class, i);
                                    break;
                                }
                            }
                            sClockStart = SystemClock.uptimeMillis();
                            callback("OnStatusChangedInternal", int.class, 1);
                        }
                    });
                    socket.setSoTimeout(0);
                    byte[] buffer = new byte[4096];
                    while (in.read(buffer) != -1) {
                    }
                    post(generation, new Runnable() {
                        @Override
                        public void run() {
                            close();
                            callback("OnStatusChangedInternal", int.class, 2);
                        }
                    });
                } catch (final IOException e) {
                    post(generation, new Runnable() {
                        @Override
                        public void run() {
                            close();
                            callback("OnErrorInternal", String.class, e.getMessage() != null ? e.getMessage() : e.toString());
                        }
                    });
                }
            }
        }, "ShadowPlayerNative").start();
    }

    @Implementation
    protected void stop() {
        close();
        callback("OnStatusChangedInternal", int.class, 2);
    }

    @Implementation
    protected void seek(long seek) {
        sSeek = seek;
    }

    @Implementation
    protected void togglePauseInternal() {
        if (sClockStart >= 0) {
            sPlayedMs += SystemClock.uptimeMillis() - sClockStart;
            sClockStart = -1;
        } else {
            sClockStart = SystemClock.uptimeMillis();
        }
    }

    @Implementation
    protected int getCurrentTime() {
        return (int) ((sPlayedMs + (sClockStart >= 0 ? SystemClock.uptimeMillis() - sClockStart : 0)) / 1000);
    }

    @Implementation
    protected int isHWDecoder() {
        return 0;
    }

    @Implementation
    protected void setAudioStream(int stream) {
        callback("OnAudioStreamChangedInternal", int.class, stream);
    }

    @Implementation
    protected void setSubtitleStreamInternal(int stream, String page) {
        callback("OnSubtitleStreamChangedInternal", int.class, stream);
    }

    @Implementation
    protected void updateTexture(int textureID, int textureIndex) {
    }

    @Implementation
    protected int getVideoFormat() {
        return 0;
    }

    @Implementation
    protected int getVideoWidth() {
        return 0;
    }

    @Implementation
    protected int getVideoHeight() {
        return 0;
    }

    @Implementation
    protected int videoNeedWait(long waitTimeMs) {
        return 0;
    }

    @Implementation
    protected void videoLock() {
    }

    @Implementation
    protected void videoUnlock() {
    }

    /**
     * Drops the current stream (its later callbacks are ignored) and holds the clock.
     */
    private static synchronized int close() {
        if (sClockStart >= 0)
            sPlayedMs += SystemClock.uptimeMillis() - sClockStart;
        sClockStart = -1;
        if (sSocket != null) {
            try {
                sSocket.close();
            } catch (IOException e) {
            }
            sSocket = null;
        }
        return ++sGeneration;
    }

    private static <T> void callback(String name, Class<T> type, T value) {
        ReflectionHelpers.callStaticMethod(PlayerNative.class, name, ClassParameter.from(type, value));
    }

    private static void post(final int generation, final Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (generation == sGeneration)
                    runnable.run();
            }
        });
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1)
                throw new EOFException("Connection closed");
            if (c != '\r')
                line.append((char) c);
        }
        return line.toString();
    }

    /**
     * Reads 188-byte packets until the PAT and the PMT of its first programme came by; one
     * StreamInfo per elementary stream in PMT order.
     */
    static StreamInfo[] streams(DataInputStream in) throws IOException {
        byte[] p = new byte[188];
        int pmtPid = -1;
        while (true) {
            in.readFully(p);
            if (p[0] != 0x47)
                throw new IOException("Invalid data found when processing input");
            int pid = (p[1] & 0x1F) << 8 | p[2] & 0xFF;
            if ((p[1] & 0x40) == 0 || (pid != 0 && pid != pmtPid))
                continue;
            int i = 4 + ((p[3] & 0x20) != 0 ? 1 + (p[4] & 0xFF) : 0); // after the adaptation field
            i += 1 + (p[i] & 0xFF); // pointer field
            int end = i + 3 + ((p[i + 1] & 0x0F) << 8 | p[i + 2] & 0xFF) - 4; // before the CRC
            if (pid == 0) {
                for (int j = i + 8; j < end; j += 4) {
                    if ((p[j] | p[j + 1]) != 0) { // programme 0 is the network PID
                        pmtPid = (p[j + 2] & 0x1F) << 8 | p[j + 3] & 0xFF;
                        break;
                    }
                }
                continue;
            }
            List<StreamInfo> streams = new ArrayList<StreamInfo>();
            for (int j = i + 12 + ((p[i + 10] & 0x0F) << 8 | p[i + 11] & 0xFF); j < end; ) {
                int type = p[j] & 0xFF;
                int infoEnd = j + 5 + ((p[j + 3] & 0x0F) << 8 | p[j + 4] & 0xFF);
                StreamInfo.CodecType mediaType = type == 0x01 || type == 0x02 || type == 0x1B ? StreamInfo.CodecType.VIDEO
                        : type == 0x03 || type == 0x04 || type == 0x0F ? StreamInfo.CodecType.AUDIO : StreamInfo.CodecType.DATA;
                Map<String, String> metadata = new HashMap<String, String>();
                for (int d = j + 5; d < infoEnd; d += 2 + (p[d + 1] & 0xFF)) {
                    int tag = p[d] & 0xFF;
                    int size = tag == 0x0A ? 4 : tag == 0x59 ? 8 : tag == 0x56 ? 5 : 0;
                    if (size == 0)
                        continue;
                    if (tag != 0x0A)
                        mediaType = StreamInfo.CodecType.SUBTITLE;
                    for (int e = d + 2; e + size <= d + 2 + (p[d + 1] & 0xFF); e += size) {
                        add(metadata, "language", new String(p, e, 3, Charset.forName("ISO-8859-1")));
                        if (tag == 0x56) {
                            int magazine = p[e + 3] & 0x07;
                            add(metadata, "type", "" + ((p[e + 3] & 0xFF) >> 3));
                            add(metadata, "page", "" + ((magazine == 0 ? 8 : magazine) * 100
                                    + ((p[e + 4] & 0xF0) >> 4) * 10 + (p[e + 4] & 0x0F)));
                        }
                    }
                }
                streams.add(new StreamInfo(mediaType, metadata));
                j = infoEnd;
            }
            return streams.toArray(new StreamInfo[streams.size()]);
        }
    }

    private static void add(Map<String, String> metadata, String key, String value) {
        metadata.put(key, metadata.containsKey(key) ? metadata.get(key) + "," + value : value);
    }
}
