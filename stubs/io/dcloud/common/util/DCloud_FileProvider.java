// Stand-in for the uni-app host's FileProvider: androidx's FileProvider under the host's name.
package io.dcloud.common.util;

import androidx.core.content.FileProvider;

public class DCloud_FileProvider extends FileProvider {
}
