/*
 * Part of the Android host stand-in (Robolectric): Robolectric lists an APK asset folder with the
 * files of its subfolders by their relative paths ("data2/empires.dat"), where Android lists only
 * the folder's own children ("data2"). This shadow keeps Robolectric's asset manager and lists as
 * Android does, so the app's first-launch copy of assets/game walks the tree as on a device.
 */
package host;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

@Implements(AssetManager.class)
public class AssetListing extends ShadowArscAssetManager14 {
    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] entries = ShadowArscAssetManager14.nativeList(ptr, path);
        if (entries == null) return null;
        Set<String> children = new LinkedHashSet<>();
        for (String entry : entries) {
            children.add(entry.split("/")[0]);
        }
        return children.toArray(new String[0]);
    }
}
