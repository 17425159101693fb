/*
 * Bundles a named API call's path, HTTP method and input data. It also builds requestJson, which
 * holds them under the keys request_name, request_input_data, request_input_api and
 * request_input_method.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiRequest {
    private String apiPath;
    private String httpMethod;
    private JSONObject inputData;
    public JSONObject requestJson;
    public String requestName;

    public ApiRequest(String requestName, String path, String method, JSONObject data) {
        this.requestName = requestName;
        this.apiPath = path;
        this.httpMethod = method;
        this.inputData = data;
        this.requestJson = new JSONObject();
        try {
            this.requestJson.put("request_name", this.requestName);
            this.requestJson.put("request_input_data", this.inputData);
            this.requestJson.put("request_input_api", this.apiPath);
            this.requestJson.put("request_input_method", this.httpMethod);
        } catch (JSONException e) {
            // If any put fails, requestJson is null rather than a partly filled object, so callers
            // must check it before use.
            this.requestJson = null;
            e.printStackTrace();
        }
    }
}
