// Stand-in for the AWS API Gateway mobile client (not served by any registry): builds a proxy for
// an @Service interface whose @Operation methods are sent as JSON HTTPS requests, SigV4-signed
// with the AWS SDK core when a credentials provider is set, and whose replies are read with Gson.
package com.amazonaws.mobileconnectors.apigateway;

import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.mobileconnectors.apigateway.annotation.Operation;
import com.amazonaws.mobileconnectors.apigateway.annotation.Parameter;
import com.amazonaws.mobileconnectors.apigateway.annotation.Service;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds a dynamic proxy for an interface annotated with Service. Each method annotated with
 * Operation fills its path and query from its Parameter arguments, and any other method is handled
 * as execute(ApiRequest). Both kinds of call go through send, which signs the request with SigV4
 * only when a credentials provider has been set, and opens a new HttpURLConnection with 15-second
 * timeouts for each call.
 */
public class ApiClientFactory {
    private static final Pattern REGION_HOST =
            Pattern.compile("[^.]+\\.execute-api\\.([a-z0-9-]+)\\.amazonaws\\.com");
    private static final int TIMEOUT_MS = 15000;

    private final Gson gson = new Gson();
    private AWSCredentialsProvider provider;

    public ApiClientFactory credentialsProvider(AWSCredentialsProvider provider) {
        this.provider = provider;
        return this;
    }

    public <T> T build(Class<T> apiClass) {
        final String endpoint = apiClass.getAnnotation(Service.class).endpoint();
        Object proxy = Proxy.newProxyInstance(apiClass.getClassLoader(), new Class<?>[]{apiClass},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object self, Method method, Object[] args)
                            throws Throwable {
                        if (method.getDeclaringClass() == Object.class) { // equals, hashCode...
                            return method.getName().equals("equals")
                                    ? self == args[0] : method.invoke(this, args);
                        }
                        Operation operation = method.getAnnotation(Operation.class);
                        if (operation != null) {
                            return invokeOperation(endpoint, operation, method, args);
                        }
                        ApiRequest request = (ApiRequest) args[0]; // execute(ApiRequest)
                        return send(endpoint, request.getHttpMethod(), request.getPath(),
                                new LinkedHashMap<String, String>(), request.getBody());
                    }
                });
        return apiClass.cast(proxy);
    }

    private Object invokeOperation(String endpoint, Operation operation, Method method,
                                   Object[] args) throws IOException {
        String path = operation.path();
        Map<String, String> query = new LinkedHashMap<>();
        Annotation[][] annotations = method.getParameterAnnotations();
        for (int i = 0; args != null && i < args.length; i++) {
            for (Annotation annotation : annotations[i]) {
                if (!(annotation instanceof Parameter) || args[i] == null) {
                    continue;
                }
                Parameter parameter = (Parameter) annotation;
                String value = String.valueOf(args[i]);
                if ("path".equals(parameter.location())) {
                    path = path.replace("{" + parameter.name() + "}",
                            encode(value));
                } else if ("query".equals(parameter.location())) {
                    query.put(parameter.name(), value);
                }
            }
        }
        ApiResponse response = send(endpoint, operation.method(), path, query, null);
        // In this stub a non-2xx status throws a plain RuntimeException carrying the status and
        // the body, where the AWS mobile client throws its ApiClientException.
        if (response.getStatusCode() / 100 != 2) {
            throw new RuntimeException("HTTP " + response.getStatusCode() + ": "
                    + response.getContent());
        }
        if (method.getReturnType() == void.class || response.getContent().isEmpty()) {
            return null;
        }
        return gson.fromJson(response.getContent(), method.getGenericReturnType());
    }

    /** Sends one request; path is relative to endpoint, already URL-encoded; body may be null. */
    private ApiResponse send(String endpoint, String httpMethod, String path,
                             Map<String, String> query, String body) throws IOException {
        URL base = new URL(endpoint);
        StringBuilder url = new StringBuilder(endpoint).append(path);
        char separator = '?';
        for (Map.Entry<String, String> entry : query.entrySet()) {
            url.append(separator).append(encode(entry.getKey())).append('=')
                    .append(encode(entry.getValue()));
            separator = '&';
        }
        byte[] content = body != null ? body.getBytes("UTF-8") : new byte[0];

        DefaultRequest<Void> request = new DefaultRequest<>("execute-api");
        request.setHttpMethod(HttpMethodName.valueOf(httpMethod));
        request.setEndpoint(URI.create(base.getProtocol() + "://" + base.getAuthority()));
        request.setResourcePath(base.getPath() + path);
        request.setParameters(query);
        request.addHeader("Content-Type", "application/json");
        request.setContent(new ByteArrayInputStream(content));
        if (provider != null) {
            Matcher matcher = REGION_HOST.matcher(base.getHost());
            AWS4Signer signer = new AWS4Signer();
            signer.setServiceName("execute-api");
            signer.setRegionName(matcher.matches() ? matcher.group(1) : "eu-central-1");
            signer.sign(request, provider.getCredentials());
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(request.getHttpMethod().name());
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                if (!header.getKey().equalsIgnoreCase("Host")) { // set by the connection itself
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (request.getHttpMethod() == HttpMethodName.POST
                    || request.getHttpMethod() == HttpMethodName.PUT) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(content);
                out.close();
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream()
                    : connection.getInputStream();
            return new ApiResponse(status, in != null ? readAll(in) : "");
        } finally {
            connection.disconnect();
        }
    }

    /** Percent-encodes a path segment or query part (spaces as %20, as SigV4 expects). */
    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
