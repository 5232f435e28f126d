package io.melvotra;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * @brief Names this installation of the app: made once at random and kept in the app's own files.
 */
public class InstallationId {
	protected static final String INSTALLATION = "MELVOTRA_INSTALLATION";
	protected static String id;

	public static synchronized String id(Context context) {
		if (id == null) {
			File installation = new File(context.getFilesDir(), INSTALLATION);
			try {
				if (!installation.exists()) {
					writeInstallationFile(installation);
				}
				id = readInstallationFile(installation);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return id;
	}

	protected static String readInstallationFile(File installation) throws IOException {
		FileInputStream in = new FileInputStream(installation);
		try {
			byte[] bytes = new byte[(int) installation.length()];
			int read = 0;
			while (read < bytes.length) {
				read += in.read(bytes, read, bytes.length - read);
			}
			return new String(bytes, "UTF-8");
		} finally {
			in.close();
		}
	}

	protected static void writeInstallationFile(File installation) throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		try {
			out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
