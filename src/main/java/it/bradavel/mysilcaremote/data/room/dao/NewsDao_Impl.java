/*
 * Implements NewsDao against a RoomDatabase. Inserts go through one EntityInsertionAdapter inside
 * a transaction. Each query acquires a pooled statement, runs it, and maps cursor rows into News
 * objects; the cursor is closed and the statement released in finally, whatever happens. Reads run
 * without a transaction. Every method first calls assertNotSuspendingTransaction, so a call from
 * inside a suspending transaction is rejected.
 */
package it.bradavel.mysilcaremote.data.room.dao;

import android.database.Cursor;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import it.bradavel.mysilcaremote.data.room.entity.News;
import java.lang.Override;
import java.lang.String;
import java.lang.SuppressWarnings;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class NewsDao_Impl implements NewsDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<News> __insertionAdapterOfNews;

  public NewsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Created once per DAO and reused for every insert.
    this.__insertionAdapterOfNews = new EntityInsertionAdapter<News>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE matches the REPLACE strategy on the interface: a row with the same id
        // is replaced whole.
        return "INSERT OR REPLACE INTO `news` (`id`,`date`,`newstitle`,`newsText`,`language`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, News value) {
        // Bind indexes follow the column order in the query: 1 id, 2 date, 3 newstitle, 4
        // newsText, 5 language.
        stmt.bindLong(1, value.id);
        // Null fields are bound as SQL NULL instead of being passed to bindString.
        if (value.date == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.date);
        }
        if (value.newstitle == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.newstitle);
        }
        if (value.newsText == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.newsText);
        }
        if (value.language == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.language);
        }
      }
    };
  }

  @Override
  public void insertNews(final News news) {
    __db.assertNotSuspendingTransaction();
    // If insert throws, setTransactionSuccessful is skipped and endTransaction in finally rolls
    // the insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfNews.insert(news);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<News> getAllNews() {
    final String _sql = "SELECT * FROM news ORDER BY date DESC";
    // The 0 is the number of bind arguments in this query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once, before the loop; a missing column throws.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfNewstitle = CursorUtil.getColumnIndexOrThrow(_cursor, "newstitle");
      final int _cursorIndexOfNewsText = CursorUtil.getColumnIndexOrThrow(_cursor, "newsText");
      final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
      // Sized to the row count. An empty table gives an empty list, not null.
      final List<News> _result = new ArrayList<News>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final News _item;
        _item = new News();
        // NULL columns come back as null strings in the entity.
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.date = _cursor.getString(_cursorIndexOfDate);
        _item.newstitle = _cursor.getString(_cursorIndexOfNewstitle);
        _item.newsText = _cursor.getString(_cursorIndexOfNewsText);
        _item.language = _cursor.getString(_cursorIndexOfLanguage);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public News getNewsById(final int id) {
    final String _sql = "SELECT * FROM news WHERE id = ?";
    // One bind argument: the id, at index 1.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
      final int _cursorIndexOfNewstitle = CursorUtil.getColumnIndexOrThrow(_cursor, "newstitle");
      final int _cursorIndexOfNewsText = CursorUtil.getColumnIndexOrThrow(_cursor, "newsText");
      final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
      final News _result;
      // id is the primary key, so at most one row matches. With no match the method returns null.
      if(_cursor.moveToFirst()) {
        _result = new News();
        _result.id = _cursor.getInt(_cursorIndexOfId);
        _result.date = _cursor.getString(_cursorIndexOfDate);
        _result.newstitle = _cursor.getString(_cursorIndexOfNewstitle);
        _result.newsText = _cursor.getString(_cursorIndexOfNewsText);
        _result.language = _cursor.getString(_cursorIndexOfLanguage);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long getMaxDate() {
    final String _sql = "SELECT MAX(date) FROM news";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final long _result;
      // Column 0 of the aggregate row is read with getLong. The 0 branch covers a cursor with no
      // row.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getLong(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
