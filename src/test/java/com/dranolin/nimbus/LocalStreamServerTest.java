package com.dranolin.nimbus;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class LocalStreamServerTest {
  /**
   * Ten copies of "0123456789", so byte i is the digit i mod 10 and any aligned 10-byte range
   * reads "0123456789".
   */
  private static final String CONTENT = "0123456789".repeat(10);
  private LocalStreamServer server;

  /** Servidor de 100 bytes; sem fila, cada pedido é respondido na hora com o conteúdo. */
  private void start(BlockingQueue<Integer> needs) throws IOException {
    server = new LocalStreamServer(100, "video/mp4", (req, start, end) -> {
      if (needs != null) needs.add(req);
      else server.offer(req, CONTENT.substring((int) start, (int) end).getBytes(StandardCharsets.US_ASCII));
    });
    // start must come before port() or key are used by the requests below.
    server.start();
  }

  /**
   * Closing after each test frees the port and ends any GET still waiting.
   */
  @After
  public void close() { server.close(); }

  /** Manda "METHOD PATH", os cabeçalhos e o corpo, e devolve a resposta inteira. */
  private String http(String line, String headers, String body) throws IOException {
    try (Socket s = new Socket("127.0.0.1", server.port())) {
      OutputStream out = s.getOutputStream();
      // The headers argument already ends each header with CRLF; the extra CRLF here ends the
      // header block. ISO-8859-1 maps each char to one byte.
      out.write((line + " HTTP/1.1\r\n" + headers + "\r\n" + body).getBytes(StandardCharsets.ISO_8859_1));
      // Half-closes the socket after the request; readAllBytes then waits until the server closes
      // its side.
      s.shutdownOutput();
      return new String(s.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
    }
  }

  private String get(String range) throws IOException {
    return http("GET /v?k=" + server.key, "Range: " + range + "\r\n", "");
  }

  /** Abre um GET de 10 bytes; read devolve o que chegou até o fim ou até 500 ms sem nada. */
  private Socket openGet() throws IOException {
    // Unlike http, this keeps the socket open and unread, so the server can block on the need
    // while the test answers it.
    Socket s = new Socket("127.0.0.1", server.port());
    s.getOutputStream().write(("GET /v?k=" + server.key + " HTTP/1.1\r\nRange: bytes=0-9\r\n\r\n")
        .getBytes(StandardCharsets.ISO_8859_1));
    s.setSoTimeout(500);
    return s;
  }

  private static String read(Socket s) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    try (s) {
      for (int c; (c = s.getInputStream().read()) != -1; ) b.write(c);
    } catch (SocketTimeoutException stillWaiting) {}
    return b.toString(StandardCharsets.ISO_8859_1);
  }

  private String put(int req, String body, int length) throws IOException {
    // Content-Length is set apart from the body, so a test can send fewer bytes than it declares.
    return http("POST /put/" + req + "?k=" + server.key, "Content-Length: " + length + "\r\n", body);
  }

  @Test
  public void getAndHeadServeTheWholeContentOrOneRange() throws Exception {
    start(null);
    String whole = http("GET /v?k=" + server.key, "", "");
    assertTrue(whole.startsWith("HTTP/1.1 200 OK\r\nContent-Type: video/mp4\r\nContent-Length: 100\r\n"));
    assertTrue(whole.endsWith("\r\n\r\n" + CONTENT));
    String head = http("HEAD /v?k=" + server.key, "", "");
    assertTrue(head.startsWith("HTTP/1.1 200 OK") && head.endsWith("Connection: close\r\n\r\n"));

    String part = get("bytes=10-19");
    assertTrue(part.startsWith("HTTP/1.1 206 Partial Content\r\nContent-Range: bytes 10-19/100\r\n"));
    assertTrue(part.endsWith("\r\n\r\n0123456789"));
    // The end 200 is past the last byte and is clipped to 99.
    assertTrue(get("bytes=95-200").contains("Content-Range: bytes 95-99/100\r\n"));
    assertTrue(get("bytes=90-").endsWith("\r\n\r\n0123456789"));
    // A suffix range counts from the end: the last 5 of 100 bytes are 95-99, which read "56789".
    String last = get("bytes=-5");
    assertTrue(last.contains("Content-Range: bytes 95-99/100\r\n") && last.endsWith("\r\n\r\n56789"));
    // A start at or past the size gets 416, with "*" in Content-Range.
    assertTrue(get("bytes=100-").startsWith("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */100"));
    assertTrue(get("bytes=20-10").startsWith("HTTP/1.1 416"));
  }

  @Test
  public void everyPathButPreflightNeedsTheKey() throws Exception {
    start(null);
    // A wrong key gets 403, while the right key on an unknown path gets 404.
    assertTrue(http("GET /v?k=errada", "", "").startsWith("HTTP/1.1 403 Forbidden"));
    assertTrue(http("GET /outra?k=" + server.key, "", "").startsWith("HTTP/1.1 404 Not Found"));
    // The preflight carries no key and still gets 204 with the CORS headers.
    String pre = http("OPTIONS /put/1", "", "");
    assertTrue(pre.startsWith("HTTP/1.1 204 No Content\r\nAccess-Control-Allow-Origin: *\r\n"));
    assertTrue(pre.contains("Access-Control-Allow-Private-Network: true\r\n"));
  }

  @Test
  public void putDeliversOnlyAWholeBodyForAWaitingRequest() throws Exception {
    BlockingQueue<Integer> needs = new ArrayBlockingQueue<>(4);
    start(needs);
    Socket waiting = openGet();
    int req = needs.poll(5, TimeUnit.SECONDS);
    String body = "ABCDEFGHIJ";
    // Both puts below get 204 even though neither delivers anything: one has an unknown id, the
    // other a body shorter than its Content-Length.
    assertTrue(put(req + 1, body, 10).startsWith("HTTP/1.1 204"));
    assertTrue(put(req, "ABCDE", 10).startsWith("HTTP/1.1 204"));
    // Nem o id desconhecido nem o corpo truncado chegaram: a resposta tem só o cabeçalho.
    assertTrue(read(waiting).endsWith("Connection: close\r\n\r\n"));

    waiting = openGet();
    // A whole 10-byte body for the waiting id is written after that GET's headers.
    put(needs.poll(5, TimeUnit.SECONDS), body, 10);
    assertTrue(read(waiting).endsWith("\r\n\r\n" + body));
  }
}
