package com.cysadex.call;

import android.content.Context;

import com.cysadex.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 *  The VoiceFileAssets class creates on-disk *.wav files from on-APK resources.
 *  These files are then available to other modules which need real 
 *  files (such as PJSIP).  Directories left by older versions of the
 * files are deleted.
 * 
 * Note that this class delivers the PJSIP .wav files to the internal files
 * directory of the package, which means that the files are only
 * readable by the package's own processes.
 */
public class VoiceFileAssets {
	private static final Logger log = new Logger(VoiceFileAssets.class);
	private final Context context;
	private final File dir;
	private static final String VERSION_BASE = "tts_sound_files_";
	private static final String VERSION = VERSION_BASE + "v8";
	/**
	 * Matches every sibling whose name starts with VERSION_BASE except the current VERSION. For
	 * example, "tts_sound_files_v7" is matched and removed, while "tts_sound_files_v8" is kept.
	 */
	private static final FilenameFilter VERSION_DIR_FILTER = new FilenameFilter() {
		@Override
		public boolean accept(File parent, String name) {
			return name.startsWith(VERSION_BASE) && !VERSION.equals(name);
		}
	};

	/**
	 * Files live under a directory named after VERSION. Changing VERSION makes every caller use a
	 * fresh directory, and the constructor then sweeps up the old one.
	 */
	private static File getInternalFilesDir(Context ctx) {
		return new File(ctx.getFilesDir(), VERSION);
	}

	/**
	 * Get the cached path for a given .wav file.  The file may not be on 
	 * disk yet.
	 * @param ctx Context
	 * @param id ID of asset.
	 * @return path to the file - may not be on disk.
	 */
	public static File getFileForId(Context ctx, int id) {
		String name = ctx.getResources().getResourceEntryName(id);
		return new File(getInternalFilesDir(ctx), name);
	}

	public VoiceFileAssets(Context ctx) {
		context = ctx;
		dir = getInternalFilesDir(ctx);
		// Old directories are removed before the current one is created. The filter never matches
		// the current directory, so it is left alone.
		deleteOldFiles();
		dir.mkdirs();
	}

	private void deleteOldFiles() {
		// "dir/.." is the package files directory, where the versioned directories sit. listFiles
		// returns null if that cannot be listed, and then nothing is deleted.
		File[] oldDirs = new File(dir, "..").listFiles(VERSION_DIR_FILTER);
		if (oldDirs == null) {
			return;
		}
		for (File oldDir : oldDirs) {
			if (oldDir.isDirectory()) {
				File[] files = oldDir.listFiles();
				for (File f : files) {
					f.delete();
				}
			}
			// A directory is only removed once it is empty, so its files are deleted first.
			oldDir.delete();
		}
	}

	/**
	 * Return the paths of (optionally creating) a set of .wav files for 
	 * the PJSIP TTS engine to use.
	 * 
	 * @param rawAssets A list of on-APK resource IDs which correspond to .wav
	 * files we will generate.
	 * @return paths to .wav files, which may be less than the list of 
	 * resources.  If any file cannot be read or written, it is omitted
	 * from the returned set rather than throwing an exception.
	 */
	public String[] extractFiles(int[] rawAssets, boolean overwrite) {
		List<String> ret = new ArrayList<String>(rawAssets.length);
		try {
			for (int asset : rawAssets) {
				String fname = extractFile(asset, overwrite);
				// A missing file or one left empty has length 0 and is left out of the result. An
				// exception ends the loop, but the paths gathered so far are still returned.
				if (new File(fname).length() != 0) {
					ret.add(fname);
				}
			}
		} catch (Exception e) {
			log.exception("Failed to extract file: ", e);
		}
		return ret.toArray(new String[ret.size()]);
	}
	
	public String extractFile(int rawAsset, boolean overwrite) {
		// -1 stands for "no asset", and null is returned instead of a path.
		if (rawAsset == -1) {
			return null;
		}
		
		File file = getFileForId(context, rawAsset);

		// Copy the resource out to its own separate file if it's
		// not already present or if overwriting was requested.
		if (overwrite || ! file.exists()) {
			copyFile(context, file, rawAsset);
		}
		
		return file.getAbsolutePath();
	}

	private static void copyFile(Context context, File file, int rawAsset) {
		try (InputStream in = context.getResources().openRawResource(rawAsset);
			 OutputStream out = new FileOutputStream(file)) {
			byte buf[] = new byte[in.available()];
			in.read(buf);
			out.write(buf);
		} catch (IOException e) {
			// A copy failure is only logged. If the file is left empty, extractFiles drops it from
			// its result.
			log.exception("Failed to copy out file " + file, e);
		}
	}
}
