package me.galnetra.android.powerstatus;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Map;

public class MultiprocessPreferences extends ContentProvider {
  /**
   * Authority
   */
  public static String authority;
  /**
   * Uri base
   */
  public static Uri baseUri;

  /**
   * Matches exactly two path segments, key then type, and returns code 1 << 16 (65536); any other
   * shape gives NO_MATCH and the provider throws.
   */
  private static UriMatcher matcher;

  /**
   * Batches puts in one ContentValues, and nothing reaches storage until apply or commit; a later
   * put of the same key replaces the earlier value.
   */
  public static class PreferenceEditor {
    private ContentValues values = new ContentValues();

    Context context;

    private PreferenceEditor(Context context) {
      this.context = context;
    }

    public void apply() {
      // These path segments only satisfy the matcher; insert ignores them and writes every entry
      // in values.
      Uri uri = buildUri(context, "key", "type");
      // The whole batch goes in one insert, and values is not cleared afterwards, so applying
      // again resends the same entries.
      context.getContentResolver().insert(uri, values);
    }

    /**
     * apply 方法的别名
     */
    public void commit() {
      apply();
    }

    public PreferenceEditor putString(String key, String value) {
      values.put(key, value);
      return this;
    }

    public PreferenceEditor putLong(String key, long value) {
      values.put(key, value);
      return this;
    }

    public PreferenceEditor putBoolean(String key, boolean value) {
      values.put(key, value);
      return this;
    }

    public PreferenceEditor putInt(String key, int value) {
      values.put(key, value);
      return this;
    }

    public PreferenceEditor putFloat(String key, float value) {
      values.put(key, value);
      return this;
    }
  }

  /**
   * Runs from buildUri in client processes and from onCreate in the provider, so both sides build
   * the same authority and matcher.
   */
  private static void init(Context context) {
    authority = "me.galnetra.android.powerstatus" + ".PREFFERENCE_AUTHORITY";
    matcher = new UriMatcher(UriMatcher.NO_MATCH);
    matcher.addURI(authority, "*/*", 1 << 16);
    baseUri = Uri.parse("content://" + authority);
  }

  /**
   * read preference value
   */

  private static String readString(Cursor cursor, String defaultValue) {
    // Shared shape of the read helpers: a null cursor (ContentResolver.query may return null) or
    // an empty one (key absent) yields the default; otherwise column 0 of the first row is the
    // value. A non-null cursor is always closed.
    if (cursor != null) {
      String result = defaultValue;
      if (cursor.moveToFirst()) {
        result = cursor.getString(0);
      }
      cursor.close();
      return result;
    }
    return defaultValue;
  }

  private static boolean readBoolean(Cursor cursor, boolean defaultValue) {
    if (cursor != null) {
      boolean result = defaultValue;
      if (cursor.moveToFirst()) {
        // Booleans arrive from query as 1 or 0, so any positive int means true.
        result = cursor.getInt(0) > 0;
      }
      cursor.close();
      return result;
    }
    return defaultValue;
  }

  private static int readInt(Cursor cursor, int defaultValue) {
    if (cursor != null) {
      int result = defaultValue;
      if (cursor.moveToFirst()) {
        result = cursor.getInt(0);
      }
      cursor.close();
      return result;
    }
    return defaultValue;
  }

  private static long readLong(Cursor cursor, long defaultValue) {
    if (cursor != null) {
      long result = defaultValue;
      if (cursor.moveToFirst()) {
        result = cursor.getLong(0);
      }
      cursor.close();
      return result;
    }
    return defaultValue;
  }

  private static float readFloat(Cursor cursor, float defaultValue) {
    if (cursor != null) {
      float result = defaultValue;
      if (cursor.moveToFirst()) {
        result = cursor.getFloat(0);
      }
      cursor.close();
      return result;
    }
    return defaultValue;
  }

  public static PreferenceReader reader(Context context) {
    return new PreferenceReader(context);
  }

  public static class PreferenceReader {

    private Context context;

    private PreferenceReader(Context context) {
      this.context = context;
    }

    public PreferenceEditor edit() {
      return new PreferenceEditor(context);
    }

