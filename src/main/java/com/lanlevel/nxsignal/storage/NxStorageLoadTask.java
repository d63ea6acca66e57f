package com.lanlevel.nxsignal.storage;

import com.lanlevel.nxsignal.logging.NxLogger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A stored file that was asked for, with the companion data given to loadFromFile.
 */
public class NxStorageLoadTask {
    private static final String TAG = "NxStorageLoadTask";

    private final String localPath;
    private final File file;
    private final Object companionData;

    NxStorageLoadTask(String localPath, File file, Object companionData) {
        this.localPath = localPath;
        this.file = file;
        this.companionData = companionData;
    }

    public String getLocalPath() {
        return localPath;
    }

    public Object getCompanionData() {
        return companionData;
    }

    File getFile() {
        return file;
    }

    /**
     * The file's text in the given encoding (UTF-8 when null), or an empty string when it can't
     * be read.
     */
    public String getStringValue(String encoding) {
        try {
            return new String(Files.readAllBytes(file.toPath()), encoding == null ? "UTF-8" : encoding);
        } catch (IOException e) {
            NxLogger.error(TAG, "[getStringValue] Failed to read %s: %s", localPath, e.getMessage());
            return "";
        }
    }
}
