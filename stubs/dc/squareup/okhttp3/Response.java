// Stand-in for the uni-app host's repackaged okhttp3 Response, handing on to the real okhttp3.
package dc.squareup.okhttp3;

import okhttp3.ResponseBody;

public class Response {
    private final okhttp3.Response response;

    Response(okhttp3.Response response) {
        this.response = response;
    }

    public boolean isSuccessful() {
        return response.isSuccessful();
    }

    public ResponseBody body() {
        return response.body();
    }

    public void close() {
        response.close();
    }
}
