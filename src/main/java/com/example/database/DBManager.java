/*
 * Opens the app's SQLite database, copying a bundled raw resource to the database path the first
 * time that file is absent. Callers construct it with a Context, call openDatabase(), read the
 * handle from getDatabase(), then call closeDatabase(). The handle is null before opening or when
 * opening failed.
 */
package com.example.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.example.qzqcapp.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DBManager {

	private final int BUFFER_SIZE = 1024;
	public static final String PACKAGE_NAME = "com.example.qzqcapp";
	/**
	 * Prefixes "/data" to the system data directory; if that directory is /data, the database file
	 * ends up at /data/data/com.example.qzqcapp/qzqcapp.db.
	 */
	public static final String DB_PATH = "/data"
			+ Environment.getDataDirectory().getAbsolutePath() + "/"
			+ PACKAGE_NAME;
	public static final String DB_NAME = "qzqcapp.db";

    private File file = null;
    private SQLiteDatabase database;
    private Context context;

    public DBManager(Context context) {
        this.context = context;
    }

    public void openDatabase() {
        this.database = this.openDatabase(DBManager.DB_PATH + "/" + DBManager.DB_NAME);
    }

    public SQLiteDatabase getDatabase() {
        return this.database;
    }

    /**
     * IOExceptions are printed, other exceptions are swallowed, and in both cases the method
     * yields null, so callers must check the handle.
     */
    private SQLiteDatabase openDatabase(String dbfile) {
        try {
            this.file = new File(dbfile);
            if (!(this.file.exists())) {
                // 首次使用时从 raw 资源复制数据库文件；复制失败时删除不完整的文件，下次打开时重新复制
                try (InputStream is = this.context.getResources().openRawResource(
                        R.raw.qzqcapp);
                        FileOutputStream fos = new FileOutputStream(dbfile)) {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int count = 0;
                    // read returns -1 at end of stream, which ends the loop; each chunk of up to
                    // BUFFER_SIZE bytes is written out as it arrives.
                    while ((count = is.read(buffer)) > 0) {
                        fos.write(buffer, 0, count);
                        fos.flush();
                    }
                } catch (IOException e) {
                    // Also runs when the output file cannot be created; the rethrown exception
                    // reaches the outer handlers, so the method returns null.
                    this.file.delete();
                    throw e;
                }
            }

            database = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
            return database;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }
        return null;

    }
    public void closeDatabase() {
        if (this.database != null)
            this.database.close();
    }
}
