/*
 * A JsonCursor whose size is fixed at 2. When it is built from another cursor, that cursor must
 * also report size 2; the JSON-array constructor makes no such check.
 */
package com.syrato.diary.sync.drive;

import org.json.JSONArray;

import app.cache.RecordCursor;
import app.cache.check.Preconditions;

/* package */ class FolderChildList extends JsonCursor {

	/* package */ FolderChildList(DriveTreeProvider provider, TreeNode parent, RecordCursor<?> data) {
		super(provider, parent, data);
		Preconditions.requireTrue(data.getSize() == 2);
	}

	/* package */ FolderChildList(DriveTreeProvider provider, TreeNode parent, JSONArray values) {
		super(provider, parent, values);
	}

	@Override
	public int getSize() {
		return 2;
	}
}
