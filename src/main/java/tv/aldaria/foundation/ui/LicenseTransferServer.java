/*
 * Runs a one-shot HTTP/1.1 server that serves an HTML form and accepts a single small text
 * payload. The payload arrives either as a raw POST to a secret token path or as a multipart
 * upload guarded by an eight-digit session code. A daemon thread accepts connections and hands
 * each one to a small worker pool, where handle parses the request itself and passes the decoded
 * body to Listener.received at most once. The session ends after ten minutes, on close, or after
 * eight wrong codes.
 */
package tv.aldaria.foundation.ui;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Маленький LAN‑сервер для передачи файла лицензии с телефона на ТВ.
 * Принимает файл лицензии один раз и закрывается по истечении сеанса.
 */
public final class LicenseTransferServer implements AutoCloseable {
    /**
     * Callbacks run on worker threads. Only received must be implemented, and it fires at most
     * once per server.
     */
    public interface Listener { default void connected(String address) {} default void opened() {} default void problem(String message) {} void received(String value); }
    /**
     * Two fixed threads plus a queue of four hold at most six connections; when both are full,
     * execute throws and accept closes that socket.
     */
    private final ServerSocket server; private final String token, sessionCode; private final ExecutorService workers = new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(4));
    /**
     * The deadline is fixed at construction, ten minutes from now on System.nanoTime. Both the
     * accept loop and each request compare against it.
     */
    private final Listener listener; private final String code; private final long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(10);
    /**
     * closed is volatile because close may run on any thread while the accept loop polls it.
     * delivered and rejected are updated under this object's lock. FormData starts with an empty
     * key, which can never equal the eight-digit session code.
     */
    private volatile boolean closed; private boolean delivered; private int rejected;    static private final class FormData{String key="";byte[]file;}


    /**
     * Binds on all addresses with a system-chosen port.
     */
    public LicenseTransferServer(String code, Listener listener) throws IOException { this(null, code, listener); }

    /**
     * Port 0 lets the system pick a free port; callers read it back through url or baseUrl.
     */
    public LicenseTransferServer(String host, String code, Listener listener) throws IOException { this(host, 0, code, listener); }

    public LicenseTransferServer(String host, int port, String code, Listener listener) throws IOException {
        // The session code is a zero-padded value below 100000000, so 4021 becomes "00004021".
        this.code = code; this.listener = listener; sessionCode = String.format(Locale.ROOT, "%08d", new SecureRandom().nextInt(100_000_000));
        // The token is 24 random bytes written as 48 lowercase hex characters.
        byte[] raw = new byte[24]; new SecureRandom().nextBytes(raw); StringBuilder sb = new StringBuilder(); for (byte b : raw) sb.append(String.format(Locale.ROOT, "%02x", b & 0xff)); token = sb.toString();
        // The one-second accept timeout lets the loop recheck closed and the deadline every
        // second.
        server = new ServerSocket(); server.setReuseAddress(true); server.bind(host == null ? new InetSocketAddress(port) : new InetSocketAddress(InetAddress.getByName(host), port)); server.setSoTimeout(1000);
        Thread t = new Thread(this::accept, "a4-license-receiver"); t.setDaemon(true); t.start();
    }

    /**
     * url points at the token path, which shows the form with the session code filled in and also
     * accepts a raw POST; baseUrl shows the same form with the code blank.
     */
    public String url(String host) { return "http://" + host + ":" + server.getLocalPort() + "/" + token; }
    public String sessionCode() { return sessionCode; }
    public String baseUrl(String host) { return "http://" + host + ":" + server.getLocalPort() + "/"; }
    public boolean isClosed() { return closed; }

    /**
     * A five-second read timeout makes a stalled read end in an exception. When the loop ends for
     * any reason, finally calls close.
     */
    private void accept() { try { while (!closed && System.nanoTime() < deadline) { try { Socket socket = server.accept(); socket.setSoTimeout(5000); try { workers.execute(() -> handle(socket)); } catch (RejectedExecutionException busy) { socket.close(); } } catch (SocketTimeoutException ignored) {} } } catch (IOException ignored) {} finally { close(); } }

    /**
     * Reads up to a newline, drops every carriage return and decodes as ASCII. A line over 2048
     * bytes fails. End of stream with nothing read throws EOFException, while end of stream after
     * some bytes returns the partial line.
     */
    private static String line(InputStream in) throws IOException { ByteArrayOutputStream out = new ByteArrayOutputStream(); int b; while ((b = in.read()) != -1 && b != '\n') { if (b != '\r') out.write(b); if (out.size() > 2048) throw new IOException("Header too large"); } if (b == -1 && out.size() == 0) throw new EOFException(); return out.toString("US-ASCII"); }

    private void handle(Socket socket) { try (socket) {
        // A peer counts as external when its address differs from the local address and is not
        // loopback. Only external peers trigger connected and problem.
        boolean external = !socket.getInetAddress().equals(socket.getLocalAddress()) && !socket.getInetAddress().isLoopbackAddress();
        if (external) listener.connected(socket.getInetAddress().getHostAddress());
        PushbackInputStream in = new PushbackInputStream(new BufferedInputStream(socket.getInputStream()), 1);
        // A first byte of 0x16 starts a TLS handshake, meaning the browser tried HTTPS on this
        // plain port. Otherwise the byte is pushed back so the request line is read whole.
        int first = in.read(); if (first == 0x16) { if (external) listener.problem("Браузер пытается открыть HTTPS. Нужен адрес с http://."); return; } if (first < 0) return; in.unread(first);
        // The request line must split on single spaces into exactly three parts; the version is
        // not checked.
        String[] req = line(in).split(" "); if (req.length != 3) { reply(socket, 400, "text/plain", "Bad request"); return; }
        // Names are lowercased and values trimmed. More than 8192 characters of headers, a line
        // without a colon or starting with one, or a repeated name ends the connection with no
        // reply.
        Map<String, String> headers = new HashMap<>(); int total = 0; for (String h; !(h = line(in)).isEmpty();) { total += h.length(); if (total > 8192) throw new IOException("Headers too large"); int i = h.indexOf(':'); if (i <= 0) throw new IOException("Bad header"); if (headers.put(h.substring(0, i).toLowerCase(Locale.ROOT), h.substring(i + 1).trim()) != null) throw new IOException("Duplicate header"); }
        // This check comes after the headers are read, so a late request gets 410 rather than a
        // silent drop.
        if (closed || System.nanoTime() >= deadline) { reply(socket, 410, "text/plain", "Session expired"); return; }
        boolean matchedToken = req[1].equals("/" + token); boolean upload = req[1].equals("/upload");
        // Methods other than GET or HEAD are allowed only on the token path or /upload, and there
        // only as POST. Any other path gets 404; any other method on those paths gets 405.
        if (!req[0].equals("GET") && !req[0].equals("HEAD")) { if (!matchedToken && !upload) { reply(socket, 404, "text/plain", "Not found"); return; } if (!req[0].equals("POST")) { reply(socket, 405, "text/plain", "Method not allowed"); return; }
            String origin = headers.get("origin"); if (origin != null && !origin.equals("null") && !origin.equals("http://" + headers.get("host"))) { reply(socket, 403, "text/plain", "Origin rejected"); return; }
            // Chunked bodies are refused so the length is known up front. An unparsable
            // Content-Length becomes 0, which the next check answers with 413.
            if (headers.containsKey("transfer-encoding")) { reply(socket, 400, "text/plain", "Length required"); return; } int len; try { len = Integer.parseInt(headers.getOrDefault("content-length", "0")); } catch (NumberFormatException bad) { len = 0; }
            // The limit is 32768 bytes for a multipart body and 16384 for a raw POST. Reading
            // continues until exactly len bytes arrive; an early end of stream aborts with no
            // reply.
            if (len <= 0 || len > (upload ? 32_768 : 16_384)) { reply(socket, 413, "text/plain; charset=utf-8", "Файл должен быть не больше 16 КБ"); return; } byte[] body = new byte[len]; int read = 0; while (read < len) { int r = in.read(body, read, len - read); if (r < 0) throw new EOFException(); read += r; }
            // A wrong code raises rejected and returns 403, and at eight rejections the whole
            // server closes. Any parse failure yields 400 without counting toward that limit. On
            // success, body becomes only the file part's bytes.
            if (upload) { try { FormData form = parseForm(body, headers.getOrDefault("content-type", "")); if (!sessionCode.equals(form.key)) { synchronized (this) { rejected++; } reply(socket, 403, "text/html; charset=utf-8", resultPage("Неверный код сеанса. Проверьте код на ТВ.")); if (rejected >= 8) close(); return; } body = form.file; } catch (IOException bad) { reply(socket, 400, "text/html; charset=utf-8", resultPage("Выберите один файл лицензии до 16 КБ и введите код сеанса.")); return; } }
            // Testing and setting delivered under the lock lets only one request win even if both
            // workers arrive together. Later POSTs get 409.
            synchronized (this) { if (delivered) { reply(socket, 409, "text/plain; charset=utf-8", "Файл уже передан. Подтвердите его на ТВ."); return; } delivered = true; }
            // received runs before the reply is written, so a slow listener delays the phone's
            // response.
            listener.received(new String(body, StandardCharsets.UTF_8)); reply(socket, 200, upload ? "text/html; charset=utf-8" : "text/plain; charset=utf-8", upload ? resultPage("Файл передан. Подтвердите активацию на ТВ. Лицензия телефона не изменена.") : "Файл передан. Подтвердите активацию на ТВ. Лицензия телефона не изменена."); return; }
        // GET and HEAD succeed only on / or the token path.
        if (!matchedToken && !req[1].equals("/")) { reply(socket, 404, "text/plain", "Not found"); return; }
        // A request with an X-A4-Probe header is served without firing opened. HEAD gets an empty
        // body, so its Content-Length is 0.
        if (!headers.containsKey("x-a4-probe")) listener.opened(); reply(socket, 200, "text/html; charset=utf-8", req[0].equals("HEAD") ? "" : page(matchedToken));
    } catch (IOException ignored) {} }

    /**
     * sessionCode is filled in only when prefillCode is set. The form posts exactly the key and
     * file fields that parseForm accepts.
     */
    private String page(boolean prefillCode) { return "<!doctype html><html lang='ru'><meta name='viewport' content='width=device-width,initial-scale=1'><meta charset='utf-8'><title>АРТУРЫ4 · Обменник</title><style>body{background:#121722;color:#eef3ff;font:16px system-ui;margin:24px;max-width:520px}button,input{box-sizing:border-box;padding:12px;border-radius:10px;margin:10px 0;max-width:100%;background:#26354d;color:white;border:1px solid #526582}strong{word-break:break-word}</style><h1>АРТУРЫ4</h1><h2>Временный обменник</h2><p>Код установки ТВ: <strong>" + code + "</strong></p><p>Сохраните файл из Telegram в загрузки телефона. Лицензия должна быть выдана для этого ТВ.</p><form action='/upload' method='post' enctype='multipart/form-data'><label>Код сеанса на ТВ<br><input name='key' required inputmode='numeric' pattern='[0-9]{8}' maxlength='8' value='" + (prefillCode ? sessionCode : "") + "'></label><br><label>Файл лицензии<br><input name='file' type='file' required></label><br><button type='submit'>Передать на ТВ</button></form><p>До 16 КБ. Активация после подтверждения на ТВ.</p></html>"; }

    private static String resultPage(String message) { return "<!doctype html><meta charset='utf-8'><meta name='viewport' content='width=device-width,initial-scale=1'><body style='background:#121722;color:white;font:18px system-ui;padding:24px'><h2>АРТУРЫ4</h2><p>" + message + "</p><a style='color:#9acaff' href='/'>Вернуться</a>"; }

    /**
     * Uses an ISO-8859-1 view so every char index equals a byte index, and the file is copied from
     * the original bytes unchanged. The body must begin with the marker, and each part needs CRLF,
     * headers ending at a blank line, and data up to CRLF plus the marker. Key (at most 16 chars)
     * and file (1 to 16384 bytes) may each appear once, and the closing marker returns only if
     * both were seen.
     */
    private static FormData parseForm(byte[] body, String contentType) throws IOException { if (!contentType.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) throw new IOException("Type"); int at = contentType.toLowerCase(Locale.ROOT).indexOf("boundary="); if (at < 0) throw new IOException("Boundary"); String boundary = contentType.substring(at + 9).split(";", 2)[0].trim(); if (boundary.startsWith("\"") && boundary.endsWith("\"")) boundary = boundary.substring(1, boundary.length() - 1); if (boundary.length() < 1 || boundary.length() > 100 || boundary.contains("\r") || boundary.contains("\n")) throw new IOException("Boundary"); String raw = new String(body, StandardCharsets.ISO_8859_1); String marker = "--" + boundary; int pos = 0; FormData result = new FormData(); boolean key = false; while (raw.startsWith(marker, pos)) { pos += marker.length(); if (raw.startsWith("--", pos)) { if (!key || result.file == null) throw new IOException("Missing"); return result; } if (!raw.startsWith("\r\n", pos)) throw new IOException("Malformed"); int headersEnd = raw.indexOf("\r\n\r\n", pos + 2); if (headersEnd < 0 || headersEnd - pos - 2 > 4096) throw new IOException("Header"); String partHeaders = raw.substring(pos + 2, headersEnd).toLowerCase(Locale.ROOT); int dataStart = headersEnd + 4, dataEnd = raw.indexOf("\r\n" + marker, dataStart); if (dataEnd < 0) throw new IOException("End"); if (partHeaders.contains("name=\"key\"")) { if (key || dataEnd - dataStart > 16) throw new IOException("Key"); result.key = raw.substring(dataStart, dataEnd); key = true; } else if (partHeaders.contains("name=\"file\"")) { if (result.file != null || dataEnd - dataStart < 1 || dataEnd - dataStart > 16_384) throw new IOException("File"); result.file = Arrays.copyOfRange(body, dataStart, dataEnd); } else throw new IOException("Field"); pos = dataEnd + 2; } throw new IOException("Malformed"); }

    /**
     * Every reply states its exact UTF-8 byte length and Connection: close, and uses the status
     * text "Response" for every code.
     */
    private static void reply(Socket s, int code, String type, String body) throws IOException { byte[] data = body.getBytes(StandardCharsets.UTF_8); OutputStream out = s.getOutputStream(); out.write(("HTTP/1.1 " + code + " Response\r\nContent-Type: " + type + "\r\nContent-Length: " + data.length + "\r\nCache-Control: no-store\r\nX-Content-Type-Options: nosniff\r\nReferrer-Policy: same-origin\r\nContent-Security-Policy: default-src 'none'; script-src 'unsafe-inline'; style-src 'unsafe-inline'; connect-src 'self'; form-action 'self'; base-uri 'none'; frame-ancestors 'none'\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII)); out.write(data); out.flush(); }

    /**
     * Can run more than once, from the accept loop's finally or from the rejected-code limit.
     * Closing the socket wakes a blocked accept, and shutdownNow interrupts workers still busy.
     */
    @Override public void close() { closed = true; try { server.close(); } catch (IOException ignored) {} workers.shutdownNow(); }
}
