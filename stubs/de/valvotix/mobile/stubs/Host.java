/*
 * Installs this folder's stand-ins for the device parts that Robolectric lacks: the Android
 * keystore, the document picker's provider over a folder on disk and MediaStore's Downloads over
 * another. The shadows (hotspot, joined network, camera preview) are named in robolectric.properties. The app's
 * main code does not know them.
 */
package de.valvotix.mobile.stubs;

import android.provider.MediaStore;

import java.io.File;
import java.security.Security;

import org.robolectric.Robolectric;

public final class Host {
    static MediaStoreDownloads media;

    private Host() { }

    /** picker: the folder the document picker shows; storage: the phone's shared storage. */
    public static void install(File picker, File storage) {
        Security.removeProvider("AndroidKeyStore"); Security.addProvider(new AndroidKeyStore());
        picker.mkdirs(); storage.mkdirs(); FolderProvider.base = picker; MediaStoreDownloads.base = storage;
        Robolectric.buildContentProvider(FolderProvider.class).create(FolderProvider.AUTHORITY);
        media = Robolectric.buildContentProvider(MediaStoreDownloads.class).create(MediaStore.AUTHORITY).get();
    }
}
