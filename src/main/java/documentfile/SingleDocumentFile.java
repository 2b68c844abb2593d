/*
 * Holds the context and document Uri that MainActivity reads directly for provider queries.
 */
package documentfile;

import android.content.Context;
import android.net.Uri;

public class SingleDocumentFile extends DocumentFile {
	public Context mContext;
	public Uri mUri;
	public SingleDocumentFile(DocumentFile parent, Context context, Uri uri) {
		super(parent);
		mContext = context;
		mUri = uri;
	}
}
