/*
 * Checks that each of the four exporters, joined to an SDK provider through a simple processor,
 * delivers its items to a local OTLP receiver with the expected User-Agent and authorization
 * header, and that export after shutdown fails. Each test gets its own receiver, so its lines hold
 * only that test's requests. sendSpans and sendLogs flush the provider before returning, so every
 * request has been recorded before the assertions read the receiver's lines.
 */
package app.multiplayer.opentelemetry.exporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import backend.OtlpReceiver;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.sdk.logs.SdkLoggerProvider;
import io.opentelemetry.sdk.logs.data.LogRecordData;
import io.opentelemetry.sdk.logs.export.LogRecordExporter;
import io.opentelemetry.sdk.logs.export.SimpleLogRecordProcessor;
import io.opentelemetry.sdk.trace.ReadableSpan;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor;
import io.opentelemetry.sdk.trace.export.SpanExporter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Sends spans and logs through each exporter, joined to the SDK as a user joins it, to the
 * stand-in OTLP receiver, and checks what arrives there.
 */
class MultiplayerExportersTest {

  /**
   * The stand-in for the backend API, on free ports of this machine.
   */
  private OtlpReceiver _receiver;

  @BeforeEach
  void startReceiver() throws Exception {
    // Port 0 for both servers lets the system pick free ports; httpUrl and grpcUrl read the bound
    // ports back afterwards.
    _receiver = new OtlpReceiver(0, 0);
  }

  @AfterEach
  void stopReceiver() {
    _receiver.stop();
  }

  @Test
  void httpSpanExporterDeliversSpans() {
    // The HTTP exporters are given the full URL with the signal path, while the gRPC exporters get
    // only scheme, host and port.
    SpanExporter exporter = new MultiplayerOtlpHttpSpanExporter("key-1", httpUrl("/v1/traces"));
    sendSpans(exporter, "first", "second");
    assertReceived("http traces", "Multiplayer-OTel-OTLP-Exporter-Java-SPANS", "key-1", "first", "second");
  }

  @Test
  void httpLogExporterDeliversLogs() {
    LogRecordExporter exporter = new MultiplayerOtlpHttpLogExporter("key-2", httpUrl("/v1/logs"));
    sendLogs(exporter, "one", "two");
    assertReceived("http logs", "Multiplayer-OTel-OTLP-Exporter-Java-LOGS", "key-2", "one", "two");
  }

  @Test
  void grpcSpanExporterDeliversSpans() {
    SpanExporter exporter = new MultiplayerOtlpGrpcSpanExporter("key-3", grpcUrl());
    sendSpans(exporter, "first", "second");
    assertReceived("grpc traces", "Multiplayer-OTel-GRPC-Exporter-Java-SPANS", "key-3", "first", "second");
  }

  @Test
  void grpcLogExporterDeliversLogs() {
    LogRecordExporter exporter = new MultiplayerOtlpGrpcLogExporter("key-4", grpcUrl());
    sendLogs(exporter, "one", "two");
    assertReceived("grpc logs", "Multiplayer-OTel-GRPC-Exporter-Java-LOGS", "key-4", "one", "two");
  }

  @Test
  void missingKeyLeavesAuthorizationOutOnGrpcSpansButEmptyOnHttpSpans() {
    // An empty key on gRPC and a null key on HTTP are compared; the gRPC line comes first because
    // sendSpans flushes before the HTTP exporter is used.
    sendSpans(new MultiplayerOtlpGrpcSpanExporter("", grpcUrl()), "grpc-span");
    sendSpans(new MultiplayerOtlpHttpSpanExporter(null, httpUrl("/v1/traces")), "http-span");
    List<String> lines = _receiver.lines();
    // The receiver writes "(none)" only when no authorization header arrived at all, whereas the
    // HTTP line shows a header that is present but empty.
    assertTrue(lines.get(0).endsWith(" authorization=(none) grpc-span"), lines.get(0));
    assertTrue(lines.get(1).endsWith(" authorization= http-span"), lines.get(1));
  }

