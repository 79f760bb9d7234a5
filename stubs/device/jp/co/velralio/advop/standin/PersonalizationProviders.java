package jp.co.velralio.advop.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Stand-ins for the device's personalization providers, backed by the sample SQLite database of
 * {@link DeviceStandIns}: the address book (tags, entries) and the per-user ACL rows.
 */
public class PersonalizationProviders {

	public static final String ADDRESS_BOOK = "jp.co.velralio.advop.personalization.addressbook";
	public static final String ACL = "jp.co.velralio.advop.personalization.acl";

	private static int sBusyQueries = 0;

	/** Makes the next queries fail as they do while another app holds the provider. */
	public static synchronized void setBusyQueries(int queries) {
		sBusyQueries = queries;
	}

	private static synchronized void checkBusy() {
		if (sBusyQueries > 0) {
			sBusyQueries--;
			throw new IllegalStateException("error.system_busy");
		}
	}

	private abstract static class ReadOnlyProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			throw new UnsupportedOperationException(uri.toString());
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			throw new UnsupportedOperationException(uri.toString());
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			throw new UnsupportedOperationException(uri.toString());
		}
	}

	/** content://…addressbook/tags and /entries?authorizedUser=…&tagId=N (0: every entry). */
	public static class AddressBook extends ReadOnlyProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
				String sortOrder) {
			checkBusy();
			if ("/tags".equals(uri.getPath())) {
				return DeviceStandIns.database().query("tags", projection, selection, selectionArgs,
						null, null, sortOrder);
			}
			if (!"/entries".equals(uri.getPath())) {
				throw new IllegalArgumentException(uri.toString());
			}
			String tagId = uri.getQueryParameter("tagId");
			List<String> args = new ArrayList<String>();
			if (selectionArgs != null) {
				args.addAll(Arrays.asList(selectionArgs));
			}
			String where = selection == null ? "1" : "(" + selection + ")";
			if (tagId != null && !"0".equals(tagId)) {
				where += " AND entryId IN (SELECT entryId FROM entry_tags WHERE tagId = ?)";
				args.add(tagId);
			}
			return DeviceStandIns.database().query("entries", projection, where,
					args.toArray(new String[0]), null, null, sortOrder);
		}
	}

	/** content://…acl/aclInfo: rows of (entryId, componentName, aclInfo 1 or 0). */
	public static class Acl extends ReadOnlyProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
				String sortOrder) {
			checkBusy();
			return DeviceStandIns.database().query("aclInfo", projection, selection, selectionArgs,
					null, null, sortOrder);
		}

		/** ?entryId=N, values componentName to 1 or 0: sets the entry's existing rows. */
		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			String entryId = uri.getQueryParameter("entryId");
			int changed = 0;
			for (Map.Entry<String, Object> value : values.valueSet()) {
				ContentValues row = new ContentValues();
				row.put("aclInfo", ((Number) value.getValue()).intValue());
				changed += DeviceStandIns.database().update("aclInfo", row,
						"entryId = ? AND componentName = ?", new String[] {entryId, value.getKey()});
			}
			getContext().getContentResolver().notifyChange(uri, null);
			return changed;
		}

		/** ?entryId=N, values componentName to 1 or 0: adds a row each for the entry. */
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			long entryId = Long.parseLong(uri.getQueryParameter("entryId"));
			long rowId = -1;
			for (Map.Entry<String, Object> value : values.valueSet()) {
				ContentValues row = new ContentValues();
				row.put("entryId", entryId);
				row.put("componentName", value.getKey());
				row.put("aclInfo", ((Number) value.getValue()).intValue());
				rowId = DeviceStandIns.database().insert("aclInfo", null, row);
			}
			getContext().getContentResolver().notifyChange(uri, null);
			return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), rowId);
		}
	}
}
