/*
 * Stand-in for the backend API, which can't be reached from here: a small OTLP receiver that
 * takes spans and logs over OTLP/HTTP and OTLP/gRPC, and prints and keeps one line per request.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.grpc.BindableService;
import io.grpc.Context;
import io.grpc.Contexts;
import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import io.opentelemetry.proto.collector.logs.v1.ExportLogsServiceRequest;
import io.opentelemetry.proto.collector.logs.v1.ExportLogsServiceResponse;
import io.opentelemetry.proto.collector.logs.v1.LogsServiceGrpc;
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceRequest;
import io.opentelemetry.proto.collector.trace.v1.ExportTraceServiceResponse;
import io.opentelemetry.proto.collector.trace.v1.TraceServiceGrpc;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * OTLP receiver on an HTTP port and a gRPC port, bound to this machine.
 */
public class OtlpReceiver {

  /**
   * Metadata keys the gRPC interceptor reads off each call.
   */
  private static final Metadata.Key<String> USER_AGENT =
      Metadata.Key.of("user-agent", Metadata.ASCII_STRING_MARSHALLER);
  private static final Metadata.Key<String> AUTHORIZATION =
      Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER);
  /**
   * Context keys through which the interceptor hands those headers to the service methods.
   */
  private static final Context.Key<Iterable<String>> CALL_USER_AGENT = Context.key("user-agent");
  private static final Context.Key<String> CALL_AUTHORIZATION = Context.key("authorization");

  /**
   * One line per request received, in order of arrival.
   */
  private final List<String> _lines = new CopyOnWriteArrayList<>();
  private final HttpServer _http;
  private final Server _grpc;

  /**
   * Starts both servers; a port of 0 picks a free one.
   * @param httpPort Port for OTLP/HTTP.
   * @param grpcPort Port for OTLP/gRPC.
   */
  public OtlpReceiver(int httpPort, int grpcPort) throws IOException {
    InetAddress loopback = InetAddress.getLoopbackAddress();
    _http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
    _http.createContext("/v1/traces", exchange -> answer(exchange, "traces"));
    _http.createContext("/v1/logs", exchange -> answer(exchange, "logs"));
    _http.start();

    // Hands the call's headers on to the service methods through the gRPC context.
    ServerInterceptor headers = new ServerInterceptor() {
      @Override
      public <Q, R> io.grpc.ServerCall.Listener<Q> interceptCall(io.grpc.ServerCall<Q, R> call,
          Metadata metadata, io.grpc.ServerCallHandler<Q, R> next) {
        Context context = Context.current()
            .withValue(CALL_USER_AGENT, metadata.getAll(USER_AGENT))
            .withValue(CALL_AUTHORIZATION, metadata.get(AUTHORIZATION));
        return Contexts.interceptCall(context, call, metadata, next);
      }
    };
    BindableService traces = new TraceServiceGrpc.TraceServiceImplBase() {
      @Override
      public void export(ExportTraceServiceRequest request,
          StreamObserver<ExportTraceServiceResponse> response) {
        record("grpc", "traces", CALL_USER_AGENT.get(), CALL_AUTHORIZATION.get(), spanNames(request));
        response.onNext(ExportTraceServiceResponse.getDefaultInstance());
        response.onCompleted();
      }
    };
    BindableService logs = new LogsServiceGrpc.LogsServiceImplBase() {
      @Override
      public void export(ExportLogsServiceRequest request,
          StreamObserver<ExportLogsServiceResponse> response) {
        record("grpc", "logs", CALL_USER_AGENT.get(), CALL_AUTHORIZATION.get(), logBodies(request));
        response.onNext(ExportLogsServiceResponse.getDefaultInstance());
        response.onCompleted();
      }
    };
    _grpc = NettyServerBuilder.forAddress(new InetSocketAddress(loopback, grpcPort))
        .addService(ServerInterceptors.intercept(traces, headers))
        .addService(ServerInterceptors.intercept(logs, headers))
        .build()
        .start();
  }

  /**
   * @return The port OTLP/HTTP listens on.
   */
  public int httpPort() {
    return _http.getAddress().getPort();
  }

  /**
   * @return The port OTLP/gRPC listens on.
   */
  public int grpcPort() {
    return _grpc.getPort();
  }

  /**
   * @return The lines of the requests received so far.
   */
  public List<String> lines() {
    return _lines;
  }

  /**
   * Stops both servers.
   */
  public void stop() {
    _http.stop(0);
    _grpc.shutdownNow();
  }

  /**
   * Decodes one OTLP/HTTP protobuf POST and answers 200 with the empty response message.
   */
  private void answer(HttpExchange exchange, String signal) throws IOException {
    try (InputStream body = exchange.getRequestBody()) {
      List<String> userAgent = exchange.getRequestHeaders().get("User-Agent");
      String authorization = exchange.getRequestHeaders().getFirst("Authorization");
      List<String> items = signal.equals("traces")
          ? spanNames(ExportTraceServiceRequest.parseFrom(body))
          : logBodies(ExportLogsServiceRequest.parseFrom(body));
      record("http", signal, userAgent, authorization, items);
      exchange.getResponseHeaders().set("Content-Type", "application/x-protobuf");
      // Both empty response messages encode to no bytes at all.
      exchange.sendResponseHeaders(200, -1);
    } finally {
      exchange.close();
    }
  }

  /**
   * Prints and keeps the line of one request.
   */
  private void record(String protocol, String signal, Iterable<String> userAgent,
      String authorization, List<String> items) {
    String line = protocol + " " + signal
        + " user-agent=" + (userAgent == null ? "" : String.join(",", userAgent))
        + " authorization=" + (authorization == null ? "(none)" : authorization)
        + " " + String.join(",", items);
    _lines.add(line);
    System.out.println(line);
  }

  /**
   * @return The names of all spans in the request.
   */
  private static List<String> spanNames(ExportTraceServiceRequest request) {
    return request.getResourceSpansList().stream()
        .flatMap(resource -> resource.getScopeSpansList().stream())
        .flatMap(scope -> scope.getSpansList().stream())
        .map(span -> span.getName())
        .collect(Collectors.toList());
  }

  /**
   * @return The string bodies of all log records in the request.
   */
  private static List<String> logBodies(ExportLogsServiceRequest request) {
    return request.getResourceLogsList().stream()
        .flatMap(resource -> resource.getScopeLogsList().stream())
        .flatMap(scope -> scope.getLogRecordsList().stream())
        .map(log -> log.getBody().getStringValue())
        .collect(Collectors.toList());
  }

  /**
   * Runs the receiver until stopped.
   * @param args HTTP port and gRPC port, 4318 and 4317 when left out.
   */
  public static void main(String[] args) throws Exception {
    OtlpReceiver receiver = new OtlpReceiver(args.length > 0 ? Integer.parseInt(args[0]) : 4318,
        args.length > 1 ? Integer.parseInt(args[1]) : 4317);
    System.out.println("OTLP receiver: http on " + receiver.httpPort() + ", grpc on "
        + receiver.grpcPort());
    receiver._grpc.awaitTermination();
  }
}