    public String getString(String key, String defaultValue) {
      Cursor cursor = context.getContentResolver()
          .query(buildUri(context, key, "string"), null, null, null, null);
      return readString(cursor, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
      Cursor cursor =
          context.getContentResolver().query(buildUri(context, key, "long"), null, null, null, null);
      return readLong(cursor, defaultValue);
    }

    public float getFloat(String key, float defaultValue) {
      Cursor cursor = context.getContentResolver()
          .query(buildUri(context, key, "float"), null, null, null, null);
      return readFloat(cursor, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
      Cursor cursor = context.getContentResolver()
          .query(buildUri(context, key, "boolean"), null, null, null, null);
      return readBoolean(cursor, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
      Cursor cursor = context.getContentResolver()
          .query(buildUri(context, key, "integer"), null, null, null, null);
      return readInt(cursor, defaultValue);
    }
  }

  /**
   * Initializes the static state on first use, because a client process may build URIs before any
   * provider onCreate has run there.
   */
  private static final Uri buildUri(Context context, String key, String type) {
    if (baseUri == null) {
      init(context);
    }
    return baseUri.buildUpon().appendPath(key).appendPath(type).build();
  }

  /**
   * Returns true so the system treats the provider as loaded; init is skipped if a client call in
   * this process already ran it.
   */
  @Override public boolean onCreate() {
    if (matcher == null) {
      init(getContext());
    }
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    // The key and type come from path segments 0 and 1, and the single column is named after the
    // key. A row is added only when the key exists, so an absent key gives an empty cursor and
    // readers fall back to their defaults; an unknown type throws only for keys that are present.
    switch (matcher.match(uri)) {
      case 1 << 16: {
        String key = uri.getPathSegments().get(0);
        String type = uri.getPathSegments().get(1);
        MatrixCursor cursor = new MatrixCursor(new String[] { key });
        SharedPreferences sp =
            PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        if (sp.contains(key)) {
          MatrixCursor.RowBuilder rowBuilder = cursor.newRow();
          if ("string".equals(type)) {
            rowBuilder.add(sp.getString(key, null));
          } else if ("boolean".equals(type)) {
            rowBuilder.add(sp.getBoolean(key, false) ? 1 : 0);
          } else if ("long".equals(type)) {
            rowBuilder.add(sp.getLong(key, 0));
          } else if ("integer".equals(type)) {
            rowBuilder.add(sp.getInt(key, 0));
          } else if ("float".equals(type)) {
            rowBuilder.add(sp.getFloat(key, 0));
          } else {
            throw new IllegalArgumentException("Unsupported type " + uri);
          }
        }
        return cursor;
      }
      default:
        throw new IllegalArgumentException("Unsupported uri " + uri);
    }
  }

  @Override public String getType(Uri uri) {
    return "vnd.android.cursor.item/vnd." + authority + ".item";
  }

  @SuppressLint("NewApi") @Override public Uri insert(Uri uri, ContentValues values) {
    switch (matcher.match(uri)) {
      case 1 << 16: {
        SharedPreferences sp =
            PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        SharedPreferences.Editor editor = sp.edit();
        // Each entry is written according to its boxed type, and a null value removes the key. An
        // unsupported type throws before apply, so none of the batch is saved.
        for (Map.Entry<String, Object> entry : values.valueSet()) {
          Object value = entry.getValue();
          String key = entry.getKey();
          if (value == null) {
            editor.remove(key);
          } else if (value instanceof String) {
            editor.putString(key, (String) value);
          } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
          } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
          } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
          } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
          } else {
            throw new IllegalArgumentException("Unsupported type " + uri);
          }
        }
        // apply writes asynchronously and exists only from API 9, so older versions use the
        // synchronous commit.
        if (Build.VERSION.SDK_INT > 8) {
          editor.apply();
        } else {
          editor.commit();
        }
        break;
      }
      default:
        throw new IllegalArgumentException("Unsupported uri " + uri);
    }
    // Always returns null; PreferenceEditor.apply ignores the result.
    return null;
  }

  @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
    switch (matcher.match(uri)) {
      // Clears every stored preference, whatever key the URI names, and commits synchronously; the
      // method always returns 0.
      case 1 << 16: {
        PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit()
            .clear()
            .commit();
      }
      break;
      default:
        throw new IllegalArgumentException("Unsupported uri " + uri);
    }
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    // Writes go only through insert.
    throw new UnsupportedOperationException();
  }
}
