/*
 * Streams an XMLTV guide over HTTP or HTTPS into a target file, following redirects by hand and
 * resuming an interrupted transfer with a Range request guarded by If-Range. Each loop iteration
 * opens one connection. A redirect, a 416 reply to a resume, or one dropped stream starts another
 * iteration; every other outcome returns or throws. Resume state lives in firstEtag and
 * firstEncoding: they are set only when copying fails after headers arrived and cleared by
 * redirects and mismatches, and the existing file length is sent as an offset only while they are
 * set.
 */
package tv.aldaria.foundation.iptv;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Resumable HTTP transport for XMLTV. */
public final class EpgDownloader {
  /**
   * 1 GiB cap on bytes read from the connection stream, counted from the resume offset, so bytes
   * already on disk count too.
   */
  private static final long LIMIT = 1024L * 1024L * 1024L;
  /**
   * Matches a Content-Range value; group 1 is the start byte and group 3 the full length or "*"
   * when the length is unknown.
   */
  private static final Pattern RANGE =
      Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+|\\*)");

  public interface Progress {
    void report(String message);
  }

  private EpgDownloader() { }

  public static void download(String value, File target,
      Progress callback) throws IOException {
    URL url = new URL(value);
    int redirects = 0;
    int recoveries = 0;
    String firstEtag = null;
    String firstEncoding = null;
    while (true) {
      if (!url.getProtocol().equals("http") && !url.getProtocol().equals("https"))
        throw new IOException("Недопустимая ссылка EPG");
      // Resuming needs a stored validator, so a fresh start or a cleared validator always requests
      // from byte 0.
      long offset = firstEtag != null && target.isFile() ? target.length() : 0;
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      try {
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        // Redirects are handled here so each hop's scheme is re-checked and the stored validator
        // dropped.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Android; SAMPLE TV)");
        connection.setRequestProperty("Accept-Encoding", "gzip");
        connection.setRequestProperty("Connection", "close");
        if (offset > 0) {
          connection.setRequestProperty("Range", "bytes=" + offset + "-");
          connection.setRequestProperty("If-Range", firstEtag);
        }
        int code = connection.getResponseCode();
        if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
          String location = connection.getHeaderField("Location");
          // Nine hops are allowed; the tenth throws.
          if (location == null || ++redirects > 9)
            throw new IOException("Некорректное перенаправление EPG");
          url = new URL(url, location);
          // A redirect starts the transfer from scratch.
          firstEtag = firstEncoding = null;
          continue;
        }
        // A 416 to a resume means the stored bytes no longer fit; clearing the validator makes the
        // next attempt fetch the whole body. This may happen at most twice.
        if (code == 416 && offset > 0) {
          if (++recoveries > 2) throw new IOException(
              "Источник не поддерживает продолжение загрузки EPG");
          firstEtag = firstEncoding = null;
          continue;
        }
        if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL)
          throw new HttpFailure(code);
        String etag = connection.getHeaderField("ETag");
        // Weak ETags cannot be used in If-Range, so the Last-Modified date, which If-Range also
        // accepts, is used instead.
        if (etag != null && etag.startsWith("W/")) etag = null;
        if (etag == null) etag = connection.getHeaderField("Last-Modified");
        String encoding = connection.getHeaderField("Content-Encoding");
        if (encoding == null) encoding = "identity";
        boolean append = code == HttpURLConnection.HTTP_PARTIAL && offset > 0;
        long total = -1;
        if (code == HttpURLConnection.HTTP_PARTIAL) {
          Matcher range = RANGE.matcher(String.valueOf(
              connection.getHeaderField("Content-Range")));
          // With 10,485,760 bytes on disk the header must read "bytes 10485760-…", and the
          // validator and encoding must match the failed attempt. Otherwise the validator is
          // cleared, so the outer handler rethrows instead of retrying.
          if (!append || !range.matches() || Long.parseLong(range.group(1)) != offset ||
              !firstEtag.equals(etag) || !encoding.equalsIgnoreCase(firstEncoding)) {
            firstEtag = firstEncoding = null;
            throw new IOException("Источник вернул несовместимую часть EPG");
          }
          if (!range.group(3).equals("*")) total = Long.parseLong(range.group(3));
        } else {
          String length = connection.getHeaderField("Content-Length");
          if (length != null) total = Long.parseLong(length);
          // A 200 body replaces the file: append is false, so the stream truncates, and counting
          // restarts at zero.
          offset = 0;
        }
        if (total > LIMIT) throw new SizeFailure();
        long copied = offset;
        long lastReport = offset;
        try (InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(target, append)) {
          byte[] buffer = new byte[65536];
          while (true) {
            int count = input.read(buffer);
            if (count == -1) break;
            copied += count;
            if (copied > LIMIT) throw new SizeFailure();
            output.write(buffer, 0, count);
            // Every 4 MiB written, free space is checked against a 64 MiB floor and progress is
            // reported in whole MiB.
            if (copied - lastReport >= 4_194_304) {
              if (target.getUsableSpace() < 67_108_864L) throw new DiskFailure();
              callback.report("Загрузка EPG: " + (copied / 1024 / 1024) + " МБ");
              lastReport = copied;
            }
          }
          // A short body raises EOFException, which takes the resume path below.
          if (total >= 0 && copied != total) throw new EOFException("Загрузка EPG прервалась");
        } catch (IOException exception) {
          // Remember the validator so that the next attempt can resume via If-Range.
          firstEtag = etag;
          firstEncoding = encoding;
          throw exception;
        }
        return;
      } catch (HttpFailure | SizeFailure | DiskFailure exception) {
        throw exception;
      } catch (IOException exception) {
        // Retry only with a validator and a non-empty partial file, and only if the recovery
        // count, shared with 416 replies, is still zero; so at most one resume after a drop.
        if (firstEtag == null || !target.isFile() || target.length() == 0 ||
            ++recoveries > 1) throw exception;
        callback.report("Связь прервалась · восстанавливаю загрузку EPG");
      } catch (NumberFormatException exception) {
        // Raised by an unparsable Content-Length or Content-Range number.
        throw new IOException("Некорректный размер EPG в ответе источника", exception);
      } finally {
        // Also runs on continue, so every iteration closes its connection.
        connection.disconnect();
      }
    }
  }

  private static class HttpFailure extends IOException {
    HttpFailure(int code) { super("EPG HTTP " + code); }
  }

  private static class SizeFailure extends IOException {
    SizeFailure() { super("EPG превышает 1 ГБ переданных данных"); }
  }

  private static class DiskFailure extends IOException {
    DiskFailure() { super("Недостаточно свободного места для EPG"); }
  }
}
