/*
 * Strips one leading '@' from a resource name before the real Resources.getIdentifier resolves it,
 * so "@string/name" gets the same id as "string/name".
 */
package com.fenrotec;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host fix: Android's resource-name lookup accepts a leading '@' ("@string/name"), which
 * Robolectric's does not; the tour looks its texts up that way.
 */
@Implements(Resources.class)
public class ShadowResourceNames extends ShadowResources {

    @RealObject
    private Resources realResources;

    @Implementation
    protected int getIdentifier(String name, String defType, String defPackage) {
        // A null name skips the check and reaches the real lookup as it is.
        String plain = name != null && name.startsWith("@") ? name.substring(1) : name;
        // @Direct calls the framework method rather than this shadow, so the call does not loop
        // back here.
        return reflector(ResourcesReflector.class, realResources).getIdentifier(plain, defType, defPackage);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        int getIdentifier(String name, String defType, String defPackage);
    }
}
