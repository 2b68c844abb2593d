package documentfile;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

/**
 * Abstraction for a document, which can be represented by a {@link Uri}.
 */
public abstract class DocumentFile {
	/** Creates a DocumentFile for the document at the root of the given tree Uri, or null before Lollipop. */
	public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return null;
		return new SingleDocumentFile(null, context, DocumentsContract.buildDocumentUriUsingTree(treeUri,
								DocumentsContract.getTreeDocumentId(treeUri)));
	}
	public DocumentFile(DocumentFile parent) {
	}
}
