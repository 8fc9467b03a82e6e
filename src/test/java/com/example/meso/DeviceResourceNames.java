/*
 * A Robolectric shadow that replaces Resources.getIdentifier for every Resources object: it drops
 * a leading '@' from the name and hands the rest to the real lookup.
 */
package com.example.meso;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/*
 * The host's part, registered for every run in robolectric.properties: some screens name their
 * photos "@drawable/" + name. A device's resource lookup skips the leading '@'; Robolectric's port
 * of it does not, so here it is skipped as the device does.
 */
@Implements(Resources.class)
public class DeviceResourceNames extends ShadowResources {
    @RealObject private Resources resources;

    @Implementation
    protected int getIdentifier(String name, String defType, String defPackage) {
        // "@drawable/name" becomes "drawable/name"; a name without '@' passes unchanged.
        String bare = name.startsWith("@") ? name.substring(1) : name;
        // @Direct calls the real Resources method past this shadow, so the lookup does not come
        // back here and recurse.
        return reflector(Identifiers.class, resources).getIdentifier(bare, defType, defPackage);
    }

    @ForType(Resources.class)
    interface Identifiers {
        @Direct
        int getIdentifier(String name, String defType, String defPackage);
    }
}
