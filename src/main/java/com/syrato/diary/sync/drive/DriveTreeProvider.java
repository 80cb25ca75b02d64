/*
 * Keeps a tree of records in Google Drive: each node is a Drive file or folder, and each folder's
 * metadata.json manifest holds the header and data of every child, so child listings and headers
 * come from manifests rather than Drive listings. connect must run first: it builds the Drive
 * client, takes lock.json in the folder from getRootId and resolves that folder's "root" child.
 * Most operations then start with checkLock. Drive ids and manifests are cached on TreeNode
 * objects and filled in lazily by name queries. IOExceptions from Drive are passed to
 * translateException, which turns them into SyncExceptions.
 */
package com.syrato.diary.sync.drive;

import android.accounts.Account;
import android.content.Context;
import android.webkit.MimeTypeMap;

import com.google.api.client.http.HttpResponseException;

import com.google.android.gms.common.UserRecoverableException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.Charsets;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

import app.cache.EmptyRecordCursor;
import app.cache.IdIterator;
import app.cache.NodeMetadata;
import app.cache.RecordCursor;
import app.cache.TreeStore;
import app.cache.check.Names;
import app.cache.check.Objects2;
import app.cache.check.Preconditions;
import app.cache.io.StreamUtils;
import com.syrato.diary.sync.SyncException;
import com.syrato.diary.sync.SyncResult;

public abstract class DriveTreeProvider implements TreeStore<TreeNode> {

	/**
	 * Supplies the cache directory for upload staging, is passed to every LockFile, and is used
	 * for the Play Services check.
	 */
	private final Context context;
	private final String applicationName;
	private final Account account;

	/**
	 * Null until connect builds it, and every Drive call below depends on it.
	 */
	private Drive drive;
	/**
	 * checkLock fails with result 7 while this is null, so operations before connect are refused.
	 */
	private LockFile lockFile;
	/**
	 * The node for the "root" entry inside the folder from getRootId, not the node for that folder
	 * itself.
	 */
	private TreeNode rootNode;

	protected DriveTreeProvider(Context context, String applicationName, Account account) {
		this.context = context;
		this.applicationName = applicationName;
		this.account = account;
	}

	/**
	 * Never returns normally: each path ends in a throw, and the generic return type only lets
	 * callers write return translateException(e) in any method. Causes are checked first, then the
	 * exception's own type, then any GoogleJsonResponseException deeper in the cause chain, and
	 * finally the message text. Anything left becomes result 2 carrying the class name and
	 * message.
	 */
	public static <T> T translateException(IOException e) {
		if (e.getCause() instanceof UserRecoverableAuthException) {
			UserRecoverableAuthException auth = (UserRecoverableAuthException) e.getCause();
			throw new SyncException(new SyncResult(5, auth.getIntent()), e);
		} else if (e.getCause() instanceof UserRecoverableException) {
			throw new SyncException(new SyncResult(2, "UserRecoverableException", e.getMessage()), e);
		} else {
			// Rethrowing inside a try lets the catch clauses dispatch on the runtime type. A
			// SocketException with another message, or any other IOException, falls out of this
			// block to the checks below.
			try {
				throw e;
			} catch (GoogleJsonResponseException jsonError) {
				throw new SyncException(toSyncError(jsonError));
			} catch (SocketException se) {
				if ("Software caused connection abort".equals(se.getMessage())) {
					throw new SyncException(new SyncResult(4, null, null), e);
				}
			} catch (SocketTimeoutException se) {
				throw new SyncException(new SyncResult(4, null, null), e);
			} catch (UnknownHostException uhe) {
				throw new SyncException(new SyncResult(4, null, null), e);
			} catch (UserRecoverableAuthIOException auth) {
				throw Preconditions.throwWrapped(e, "UserRecoverableAuthIOException");
			} catch (IOException ioe) {
			}
		}

		// Finds JSON errors wrapped inside another IOException, which the type dispatch above
		// cannot see.
		for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
			if (cause instanceof GoogleJsonResponseException) {
				throw new SyncException(toSyncError((GoogleJsonResponseException) cause));
			}
		}

