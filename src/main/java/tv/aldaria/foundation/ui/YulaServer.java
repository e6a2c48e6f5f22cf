/*
 * Runs a small HTTP/1.1 server on a private LAN address (or on loopback when the package-private
 * constructor allows it) that lets one phone pair with the TV and then send text commands. The
 * constructor binds an ephemeral port and starts a daemon accept loop, which hands each connection
 * to a four-thread pool. handle reads the request line and headers, checks the secret path prefix,
 * Host, method and Origin, then routes to pair, ping, disconnect, cancel or command. Pairing ties
 * the first requesting address to the server and returns the session token only after approve()
 * runs before the two-minute deadline. Commands run one at a time on a single-thread executor, and
 * results are kept by client-chosen id so the phone can poll the same id until it finishes. The
 * pairing state, the rate window and replies are guarded by the instance monitor, and close()
 * stops both pools and notifies the listener at most once.
 */
package tv.aldaria.foundation.ui;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * LAN-канал A4. Один телефон получает одноразовую пару, короткий session и один сериализованный командный канал.
 */
public final class YulaServer implements AutoCloseable {

    /**
     * Действия телефона с точки зрения TV-хоста.
     */
    public interface Listener {
        /**
         * Runs on the single command thread, so queries never overlap; the returned text becomes
         * the 200 body for whoever polls that id.
         */
        String command(String query);
        /**
         * Fires at most once, after the first 200 pair reply carrying the session has been written
         * to the phone.
         */
        default void connected() {}
        /**
         * Invoked while the server's monitor is held, the first time any address reaches /pair, so
         * other requests wait until it returns.
         */
        void pairing(String address);
        /**
         * Fires at most once from close(), which may run on the accept thread or on a handler
         * thread.
         */
        default void closed() {}
    }

