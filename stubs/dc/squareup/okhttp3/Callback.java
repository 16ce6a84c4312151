// Stand-in for the uni-app host's repackaged okhttp3 (dc.squareup.okhttp3); the work is done by
// the real com.squareup.okhttp3.
package dc.squareup.okhttp3;

import java.io.IOException;

public interface Callback {
    void onFailure(Call call, IOException e);

    void onResponse(Call call, Response response) throws IOException;
}
