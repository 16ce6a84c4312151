// Stand-in for the uni-app host's repackaged okhttp3 client, handing on to the real okhttp3.
package dc.squareup.okhttp3;

public class OkHttpClient {
    private final okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();

    public Call newCall(Request request) {
        return new Call(client.newCall(request.request));
    }
}
