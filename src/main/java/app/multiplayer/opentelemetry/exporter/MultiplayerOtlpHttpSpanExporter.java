package app.multiplayer.opentelemetry.exporter;

import io.opentelemetry.exporter.otlp.http.trace.OtlpHttpSpanExporter;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.export.SpanExporter;

import java.util.Collection;

/**
 * Exporter for OpenTelemetry spans using HTTP protocol.
 *
 * This is a wrapper around {@link OtlpHttpSpanExporter} that sends
 * spans to the backend API.
 *
 */
public class MultiplayerOtlpHttpSpanExporter implements SpanExporter {

  /**
   * Set once in a constructor; export, flush and shutdown all delegate to it.
   */
  private OtlpHttpSpanExporter _otlpHttpSpanExporter;
  /**
   * User-Agent for HTTP span traffic, distinct from the gRPC and log variants.
   */
  private static final String USER_AGENT = "Multiplayer-OTel-OTLP-Exporter-Java-SPANS";

  /**
   * Create an instance of MultiplayerOtlpHttpSpanExporter, uses the default endpoint.
   * @param apiKey API key for the application.
   */
  public MultiplayerOtlpHttpSpanExporter(String apiKey) {
    // Null becomes an empty string, so Authorization is always sent, possibly with an empty value.
    String _apiKey = apiKey == null ? "" : apiKey;
    _otlpHttpSpanExporter = OtlpHttpSpanExporter.builder()
        .setEndpoint("https://api.telemetry.example/v1/traces")
        .addHeader("User-Agent", USER_AGENT)
        .addHeader("Authorization", _apiKey)
        .build();
  }

  /**
   * Create an instance of MultiplayerOtlpHttpSpanExporter.
   * @param apiKey API key for the application.
   * @param endpoint Endpoint for spans to send to. Leave empty to use
   *                 the default endpoint.
   */
  public MultiplayerOtlpHttpSpanExporter(String apiKey, String endpoint) {
    // Null or empty selects the default HTTP traces endpoint with no explicit port.
    String _endpoint =
        endpoint == null || endpoint.isEmpty() ? "https://api.telemetry.example/v1/traces" : endpoint;
    // Unlike the gRPC span exporter, an empty key still adds an empty Authorization header.
    String _apiKey = apiKey == null ? "" : apiKey;

    _otlpHttpSpanExporter = OtlpHttpSpanExporter.builder()
        .setEndpoint(_endpoint)
        .addHeader("User-Agent", USER_AGENT)
        .addHeader("Authorization", _apiKey)
        .build();
  }

  @Override
  public CompletableResultCode export(Collection<SpanData> spans) {
    // Returns the wrapped exporter's result as is.
    return _otlpHttpSpanExporter.export(spans);
  }

  /**
   * Flushes the underlying exporter.
   * @return Result
   */
  @Override
  public CompletableResultCode flush() {
    return _otlpHttpSpanExporter.flush();
  }

  /**
   * Shuts down the underlying exporter.
   * @return Result
   */
  @Override
  public CompletableResultCode shutdown() {
    return _otlpHttpSpanExporter.shutdown();
  }
}
