import app.multiplayer.opentelemetry.exporter.MultiplayerOtlpGrpcLogExporter;
import app.multiplayer.opentelemetry.exporter.MultiplayerOtlpGrpcSpanExporter;
import app.multiplayer.opentelemetry.exporter.MultiplayerOtlpHttpLogExporter;
import app.multiplayer.opentelemetry.exporter.MultiplayerOtlpHttpSpanExporter;
import io.opentelemetry.sdk.logs.SdkLoggerProvider;
import io.opentelemetry.sdk.logs.export.LogRecordExporter;
import io.opentelemetry.sdk.logs.export.SimpleLogRecordProcessor;
import io.opentelemetry.sdk.trace.SdkTracerProvider;
import io.opentelemetry.sdk.trace.export.SimpleSpanProcessor;
import io.opentelemetry.sdk.trace.export.SpanExporter;

import java.util.concurrent.TimeUnit;

/**
 * Sends one span and one log record per message through this library's exporters.
 * Usage: {@code <http|grpc> <apiKey> <endpoint> <message>...}
 */
public class Example {

  /**
   * @param args Protocol, API key, endpoint (empty for the default) and the messages.
   */
  public static void main(String[] args) {
    // Any first argument other than "http" selects gRPC; fewer than three arguments throw
    // ArrayIndexOutOfBoundsException.
    boolean http = args[0].equals("http");
    String apiKey = args[1];
    String endpoint = args[2];
    // The HTTP exporters take the full URL of each signal; an empty endpoint keeps the default.
    String traces = http && !endpoint.isEmpty() ? endpoint + "/v1/traces" : endpoint;
    String logs = http && !endpoint.isEmpty() ? endpoint + "/v1/logs" : endpoint;
    SpanExporter spanExporter = http
        ? new MultiplayerOtlpHttpSpanExporter(apiKey, traces)
        : new MultiplayerOtlpGrpcSpanExporter(apiKey, traces);
    LogRecordExporter logExporter = http
        ? new MultiplayerOtlpHttpLogExporter(apiKey, logs)
        : new MultiplayerOtlpGrpcLogExporter(apiKey, logs);

    // SimpleSpanProcessor exports each span as soon as it ends, so each message makes its own
    // request.
    SdkTracerProvider tracerProvider =
        SdkTracerProvider.builder().addSpanProcessor(SimpleSpanProcessor.create(spanExporter)).build();
    SdkLoggerProvider loggerProvider = SdkLoggerProvider.builder()
        .addLogRecordProcessor(SimpleLogRecordProcessor.create(logExporter)).build();
    // Messages start at the fourth argument; with none, nothing is exported and shutdown still
    // runs.
    for (int i = 3; i < args.length; i++) {
      tracerProvider.get("example").spanBuilder(args[i]).startSpan().end();
      loggerProvider.get("example").logRecordBuilder().setBody(args[i]).emit();
    }

    // Shutting down waits for the pending exports before it completes.
    boolean spansSent = tracerProvider.shutdown().join(10, TimeUnit.SECONDS).isSuccess();
    // join gives up after 10 seconds; an export still pending then reports failure.
    boolean logsSent = loggerProvider.shutdown().join(10, TimeUnit.SECONDS).isSuccess();
    System.out.println("spans shutdown: " + (spansSent ? "success" : "failed"));
    System.out.println("logs shutdown: " + (logsSent ? "success" : "failed"));
  }
}
