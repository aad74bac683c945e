/*
 * Stand-in for the host app's toast helper: shows a plain Android Toast.
 */
package com.tencent.qqlivetv.uikit.widget;

import android.content.Context;
import android.widget.Toast;

public class TvToastUtil {
    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