  @Test
  void exportAfterShutdownFailsAndSendsNothing() {
    List<SpanExporter> spanExporters = List.of(
        new MultiplayerOtlpHttpSpanExporter("key", httpUrl("/v1/traces")),
        new MultiplayerOtlpGrpcSpanExporter("key", grpcUrl()));
    List<LogRecordExporter> logExporters = List.of(
        new MultiplayerOtlpHttpLogExporter("key", httpUrl("/v1/logs")),
        new MultiplayerOtlpGrpcLogExporter("key", grpcUrl()));
    for (SpanExporter exporter : spanExporters) {
      // Each exporter sends one request before shutdown, giving two span lines and two log lines,
      // which is the 4 checked at the end.
      List<SpanData> spans = sendSpans(exporter, "before");
      assertTrue(exporter.shutdown().join(10, TimeUnit.SECONDS).isSuccess());
      // The spans already sent are exported again; after shutdown this must fail without reaching
      // the receiver, so the count stays at 4.
      assertFalse(exporter.export(spans).join(10, TimeUnit.SECONDS).isSuccess());
    }
    for (LogRecordExporter exporter : logExporters) {
      List<LogRecordData> logs = sendLogs(exporter, "before");
      assertTrue(exporter.shutdown().join(10, TimeUnit.SECONDS).isSuccess());
      assertFalse(exporter.export(logs).join(10, TimeUnit.SECONDS).isSuccess());
    }
    assertEquals(4, _receiver.lines().size());
  }

  /**
   * Ends one span per name through a tracer provider around the exporter.
   * @return The spans as the exporter was handed them.
   */
  private List<SpanData> sendSpans(SpanExporter exporter, String... names) {
    SdkTracerProvider provider =
        SdkTracerProvider.builder().addSpanProcessor(SimpleSpanProcessor.create(exporter)).build();
    List<SpanData> spans = new ArrayList<>();
    for (String name : names) {
      Span span = provider.get("test").spanBuilder(name).startSpan();
      span.end();
      // The cast holds for spans made by the SDK tracer; the data is taken after end so it matches
      // what the processor exported.
      spans.add(((ReadableSpan) span).toSpanData());
    }
    // Waits for the exports that the processor started.
    assertTrue(provider.forceFlush().join(10, TimeUnit.SECONDS).isSuccess());
    return spans;
  }

  /**
   * Emits one log record per body through a logger provider around the exporter.
   * @return The log records as the exporter was handed them.
   */
  private List<LogRecordData> sendLogs(LogRecordExporter exporter, String... bodies) {
    List<LogRecordData> logs = new ArrayList<>();
    // The first processor keeps a copy of each record as it is emitted, since the exporter gives
    // no access to what it was handed.
    SdkLoggerProvider provider = SdkLoggerProvider.builder()
        .addLogRecordProcessor((context, log) -> logs.add(log.toLogRecordData()))
        .addLogRecordProcessor(SimpleLogRecordProcessor.create(exporter))
        .build();
    for (String body : bodies) {
      provider.get("test").logRecordBuilder().setBody(body).emit();
    }
    assertTrue(provider.forceFlush().join(10, TimeUnit.SECONDS).isSuccess());
    return logs;
  }

  /**
   * Checks that each request came with the User-Agent and key, and that all items arrived.
   */
  private void assertReceived(String prefix, String userAgent, String apiKey, String... items) {
    for (String line : _receiver.lines()) {
      // matches needs the whole line to fit, so the line must start with the prefix, contain the
      // User-Agent anywhere in the header value, and carry exactly this key followed by a space.
      assertTrue(line.matches(prefix + " user-agent=.*" + userAgent + ".* authorization=" + apiKey + " .*"), line);
    }
    // Items may arrive in one request or several, so all lines are joined and each item is
    // searched for as a substring.
    String all = String.join("\n", _receiver.lines());
    for (String item : items) {
      assertTrue(all.contains(item), all);
    }
  }

  private String httpUrl(String path) {
    return "http://localhost:" + _receiver.httpPort() + path;
  }

  /**
   * No path is added because gRPC selects the trace or logs service by method name, not by URL.
   */
  private String grpcUrl() {
    return "http://localhost:" + _receiver.grpcPort();
  }
}
