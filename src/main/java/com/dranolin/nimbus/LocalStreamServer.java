package com.dranolin.nimbus;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Mini servidor HTTP em loopback que serve um conteúdo de tamanho conhecido em faixas.
 * Cada faixa é pedida via {@link Need}; os bytes chegam por {@link #offer} ou por
 * POST em /put/<reqId>?k=KEY. Todas as rotas exigem a chave aleatória na URL.
 */
final class LocalStreamServer extends Thread {
  private static final int CHUNK = 1024 * 1024; // 1MB por faixa
  private static final String CORS =
    "Access-Control-Allow-Origin: *\r\n" +
    "Access-Control-Allow-Methods: GET, POST, OPTIONS\r\n" +
    "Access-Control-Allow-Headers: *\r\n" +
    // Private Network Access: permite que páginas públicas falem com o loopback
    "Access-Control-Allow-Private-Network: true\r\n";

  /**
   * Asks for bytes [start, endExcl) under reqId; the bytes must come back through offer or a POST
   * with the same id, otherwise the waiting get gives up after 120 s.
   */
  interface Need { void need(int reqId, long start, long endExcl); }

  final long size;
  final String mime;
  /**
   * 32 hex chars built from 16 random bytes, and required somewhere in every non-OPTIONS path.
   */
  final String key;
  private final ServerSocket serverSocket;
  /**
   * Starts at 1 and is shared by all connections, so concurrent gets never reuse an id.
   */
  private final AtomicInteger nextReq = new AtomicInteger(1);
  /**
   * Whoever takes an entry first (offer, put or the polling get) removes it, so a late or
   * duplicate delivery finds nothing and is dropped.
   */
  private final Map<Integer, ArrayBlockingQueue<byte[]>> waiting = new ConcurrentHashMap<>();
  private volatile boolean closed;
  private final Need need;

  LocalStreamServer(long size, String mime, Need need) throws IOException {
    this.size = size;
    this.mime = (mime == null || mime.isEmpty()) ? "application/octet-stream" : mime;
    this.need = need;
    byte[] rand = new byte[16];
    new SecureRandom().nextBytes(rand);
    StringBuilder sb = new StringBuilder();
    for (byte b : rand) sb.append(String.format(Locale.US, "%02x", b));
    this.key = sb.toString();
    // Port 0 picks a free ephemeral port, with a backlog of 16; binding to loopback means only
    // this device can connect.
    this.serverSocket = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
    setDaemon(true);
    setName("nimbus-stream");
  }

  int port() { return serverSocket.getLocalPort(); }
  String url() { return "http://127.0.0.1:" + port() + "/v?k=" + key; }

  /**
   * The flag is set before the socket closes so the accept loop treats the resulting exception as
   * shutdown; each blocked get then wakes on the empty array and treats length 0 as cancellation.
   */
  void close() {
    closed = true;
    try { serverSocket.close(); } catch (IOException ignore) {}
    // libera waiters pendentes com vazio
    for (ArrayBlockingQueue<byte[]> q : waiting.values()) q.offer(new byte[0]);
    waiting.clear();
  }

  @Override public void run() {
    while (!closed) {
      try {
        Socket s = serverSocket.accept();
        Thread t = new Thread(() -> handle(s), "nimbus-stream-conn");
        t.setDaemon(true);
        t.start();
      } catch (IOException e) { if (closed) break; }
    }
  }

  /**
   * Reads up to LF and drops CR, casting each byte to a char; returns null only at end of stream
   * with nothing read, and throws past 8192 chars, which handle's catch turns into a silent close.
   */
  private static String readLine(InputStream in) throws IOException {
    StringBuilder sb = new StringBuilder();
    int c;
    while ((c = in.read()) != -1) {
      if (c == '\n') break;
      if (c != '\r') sb.append((char) c);
      if (sb.length() > 8192) throw new IOException("linha longa");
    }
    return (c == -1 && sb.length() == 0) ? null : sb.toString();
  }

  private void handle(Socket s) {
    try (Socket sock = s) {
      sock.setTcpNoDelay(true);
      BufferedInputStream in = new BufferedInputStream(sock.getInputStream());
      OutputStream out = sock.getOutputStream();
      String req = readLine(in);
      if (req == null) return;
      // Splits "METHOD PATH VERSION"; a line with fewer than two tokens closes the connection
      // without any response.
      String[] parts = req.split(" ");
      if (parts.length < 2) return;
      String method = parts[0];
      String path = parts[1];
      Map<String, String> headers = new HashMap<>();
      String line;
      // Header names are lower-cased so the lookups of "range" and "content-length" ignore case;
      // lines with no colon or a leading colon are skipped, and a repeated name keeps its last
      // value.
      while ((line = readLine(in)) != null && !line.isEmpty()) {
        int colon = line.indexOf(':');
        if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US),
          line.substring(colon + 1).trim());
      }
      // CORS preflight
      if (method.equals("OPTIONS")) { write(out, "HTTP/1.1 204 No Content\r\n" + CORS + "Content-Length: 0\r\nConnection: close\r\n\r\n"); return; }
      // "/v?k=KEY" ou "/put/N?k=KEY" — segredo-na-URL só loopback
      if (!path.contains("k=" + key)) { write(out, "HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"); return; }
      if (method.equals("POST") && path.startsWith("/put/")) { put(path, headers, in, out); return; }
      if ((method.equals("GET") || method.equals("HEAD")) && path.startsWith("/v")) { get(method.equals("HEAD"), headers, out); return; }
      write(out, "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
    } catch (IOException ignore) {}
  }

  void offer(int reqId, byte[] data) {
    ArrayBlockingQueue<byte[]> q = waiting.remove(reqId);
    if (q != null) q.offer(data);
  }

  private void put(String path, Map<String, String> headers, InputStream in, OutputStream out)
      throws IOException {
    int reqId = -1;
    try {
      // Takes the text after "/put/" up to '?'; for example, "/put/42?k=…" gives 42. A non-numeric
      // id leaves -1, which matches no queue, so the body is read and then discarded.
      String idPart = path.substring(5, path.indexOf('?') > 0 ? path.indexOf('?') : path.length());
      reqId = Integer.parseInt(idPart);
    } catch (NumberFormatException ignore) {}
    int len = 0;
    try { len = Integer.parseInt(headers.getOrDefault("content-length", "0")); }
    catch (NumberFormatException ignore) {}
    // A negative length or one above 8 MiB becomes 0, so no body is read and an empty array is
    // offered, which the waiting get treats as cancellation.
    if (len < 0 || len > 8 * 1024 * 1024) len = 0; // teto de 8MB por corpo
    byte[] data = new byte[len];
    int off = 0;
    while (off < len) { int n = in.read(data, off, len - off); if (n < 0) break; off += n; }
    ArrayBlockingQueue<byte[]> q = waiting.remove(reqId);
    // off != len ⇒ corpo truncado: não entrega dados incompletos
    if (q != null && off == len) q.offer(data);
    // Always answers 204 with CORS, even when the id was unknown or the body was truncated.
    write(out, "HTTP/1.1 204 No Content\r\n" + CORS + "Content-Length: 0\r\nConnection: close\r\n\r\n");
  }

  private void get(boolean headOnly, Map<String, String> headers, OutputStream out) throws IOException {
    // Defaults to the whole resource; with size 0, endIncl is -1 and the check below answers 416.
    long start = 0, endIncl = size - 1;
    String range = headers.get("range");
    boolean partial = false;
    if (range != null && range.startsWith("bytes=")) {
      // Only the first range of a list is honoured; for example, "bytes=100-" keeps endIncl at
      // size-1, "bytes=100-199" serves 100 bytes, and the suffix "bytes=-100" the last 100.
      String spec = range.substring(6).split(",")[0];
      String[] se = spec.split("-", -1);
      try {
        if (!se[0].isEmpty()) start = Long.parseLong(se[0].trim());
        if (se.length > 1 && !se[1].isEmpty()) endIncl = Math.min(size - 1, Long.parseLong(se[1].trim()));
        if (se[0].isEmpty() && se.length > 1 && !se[1].isEmpty()) {
          start = Math.max(0, size - Long.parseLong(se[1].trim()));
          endIncl = size - 1;
        }
        partial = true;
      } catch (NumberFormatException ignore) {}
    }
    // An end beyond the resource was already clamped above, so only a bad start or an inverted
    // range reaches the 416.
    if (start >= size || start > endIncl) {
      write(out, "HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + size + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n");
      return;
    }
    String status = partial
      ? "HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + start + "-" + endIncl + "/" + size + "\r\n"
      : "HTTP/1.1 200 OK\r\n";
    write(out, status + "Content-Type: " + mime + "\r\nContent-Length: " + (endIncl - start + 1)
      + "\r\nAccept-Ranges: bytes\r\nConnection: close\r\n\r\n");
    if (headOnly) return;

    // Requests one chunk per pass; for example, range 0-2500000 asks for [0,1048576), then
    // [1048576,2097152), then [2097152,2500001).
    while (start <= endIncl && !closed) {
      int chunkReqId = nextReq.getAndIncrement();
      ArrayBlockingQueue<byte[]> q = new ArrayBlockingQueue<>(1);
      // Registered before need is called, so a reply that arrives at once, even on another thread,
      // finds the queue.
      waiting.put(chunkReqId, q);
      long chunkEnd = Math.min(endIncl + 1, start + CHUNK); // exclusivo
      need.need(chunkReqId, start, chunkEnd);
      byte[] data;
      // A timeout, an interrupt or an empty array ends the response early, and the client gets
      // fewer bytes than Content-Length promised.
      try { data = q.poll(120, TimeUnit.SECONDS); } catch (InterruptedException e) { data = null; }
      waiting.remove(chunkReqId);
      if (data == null || data.length == 0) return; // timeout / cancelado
      // A reply longer than the remaining range is cut to fit; a shorter one advances start by
      // less, and the next pass asks again from there.
      int n = (int) Math.min(data.length, endIncl + 1 - start);
      out.write(data, 0, n);
      start += n;
    }
    out.flush();
  }

  private static void write(OutputStream out, String s) throws IOException {
    // ISO-8859-1 writes each char of these ASCII headers as one byte.
    out.write(s.getBytes(StandardCharsets.ISO_8859_1));
    out.flush();
  }
}
