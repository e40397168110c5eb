package app.multiplayer.opentelemetry.exporter;

import io.opentelemetry.exporter.otlp.logs.OtlpGrpcLogRecordExporter;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.logs.data.LogRecordData;
import io.opentelemetry.sdk.logs.export.LogRecordExporter;

import java.util.Collection;

/**
 * Exporter for OpenTelemetry logs using gRPC protocol.
 *
 * This is a wrapper around {@link OtlpGrpcLogRecordExporter} that sends
 * logs to the backend API.
 *
 */
public class MultiplayerOtlpGrpcLogExporter implements LogRecordExporter {

  /**
   * Set once in a constructor and never reassigned; every export, flush and shutdown call is
   * delegated to this instance.
   */
  private OtlpGrpcLogRecordExporter _otlpGrpcLogRecordExporter;
  /**
   * Sent as the User-Agent header on every request so the backend can tell gRPC log traffic from
   * the other exporters.
   */
  private static final String USER_AGENT = "Multiplayer-OTel-GRPC-Exporter-Java-LOGS";

  /**
   * Create an instance of MultiplayerOtlpGrpcLogExporter, uses the default endpoint.
   * @param apiKey API key for the application.
   */
  public MultiplayerOtlpGrpcLogExporter(String apiKey) {
    // A null key becomes an empty string, so the Authorization header is still added, just with an
    // empty value.
    String _apiKey = apiKey == null ? "" : apiKey;
    _otlpGrpcLogRecordExporter = OtlpGrpcLogRecordExporter.builder()
        .setEndpoint("https://api.telemetry.example:4317/v1/logs")
        .addHeader("User-Agent", USER_AGENT)
        .addHeader("Authorization", _apiKey)
        .build();
  }

  /**
   * Create an instance of MultiplayerOtlpGrpcLogExporter.
   * @param apiKey API key for the application.
   * @param endpoint Endpoint for logs to send to. Leave empty to use
   *                 the default endpoint.
   */
  public MultiplayerOtlpGrpcLogExporter(String apiKey, String endpoint) {
    // Both null and empty fall back to the default gRPC logs endpoint on port 4317.
    String _endpoint =
        endpoint == null || endpoint.isEmpty() ? "https://api.telemetry.example:4317/v1/logs" : endpoint;
    String _apiKey = apiKey == null ? "" : apiKey;

    _otlpGrpcLogRecordExporter = OtlpGrpcLogRecordExporter.builder()
        .setEndpoint(_endpoint)
        .addHeader("User-Agent", USER_AGENT)
        .addHeader("Authorization", _apiKey)
        .build();
  }

  @Override
  public CompletableResultCode export(Collection<LogRecordData> logs) {
    // Returns the wrapped exporter's result code unchanged; no filtering or retry is added here.
    return _otlpGrpcLogRecordExporter.export(logs);
  }

  /**
   * Flushes the underlying exporter.
   * @return Result
   */
  @Override
  public CompletableResultCode flush() {
    return _otlpGrpcLogRecordExporter.flush();
  }

  /**
   * Shuts down the underlying exporter.
   * @return Result
   */
  @Override
  public CompletableResultCode shutdown() {
    return _otlpGrpcLogRecordExporter.shutdown();
  }
}
