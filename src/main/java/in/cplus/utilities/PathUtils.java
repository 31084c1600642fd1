/*
 * Resolves an Android content or file Uri to a filesystem path string, or null when it cannot. On
 * API 19 and later, document Uris from the external storage, downloads and media providers are
 * first rewritten. External storage ids map straight to a path. Downloads and media ids become a
 * content Uri, with a selection for media, which the shared content-resolver query then resolves
 * through the DATA column. The three is…Document helpers recognise each provider by the Uri
 * authority.
 */
package in.cplus.utilities;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.net.URISyntaxException;

public class PathUtils {

	/**
	 * Get a file path from a Uri, handling document Uris on KitKat and later.
	 * 
	 * @param context
	 *            The context.
	 * @param uri
	 *            The Uri to query.
	 */
	@SuppressLint("NewApi")
	public static String getPath(Context context, Uri uri)
			throws URISyntaxException {
		// API level 19 is where DocumentsContract document Uris first appear.
		final boolean needToCheckUri = Build.VERSION.SDK_INT >= 19;
		String selection = null;
		String[] selectionArgs = null;
		// Uri is different in versions after KitKat (Android 4.4), we need to
		// deal with different Uris.
		if (needToCheckUri && DocumentsContract.isDocumentUri(context.getApplicationContext(), uri)) {
			if (isExternalStorageDocument(uri)) {
				final String docId = DocumentsContract.getDocumentId(uri);
				// With a limit of 2, colons inside the path stay in the second part. For example,
				// "primary:DCIM/a.jpg" becomes the external storage root + "/DCIM/a.jpg", and
				// "1234-ABCD:x" becomes "/storage/1234-ABCD/x". An id with no colon gives the
				// volume root.
				final String[] split = docId.split(":", 2);
				final String volume = "primary".equalsIgnoreCase(split[0]) ? Environment.getExternalStorageDirectory().getPath() : "/storage/" + split[0];
				return split.length > 1 ? volume + "/" + split[1] : volume;
			}
			else if (isDownloadsDocument(uri)) {
				final String id = DocumentsContract.getDocumentId(uri);
				try {
					// Only numeric ids can be appended; Long.valueOf throws for any other id, and
					// null is returned.
					uri = ContentUris.withAppendedId(
							Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
				}
				catch (NumberFormatException e) {
					return null;
				}
			}
			else if (isMediaDocument(uri)) {
				final String docId = DocumentsContract.getDocumentId(uri);
				// An id such as "image:42" gives the Images content Uri with selection _id=? and
				// argument "42". Other types keep the document Uri but still get the selection.
				final String[] split = docId.split(":");
				final String type = split[0];
				if ("image".equals(type)) {
					uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				}
				else if ("video".equals(type)) {
					uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				}
				else if ("audio".equals(type)) {
					uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}
				selection = "_id=?";
				selectionArgs = new String[] { split[1] };
			}
		}

		if ("content".equalsIgnoreCase(uri.getScheme())) {
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = null;
			try {
				// Any failure, including a null cursor or a missing DATA column, is swallowed and
				// ends in null; the finally block closes the cursor either way.
				cursor = context.getContentResolver().query(uri, projection,
						selection, selectionArgs, null);
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				if (cursor.moveToFirst()) {
					return cursor.getString(column_index);
				}
			}
			catch (Exception e) {
			}
			finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		else if ("file".equalsIgnoreCase(uri.getScheme())) {
			// file Uris already hold the path.
			return uri.getPath();
		}

		// Reached for other schemes, for a query with no rows and after a swallowed exception.
		return null;
	}

	public static boolean isExternalStorageDocument(Uri uri) {
		return "com.android.externalstorage.documents".equals(uri.getAuthority());
	}

	public static boolean isDownloadsDocument(Uri uri) {
		return "com.android.providers.downloads.documents".equals(uri.getAuthority());
	}

	public static boolean isMediaDocument(Uri uri) {
		return "com.android.providers.media.documents".equals(uri.getAuthority());
	}

}
