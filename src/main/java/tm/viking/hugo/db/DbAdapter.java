/*
 * Opens one SQLite database named "database" through a nested SQLiteOpenHelper that forwards its
 * create and upgrade callbacks to protected hooks, which are empty here so subclasses supply the
 * schema. open must run before close, which uses the helper that open creates.
 */
package tm.viking.hugo.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbAdapter {
	
	private final static int DATABASE_VERSION = 12;
	private static final String DATABASE_NAME = "database";

	private final Context context;
    
    protected DatabaseHelper db_helper;
    protected SQLiteDatabase db;

    public DbAdapter(Context _context) {
        this.context = _context;
    }
    
    public synchronized DbAdapter open() throws SQLException {
    	// Reuses a live connection and builds a new helper only when none exists or it was closed;
    	// synchronized so concurrent callers cannot each create one.
    	if (db == null || db.isOpen() == false) {
    		db_helper = new DatabaseHelper(context, this);
    		db = db_helper.getWritableDatabase();
    	}
        return this;
    }

    public void close() {
    	db_helper.close();
    }
    
    public boolean isOpen(){
    	return db != null && db.isOpen();
    }
    
    protected void CreateDatabase(SQLiteDatabase db){
    	
    }
    
    protected void UpgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion){
    	
    }
    
    protected void DropDatabase(SQLiteDatabase db){
    	
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        
    	DbAdapter adapter;
        
    	DatabaseHelper(Context context, DbAdapter _adapter) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            adapter = _adapter;
        }

        public void onCreate(SQLiteDatabase database) {
        	adapter.CreateDatabase(database);
        }

        /**
         * Called when a stored version is below 12: a version-11 file arrives with 11 and 12.
         */
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	adapter.UpgradeDatabase(db, oldVersion, newVersion);
        }
    }

}