		if ("NetworkError".equals(e.getMessage())) {
			throw new SyncException(new SyncResult(4, null, null), e);
		} else if ("504 Gateway Timeout".equals(e.getMessage())) {
			throw new SyncException(new SyncResult(10, null, null), e);
		} else {
			throw new SyncException(new SyncResult(2, e.getClass().getSimpleName(), e.getMessage()), e);
		}
	}

	/**
	 * Points the Drive client at the root URL in the system property diary.drive.root_url (such as
	 * http://127.0.0.1:8080/), when it is set. Otherwise the client keeps its own address.
	 */
	public static Drive.Builder withRootUrl(Drive.Builder builder) {
		String rootUrl = System.getProperty("diary.drive.root_url");
		return rootUrl == null ? builder : builder.setRootUrl(rootUrl);
	}

	/**
	 * Resolves the node's key if needed, then fetches only the mimeType field. A node counts as a
	 * folder when it carries the Drive folder type.
	 */
	private boolean isFolder(TreeNode node) {
		ensureNodeId(node);
		try {
			File file = drive.files().get(node.key.value).setFields("mimeType").execute();
			return Objects2.equal(file.getMimeType(), "application/vnd.google-apps.folder");
		} catch (IOException e) {
			return translateException(e);
		}
	}

	/**
	 * Loads the root folder's manifest and returns its "root" child, creating that child through
	 * insertChild when the manifest lacks it, so the lock must already be set. Only a
	 * SyncException caused by an HttpResponseException with status 416 is absorbed; any other
	 * propagates.
	 */
	private TreeNode initRoot(FileId rootId) {
		final TreeNode rootNode = TreeNode.forKey(rootId);

		try {
			rootNode.manifest = readMetadata(rootNode.key);
		} catch (SyncException se) {
			if (!(se.getCause() instanceof HttpResponseException) || ((HttpResponseException) se.getCause()).getStatusCode() != 416) {
				throw se;
			}

			// unreadable metadata file: reset it to an empty manifest
			FileId metadataId = findFileId(rootNode.key, "metadata.json");
			// If the manifest cannot be found, nothing is reset, and the manifest stays null, so a
			// fresh "root" child is inserted below.
			if (metadataId != null) {
				InputStream metadataInitial = new ByteArrayInputStream(SyncManifest.emptyManifestJson().getBytes(Charsets.UTF_8));
				updateFile(metadataId, "application/json", metadataInitial);
			}
		}

		// Even after the reset above, rootNode.manifest is still null here, so insertChild runs,
		// and its ensureMetadata rereads the emptied metadata.json before adding the entry.
		TreeNode rootChild;
		if (rootNode.manifest != null && rootNode.manifest.getEntries().containsKey("root")) {
			// Existing entry: the node is built without its Drive key, which ensureNodeId resolves
			// later.
			rootChild = new TreeNode(rootNode, "root");
		} else {
			rootChild = insertChild(rootNode, new NodeMetadata("root"), new EmptyRecordCursor(this));
		}

		// Cached so that getChild and NodeIterator reuse this node.
		rootNode.children.put("root", rootChild);
		return rootChild;
	}

	/**
	 * Returns false, changing nothing, when a same-named file still exists under the parent.
	 * Otherwise it flags the node's header deleted, stamps it with epoch time 0 and writes it into
	 * the parent's manifest through setMetadata, which saves to Drive.
	 */
	private boolean markDeletedIfMissing(TreeNode node) {
		FileId parentKey = node.parent.key;
		Preconditions.requireNonNull(parentKey);

		if (findFileId(parentKey, node.name) != null) {
			return false;
		}

		NodeMetadata metadata = getMetadata(node);
		metadata.markDeleted();
		metadata.setTimestamp(new Date(0L));
		setMetadata(node, metadata);
		return true;
	}

	/**
	 * Each existing lock.json is downloaded and deleted if LockFile.canAcquire or
	 * isLockRecoverable allows it; otherwise result 7 is raised at once. This device then writes
	 * its own lock and lists again. A device that sees more than one lock file deletes its own and
	 * fails with result 7, so two racing devices cannot both proceed.
	 */
	private LockFile acquireLock(FileId rootId) {
		for (File file : findFilesNamed(rootId, "lock.json")) {
			LockFile lock;
			ByteArrayOutputStream lockStream = new ByteArrayOutputStream();
			try {
				FileId lockId = new FileId(file.getId());
				drive.files().get(lockId.value).executeMediaAndDownloadTo(lockStream);
				lock = new LockFile(context, lockId, lockStream.toString("UTF-8"));
			} catch (IOException e) {
				throw DriveTreeProvider.<RuntimeException>translateException(e);
			}

			if (lock.canAcquire() || isLockRecoverable()) {
				try {
					drive.files().delete(lock.getFileRef().value).execute();
				} catch (IOException e) {
					translateException(e);
				}
			} else {
				throw new SyncException(new SyncResult(7));
			}
		}

		String lockInitial = LockFile.currentLockJson(context);
		InputStream lockStream = new ByteArrayInputStream(lockInitial.getBytes(Charsets.UTF_8));
		FileId lockId = createFile(rootId, "lock.json", "application/json", lockStream);

		List<File> lockFiles = findFilesNamed(rootId, "lock.json");

		if (lockFiles.size() > 1) {
			try {
				drive.files().delete(lockId.value).execute();
			} catch (IOException e) {
				translateException(e);
			}

			throw new SyncException(new SyncResult(7));
		}

		// The single lock file left must be the one just created.
		Preconditions.requireTrue(lockFiles.get(0).getId().equals(lockId.value));
		return new LockFile(context, lockId, lockInitial);
	}

	/**
	 * A 403 whose error list has the reason storageQuotaExceeded maps to result 9. Every other
	 * case, including other 403s, maps to result 2 with the class name and message. When the
	 * response has no parsed details, its status, message and raw content are logged first.
	 */
	private static SyncResult toSyncError(GoogleJsonResponseException jsonError) {
		GoogleJsonError gje = jsonError.getDetails();
		if (gje != null) {
			if (gje.getCode() == 403) {
				for (GoogleJsonError.ErrorInfo ei : gje.getErrors()) {
					if (ei.getReason().equals("storageQuotaExceeded")) {
						return new SyncResult(9);
					}
				}
			}
		} else {
			Preconditions.logException(jsonError,
					"202102221659: s=",
					jsonError.getStatusCode(),
					" m=",
					jsonError.getStatusMessage(),
					" c=",
					jsonError.getContent());
		}

		return new SyncResult(2, jsonError.getClass().getSimpleName(), jsonError.getMessage());
	}

	/**
	 * Uploads the node's whole cached manifest over its metadata.json. The manifest must already
	 * be loaded, so callers run ensureMetadata first.
	 */
	private void saveMetadata(TreeNode node) {
		InputStream metadataStream = new ByteArrayInputStream(node.manifest.toString().getBytes(Charsets.UTF_8));
		updateFile(node.manifest.getFileRef(), "application/json", metadataStream);
	}

	/**
	 * Replaces only the content, because the empty File sent carries no metadata changes. The data
	 * is staged in a temp file, which the finally block deletes whether or not the upload
	 * succeeds.
	 */
	private void updateFile(FileId fileKey, String mimeType, InputStream data) {
		java.io.File tempFile = toTempFile(data);

		try {
			drive.files().update(fileKey.value, new File(), new FileContent(mimeType, tempFile)).execute();
		} catch (IOException e) {
			translateException(e);
		} finally {
			Preconditions.ignore(tempFile.delete());
		}
	}

	/**
	 * Creates a file in the app cache directory and copies the stream into it; a null stream
	 * yields an empty file. translateException always throws, so the trailing throw is never
	 * reached.
	 */
	private java.io.File toTempFile(InputStream data) {
		try {
			java.io.File dataFile = java.io.File.createTempFile("sync", "tmp", context.getCacheDir());
			if (data != null) {
				StreamUtils.copyStream(new FileOutputStream(dataFile), data);
			}
			return dataFile;
		} catch (IOException e) {
			translateException(e);
		}

		throw null;
	}

	/**
	 * Resolves the node's Drive key, reads its metadata.json and, when none exists, creates one
	 * holding an empty manifest. After this call node.manifest is non-null.
	 */
	private void ensureMetadata(TreeNode parent) {
		// A node's manifest is loaded or created at most once and then cached on the node. Later
		// calls reuse the cached copy without going to Drive.
		if (parent.manifest != null) {
			return;
		}

		ensureNodeId(parent);
		parent.manifest = readMetadata(parent.key);

		if (parent.manifest == null) {
			parent.manifest = createMetadata(parent.key);
		}
	}

	/**
	 * Writes a new metadata.json with the empty manifest JSON under the given folder and returns a
	 * manifest bound to the new file's id.
	 */
	private SyncManifest createMetadata(FileId parentKey) {
		String metadataInitial = SyncManifest.emptyManifestJson();
		InputStream metadataStream = new ByteArrayInputStream(metadataInitial.getBytes(Charsets.UTF_8));
		FileId metadataId = createFile(parentKey, "metadata.json", "application/json", metadataStream);
		return new SyncManifest(metadataId, metadataInitial);
	}

	/**
	 * A lock not held by this device is renewed, and the renewed JSON is written back to
	 * lock.json. If renewal fails, or connect never set a lock, the operation fails with result 7.
	 */
	private void checkLock() {
		if (lockFile == null) {
			throw new SyncException(new SyncResult(7));
		}

		if (!lockFile.isHeldByThisDevice()) {
			if (lockFile.renew()) {
				InputStream lockStream = new ByteArrayInputStream(lockFile.toString().getBytes(Charsets.UTF_8));
				updateFile(lockFile.getFileRef(), "application/json", lockStream);
			} else {
				throw new SyncException(new SyncResult(7));
			}
		}
	}

	/**
	 * Lists the files directly under the given folder that have exactly this name, asking only for
	 * ids. The result may hold zero, one or several files.
	 */
	private List<File> findFilesNamed(FileId nodeKey, String name) {
		try {
			// quotes and backslashes must be escaped inside a Drive query string
			String escapedName = name.replace("\\", "\\\\").replace("'", "\\'");
			// For example, the name O'Brien is sent as name = 'O\'Brien'.
			Drive.Files.List request = drive.files().list()
					.setSpaces(getSpaces())
					.setQ("'" + nodeKey.value + "' in parents and name = '" + escapedName + "'")
					.setFields("files(id)");

			FileList result = request.execute();
			return result.getFiles();
		} catch (IOException e) {
			return translateException(e);
		}
	}

	/**
	 * Returns null when the folder has no metadata.json. Otherwise it downloads the file and
	 * parses it as UTF-8 into a manifest bound to that file id.
	 */
	private SyncManifest readMetadata(FileId parentKey) {
		try {
			FileId metadataId = findFileId(parentKey, "metadata.json");
			if (metadataId == null) {
				return null;
			}

			ByteArrayOutputStream metadataStream = new ByteArrayOutputStream();
			drive.files().get(metadataId.value).executeMediaAndDownloadTo(metadataStream);

			return new SyncManifest(metadataId, metadataStream.toString("UTF-8"));
		} catch (IOException e) {
			return translateException(e);
		}
	}

	/**
	 * Creates a file with the given name under one parent, uploads the staged data and returns the
	 * new id. The temp file is removed in the finally block.
	 */
	private FileId createFile(FileId parentKey, String name, String mimeType, InputStream data) {
		File file = new File();
		file.setName(name);
		file.setParents(Collections.singletonList(parentKey.value));

		java.io.File tempFile = toTempFile(data);

		try {
			File result = drive.files().create(file, new FileContent(mimeType, tempFile)).setFields("id, name, parents").execute();
			return new FileId(result.getId());
		} catch (IOException e) {
			return translateException(e);
		} finally {
			Preconditions.ignore(tempFile.delete());
		}
	}

	/**
	 * Uses the text after the last dot as the extension: notes.txt gives txt and MimeTypeMap's
	 * type for it. A name with no dot, or only a leading dot such as .hidden (index 0), or an
	 * unknown extension, gets application/octet-stream.
	 */
	private String mimeTypeOf(NodeMetadata recordHeader) {
		int index = recordHeader.getName().lastIndexOf('.');
		if (index <= 0) {
			return "application/octet-stream";
		}

		String result = MimeTypeMap.getSingleton().getMimeTypeFromExtension(recordHeader.getName().substring(index + 1));

		if (result == null) {
			return "application/octet-stream";
		}

		return result;
	}

	@Override
	public TreeNode getRoot() {
		return rootNode;
	}

	/* package */ abstract FileId getRootId();

	/* package */ final Drive getDrive() {
		return drive;
	}

	@Override
	public TreeNode insertChild(TreeNode parent, NodeMetadata recordHeader, RecordCursor<?> data) {
		checkLock();

		ensureNodeId(parent);

		// Reuses the cached node for this name, so callers holding it see the new key.
		TreeNode child = parent.children.get(recordHeader.getName());
		if (child == null) {
			child = new TreeNode(parent, recordHeader.getName());
		}

		// The copy is made through the overridable newChildList. Its entries are what the manifest
		// stores, while the stream is read from the original data.
		JsonCursor dataCopy = newChildList(child, data);

		Integer streamIndex = null;
		for (int i = 0; i < dataCopy.getCount(); ++i) {
			if (dataCopy.getType(i) == 2) {
				streamIndex = i;
				break;
			}
		}

		// Always looked up again on Drive, replacing any cached key.
		child.key = findFileId(parent.key, recordHeader.getName());

		if (child.key != null) {
			// Folder wanted: an existing non-folder with this name is deleted and its key cleared,
			// so a folder is created below. An existing folder is kept.
			if (streamIndex == null) {
				try {
					if (!isFolder(child)) {
						drive.files().delete(child.key.value).execute();
						child.key = null;
					}
				} catch (IOException e) {
					translateException(e);
				}
			} else {
				// File wanted and one exists: its content is replaced in place, keeping its id.
				updateFile(child.key, mimeTypeOf(recordHeader), data.getStream(streamIndex));
			}
		}

		if (child.key == null) {
			if (streamIndex == null) {
				File folder = new File();
				folder.setName(child.name);
				folder.setParents(Collections.singletonList(parent.key.value));
				folder.setMimeType("application/vnd.google-apps.folder");
				try {
					File result = drive.files().create(folder).setFields("id, name, parents").execute();
					child.key = new FileId(result.getId());
				} catch (IOException e) {
					translateException(e);
				}
			} else {
				child.key = createFile(parent.key, child.name, mimeTypeOf(recordHeader), data.getStream(streamIndex));
			}
		}

		// Only folders get their own manifest; file nodes are tracked only in their parent's
		// manifest.
		if (streamIndex == null) {
			ensureMetadata(child);
		}

		// The parent manifest is written to Drive on every insert, after the child exists there.
		ensureMetadata(parent);
		parent.children.put(child.name, child);
		parent.manifest.getEntries().put(child.name, new SyncRecord(recordHeader, dataCopy.getEntries()));
		saveMetadata(parent);

		return child;
	}

	@Override
	public IdIterator<TreeNode> getChildren(TreeNode parent) {
		checkLock();

		Iterator<SyncRecord> resultIterator;
		if (parent.manifest == null) {
			// Checked before ensureNodeId, which requires the node's file to be found by name.
			if (parent.key == null && getMetadata(parent).isDeleted()) {
				resultIterator = Collections.<SyncRecord>emptyList().iterator();
				return new NodeIterator(parent, resultIterator);
			}

			ensureNodeId(parent);

			if (!isFolder(parent)) {
				resultIterator = Names.<SyncRecord>emptyIterator();
				return new NodeIterator(parent, resultIterator);
			}

			ensureMetadata(parent);
		}

		// Walks the live manifest entries, and NodeIterator turns each record into a cached child
		// node.
		resultIterator = parent.manifest.getEntries().values().iterator();
		return new NodeIterator(parent, resultIterator);
	}

	/* package */ InputStream openInputStream(TreeNode node) {
		// Opens the node's Drive content as a stream. A missing file, whether found during key
		// lookup or reported as 404 by the download, ends in result 8.
		checkLock();

		try {
			try {
				ensureNodeId(node);
			} catch (NullPointerException ne) {
				// The node's key lookup failed. Result 8 is raised when the parent itself has no
				// key, or when the node was just marked deleted. If markDeletedIfMissing found a
				// same-named file, the original exception is rethrown.
				if (node.parent.key == null || markDeletedIfMissing(node)) {
					throw new SyncException(new SyncResult(8));
				}

				throw ne;
			}

			return drive.files().get(node.key.value).executeMediaAsInputStream();
		} catch (GoogleJsonResponseException jsonError) {
			// On a 404, markDeletedIfMissing flags the header only if no same-named file exists,
			// and result 8 is raised either way.
			if (jsonError.getStatusCode() == 404) {
				markDeletedIfMissing(node);
				throw new SyncException(new SyncResult(8));
			} else {
				return translateException(jsonError);
			}
		} catch (IOException e) {
			return translateException(e);
		}
	}

	@Override
	public RecordCursor<TreeNode> getRecord(TreeNode node) {
		checkLock();

		ensureMetadata(node.parent);

		SyncRecord record = node.parent.manifest.getEntries().get(node.name);
		Preconditions.requireNonNull(record);
		JSONArray data = record.getData();
		return new JsonCursor(this, node, data);
	}

	@Override
	public NodeMetadata getMetadata(TreeNode node) {
		checkLock();

		ensureMetadata(node.parent);

		SyncRecord record = node.parent.manifest.getEntries().get(node.name);
		Preconditions.requireNonNull(record);
		return record.getHeader();
	}

	/**
	 * Returning false keeps in force any lock that LockFile.canAcquire refuses. Subclasses that
	 * return true make acquireLock delete such a lock anyway.
	 */
	protected boolean isLockRecoverable() {
		return false;
	}

	@Override
	public void setRecord(TreeNode node, NodeMetadata recordHeader, RecordCursor<?> data) {
		checkLock();

		TreeNode childNode = node.parent.children.get(recordHeader.getName());
		Preconditions.requireTrue(node.equals(childNode));
		insertChild(node.parent, recordHeader, data);
	}

	@Override
	public void setMetadata(TreeNode node, NodeMetadata metadata) {
		checkLock();

		Preconditions.requireTrue(Names.sameName(node.name, metadata.getName()));

		ensureMetadata(node.parent);

		SyncRecord record = node.parent.manifest.getEntries().get(node.name);
		Preconditions.requireNonNull(record);

		node.parent.manifest.getEntries().put(node.name, new SyncRecord(metadata, record.getData()));
		saveMetadata(node.parent);
	}

	/**
	 * Must run before any other operation, and the order matters. acquireLock needs the Drive
	 * client, and initRoot needs the lock, because its insertChild calls checkLock. If Play
	 * Services is unavailable, connect fails with result 6, which carries the status code.
	 */
	public void connect() {
		int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
		if (resultCode != ConnectionResult.SUCCESS) {
			throw new SyncException(new SyncResult(6, null, null,
					resultCode));
		}

		GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context,
				Collections.singleton("https://www.googleapis.com/auth/drive.file"));
		credential.setSelectedAccount(account);

		drive = withRootUrl(new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
				.setApplicationName(applicationName))
				.build();

		FileId rootId = getRootId();
		lockFile = acquireLock(rootId);
		rootNode = initRoot(rootId);
	}

	@Override
	public void close() {
		rootNode = null;

		try {
			if (lockFile != null) {
				drive.files().delete(lockFile.getFileRef().value).execute();
			}
		} catch (IOException ignored) {
		}
	}

	/**
	 * insertChild calls this to copy incoming data, and subclasses may return a different
	 * JsonCursor.
	 */
	protected JsonCursor newChildList(TreeNode parent, RecordCursor<?> data) {
		return new JsonCursor(this, parent, data);
	}

	@Override
	public void delete(TreeNode node) {
		checkLock();

		ensureMetadata(node.parent);

		node.parent.manifest.getEntries().remove(node.name);
		saveMetadata(node.parent);

		if (node.key == null) {
			node.key = findFileId(node.parent.key, node.name);
		}

		if (node.key != null) {
			try {
				drive.files().delete(node.key.value).execute();
			} catch (IOException e) {
				translateException(e);
			}
		}

		node.parent.children.remove(node.name);
	}

	@Override
	public void saveMetadata(TreeNode node, NodeMetadata header) {
		checkLock();

		ensureMetadata(node.parent);

		node.parent.manifest.getEntries().put(node.name, new SyncRecord(header, new JSONArray()));
		saveMetadata(node.parent);

		if (node.key == null) {
			node.key = findFileId(node.parent.key, node.name);
		}

		if (node.key != null && !isFolder(node)) {
			try {
				drive.files().delete(node.key.value).execute();
			} catch (IOException e) {
				translateException(e);
			}

			node.key = null;
		}
	}

	/**
	 * Resolves keys top-down: the parent is resolved first, recursively, so each missing ancestor
	 * costs one Drive name query. The chain stops at a node that already has a key, such as the
	 * folder node from getRootId. A name with no Drive match fails requireNonNull.
	 */
	protected void ensureNodeId(TreeNode node) {
		if (node.key != null) {
			return;
		}

		ensureNodeId(node.parent);

		FileId nodeKey = findFileId(node.parent.key, node.name);
		Preconditions.requireNonNull(nodeKey);
		node.key = nodeKey;
	}

	/**
	 * Returns null when nothing matches. With duplicate names, the first file in the listing is
	 * used.
	 */
	protected FileId findFileId(FileId parentKey, String name) {
		List<File> files = findFilesNamed(parentKey, name);
		if (files.isEmpty()) {
			return null;
		} else {
			return new FileId(files.get(0).getId());
		}
	}

	@Override
	public TreeNode getChild(TreeNode parent, String name) {
		checkLock();

		TreeNode child = parent.children.get(name);
		if (child == null) {
			ensureMetadata(parent);

			Preconditions.requireTrue(parent.manifest.getEntries().containsKey(name));

			child = new TreeNode(parent, name);
			parent.children.put(name, child);
		}

		return child;
	}

	/* package */ String getSpaces() {
		// Files are listed in the user's drive space rather than appDataFolder.
		return "drive";
	}

	@Override
	public TreeNode getParent(TreeNode node) {
		checkLock();
		return node.parent;
	}
}
