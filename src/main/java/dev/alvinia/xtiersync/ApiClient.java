package dev.alvinia.xtiersync;

import dev.alvinia.libs.org.json.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Client of the tier API. Every answer's body is returned as JSON whatever its status, since the API
 * reports failures as {"ok":false,"error":...}; a refused connection or a body that is not JSON is thrown.
 */
public class ApiClient {
    private final String baseUrl;
    private final String apiKey;
    private final HttpClient httpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(5))
        .build();

    public ApiClient(String baseUrl, String apiKey) {
        this.baseUrl = baseUrl;
        this.apiKey = apiKey;
    }

    public JSONObject get(String path) throws IOException, InterruptedException {
        return send(request(path).GET());
    }

    public JSONObject post(String path, JSONObject body) throws IOException, InterruptedException {
        return send(request(path)
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString())));
    }

    private HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder()
            .uri(URI.create(baseUrl + path))
            .timeout(Duration.ofSeconds(5))
            .header("x-api-key", apiKey);
    }

    private JSONObject send(HttpRequest.Builder request) throws IOException, InterruptedException {
        HttpResponse<String> resp = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString());
        return new JSONObject(resp.body());
    }
}
