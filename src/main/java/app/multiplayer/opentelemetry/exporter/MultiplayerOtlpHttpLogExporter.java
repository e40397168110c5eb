package app.multiplayer.opentelemetry.exporter;

import io.opentelemetry.exporter.otlp.http.logs.OtlpHttpLogRecordExporter;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.logs.data.LogRecordData;
import io.opentelemetry.sdk.logs.export.LogRecordExporter;

import java.util.Collection;

/**
 * Exporter for OpenTelemetry Logs using HTTP protocol.
 *
 * This is a wrapper around {@link OtlpHttpLogRecordExporter} that sends
 * logs to the backend API.
 *
 */
public class MultiplayerOtlpHttpLogExporter implements LogRecordExporter {

  /**
   * Set once in a constructor and only delegated to afterwards.
   */
  private OtlpHttpLogRecordExporter _otlpHttpLogRecordExporter;
  /**
   * User-Agent for HTTP log traffic, distinct from the gRPC and span variants.
   */
  private static final String USER_AGENT = "Multiplayer-OTel-OTLP-Exporter-Java-LOGS";

  /**
   * Create an instance of MultiplayerOtlpHttpLogExporter, uses the default endpoint.
   * @param apiKey API key for the application.
   */
  public MultiplayerOtlpHttpLogExporter(String apiKey) {
    // A null key is turned into an empty string, so an Authorization header is always added,
    // possibly empty.
    String _apiKey = apiKey == null ? "" : apiKey;
    _otlpHttpLogRecordExporter = OtlpHttpLogRecordExporter.builder()
        .setEndpoint("https://api.telemetry.example/v1/logs")
        .addHeader("User-Agent", USER_AGENT)
        .addHeader("Authorization", _apiKey)
        .build();
  }

  /**
   * Create an instance of MultiplayerOtlpHttpLogExporter.
   * @param apiKey API key for the application.
   * @param endpoint Endpoint for logs to send to. Leave empty to use
   *                 the default endpoint.
   */
  public MultiplayerOtlpHttpLogExporter(String apiKey, String endpoint) {
    // Null or empty falls back to the default HTTP logs endpoint, which has no explicit port.
    String _endpoint =
        endpoint == null || endpoint.isEmpty() ? "https://api.telemetry.example/v1/logs" : endpoint;
    String _apiKey = apiKey == null ? "" : apiKey;

    _otlpHttpLogRecordExporter = OtlpHttpLogRecordExporter.builder()
        .setEndpoint(_endpoint)
        .addHeader("User-Agent", USER_AGENT)
        .addHeader("Authorization", _apiKey)
        .build();
  }

  @Override
  public CompletableResultCode export(Collection<LogRecordData> logs) {
    // Result code comes straight from the wrapped exporter; nothing is changed or retried here.
    return _otlpHttpLogRecordExporter.export(logs);
  }

  /**
   * Flushes the underlying exporter.
   * @return Result
   */
  @Override
  public CompletableResultCode flush() {
    return _otlpHttpLogRecordExporter.flush();
  }

  /**
   * Shuts down the underlying exporter.
   * @return Result
   */
  @Override
  public CompletableResultCode shutdown() {
    return _otlpHttpLogRecordExporter.shutdown();
  }
}
