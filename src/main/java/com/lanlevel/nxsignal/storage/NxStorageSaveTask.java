package com.lanlevel.nxsignal.storage;

import com.lanlevel.nxsignal.logging.NxLogger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A stored file that is ready to be written with saveString.
 */
public class NxStorageSaveTask {
    private static final String TAG = "NxStorageSaveTask";

    private final String localPath;
    private final File file;

    NxStorageSaveTask(String localPath, File file) {
        this.localPath = localPath;
        this.file = file;
    }

    public String getLocalPath() {
        return localPath;
    }

    /**
     * Replaces the file's content with the text, in UTF-8.
     */
    public void saveString(String text) {
        try {
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            NxLogger.error(TAG, "[saveString] Failed to write %s: %s", localPath, e.getMessage());
        }
    }
}
