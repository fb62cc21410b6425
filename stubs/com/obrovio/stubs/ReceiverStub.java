package com.obrovio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the satellite receiver (a device on the home network): its web interface on the
 * HTTP port (/web/... XML answers from bouquets, services, programme guide, timers, locations and
 * movies held in memory; /file for recordings) and its streaming (8001) and transcoder (8002)
 * ports, which answer each request with an MPEG transport stream holding the channel's PAT and
 * PMT, then null packets. Zaps and remote keys are printed as they arrive. It binds only the
 * loopback address it is given.
 * Run: java stubs/com/obrovio/stubs/ReceiverStub.java [ip port [user password]]
 * (no arguments: 127.0.0.1:80 open and 127.0.0.2:80 with user root, password secret).
 */
public class ReceiverStub {
    public static final int STREAMING_PORT = 8001;
    public static final int TRANSCODER_PORT = 8002;

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    private static final String KEEPER = "ReceiverStub keeper";
    private static final int PMT_PID = 0x100;
    private static final int NULL_PACKETS = 600; // one a second: the stream ends after 10 minutes

    /**
     * Services: reference, name, audio languages, DVB subtitle language, teletext entries
     * (language:type:page). Section markers (1:64:) have no streams.
     */
    private static final String[][] SERVICES = {
        {"1:64:1:0:0:0:0:0:0:0::Main channels", "Main channels", "", "", ""},
        {"1:0:19:283D:3FB:1:C00000:0:0:0:", "Channel One", "deu,eng", "deu", "deu:2:150,eng:5:888,deu:1:100"},
        {"1:0:19:2B66:3F3:1:C00000:0:0:0:", "Channel Two", "deu", "", ""},
        {"1:0:19:EF10:421:1:C00000:0:0:0:", "Channel Three", "fra", "fra", ""},
        {"1:64:2:0:0:0:0:0:0:0::Regional", "Regional", "", "", ""},
        {"1:0:1:6DCA:44D:1:C00000:0:0:0:", "Channel Four", "eng", "", ""},
        {"1:0:19:1B1D:802:2:11A0000:0:0:0:", "Cinema One", "eng,deu", "eng", ""},
        {"1:0:19:1B27:802:2:11A0000:0:0:0:", "Cinema Two", "eng", "", ""},
        {"1:0:19:1B31:802:2:11A0000:0:0:0:", "Series Max", "spa", "", ""},
    };

    /**
     * Bouquets: name, file, then the references of its services.
     */
    private static final String[][] BOUQUETS = {
        {"Favourites (TV)", "userbouquet.favourites.tv", SERVICES[0][0], SERVICES[1][0], SERVICES[2][0],
            SERVICES[3][0], SERVICES[4][0], SERVICES[5][0]},
        {"Movies", "userbouquet.movies.tv", SERVICES[6][0], SERVICES[7][0], SERVICES[8][0], SERVICES[1][0]},
    };

    private static final String[] LOCATIONS = {"/media/hdd/movie/", "/media/usb/"};

    /**
     * Movies: file, title, description, channel reference, days ago, length, size in bytes.
     */
    private static final String[][] MOVIES = {
        {"/media/hdd/movie/Channel One - Evening News.ts", "Evening News", "The day's news", SERVICES[1][0], "1", "30:00", "1572864000"},
        {"/media/hdd/movie/Cinema One - The Long Voyage.ts", "The Long Voyage", "A ship, a storm, a crew", SERVICES[6][0], "3", "95:30", "4831838208"},
        {"/media/hdd/movie/Channel Three - Cooking Hour.ts", "Cooking Hour", "Soups", SERVICES[3][0], "6", "45:00", "2359296000"},
    };

    private static final String[] TITLES = {"Morning Magazine", "News", "Weather", "Documentary", "Quiz Night",
        "Late Movie", "Sports", "Cartoon Time"};

