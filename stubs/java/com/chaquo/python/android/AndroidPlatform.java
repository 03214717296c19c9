// Stand-in for Chaquopy's AndroidPlatform: the platform Python starts on. Chaquopy's interpreter is
// native Android code that cannot load on this JVM; see Python.
package com.chaquo.python.android;

import android.content.Context;

import com.chaquo.python.Python;

public class AndroidPlatform extends Python.Platform {
    public AndroidPlatform(Context context) {
    }
}
