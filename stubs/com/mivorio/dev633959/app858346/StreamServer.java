/*
 * One HTTP context on the loopback address routes every request by path, and the exchange is
 * always closed afterwards. Each /live request holds a pooled thread in a one-second
 * write-and-sleep loop. It counts itself in the listener fields on entry and lowers only
 * currentListeners on exit. Those fields and songTitle are touched only under the instance lock,
 * so statsLine reads them as one consistent set. stop interrupts that sleep through shutdownNow,
 * which ends open streams, and port 0 binds a free port that getPort then reports.
 */
package com.mivorio.dev633959.app858346;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the stream host that the track data points at (res/values/server.xml): a small
 * HTTP server on 127.0.0.1. It serves
 * - /files/NAME.wav: short audio files, tones made from the file's name;
 * - /live: a live stream that plays until the listener hangs up;
 * - /7.html: the SHOUTcast stats line of the live stream, "current listeners, status, peak
 *   listeners, max listeners, unique listeners, bitrate, song title", from its own state;
 * - /lists/sessions.m3u: the list of tracks that playlist expansion reads;
 * - /: an HTML index of the files.
 * Start it with: java -cp target/classes com.mivorio.dev633959.app858346.StreamServer PORT
 */
public class StreamServer
{
    private static final int SAMPLE_RATE = 8000;
    private static final int MAX_LISTENERS = 32;

    /**
     * File name to title, in list order.
     */
    private static final Map<String, String> FILES = new LinkedHashMap<>();

    static
    {
        FILES.put("harbour.wav", "Harbour");
        FILES.put("lighthouse.wav", "Lighthouse");
        FILES.put("tide.wav", "Tide");
        FILES.put("reef.wav", "Reef");
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;
    private boolean onAir = true;
    private String songTitle = "Harbour at noon";

    public StreamServer(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException
    {
        StreamServer server = new StreamServer(Integer.parseInt(args[0]));
        server.start();
        System.out.println("Stream server on http://127.0.0.1:" + args[0] + "/");
    }

    public void start()
    {
        server.start();
    }

    public void stop()
    {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public synchronized void setSongTitle(String songTitle)
    {
        this.songTitle = songTitle;
    }

    /**
     * Off the air, the stats report status 0.
     */
    public synchronized void setOnAir(boolean onAir)
    {
        this.onAir = onAir;
    }

    public synchronized String statsLine()
    {
        return currentListeners + "," + (onAir ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
                + uniqueListeners.size() + "," + (SAMPLE_RATE * 8 / 1000) + "," + songTitle;
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        try
        {
            if (path.equals("/7.html"))
            {
                send(exchange, 200, "text/html", ("<html><body>" + statsLine() + "</body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/live"))
            {
                stream(exchange);
            } else if (path.startsWith("/files/") && FILES.containsKey(path.substring(7)))
            {
                send(exchange, 200, "audio/wav", wav(tone(path.substring(7), SAMPLE_RATE / 2)));
            } else if (path.equals("/lists/sessions.m3u"))
            {
                StringBuilder list = new StringBuilder("#EXTM3U\n");
                for (String name : new String[]{"tide.wav", "reef.wav"})
                {
                    list.append("#EXTINF:1,").append(FILES.get(name)).append('\n').append("/files/").append(name).append('\n');
                }
                send(exchange, 200, "audio/x-mpegurl", list.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/"))
            {
                StringBuilder page = new StringBuilder("<html><body><ul>");
                for (String name : FILES.keySet())
                {
                    page.append("<li><a href=\"/files/").append(name).append("\">").append(FILES.get(name)).append("</a></li>");
                }
                send(exchange, 200, "text/html", page.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8));
            } else
            {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally
        {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    /**
     * Sends one second of tone at a time, in real time, until the listener hangs up.
     */
    private void stream(HttpExchange exchange) throws IOException
    {
        String listener = exchange.getRemoteAddress().getAddress().getHostAddress() + " "
                + exchange.getRequestHeaders().getFirst("User-Agent");
        synchronized (this)
        {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(listener);
        }
        try
        {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wavHeader(Integer.MAX_VALUE - 44));
            while (true)
            {
                String title;
                synchronized (this)
                {
                    title = songTitle;
                }
                out.write(tone(title, SAMPLE_RATE));
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e)
        {
            // the listener hung up, or the server stops
        } finally
        {
            synchronized (this)
            {
                currentListeners--;
            }
        }
    }

    /**
     * 8-bit mono samples of a tone whose pitch comes from the name.
     */
    static byte[] tone(String name, int samples)
    {
        double frequency = 220 + Math.abs(name.hashCode() % 660);
        byte[] data = new byte[samples];
        for (int i = 0; i < samples; i++)
        {
            data[i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE));
        }
        return data;
    }

    static byte[] wav(byte[] samples) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(wavHeader(samples.length));
        out.write(samples);
        return out.toByteArray();
    }

    private static byte[] wavHeader(int dataLength)
    {
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE)
                .putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength);
        return header.array();
    }
}
