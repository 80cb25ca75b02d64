package app.cache.schema;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.cache.check.Preconditions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A SQLiteOpenHelper that is shared per subclass and tracks its client objects, so that the database is only closed
 * when the clients allow it.
 */
public abstract class ManagedDatabaseHelper extends SQLiteOpenHelper {

	private static final ArrayList<ManagedDatabaseHelper> openHelpers = new ArrayList();
	private static final Object lock = new Object();

	/**
	 * The clients of this helper. References cleared by the garbage collector are dropped when the helper is closed.
	 */
	private final ArrayList<WeakReference<ConnectionUser>> clients = new ArrayList();

	protected ManagedDatabaseHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}

	/**
	 * Returns the one registered helper of the given class, creating it through the provider when
	 * none is registered, and records the caller as a client.
	 */
	protected static <T extends ManagedDatabaseHelper> T get(Context applicationContext, Class<T> type,
			ConnectionUser client, DatabaseProvider provider) {
		synchronized (lock) {
			ManagedDatabaseHelper helper = null;

			for (ManagedDatabaseHelper existing : openHelpers) {
				if (existing.getClass() == type) {
					helper = existing;
					break;
				}
			}

			if (helper == null) {
				helper = provider.create(applicationContext.getApplicationContext());
				// The provider must create an instance of exactly the requested class, or the
				// lookup above would never find it again.
				Preconditions.requireTrue(helper.getClass() == type);
				openHelpers.add(helper);
			}

			// Clients are held weakly so that a discarded client does not keep the database open.
			helper.clients.add(new WeakReference(client));
			return type.cast(helper);
		}
	}

	@Override
	public void close() {
		synchronized (lock) {
			// Already closed and unregistered; closing twice does nothing.
			if (!openHelpers.contains(this)) {
				return;
			}

			for (Iterator<WeakReference<ConnectionUser>> it = clients.iterator(); it
					.hasNext();) {
				WeakReference<ConnectionUser> ref = it.next();
				ConnectionUser user = ref.get();

				// All cleared references must be removed.
				if (user == null) {
					it.remove();
					continue;
				}

				// Any live client reporting it is in use stops the close; the database stays
				// open and registered.
				if (user.isInUse())
					return;
			}

			// The database will only now actually be closed
			super.close();

			// Unregistered only after the real close, so the next get creates or reopens a fresh
			// helper.
			openHelpers.remove(this);
		}
	}

	/**
	 * Foreign keys are off by default in SQLite, so REFERENCES actions only take effect with this.
	 */
	@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN) @Override public void onConfigure(SQLiteDatabase db) {
		super.onConfigure(db);
		db.setForeignKeyConstraintsEnabled(true);
	}

	@Override public void onOpen(SQLiteDatabase db) {
		synchronized (lock) {
			// The helper may have been closed and unregistered before, register it again
			if (!openHelpers.contains(this)) {
				openHelpers.add(this);
			}
		}
		
		super.onOpen(db);
	}

	public static interface ConnectionUser {
		boolean isInUse();
	}
	
	public interface DatabaseProvider {
		ManagedDatabaseHelper create(Context applicationContext);
	}
}
