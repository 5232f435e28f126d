package io.melvotra;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/**
 * @brief Names this installation of the app: made once at random and kept in the app's own files.
 */
public class InstallationId {
	protected static final String INSTALLATION = "MELVOTRA_INSTALLATION";
	protected static String id;

	/**
	 * Synchronized so that two first calls cannot both write a new id. After that, the id is kept
	 * in memory and the file is not read again.
	 */
	public static synchronized String id(Context context) {
		if (id == null) {
			File installation = new File(context.getFilesDir(), INSTALLATION);
			try {
				if (!installation.exists()) {
					// The file is written only when it is absent, so the id stays the same from
					// one start of the app to the next.
					Files.write(installation.toPath(), UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
				}
				id = new String(Files.readAllBytes(installation.toPath()), StandardCharsets.UTF_8);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return id;
	}
}
