package com.amazonaws.mobileconnectors.lambdainvoker;

import android.content.Context;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.DefaultRequest;
import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.handlers.HandlerChainFactory;
import com.amazonaws.handlers.RequestHandler2;
import com.amazonaws.http.HttpMethodName;
import com.amazonaws.regions.Regions;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the Lambda invoker's LambdaInvokerFactory (aws-android-sdk-lambda is not served).
 * build() returns a proxy of an interface whose methods carry @LambdaFunction: a call serializes
 * its one argument with Gson, invokes the function synchronously through Lambda's REST API
 * (POST /2015-03-31/functions/NAME/invocations, signed with the provider's credentials) and
 * deserializes the result into the method's return type. As every SDK client does, the request
 * first passes the request handlers listed in the com/amazonaws/services/lambda/request.handler2s
 * resource, so the app's endpoint setting applies here too.
 */
public class LambdaInvokerFactory {
    private static final String HANDLERS = "/com/amazonaws/services/lambda/request.handler2s";

    private final Regions region;
    private final AWSCredentialsProvider provider;
    private final Gson gson = new Gson();

    public LambdaInvokerFactory(Context context, Regions region, AWSCredentialsProvider provider) {
        this.region = region;
        this.provider = provider;
    }

    @SuppressWarnings("unchecked")
    public <T> T build(Class<T> functions) {
        return (T) Proxy.newProxyInstance(functions.getClassLoader(), new Class<?>[] {functions},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getDeclaringClass() == Object.class) {
                            return method.invoke(this, args);
                        }
                        LambdaFunction function = method.getAnnotation(LambdaFunction.class);
                        if (function == null) {
                            throw new UnsupportedOperationException("Not a Lambda function: " + method.getName());
                        }
                        String name = function.functionName().isEmpty() ? method.getName() : function.functionName();
                        String payload = args == null || args.length == 0 ? "" : gson.toJson(args[0]);
                        String result = invokeFunction(name, payload);
                        return method.getReturnType() == void.class ? null : gson.fromJson(result, method.getGenericReturnType());
                    }
                });
    }

    private String invokeFunction(String name, String payload) throws IOException {
        byte[] body = payload.getBytes(StandardCharsets.UTF_8);
        DefaultRequest<Void> request = new DefaultRequest<>("AWSLambda");
        request.setHttpMethod(HttpMethodName.POST);
        request.setEndpoint(URI.create("https://lambda." + region.getName() + ".amazonaws.com"));
        request.setResourcePath("/2015-03-31/functions/" + name + "/invocations");
        request.addHeader("X-Amz-Invocation-Type", "RequestResponse");
        request.addHeader("X-Amz-Log-Type", "None");
        request.addHeader("Content-Type", "application/json");
        request.setContent(new ByteArrayInputStream(body));
        List<RequestHandler2> handlers = new HandlerChainFactory().newRequestHandler2Chain(HANDLERS);
        for (RequestHandler2 handler : handlers) {
            handler.beforeRequest(request);
        }
        AWS4Signer signer = new AWS4Signer();
        signer.setServiceName("lambda");
        signer.setRegionName(region.getName());
        signer.sign(request, provider.getCredentials());

        URL url = new URL(request.getEndpoint().toString() + request.getResourcePath());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String result = read(in);
            if (status >= 300) {
                AmazonServiceException e = new AmazonServiceException(result);
                e.setStatusCode(status);
                e.setErrorCode(connection.getHeaderField("x-amzn-ErrorType"));
                e.setServiceName("AWSLambda");
                throw e;
            }
            if (connection.getHeaderField("X-Amz-Function-Error") != null) {
                String message = result;
                JsonElement error = JsonParser.parseString(result);
                if (error.isJsonObject() && error.getAsJsonObject().has("errorMessage")) {
                    message = error.getAsJsonObject().get("errorMessage").getAsString();
                }
                throw new LambdaFunctionException(message, result);
            }
            return result;
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
