package com.lanlevel.nxsignal.storage;

import com.lanlevel.nxsignal.queue.DispatchQueue;
import com.lanlevel.nxsignal.utils.NxAndroidHelper;

import java.io.File;

/**
 * Files in the main activity's files folder. Loads and saves return at once and run in the order
 * asked on one serial queue, where the handler is called.
 */
public class NxStorage {
    private static final String DISPATCH_QUEUE_NAME = "io.Nx.Storage";

    private static NxStorage sharedInstance = null;

    private final DispatchQueue internalQueue;

    private NxStorage() {
        internalQueue = DispatchQueue.getQueueWithKey(DISPATCH_QUEUE_NAME, DispatchQueue.DrainStrategy.SERIAL);
        internalQueue.setPauseState(false);
    }

    public static synchronized NxStorage getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new NxStorage();
        }
        return sharedInstance;
    }

    File getFile(String localPath) {
        return new File(NxAndroidHelper.getInstance().getMainActivity().getFilesDir(), localPath);
    }

    /**
     * Calls handleSuccessfulLoadTaskCallback when the file exists, else handleFailedLoadTaskCallback.
     * The companion data (the encoding, as the callers use it) is handed back on the task.
     */
    public void loadFromFile(final String localPath, final NxStorageLoadTaskHandler handler, final Object companionData) {
        internalQueue.add(new Runnable() {
            @Override
            public void run() {
                NxStorageLoadTask task = new NxStorageLoadTask(localPath, getFile(localPath), companionData);
                if (task.getFile().isFile()) {
                    handler.handleSuccessfulLoadTaskCallback(task);
                } else {
                    handler.handleFailedLoadTaskCallback(task);
                }
            }
        });
    }

    /**
     * Calls handleSuccessfulSaveTaskCallback once the file can be written, and the handler writes
     * it with task.saveString; else handleFailedSaveTaskCallback.
     */
    public void saveToFile(final String localPath, final NxStorageSaveTaskHandler handler) {
        internalQueue.add(new Runnable() {
            @Override
            public void run() {
                File file = getFile(localPath);
                NxStorageSaveTask task = new NxStorageSaveTask(localPath, file);
                File folder = file.getParentFile();
                if ((folder.isDirectory() || folder.mkdirs()) && (!file.exists() || file.canWrite())) {
                    handler.handleSuccessfulSaveTaskCallback(task);
                } else {
                    handler.handleFailedSaveTaskCallback(task);
                }
            }
        });
    }
}
