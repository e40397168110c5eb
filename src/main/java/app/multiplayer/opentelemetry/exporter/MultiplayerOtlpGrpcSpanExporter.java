package app.multiplayer.opentelemetry.exporter;

import io.opentelemetry.exporter.otlp.trace.OtlpGrpcSpanExporter;
import io.opentelemetry.sdk.common.CompletableResultCode;
import io.opentelemetry.sdk.trace.data.SpanData;
import io.opentelemetry.sdk.trace.export.SpanExporter;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Exporter for OpenTelemetry spans using gRPC protocol.
 *
 * This is a wrapper around {@link OtlpGrpcSpanExporter} that sends
 * spans to the backend API.
 *
 */
public class MultiplayerOtlpGrpcSpanExporter implements SpanExporter {

  /**
   * Set once in a constructor; all export, flush and shutdown calls go through this instance.
   */
  private OtlpGrpcSpanExporter _otlpGrpcSpanExporter;
  /**
   * Sent as the User-Agent header so spans over gRPC can be told apart from the other exporters.
   */
  private static final String USER_AGENT = "Multiplayer-OTel-GRPC-Exporter-Java-SPANS";

  /**
   * Create an instance of MultiplayerOtlpGrpcSpanExporter, uses the default endpoint.
   * @param apiKey API key for the application.
   */
  public MultiplayerOtlpGrpcSpanExporter(String apiKey) {
    // Unlike the two-argument constructor, an empty or null key still produces an Authorization
    // header with an empty value.
    String _apiKey = apiKey == null ? "" : apiKey;

    _otlpGrpcSpanExporter = OtlpGrpcSpanExporter.builder()
        .setEndpoint("https://api.telemetry.example:4317/v1/traces")
        .addHeader("User-Agent", USER_AGENT)
        .addHeader("Authorization", _apiKey)
        .build();
  }

  /**
   * Create an instance of MultiplayerOtlpGrpcSpanExporter.
   * @param apiKey API key for the application.
   * @param endpoint Endpoint for spans to send to. Leave empty to use
   *                 the default endpoint.
   */
  public MultiplayerOtlpGrpcSpanExporter(String apiKey, String endpoint) {
    // Null or empty endpoint selects the default gRPC traces endpoint on port 4317.
    String _endpoint =
        endpoint == null || endpoint.isEmpty() ? "https://api.telemetry.example:4317/v1/traces" : endpoint;
    String _apiKey = apiKey == null ? "" : apiKey;

    // Headers are collected in a map so Authorization can be left out entirely when no key is
    // given.
    Map<String, String> headers = new HashMap<>();
    headers.put("User-Agent", USER_AGENT);
    // With a null or empty key only User-Agent is sent; no empty Authorization header is added.
    if (!_apiKey.isEmpty()) {
      headers.put("Authorization", _apiKey);
    }

    // The supplier returns the same map built above, so every request carries those headers.
    _otlpGrpcSpanExporter = OtlpGrpcSpanExporter.builder()
        .setEndpoint(_endpoint)
        .setHeaders(() -> headers)
        .build();
  }

  @Override
  public CompletableResultCode export(Collection<SpanData> spans) {
    return _otlpGrpcSpanExporter.export(spans);
  }

  /**
   * Flushes the underlying exporter.
   * @return Result
   */
  @Override
  public CompletableResultCode flush() {
    return _otlpGrpcSpanExporter.flush();
  }

  /**
   * Shuts down the underlying exporter.
   * @return Result
   */
  @Override
  public CompletableResultCode shutdown() {
    return _otlpGrpcSpanExporter.shutdown();
  }
}
