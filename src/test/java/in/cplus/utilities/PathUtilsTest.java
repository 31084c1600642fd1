/*
 * Tests PathUtils.getPath on document URIs from the external storage and downloads providers.
 * Before each test, both authorities are registered as document providers, so the URIs built in
 * path() count as documents. The cases cover the primary volume, another volume, a volume root and
 * a downloads id with a prefix.
 */
package in.cplus.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.provider.DocumentsContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PathUtilsTest {

    private static final String STORAGE = "com.android.externalstorage.documents";
    private static final String DOWNLOADS = "com.android.providers.downloads.documents";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void installDocumentProviders() {
        // A provider is recognised as a documents provider by answering the
        // DocumentsContract.PROVIDER_INTERFACE intent, so each authority is registered for it.
        for (String authority : new String[] {STORAGE, DOWNLOADS}) {
            ResolveInfo provider = new ResolveInfo();
            provider.providerInfo = new ProviderInfo();
            provider.providerInfo.authority = authority;
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), provider);
        }
    }

    private String path(String authority, String docId) throws Exception {
        return PathUtils.getPath(app, DocumentsContract.buildDocumentUri(authority, docId));
    }

    @Test
    public void documentsOnOtherVolumesAndDownloadsByName() throws Exception {
        String primary = Environment.getExternalStorageDirectory().getPath();
        // For a storage document id of the form "volume:path", the primary volume resolves under
        // the external storage directory.
        assertEquals(primary + "/DCIM/a.jpg", path(STORAGE, "primary:DCIM/a.jpg"));
        // Any other volume id resolves under /storage/ followed by that id.
        assertEquals("/storage/1A2B-3C4D/DCIM/a.jpg", path(STORAGE, "1A2B-3C4D:DCIM/a.jpg"));
        // A document id without a path part resolves to the volume's root.
        assertEquals(primary, path(STORAGE, "primary"));
        // This downloads id, with its "msf:" prefix, resolves to no path.
        assertNull(path(DOWNLOADS, "msf:42"));
    }
}