    /**
     * The key codes the app sends (linux/input-event-codes.h).
     */
    private static final String KEYS = "1 KEY_ESC,2 KEY_1,3 KEY_2,4 KEY_3,5 KEY_4,6 KEY_5,7 KEY_6,8 KEY_7,"
        + "9 KEY_8,10 KEY_9,11 KEY_0,103 KEY_UP,105 KEY_LEFT,106 KEY_RIGHT,108 KEY_DOWN,113 KEY_MUTE,"
        + "114 KEY_VOLUMEDOWN,115 KEY_VOLUMEUP,116 KEY_POWER,119 KEY_PAUSE,128 KEY_STOP,138 KEY_HELP,"
        + "139 KEY_MENU,142 KEY_SLEEP,150 KEY_WWW,158 KEY_BACK,164 KEY_PLAYPAUSE,167 KEY_RECORD,168 KEY_REWIND,"
        + "174 KEY_EXIT,207 KEY_PLAY,208 KEY_FASTFORWARD,226 KEY_MEDIA,352 KEY_OK,358 KEY_INFO,359 KEY_TIME,"
        + "364 KEY_FAVORITES,365 KEY_EPG,370 KEY_SUBTITLE,375 KEY_SCREEN,377 KEY_TV,385 KEY_RADIO,388 KEY_TEXT,"
        + "392 KEY_AUDIO,398 KEY_RED,399 KEY_GREEN,400 KEY_YELLOW,401 KEY_BLUE,402 KEY_CHANNELUP,"
        + "403 KEY_CHANNELDOWN,407 KEY_NEXT,412 KEY_PREVIOUS,580 KEY_APPSELECT";

