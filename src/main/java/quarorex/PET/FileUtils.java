/*
 * Copies, moves and deletes files and folder trees, reporting success as a boolean instead of
 * throwing. The folder operations recurse through copyFile and deleteFolder. Each move is a copy
 * followed by deleting the source, which happens only after the whole copy has succeeded.
 */
package quarorex.PET;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
	private static final String TAG = "Quarorex";

	public static boolean copyFile(File pathFrom, File pathTo) {
		try {
			// The destination's parent folders are created first. Any exception here, such as the
			// NullPointerException from a path with no parent, falls into the catch blocks and
			// gives false.
			final File destFile = new File(pathTo.getParent());
			if (!destFile.exists())
				destFile.mkdirs();

			// Both streams are closed on success and on failure.
			try (InputStream in = new FileInputStream(pathFrom);
				 OutputStream out = new FileOutputStream(pathTo)) {
				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				// read returns -1 only at end of stream, and len can be smaller than the buffer on
				// the last chunk.
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
				out.flush();
			}

		} catch (FileNotFoundException fnfe1) {
			Log.e(TAG, fnfe1.getMessage());
			return false;
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			return false;
		}
		return true;
	}

	public static boolean moveFile(File pathFrom, File pathTo) {
		if (!copyFile(pathFrom, pathTo))
			return false;
		// A failed copy leaves the source in place; after a good copy, the result is whether the
		// delete worked.
		return pathFrom.delete();
	}

	public static boolean copyFolder(File pathFrom, File pathTo) {
		boolean success = true;
		if (!pathTo.exists() && !pathTo.mkdirs())
			return false;
		// listFiles gives null when the source is not a readable folder, so the destination stays
		// empty and true is returned.
		File[] files = pathFrom.listFiles();
		if (files != null)
			for (File f : files) {
				File dest = new File(pathTo.getPath() + File.separator + f.getName());
				if (f.isDirectory()) {
					// Failures are collected with &= instead of stopping, so the rest of the tree
					// is still copied.
					success &= copyFolder(f, dest);
				} else
					success &= copyFile(f, dest);
			}
		return success;
	}

	public static boolean deleteFolder(File path) {
		if (!path.exists()) // can't delete it as it doesn't exist
			return true;

		boolean success = true;

		File[] children = path.listFiles();
		if (children != null && children.length > 0) // make sure it isn't
														// something that was
														// already deleted
			for (File child : children)
				success &= child.isDirectory() ? deleteFolder(child) : child.delete();

		// Children go first because only an empty folder can be deleted. The non-short-circuit &
		// still tries the folder when a child failed.
		return success & path.delete();
	}

	public static boolean moveFolder(File pathFrom, File pathTo) {
		if (copyFolder(pathFrom, pathTo))
			return deleteFolder(pathFrom);
		else
			return false;
	}
}
