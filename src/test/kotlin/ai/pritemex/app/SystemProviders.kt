/*
 * Each installed instance keeps its own SQLite database. The table comes from the uri path, and
 * where turns the path forms the real providers use into extra conditions. Query, update and
 * delete all pass through where, while insert writes straight to the table the path names.
 */
package ai.pritemex.app

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.Robolectric

/**
 * Stands in for the system's Calendar, Contacts and MediaStore providers, which Robolectric lacks:
 * the test's rows in SQLite, found by the paths those providers serve, and a file behind each row.
 */
class SystemProvider : ContentProvider() {
  /**
   * In memory, so each installed instance starts empty and nothing outlives the test.
   */
  private val db = SQLiteDatabase.create(null)

  /**
   * Column names follow the providers' own columns; end is quoted because it is an SQL keyword.
   */
  init {
    listOf(
      "calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT, visible INT, calendar_access_level INT, isPrimary INT)",
      "events (_id INTEGER PRIMARY KEY, calendar_id INT, title TEXT, dtstart INT, dtend INT, allDay INT, eventTimezone TEXT, " +
        "eventLocation TEXT, description TEXT)",
      "reminders (_id INTEGER PRIMARY KEY, event_id INT, minutes INT, method INT)",
      "instances (_id INTEGER PRIMARY KEY, title TEXT, begin INT, \"end\" INT, allDay INT, eventLocation TEXT, " +
        "description TEXT, calendar_displayName TEXT, visible INT)",
      "contacts (_id INTEGER PRIMARY KEY, display_name TEXT)",
      "data (_id INTEGER PRIMARY KEY, contact_id INT, mimetype TEXT, data1 TEXT, data2 INT, data3 TEXT)",
      "downloads (_id INTEGER PRIMARY KEY, _display_name TEXT, mime_type TEXT, relative_path TEXT, is_pending INT)",
    ).forEach { db.execSQL("CREATE TABLE $it") }
  }

  override fun onCreate() = true

  /**
   * The first path segment that names a table wins, so external/downloads/5 gives downloads; a
   * path with no table segment throws.
   */
  private fun table(uri: Uri) = uri.pathSegments.first { it in TABLES }

  /** The row a uri names, the window of instances/when/begin/end, the name of contacts/filter/q. */
  private fun where(uri: Uri, selection: String?, args: Array<out String>?): Pair<String?, Array<String>> {
    val path = uri.pathSegments
    val (own, ownArgs) = when {
      // A digit-only last segment names a row, except under instances, whose paths also end in
      // digits.
      path.last().all(Char::isDigit) && path[0] != "instances" -> "_id = ?" to arrayOf(path.last())
      // For instances/when/begin/end, an instance overlaps the window when it begins no later than
      // the window's end and ends no earlier than its start.
      path[0] == "instances" -> "begin <= ? AND \"end\" >= ?" to arrayOf(path[3], path[2])
      // contacts/filter/Ada matches every display name that contains Ada.
      path.getOrNull(1) == "filter" -> "display_name LIKE ?" to arrayOf("%${path[2]}%")
      else -> null to emptyArray()
    }
    // The caller's selection goes before the path's own condition, matching the argument order,
    // since placeholders bind by position. When neither exists, null means no where clause.
    return listOfNotNull(selection, own).joinToString(" AND ").ifEmpty { null } to (args.orEmpty().toList() + ownArgs).toTypedArray()
  }

  override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
    where(uri, selection, args).let { (where, whereArgs) -> db.query(table(uri), projection, where, whereArgs, null, null, sort) }

  override fun insert(uri: Uri, values: ContentValues?) = ContentUris.withAppendedId(uri, db.insert(table(uri), null, values))

  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) =
    where(uri, selection, args).let { (where, whereArgs) -> db.update(table(uri), values, where, whereArgs) }

  override fun delete(uri: Uri, selection: String?, args: Array<out String>?) =
    where(uri, selection, args).let { (where, whereArgs) -> db.delete(table(uri), where, whereArgs) }

  override fun getType(uri: Uri): String? = null

  /**
   * The file is created empty if missing, so a write-mode open succeeds on a new row.
   */
  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    ParcelFileDescriptor.open(file(uri).apply { createNewFile() }, ParcelFileDescriptor.parseMode(mode))

  fun file(uri: Uri) = File(context!!.cacheDir, "provider-" + uri.pathSegments.joinToString("-"))

  companion object {
    val TABLES = setOf("calendars", "events", "reminders", "instances", "contacts", "data", "downloads")

    // Each install makes a separate instance and database, so rows inserted under one authority
    // are not seen under another.
    fun install(authority: String): SystemProvider = Robolectric.setupContentProvider(SystemProvider::class.java, authority)
  }
}