    /**
     * Created unbound; the constructor binds it, and closing it ends a blocked accept().
     */
    private final ServerSocket socket = new ServerSocket();
    /**
     * Four handler threads with room for 16 waiting connections; when the queue is full, accept()
     * closes the connection without a reply.
     */
    private final ExecutorService pool = new ThreadPoolExecutor(4, 4, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(16));
    /**
     * One thread serializes listener.command; if its 16-slot queue is full, the command id is
     * dropped again and the phone gets 503.
     */
    private final ExecutorService commands = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(16));
    /**
     * Secret path segment in the QR URL; any path outside "/" + pair gets 404.
     */
    private final String pair = token();
    /**
     * Handed only to the approved phone, which must send it back in the X-Yula-Session header on
     * every later request.
     */
    private final String session = token();
    private final AtomicBoolean connectionNotified = new AtomicBoolean();
    private final AtomicBoolean closeNotified = new AtomicBoolean();
    private final Listener listener;
    private final NanoClock clock;
    /**
     * Two minutes after construction; an unapproved server expires after this point.
     */
    private final long pairDeadline;
    private final String host;

    /**
     * Address of the first phone that reached /pair; empty means nobody has claimed the pairing
     * yet.
     */
    private String client = "";
    /**
     * Insertion order lets the eviction loops scan the oldest ids first.
     */
    private final LinkedHashMap<String, FutureTask<String>> replies = new LinkedHashMap<>();
    /**
     * count and window form a fixed one-second window that allows at most 10 new command ids.
     */
    private int count;
    private long window;
    /**
     * Set once the session token has been sent in a 200 pair reply.
     */
    private boolean delivered;
    /**
     * The volatile fields are read by expired() without the lock, from the accept thread and
     * handler threads.
     */
    private volatile boolean approved;
    private volatile long lastActivity;
    private volatile boolean closed;

    /**
     * Запускает эфемерный канал подключения телефона к TV.
     *
     * @param address локальный IPv4/IPv6 адрес
     *                телевизора
     * @param listener приёмник событий канала
     * @throws IOException если сервер не удалось
     *                запустить
     */
    public YulaServer(String address, Listener listener) throws IOException {
        this(address, listener, System::nanoTime, false);
    }

    YulaServer(String address, Listener listener, NanoClock clock, boolean allowLoopback) throws IOException {
        this.listener = listener;
        this.clock = clock;
        lastActivity = clock.now();
        // Both deadlines are compared as differences of clock.now(), so the arbitrary origin of
        // nanoTime does not matter.
        pairDeadline = lastActivity + TimeUnit.MINUTES.toNanos(2);
        InetAddress local = InetAddress.getByName(address);
        // Accepts only a site-local address, or loopback when explicitly allowed.
        if (!local.isSiteLocalAddress() && !(allowLoopback && local.isLoopbackAddress())) {
            throw new IOException("Home network required");
        }
        // Port 0 picks a free ephemeral port; url() reports whichever port was chosen.
        socket.bind(new InetSocketAddress(local, 0));
        // The one-second accept timeout makes the loop re-check expired() at least once a second
        // even when no phone connects.
        socket.setSoTimeout(1000);
        this.host = "http://" + (address.indexOf(':') >= 0 ? "[" + address + "]" : address) + ":" + socket.getLocalPort();
        // Daemon, so the accept loop never keeps the JVM alive.
        Thread thread = new Thread(this::accept, "a4-yula");
        thread.setDaemon(true);
        thread.start();
    }

    private static String token() {
        // 24 random bytes become 48 lowercase hex characters.
        byte[] data = new byte[24];
        new SecureRandom().nextBytes(data);
        StringBuilder out = new StringBuilder();
        for (byte value : data) {
            // Masking with 0xff keeps a negative byte such as -1 as "ff" instead of a
            // sign-extended value.
            out.append(String.format(java.util.Locale.ROOT, "%02x", value & 0xff));
        }
        return out.toString();
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Возвращает URL, который TV показывает как QR.
     *
     * @return короткий URL LAN-канала A4
     */
    public String url() {
        return host + "/" + pair;
    }

    /**
     * Явно подтверждает текущего телефона на TV.
     */
    public synchronized void approve() {
        // Ignored until a phone has reached /pair and only before the pair deadline, so a late
        // approval has no effect.
        if (client.isEmpty() || clock.now() >= pairDeadline) {
            return;
        }
        approved = true;
        // Restarts the idle timer so the 20-minute limit counts from approval.
        lastActivity = clock.now();
    }

    @Override
    public void close() {
        // Set first so the accept loop and any running handler see expired() as true.
        closed = true;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        // Queued handlers still run and close their sockets, while shutdownNow interrupts a
        // running command and drops queued ones.
        pool.shutdown();
        commands.shutdownNow();
        // The compare-and-set keeps listener.closed to one call when both the accept loop's
        // finally and a disconnect handler close the server.
        if (closeNotified.compareAndSet(false, true)) {
            listener.closed();
        }
    }

    private boolean expired() {
        // Expired when closed, after 20 minutes without authorized activity, or when not approved
        // and past the pair deadline.
        if (closed || (clock.now() - lastActivity) > TimeUnit.MINUTES.toNanos(20) || !approved && clock.now() > pairDeadline) {
            return true;
        }
        return false;
    }

    private void accept() {
        try {
            while (!expired()) {
                try {
                    Socket connection = socket.accept();
                    // A four-second read timeout bounds how long a slow client can hold one of the
                    // four handler threads.
                    connection.setSoTimeout(4000);
                    try {
                        pool.execute(() -> handle(connection));
                    } catch (RejectedExecutionException ignored) {
                        connection.close();
                    }
                } catch (SocketTimeoutException ignored) {
                }
            }
        } catch (IOException ignored) {
        } finally {
            // Whether the loop ends by expiry or by a socket error, the whole server is shut down.
            close();
        }
    }

    /**
     * Reads bytes up to LF, dropping every CR; a line over 2048 bytes throws, and end of stream
     * with nothing read throws EOFException, while a final line without LF is still returned.
     */
    private static String line(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int value;
        while ((value = input.read()) >= 0 && value != '\n') {
            if (value != '\r') {
                out.write(value);
            }
            if (out.size() > 2048) throw new IOException();
        }
        if (value < 0 && out.size() == 0) throw new EOFException();
        return out.toString("US-ASCII");
    }

    private boolean authorized(String remote, Map<String, String> headers) {
        // Called under the monitor; it needs approval, the same remote address as the paired
        // client and an exact session header match.
        return approved && client.equals(remote) && session.equals(headers.get("x-yula-session"));
    }

    private void handle(Socket incoming) {
        try (Socket connection = incoming) {
            // Peers outside site-local or loopback ranges get 403 before anything is read.
            if (!connection.getInetAddress().isSiteLocalAddress() && !connection.getInetAddress().isLoopbackAddress()) {
                reply(connection, 403, "text/plain", "LAN only");
                return;
            }
            InputStream input = new BufferedInputStream(connection.getInputStream());
            // The request line must split on single spaces into exactly method, path and version.
            String[] request = line(input).split(" ");
            if (request.length != 3) {
                reply(connection, 400, "text/plain", "Request");
                return;
            }
            Map<String, String> headers = new HashMap<>();
            String value;
            int headerBytes = 0;
            // Header lines end at the first empty line; names are lowercased so later lookups use
            // keys such as "host" and "origin".
            while (!(value = line(input)).isEmpty()) {
                headerBytes += value.length();
                // Header text over 8192 characters, a line without a name before ':', or a
                // repeated header name throws, which drops the connection without any reply.
                if (headerBytes > 8192) throw new IOException();
                int division = value.indexOf(':');
                if (division < 1 || headers.put(value.substring(0, division).toLowerCase(java.util.Locale.ROOT), value.substring(division + 1).trim()) != null) {
                    throw new IOException();
                }
            }
            if (expired()) {
                reply(connection, 410, "text/plain", "Closed");
                return;
            }
            // Anything outside the pair prefix is 404, so a client must know the token from the QR
            // URL.
            if (!request[1].equals("/" + pair) && !request[1].startsWith("/" + pair + "/")) {
                reply(connection, 404, "text/plain", "Not found");
                return;
            }
            String authority = host.substring("http://".length());
            if (!authority.equals(headers.get("host"))) {
                reply(connection, 403, "text/plain", "Host");
                return;
            }
            // Only a GET of the bare pair path serves the page; every other route needs POST.
            if (request[0].equals("GET") && request[1].equals("/" + pair)) {
                reply(connection, 200, "text/html", YulaRemotePage.HTML);
                return;
            }
            if (!request[0].equals("POST")) {
                reply(connection, 405, "text/plain", "POST required");
                return;
            }
            // Origin is checked only when present: it must equal host or be the literal "null".
            if (headers.containsKey("origin") && !host.equals(headers.get("origin")) && !"null".equals(headers.get("origin"))) {
                reply(connection, 403, "text/plain", "Origin");
                return;
            }
            int length;
            try {
                // A missing length means an empty body; an unparsable one becomes -1 so it falls
                // into the 413 branch.
                length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
            } catch (Exception ignored) {
                length = -1;
            }
            if (length < 0 || length > 2048 || headers.containsKey("transfer-encoding")) {
                reply(connection, 413, "text/plain", "Length");
                return;
            }
            byte[] body = new byte[length];
            // Loops because one read may return fewer bytes than requested; a short stream ends
            // with EOFException.
            for (int read = 0; read < length;) {
                int count = input.read(body, read, length - read);
                if (count < 0) throw new EOFException();
                read += count;
            }
            String incomingAddress = connection.getInetAddress().getHostAddress();
            if (request[1].equals("/" + pair + "/pair")) {
                int status;
                String message;
                synchronized (this) {
                    // Past the deadline, only an already approved server still answers pair polls.
                    if (!approved && clock.now() > pairDeadline) {
                        reply(connection, 410, "text/plain", "Pair expired");
                        return;
                    }
                    // The first address to poll claims the pairing, and the listener is told once
                    // so the TV can ask for approval.
                    if (client.isEmpty()) {
                        client = incomingAddress;
                        listener.pairing(incomingAddress);
                    }
                    if (!client.equals(incomingAddress)) {
                        reply(connection, 409, "text/plain", "Another phone is pairing");
                        return;
                    }
                    // Before the deadline an approved client may fetch the session again; after
                    // it, a repeated request is refused once the token has been delivered.
                    if (approved && delivered && clock.now() > pairDeadline) {
                        reply(connection, 409, "text/plain", "Pair already used");
                        return;
                    }
                    // 202 tells the phone to keep polling until approve() is called; 200 carries
                    // the session token as the body.
                    status = approved ? 200 : 202;
                    message = approved ? session : "Подтвердите подключение на ТВ";
                    if (approved) {
                        delivered = true;
                        lastActivity = clock.now();
                    }
                }
                // The reply is written outside the lock so a slow phone does not block other
                // requests.
                reply(connection, status, "text/plain", message);
                if (status == 200 && connectionNotified.compareAndSet(false, true)) {
                    listener.connected();
                }
                return;
            }

            synchronized (this) {
                if (!authorized(incomingAddress, headers)) {
                    reply(connection, 403, "text/plain", "Session");
                    return;
                }
                // Every authorized request, including ping, restarts the 20-minute idle timer.
                lastActivity = clock.now();
            }
            if (request[1].equals("/" + pair + "/ping")) {
                reply(connection, 200, "text/plain", "Connected");
                return;
            }
            if (request[1].equals("/" + pair + "/disconnect")) {
                reply(connection, 200, "text/plain", "Disconnected");
                // The reply goes out before close(). Shutting down the pools lets queued handlers
                // finish and close their sockets.
                close();
                return;
            }
            if (request[1].equals("/" + pair + "/cancel")) {
                String cancelId;
                try {
                    cancelId = form(new String(body, StandardCharsets.UTF_8)).getOrDefault("id", "");
                } catch (Exception ignored) {
                    reply(connection, 400, "text/plain", "Command");
                    return;
                }
                if (!cancelId.matches("[a-zA-Z0-9_-]{1,64}")) {
                    reply(connection, 400, "text/plain", "Command");
                    return;
                }
                FutureTask<String> task;
                boolean cancelled = false;
                synchronized (this) {
                    task = replies.get(cancelId);
                    if (task == null) {
                        // When 128 ids are stored, finished entries are removed oldest first until
                        // the count drops below 128; if none are finished, the request gets 503.
                        if (replies.size() >= 128) {
                            Iterator<Map.Entry<String, FutureTask<String>>> iterator = replies.entrySet().iterator();
                            while (iterator.hasNext() && replies.size() >= 128) {
                                if (iterator.next().getValue().isDone()) iterator.remove();
                            }
                        }
                        if (replies.size() >= 128) {
                            reply(connection, 503, "text/plain", "Пульт занят");
                            return;
                        }
                        // An unknown id gets a task that is already cancelled, so a later /command
                        // with that id finds it and answers "cancelled" instead of running.
                        task = new FutureTask<>(() -> "Команда отменена");
                        task.cancel(false);
                        replies.put(cancelId, task);
                    }
                }
                // cancel(true) interrupts a running command and returns false if it already
                // finished.
                if (task.isCancelled() || task.cancel(true)) {
                    cancelled = true;
                }
                // The id stays reserved, so a delayed retry cannot execute again.
                if (cancelled) ((ThreadPoolExecutor) commands).remove(task);
                reply(connection, 200, "text/plain", cancelled ? "Ожидание команды остановлено" : "Команда уже завершена");
                return;
            }
            if (!request[1].equals("/" + pair + "/command")) {
                reply(connection, 404, "text/plain", "Not found");
                return;
            }
            String id;
            String query;
            try {
                Map<String, String> fields = form(new String(body, StandardCharsets.UTF_8));
                id = fields.getOrDefault("id", "");
                query = fields.getOrDefault("q", "").trim();
            } catch (Exception ignored) {
                reply(connection, 400, "text/plain", "Command");
                return;
            }
            // Ids are 1 to 64 characters of letters, digits, '_' or '-'; the trimmed query must
            // hold 1 to 300 characters.
            if (!id.matches("[a-zA-Z0-9_-]{1,64}") || query.isEmpty() || query.length() > 300) {
                reply(connection, 400, "text/plain", "Command");
                return;
            }
            FutureTask<String> task;
            synchronized (this) {
                // A known id never runs again; retries and polls only read the state of the
                // existing task.
                task = replies.get(id);
                if (task == null) {
                    long now = clock.now();
                    // Only new ids count: with the window at 0 and now at 1.5 s it resets, and the
                    // eleventh new id within one second gets 429.
                    if (now - window > TimeUnit.SECONDS.toNanos(1)) {
                        window = now;
                        count = 0;
                    }
                    if (++count > 10) {
                        reply(connection, 429, "text/plain", "Пульт занят. Повторяем запрос.");
                        return;
                    }
                    if (replies.size() >= 128) {
                        Iterator<Map.Entry<String, FutureTask<String>>> iterator = replies.entrySet().iterator();
                        while (iterator.hasNext() && replies.size() >= 128) {
                            if (iterator.next().getValue().isDone()) iterator.remove();
                        }
                    }
                    if (replies.size() >= 128) {
                        reply(connection, 503, "text/plain", "Пульт занят");
                        return;
                    }
                    long started = clock.now();
                    // started is captured at submission; if the task waits in the queue more than
                    // 10 seconds, it returns the stale-command text instead of calling the
                    // listener.
                    task = new FutureTask<>(() -> (clock.now() - started) > TimeUnit.SECONDS.toNanos(10) ? "Команда устарела. Повторите запрос." : listener.command(query));
                    replies.put(id, task);
                    try {
                        // Submitted while the lock is held, so a rejected id is removed before any
                        // other request can see it.
                        commands.execute(task);
                    } catch (RejectedExecutionException ignored) {
                        replies.remove(id);
                        reply(connection, 503, "text/plain", "Пульт занят");
                        return;
                    }
                }
            }
            // Cancelled gives 200, still pending gives 202 so the phone polls again, and a
            // finished task gives its result or 500 if the listener threw.
            if (task.isCancelled()) {
                reply(connection, 200, "text/plain", "Команда отменена");
            } else if (!task.isDone()) {
                reply(connection, 202, "text/plain", "Команда выполняется…");
            } else {
                try {
                    reply(connection, 200, "text/plain", task.get());
                } catch (Exception ignored) {
                    reply(connection, 500, "text/plain", "Не удалось выполнить команду");
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Splits on '&', ignores parts without '=', lets later duplicate keys overwrite earlier ones,
     * and URL-decodes both sides, so '+' becomes a space; bad percent escapes throw and callers
     * answer 400.
     */
    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> out = new HashMap<>();
        for (String part : body.split("&")) {
            String[] pieces = part.split("=", 2);
            if (pieces.length == 2) {
                out.put(URLDecoder.decode(pieces[0], "UTF-8"), URLDecoder.decode(pieces[1], "UTF-8"));
            }
        }
        return out;
    }

    private static void reply(Socket connection, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Content-Length counts UTF-8 bytes, so a five-letter Cyrillic body is 10 bytes;
        // Connection: close matches one request per connection.
        String head = "HTTP/1.1 " + status + " Response\r\nContent-Type: " + type + "; charset=utf-8\r\n"
                + "Content-Length: " + bytes.length + "\r\n"
                + "Cache-Control: no-store\r\nX-Content-Type-Options: nosniff\r\nReferrer-Policy: no-referrer\r\n"
                + "Content-Security-Policy: default-src 'self'; script-src 'unsafe-inline'; style-src 'unsafe-inline'; connect-src 'self'; frame-ancestors 'none'\r\n"
                + "Connection: close\r\n\r\n";
        connection.getOutputStream().write(head.getBytes(StandardCharsets.US_ASCII));
        connection.getOutputStream().write(bytes);
        connection.getOutputStream().flush();
    }

    /**
     * Lets the package-private constructor take a controllable time source, while the public
     * constructor passes System::nanoTime.
     */
    interface NanoClock {
        long now();
    }

    private static final String PAGE = """
            <!doctype html><html lang='ru'><meta charset='utf-8'><meta name='viewport' content='width=device-width,initial-scale=1'><title>Юла · Пульт</title>
            <style>body{margin:20px auto;padding:16px;max-width:430px;background:#11151d;color:#fff;font:16px system-ui}button,input{padding:14px;border-radius:12px;background:#283044;color:#fff;border:1px solid #596379;font:inherit}input{box-sizing:border-box;width:100%}.keys{display:grid;grid-template-columns:repeat(3,1fr);gap:8px}h1{color:#ffc84c}p{color:#bdc7db}</style>
            <h1>Юла!</h1><p id='status'>Подключите телефон к ТВ</p><button id='connect'>Подключиться к ТВ</button><div class='keys' id='keys'></div><p>Назовите канал или команду</p><input id='q' placeholder='Юла, включи Матч ТВ' maxlength='300'><button id='send'>Выполнить</button>
            <script>
            var base=location.pathname,storageKey='a4-yula:'+base,session='',status=document.getElementById('status'),connect=document.getElementById('connect');
            try{session=sessionStorage.getItem(storageKey)||'';}catch(e){}
            function save(){try{if(session)sessionStorage.setItem(storageKey,session);else sessionStorage.removeItem(storageKey);}catch(e){}}
            function expired(){session='';save();connect.disabled=false;status.textContent='Сеанс завершён. Создайте новый QR на ТВ.';}
            function pause(ms){return new Promise(function(resolve){setTimeout(resolve,ms);});}
            async function post(path,body){var controller=new AbortController(),timer=setTimeout(function(){controller.abort();},5000);try{var headers={'Content-Type':'application/x-www-form-urlencoded'};if(session)headers['X-Yula-Session']=session;var r=await fetch(base+path,{method:'POST',headers:headers,body:body||'',signal:controller.signal});return {code:r.status,text:await r.text()};}finally{clearTimeout(timer);}}
            async function pair(){connect.disabled=true;var deadline=Date.now()+110000;while(Date.now()<deadline){try{var r=await post('/pair');if(r.code===200){session=r.text;save();status.textContent='Телефон подключён';return;}if(r.code!==202){connect.disabled=false;status.textContent=r.text;return;}status.textContent=r.text;}catch(e){status.textContent='Восстанавливаем связь с ТВ…';}await pause(1200);}connect.disabled=false;}
            async function heartbeat(){if(!session)return;try{var r=await post('/ping');if(r.code===403||r.code===410){expired();return;}if(r.code===200&&status.textContent.indexOf('Восстанавливаем')===0)status.textContent='Телефон подключён';}catch(e){status.textContent='Восстанавливаем связь с ТВ…';}}
            async function command(q){if(!session){status.textContent='Сначала подключитесь к ТВ';return;}var body='id='+Date.now().toString(36)+'_'+Math.random().toString(36).slice(2,10)+'&q='+encodeURIComponent(q),deadline=Date.now()+25000;while(Date.now()<deadline){try{var r=await post('/command',body);if(r.code===403||r.code===410){expired();return;}if(r.code===200){status.textContent=r.text;return;}if(r.code!==202&&r.code!==429&&r.code!==503){status.textContent=r.text;return;}status.textContent=r.text;}catch(e){status.textContent='Восстанавливаем связь с ТВ…';}await pause(500);}status.textContent='Ответ задерживается. Подключение сохранено.';}
            [['− Звук','тише'],['▲','вверх'],['+ Звук','громче'],['◀','влево'],['OK','ок'],['▶','вправо'],['Назад','назад'],['▼','вниз'],['Меню','меню'],['Без звука','выключи звук'],['Главная','на главную'],['ТВ','открой телевидение']].forEach(function(key){var button=document.createElement('button');button.textContent=key[0];button.onclick=function(){command(key[1]);};document.getElementById('keys').appendChild(button);});
            document.getElementById('send').onclick=function(){command(document.getElementById('q').value);};connect.onclick=pair;if(session){connect.disabled=true;heartbeat();}setInterval(heartbeat,5000);document.addEventListener('visibilitychange',function(){if(!document.hidden)heartbeat();});
            </script></html>
            """;
}