    private static final ExecutorService sExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ReceiverStub");
            thread.setDaemon(true);
            return thread;
        }
    });

    private static final List<ReceiverStub> sDefault = new ArrayList<ReceiverStub>();

    private final String mIp;
    private final int mPort;
    private final String mUser;
    private final String mPassword;
    private final String mDeviceName;
    private final long mStarted = System.currentTimeMillis() / 1000;
    private final List<Map<String, String>> mTimers = new ArrayList<Map<String, String>>();
    private final List<Integer> mKeys = new ArrayList<Integer>();
    private String mZapped = null;
    private List<HttpServer> mServers = new ArrayList<HttpServer>();

    public ReceiverStub(String ip, int port, String user, String password) throws IOException {
        if (!InetAddress.getByName(ip).isLoopbackAddress())
            throw new IllegalArgumentException("loopback addresses only: " + ip);
        mIp = ip;
        mPort = port;
        mUser = user;
        mPassword = password;
        mDeviceName = user == null ? "receiver1" : "receiver2";
        long hour = mStarted - mStarted % 3600;
        mTimers.add(timer(SERVICES[1][0], "Evening News", "The day's news", hour - 86400, hour - 84600, 3));
        mTimers.add(timer(SERVICES[2][0], "Documentary", "Rivers of the north", hour - 1800, hour + 3600, 2));
        mTimers.add(timer(SERVICES[6][0], "Late Movie", "A film at night", hour + 7200, hour + 13500, 0));
        mTimers.add(timer(SERVICES[3][0], "Cooking Hour", "Soups", hour + 86400, hour + 90000, 0));
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            startDefault();
        } else {
            boolean auth = args.length >= 4;
            new ReceiverStub(args[0], Integer.parseInt(args[1]), auth ? args[2] : null, auth ? args[3] : null).start();
        }
    }

    /**
     * Starts 127.0.0.1:80 (open) and 127.0.0.2:80 (root / secret) once. Each Robolectric sandbox
     * loads this class anew: the receivers another class loader started are stopped first through
     * their keeper thread, since they hold the same ports.
     */
    public static synchronized void startDefault() {
        if (!sDefault.isEmpty())
            return;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(KEEPER)) {
                thread.interrupt();
                try {
                    thread.join(5000);
                } catch (InterruptedException e) {
                }
            }
        }
        try {
            sDefault.add(new ReceiverStub("127.0.0.1", 80, null, null).start());
            sDefault.add(new ReceiverStub("127.0.0.2", 80, "root", "secret").start());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        Thread keeper = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(Long.MAX_VALUE);
                } catch (InterruptedException e) {
                    synchronized (ReceiverStub.class) {
                        for (ReceiverStub receiver : sDefault)
                            receiver.stop();
                        sDefault.clear();
                    }
                }
            }
        }, KEEPER);
        keeper.setDaemon(true);
        keeper.start();
    }

    /**
     * A receiver startDefault started, by its IP, or null.
     */
    public static synchronized ReceiverStub get(String ip) {
        for (ReceiverStub receiver : sDefault) {
            if (receiver.mIp.equals(ip))
                return receiver;
        }
        return null;
    }

    public ReceiverStub start() throws IOException {
        InetAddress address = InetAddress.getByName(mIp);
        HttpServer web = HttpServer.create(new InetSocketAddress(address, mPort), 16);
        web.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleWeb(exchange);
            }
        });
        mServers.add(web);
        for (int port : new int[] {STREAMING_PORT, TRANSCODER_PORT}) {
            HttpServer streaming = HttpServer.create(new InetSocketAddress(address, port), 16);
            streaming.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    if (authorized(exchange))
                        stream(exchange, service(exchange.getRequestURI().getPath().substring(1)));
                }
            });
            mServers.add(streaming);
        }
        for (HttpServer server : mServers) {
            server.setExecutor(sExecutor);
            server.start();
        }
        System.out.println("Receiver stand-in on http://" + mIp + ":" + mPort
                + (mUser == null ? " (open)" : " (user " + mUser + ")")
                + ", streams on ports " + STREAMING_PORT + " and " + TRANSCODER_PORT);
        return this;
    }

    public void stop() {
        for (HttpServer server : mServers)
            server.stop(0);
        mServers.clear();
    }

    /**
     * The timers, each a map of its e2timer fields (e2servicereference, e2name, e2timebegin, ...).
     */
    public synchronized List<Map<String, String>> getTimers() {
        List<Map<String, String>> timers = new ArrayList<Map<String, String>>();
        for (Map<String, String> timer : mTimers)
            timers.add(new LinkedHashMap<String, String>(timer));
        return timers;
    }

    /**
     * The reference of the last zap, or null.
     */
    public synchronized String getZapped() {
        return mZapped;
    }

    /**
     * The remote key codes received, oldest first.
     */
    public synchronized List<Integer> getKeys() {
        return new ArrayList<Integer>(mKeys);
    }

    private boolean authorized(HttpExchange exchange) throws IOException {
        if (mUser == null || ("Basic " + Base64.getEncoder().encodeToString((mUser + ":" + mPassword).getBytes(UTF8)))
                .equals(exchange.getRequestHeaders().getFirst("Authorization")))
            return true;
        exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"receiver\"");
        send(exchange, 401, "text/plain", "Unauthorized");
        return false;
    }

    private void handleWeb(HttpExchange exchange) throws IOException {
        if (!authorized(exchange))
            return;
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
        if (path.equals("/file")) {
            String[] movie = null;
            for (String[] m : MOVIES) {
                if (m[0].equals(params.get("file")))
                    movie = m;
            }
            stream(exchange, movie == null ? null : service(movie[3]));
            return;
        }
        String answer;
        synchronized (this) {
            answer = answer(path, params);
        }
        if (answer == null)
            send(exchange, 404, "text/plain", "Not found");
        else
            send(exchange, 200, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + answer);
    }

    private String answer(String path, Map<String, String> p) {
        StringBuilder xml = new StringBuilder();
        if (path.equals("/web/deviceinfo")) {
            return "<e2deviceinfo>" + el("e2devicename", mDeviceName) + "</e2deviceinfo>";
        } else if (path.equals("/web/getservices") && p.get("sRef") == null) {
            for (String[] bouquet : BOUQUETS)
                xml.append("<e2service>").append(el("e2servicereference", bouquetRef(bouquet)))
                        .append(el("e2servicename", bouquet[0])).append("</e2service>");
            return "<e2servicelist>" + xml + "</e2servicelist>";
        } else if (path.equals("/web/getservices")) {
            for (String[] service : services(p.get("sRef")))
                xml.append("<e2service>").append(el("e2servicereference", service[0]))
                        .append(el("e2servicename", service[1])).append("</e2service>");
            return "<e2servicelist>" + xml + "</e2servicelist>";
        } else if (path.equals("/web/epgmulti")) {
            long now = System.currentTimeMillis() / 1000;
            for (String[] service : services(p.get("bRef"))) {
                int k = index(service);
                if (service[0].startsWith("1:64:"))
                    continue;
                // Every service has an event showing now: the first one lasts an hour and starts
                // at most 20 minutes before the current half hour.
                long start = now - now % 1800 - 600 * (k % 3);
                for (int i = 0; i < 6; i++) {
                    long duration = i == 0 ? 3600 : i % 2 == 0 ? 1800 : 2700;
                    String title = TITLES[(k + i) % TITLES.length];
                    xml.append("<e2event>").append(el("e2eventid", k * 100 + i)).append(el("e2eventstart", start))
                            .append(el("e2eventduration", duration)).append(el("e2eventtitle", title))
                            .append(el("e2eventdescription", title + " on " + service[1]))
                            .append(el("e2eventservicereference", service[0]))
                            .append(el("e2eventservicename", service[1])).append("</e2event>");
                    start += duration;
                }
            }
            return "<e2eventlist>" + xml + "</e2eventlist>";
        } else if (path.equals("/web/timerlist")) {
            for (Map<String, String> timer : mTimers) {
                xml.append("<e2timer>");
                for (Map.Entry<String, String> field : timer.entrySet())
                    xml.append(el(field.getKey(), field.getValue()));
                xml.append("</e2timer>");
            }
            return "<e2timerlist>" + xml + "</e2timerlist>";
        } else if (path.equals("/web/timeradd")) {
            Map<String, String> timer = timer(p, null);
            Map<String, String> conflict = conflict(timer, null);
            if (conflict != null)
                return result(false, "Conflicting timer: " + conflict.get("e2name") + " on " + conflict.get("e2servicename"));
            mTimers.add(timer);
            return result(true, "Timer '" + timer.get("e2name") + "' added");
        } else if (path.equals("/web/timerdelete")) {
            Map<String, String> timer = find(p.get("sRef"), num(p, "begin"), num(p, "end"));
            if (timer == null)
                return result(false, "No matching timer found");
            mTimers.remove(timer);
            return result(true, "Timer '" + timer.get("e2name") + "' deleted");
        } else if (path.equals("/web/timerchange")) {
            Map<String, String> old = find(p.get("channelOld"), num(p, "beginOld"), num(p, "endOld"));
            if (old == null)
                return result(false, "No matching timer found");
            Map<String, String> timer = timer(p, old.get("e2state"));
            Map<String, String> conflict = conflict(timer, old);
            if (conflict != null)
                return result(false, "Conflicting timer: " + conflict.get("e2name") + " on " + conflict.get("e2servicename"));
            old.putAll(timer);
            return result(true, "Timer '" + timer.get("e2name") + "' changed");
        } else if (path.equals("/web/zap")) {
            mZapped = p.get("sRef");
            String[] service = service(mZapped);
            String name = service == null ? mZapped : service[1];
            System.out.println(mIp + ": zap to " + name + " (" + mZapped + ")");
            return result(true, "Active service is now '" + name + "'");
        } else if (path.equals("/web/remotecontrol")) {
            int code = (int) num(p, "command");
            mKeys.add(code);
            System.out.println(mIp + ": remote key " + code + " " + keyName(code));
            return result(true, "RC command '" + code + "' has been issued");
        } else if (path.equals("/web/getlocations")) {
            for (String location : LOCATIONS)
                xml.append(el("e2location", location));
            return "<e2locations>" + xml + "</e2locations>";
        } else if (path.equals("/web/movielist")) {
            for (String[] movie : MOVIES) {
                if (!movie[0].substring(0, movie[0].lastIndexOf('/') + 1).equals(p.get("dirname")))
                    continue;
                String[] service = service(movie[3]);
                xml.append("<e2movie>").append(el("e2servicereference", "1:0:0:0:0:0:0:0:0:0:" + movie[0]))
                        .append(el("e2title", movie[1])).append(el("e2description", movie[2]))
                        .append(el("e2servicename", service[1]))
                        .append(el("e2time", mStarted - Long.parseLong(movie[4]) * 86400))
                        .append(el("e2length", movie[5])).append(el("e2filename", movie[0]))
                        .append(el("e2filesize", movie[6])).append("</e2movie>");
            }
            return "<e2movielist>" + xml + "</e2movielist>";
        }
        return null;
    }

    private static String bouquetRef(String[] bouquet) {
        return "1:7:1:0:0:0:0:0:0:0:FROM BOUQUET \"" + bouquet[1] + "\" ORDER BY bouquet";
    }

    private static List<String[]> services(String bouquetRef) {
        List<String[]> services = new ArrayList<String[]>();
        for (String[] bouquet : BOUQUETS) {
            if (bouquetRef(bouquet).equals(bouquetRef)) {
                for (int i = 2; i < bouquet.length; i++)
                    services.add(service(bouquet[i]));
            }
        }
        return services;
    }

    private static String[] service(String ref) {
        for (String[] service : SERVICES) {
            if (service[0].equals(ref))
                return service;
        }
        return null;
    }

    private static int index(String[] service) {
        for (int i = 0; i < SERVICES.length; i++) {
            if (SERVICES[i] == service)
                return i;
        }
        return -1;
    }

    private static String keyName(int code) {
        for (String key : KEYS.split(",")) {
            if (key.startsWith(code + " "))
                return key.substring(key.indexOf(' ') + 1);
        }
        return "(unknown key)";
    }

    private static Map<String, String> timer(String ref, String name, String description, long begin, long end, int state) {
        Map<String, String> timer = new LinkedHashMap<String, String>();
        String[] service = service(ref);
        timer.put("e2servicereference", ref);
        timer.put("e2servicename", service == null ? ref : service[1]);
        timer.put("e2name", name);
        timer.put("e2description", description);
        timer.put("e2disabled", "0");
        timer.put("e2timebegin", "" + begin);
        timer.put("e2timeend", "" + end);
        timer.put("e2duration", "" + (end - begin));
        timer.put("e2justplay", "0");
        timer.put("e2afterevent", "3");
        timer.put("e2repeated", "0");
        timer.put("e2state", "" + state);
        return timer;
    }

    /**
     * A timer from the parameters of timeradd or timerchange; a new one is waiting, running or
     * ended by the clock.
     */
    private static Map<String, String> timer(Map<String, String> p, String state) {
        long now = System.currentTimeMillis() / 1000;
        long begin = num(p, "begin");
        long end = num(p, "end");
        Map<String, String> timer = timer(p.get("sRef"), p.get("name") == null ? "" : p.get("name"),
                p.get("description") == null ? "" : p.get("description"), begin, end,
                now >= end ? 3 : now >= begin ? 2 : 0);
        for (String key : new String[] {"disabled", "justplay", "afterevent", "repeated"}) {
            if (p.get(key) != null)
                timer.put("e2" + key, "" + num(p, key));
        }
        if (state != null)
            timer.put("e2state", state);
        return timer;
    }

    private Map<String, String> conflict(Map<String, String> timer, Map<String, String> except) {
        for (Map<String, String> other : mTimers) {
            if (other != except && other.get("e2servicereference").equals(timer.get("e2servicereference"))
                    && Long.parseLong(timer.get("e2timebegin")) < Long.parseLong(other.get("e2timeend"))
                    && Long.parseLong(timer.get("e2timeend")) > Long.parseLong(other.get("e2timebegin")))
                return other;
        }
        return null;
    }

    private Map<String, String> find(String ref, long begin, long end) {
        for (Map<String, String> timer : mTimers) {
            if (timer.get("e2servicereference").equals(ref) && timer.get("e2timebegin").equals("" + begin)
                    && timer.get("e2timeend").equals("" + end))
                return timer;
        }
        return null;
    }

    private static long num(Map<String, String> p, String key) {
        try {
            return Long.parseLong(p.get(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String result(boolean state, String text) {
        return "<e2simplexmlresult>" + el("e2state", state ? "True" : "False") + el("e2statetext", text)
                + "</e2simplexmlresult>";
    }

    private static String el(String tag, Object value) {
        String text = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
        return "<" + tag + ">" + text + "</" + tag + ">";
    }

    private static Map<String, String> params(String query) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0)
                    params.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * The service's PAT and PMT three times, then a null packet a second until the client closes
     * or NULL_PACKETS are sent.
     */
    private static void stream(HttpExchange exchange, String[] service) throws IOException {
        if (service == null || service[2].length() == 0) {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        ByteArrayOutputStream psi = new ByteArrayOutputStream();
        for (int cc = 0; cc < 3; cc++)
            psi.write(psi(service, cc));
        byte[] nul = new byte[188];
        Arrays.fill(nul, (byte) 0xFF);
        nul[0] = 0x47;
        nul[1] = 0x1F;
        nul[3] = 0x10;
        exchange.getResponseHeaders().set("Content-Type", "video/mp2t");
        exchange.sendResponseHeaders(200, psi.size() + NULL_PACKETS * 188L);
        OutputStream out = exchange.getResponseBody();
        out.write(psi.toByteArray());
        out.flush();
        try {
            for (int i = 0; i < NULL_PACKETS; i++) {
                Thread.sleep(1000);
                out.write(nul);
                out.flush();
            }
        } catch (InterruptedException e) {
        }
        out.close();
    }

    /**
     * PAT and PMT packets: program number and transport stream id from the reference; a video
     * stream (0x02), each audio stream (0x03, then 0x04) with an ISO 639 language descriptor, a DVB
     * subtitle stream (0x06, subtitling descriptor) and a teletext stream (0x06, teletext
     * descriptor: language, type, magazine, page in BCD).
     */
    static byte[] psi(String[] service, int cc) {
        String[] ref = service[0].split(":");
        int sid = Integer.parseInt(ref[3], 16);
        ByteArrayOutputStream pmt = new ByteArrayOutputStream();
        int pid = 0x101;
        pmt.write(0xE0 | pid >> 8);
        pmt.write(pid);
        pmt.write(0xF0);
        pmt.write(0);
        es(pmt, 0x02, pid++, "");
        String[] audio = service[2].split(",");
        for (int i = 0; i < audio.length; i++)
            es(pmt, i == 0 ? 0x03 : 0x04, pid++, descriptor(0x0A, audio[i] + "\0"));
        if (service[3].length() > 0)
            es(pmt, 0x06, pid++, descriptor(0x59, service[3] + "\u0010\u0000\u0001\u0000\u0001"));
        if (service[4].length() > 0) {
            StringBuilder entries = new StringBuilder();
            for (String entry : service[4].split(",")) {
                String[] f = entry.split(":");
                int page = Integer.parseInt(f[2]);
                entries.append(f[0]).append((char) (Integer.parseInt(f[1]) << 3 | page / 100 % 8))
                        .append((char) (page / 10 % 10 << 4 | page % 10));
            }
            es(pmt, 0x06, pid, descriptor(0x56, entries.toString()));
        }
        byte[] pat = {(byte) (sid >> 8), (byte) sid, (byte) (0xE0 | PMT_PID >> 8), (byte) PMT_PID};
        byte[] packets = new byte[2 * 188];
        packet(packets, 0, 0, cc, section(0x00, Integer.parseInt(ref[4], 16), pat));
        packet(packets, 188, PMT_PID, cc, section(0x02, sid, pmt.toByteArray()));
        return packets;
    }

    private static String descriptor(int tag, String body) {
        return (char) tag + "" + (char) body.length() + body;
    }

    private static void es(ByteArrayOutputStream pmt, int type, int pid, String descriptors) {
        byte[] info = descriptors.getBytes(LATIN1);
        pmt.write(type);
        pmt.write(0xE0 | pid >> 8);
        pmt.write(pid);
        pmt.write(0xF0 | info.length >> 8);
        pmt.write(info.length);
        pmt.write(info, 0, info.length);
    }

    private static byte[] section(int tableId, int idExtension, byte[] body) {
        int length = 5 + body.length + 4;
        byte[] s = new byte[3 + length];
        s[0] = (byte) tableId;
        s[1] = (byte) (0xB0 | length >> 8);
        s[2] = (byte) length;
        s[3] = (byte) (idExtension >> 8);
        s[4] = (byte) idExtension;
        s[5] = (byte) 0xC1; // version 0, current
        System.arraycopy(body, 0, s, 8, body.length);
        int crc = crc32(s, s.length - 4);
        for (int i = 0; i < 4; i++)
            s[s.length - 4 + i] = (byte) (crc >> (24 - 8 * i));
        return s;
    }

    private static void packet(byte[] packets, int offset, int pid, int cc, byte[] section) {
        Arrays.fill(packets, offset, offset + 188, (byte) 0xFF);
        packets[offset] = 0x47;
        packets[offset + 1] = (byte) (0x40 | pid >> 8); // payload unit start
        packets[offset + 2] = (byte) pid;
        packets[offset + 3] = (byte) (0x10 | cc & 0x0F);
        packets[offset + 4] = 0; // pointer field
        System.arraycopy(section, 0, packets, offset + 5, section.length);
    }

    /**
     * CRC-32/MPEG-2: polynomial 0x04C11DB7, start 0xFFFFFFFF, not reflected, no final xor.
     */
    static int crc32(byte[] data, int length) {
        int crc = -1;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xFF) << 24;
            for (int k = 0; k < 8; k++)
                crc = crc < 0 ? crc << 1 ^ 0x04C11DB7 : crc << 1;
        }
        return crc;
    }
}
