// Stand-in for m4m's AndroidMediaObjectFactory: the factory a MediaComposer and MediaFileInfo are built with.
package org.m4m.android;

import android.content.Context;

import org.m4m.domain.graphics.IEglUtil;

public class AndroidMediaObjectFactory {
    public AndroidMediaObjectFactory(Context context) {
    }

    public IEglUtil getEglUtil() {
        return new IEglUtil() {
        };
    }
}
