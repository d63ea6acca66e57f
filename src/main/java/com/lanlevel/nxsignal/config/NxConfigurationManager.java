package com.lanlevel.nxsignal.config;

import android.content.res.AssetManager;
import android.content.res.Resources;

import com.lanlevel.nxsignal.NxActivityManager;
import com.lanlevel.nxsignal.event.NxSDKGeneratedValues;
import com.lanlevel.nxsignal.logging.NxLogger;
import com.lanlevel.nxsignal.networking.NxHttpService;
import com.lanlevel.nxsignal.networking.NxHttpTask;
import com.lanlevel.nxsignal.networking.NxHttpTaskHandler;
import com.lanlevel.nxsignal.queue.DispatchQueue;
import com.lanlevel.nxsignal.storage.NxStorage;
import com.lanlevel.nxsignal.storage.NxStorageLoadTask;
import com.lanlevel.nxsignal.storage.NxStorageLoadTaskHandler;
import com.lanlevel.nxsignal.utils.NxAndroidHelper;
import com.lanlevel.nxsignal.utils.NxUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NxConfigurationManager implements NxStorageLoadTaskHandler, NxHttpTaskHandler{
    // ------------------------------------------------------------------------
    /*@name Private Static Constants*/
    // ------------------------------------------------------------------------

    /** Class name for log messages. */
    private static final String TAG = "NxConfigurationManager";

    /** Static singleton instance of this class. */
    private static NxConfigurationManager sharedInstance = null;

    /** Name of the internal queue within this class. */
    private static final String DISPATCH_QUEUE_NAME = "io.Nx.ConfigurationManager";

    /** Name of the asset file used to store the default engine configuration. */
    private static final String ASSETS_CONFIG_FILE = "nxconfig.json";

    /** Minimum number of seconds between calls to fetch the engine configuration from the
     * server. */
    private static final int CONFIGURATION_REQUEST_COOLDOWN = 15;

    // ------------------------------------------------------------------------
    /*@name Private Members*/
    // ------------------------------------------------------------------------

    /** Advertising ID associated with the device. */
    private String aaid;

    /** Flag to indicate if the NxConfigurationManager is in an usable state or not. */
    private boolean isReady;

    /** Flag to know if a config update is currently happening. */
    private boolean configUpdateInProgress;

    /** Filename used to store the current configuration. */
    private final String NX_CONFIGURATION_MANAGER_STORAGE_FILE = "NxConfigurationManagerStorageFile";

    /** Filename for the config file. */
    private static final String CONFIG_FILE_NAME = "nxconfig";

    /** Path used to fetch the SDK engine configuration. */
    private static final String CONFIGURATION_PATH_URL = "/api/config";

    /** Newly opened configuration file containing the engine configuration. */
    private NxAnalyticsConfiguration newAnalyticsConfiguration;

    /** Currently active configuration file being used by the engine. */
    private NxAnalyticsConfiguration currentAnalyticsConfiguration;

    /** The internal JSONObject containing the stored configuration. */
    private JSONObject storageJson;

    /** Time stamp of the latest configuration request to the server. */
    private long lastConfigurationRequestTimestamp;

    /** An internal queue for scheduling tasks to execute. */
    private DispatchQueue internalQueue;


    // ------------------------------------------------------------------------
    /*@name Construction*/
    // ------------------------------------------------------------------------
    /** Class Constructor.  Private because is a singleton class and we don't want
     * multiple objects of this class being created.  Will be called just once
     * and thereafter will return the same static object. */
    private NxConfigurationManager() {
        // Initialize members
        this.aaid = null;
        this.isReady = false;
        // Starts as true so that onResume calls made before the initial storage load finishes are
        // ignored. Only configDoneLoading clears it, once a load or request path has ended.
        this.configUpdateInProgress = true;
        this.newAnalyticsConfiguration = null;
        this.currentAnalyticsConfiguration = null;
        this.lastConfigurationRequestTimestamp = 0;

        // Assign our handling queue then set it to run
        // unpaused.
        this.internalQueue = DispatchQueue.getQueueWithKey(DISPATCH_QUEUE_NAME, DispatchQueue.DrainStrategy.SERIAL);
        // Tasks added by onResume run only while this serial queue is unpaused.
        this.internalQueue.setPauseState(false);

        // Load our current configuration file.
        NxStorage.getInstance().loadFromFile(NX_CONFIGURATION_MANAGER_STORAGE_FILE,
                this, "UTF8");    // The config file is always UTF8

        //Logger Log
        NxLogger.verbose(TAG, "[" + TAG + "] " + "Loading storage file.");
    }

    // ------------------------------------------------------------------------
    /*@name Singleton Method*/
    // ------------------------------------------------------------------------
    /**
     * Singleton method to the Engine Configuration Manager.
     * @return static instance of the manager
     */
    public static synchronized NxConfigurationManager getInstance() {
        // The first call creates the instance, which immediately starts loading the stored
        // configuration.
        if (sharedInstance == null) {
            sharedInstance = new NxConfigurationManager();
        }
        return  sharedInstance;
    }

    // ------------------------------------------------------------------------
    /*@name Public Methods*/
    // ------------------------------------------------------------------------
    /**
     * Auxiliary method. Verifies if this instance is ready to be used.
     * @return true if this instance is ready to be used.
     */
    public boolean isReady()
    {
        return this.isReady;
    }

    /**
     * This method is called when the app is resumed, it will initiate a request for recent engine configuration
     * updates. It actually runs within the configuration queue allocated for updating the configuration data.
     */
    public synchronized void onResume() {
        // Runs under the same monitor as the synchronized flag accessors, so the check and set in
        // onResume cannot interleave with each other.
        if (!this.getConfigUpdateInProgress()){

            // Set before queueing so that a second onResume arriving before the queued task runs
            // sees the flag and is ignored.
            this.setConfigUpdateInProgress(true);   //Set internal flag to indicate that an update has started
            NxLogger.info(TAG, "[onResume] NxConfigurationManager update started.");

            this.internalQueue.add(new Runnable() {
                @Override
                public void run() {
                    // Evaluate client configuration to see if we can get the serverURL
                    sendConfigurationRequest();
                }
            });
        }
        else
            NxLogger.info(TAG, "[onResume] configUpdate already in progress.");
    }

    /**
     * Gets the latest analytics configuration file from the internal structure
     * of this class.
     * @return the currently active configuration, or null if none is loaded
     */
    public NxAnalyticsConfiguration getAnalyticsConfiguration() {
        // Null until a stored, passed-in or embedded config has been loaded and validated.
        return this.currentAnalyticsConfiguration;
    }
    /**
     * Placeholder for verifying the server URLs in the configuration; currently does nothing.
     */
    private void verifyServerURLs() {
    }

    // ------------------------------------------------------------------------
    /*@name Private Methods*/
    // ------------------------------------------------------------------------
    /**
     * Let the system know that config loading has finished.
     */
    private void configDoneLoading()
    {
        //Indicate that we have finished updating
        if(this.currentAnalyticsConfiguration != null)
        {
            //Logger Log
            NxLogger.info(TAG,  "Current Config Version: " + this.currentAnalyticsConfiguration.getClientConfig().getConfigValue("sdk_version_config"));

            // isReady becomes true only when a current configuration exists. It is reset to false
            // otherwise.
            this.isReady = true;

            //Make sure ActivityManager is setup
            NxActivityManager activityManager = NxActivityManager.getInstance();
            // The activity manager is set up once, on the first load that ends with a usable
            // config. Later loads skip this block.
            if (!activityManager.isSetup()) {
                NxAndroidHelper helper = NxAndroidHelper.getInstance();
                activityManager.setupAPIKey(helper.getApiKey(), helper.getOptions());
                NxSDKGeneratedValues.getInstance();
            }

            NxLogger.info(TAG, "--------------------[configDoneLoading] NxConfigurationManager update finished.-------------------------");

        } else {
            NxLogger.error(TAG, "^^^^^^^^^^^^^^^^^^^^^^^[configDoneLoading] NxConfigurationManager CONFIG IS NULL!!!!!!!!^^^^^^^^^^^^^^^");
            //Indicate that we're not ready yet
            this.isReady = false;
        }


        //Update has finished
        this.setConfigUpdateInProgress(false);
    }


    /**
     * Standard getter for configUpdateInProgress thread safety.
     * @return private bool
     */
    private boolean getConfigUpdateInProgress () {
        // Uses the same monitor as the synchronized onResume and getInstance-created instance
        // methods.
        synchronized (this){
            return this.configUpdateInProgress;
        }
    }

    /**
     * Standard setter for configUpdateInProgress thread safety.
     */
    private void setConfigUpdateInProgress (boolean newUpdateValue){
        synchronized (this) {
            this.configUpdateInProgress = newUpdateValue;
        }
    }

    /**
     * Method that fetches the baseServerURL for the current environment from the client configuration.
     * @return baseServerURL
     */
    private String getServerUrl() {

        // Get the current environment from the options, then get what
        // that environment translates to in the configuration file.
        String serverUrl = this.currentAnalyticsConfiguration.getClientConfig().getConfigServerURLs
                (NxAndroidHelper.getInstance().getOptions().getEnvironment());

        // Callers must ensure currentAnalyticsConfiguration is non-null. sendConfigurationRequest
        // checks this before calling.
        return serverUrl;
    }

    /**
     * Loads the default embedded config for the app.
     */
    private void loadDefaultConfig() {
        String embeddedConfigJson = "";

        // A config string passed in through the options takes precedence over the embedded asset.
        // The asset is read only when no such string is given.
        String strConfig = NxAndroidHelper.getInstance().getOptions().getConfig();
        if( strConfig == null )
        {
            NxLogger.info(TAG, "[loadDefaultConfig] use the bootstrap config that is embedded inside the app");

            //Attempt to retrieve the default embedded config.
            embeddedConfigJson = getConfigFromEmbeddedAsset();
        }
        else
        {
            NxLogger.info(TAG, "[loadDefaultConfig] use the passed-in config");

            embeddedConfigJson = strConfig;
        }

        JSONObject embeddedConfigJsonObj = null;
        try {
            //Convert to JSONObject
            embeddedConfigJsonObj = new JSONObject(embeddedConfigJson);

            //Convert to analytics config
            newAnalyticsConfiguration = new NxAnalyticsConfiguration(embeddedConfigJsonObj);
            // An invalid config is discarded without touching currentAnalyticsConfiguration, so
            // any config already in use stays active.
            if (!newAnalyticsConfiguration.isValid()) {
                NxLogger.error(TAG, "[loadDefaultConfig] Default config is not valid");

                // Spit out the error messages
                List<String> errors = newAnalyticsConfiguration.getErrors();
                for (int i = 0; i < errors.size(); i++) {
                    NxLogger.verbose(TAG, errors.get(i));
                }

                newAnalyticsConfiguration = null;   //No valid config file to use.
            }
            else {
                NxLogger.info(TAG, "[loadDefaultConfig] Default config loaded.");
                this.currentAnalyticsConfiguration = newAnalyticsConfiguration;
            }
        }
        catch(JSONException error) {
            NxLogger.error(TAG, "[loadDefaultConfig] Failed to convert default config to JSONObject. %s", error.getMessage());
        } catch (NullPointerException error) {
            NxLogger.error(TAG, "[loadDefaultConfig] Config is null. %s", error.getMessage());
        }

        // Runs on every path, including parse failures. A failure leaves
        // currentAnalyticsConfiguration unchanged, and this call still clears the in-progress
        // flag.
        this.configDoneLoading();
    }

    /**
     * Method that checks if a cooldown lock is at play to prevent seeking data every single time the onResume is
     * called.  If there is no cooldown then refresh the configuration file from the server.
     */
    private void sendConfigurationRequest() {
        // Without a current config there is no server address to ask, so the update ends here.
        if (this.currentAnalyticsConfiguration == null) {
            NxLogger.error(TAG, "[sendConfigurationRequest] Unable to download latest configuration. No valid configuration file currently exists that gives server address.");
            this.configDoneLoading();
        }
        else {
            // Times are in whole seconds. The timestamp starts at 0, so the first request is never
            // held back. For example, with a last request at 1000 s and now at 1010 s, 10 < 15
            // blocks the request and logs 5 seconds left.
            long secondsSinceLastRequest = System.currentTimeMillis() / 1000 - this.lastConfigurationRequestTimestamp;

            if (secondsSinceLastRequest < CONFIGURATION_REQUEST_COOLDOWN) {
                // Get cooldown time left.
                NxLogger.verbose(TAG, "[sendConfigurationRequest] Configuration request cooldown still ongoing, %d seconds left remaining",
                        CONFIGURATION_REQUEST_COOLDOWN - secondsSinceLastRequest);

                // Processing finished even though lock was used.
                this.configDoneLoading();
            }
            else {
                String baseUrl = getServerUrl();
                String configurationUrl = baseUrl == null ? null : baseUrl + CONFIGURATION_PATH_URL;

                if (configurationUrl == null || configurationUrl.isEmpty())
                {
                    NxLogger.error(TAG, "[sendConfigurationRequest] Unable to make configuration request, no server URL found for environment %s.",
                            NxActivityManager.getInstance().getNxSignalOptions().getEnvironment());
                    this.configDoneLoading();
                }
                else {

                    this.aaid = NxUtils.getAdvertisingId();

                    // Fetch required data for storage processing
                    NxHttpService httpService = NxHttpService.getInstance();
                    Map<String, String> parameters = new HashMap<String, String>();
                    parameters.put("sdk_version", NxActivityManager.getInstance().getSDKVersion());
                    parameters.put("platform_device_id", this.aaid);
                    parameters.put("os_type", "android");
                    // The server is told which config version is currently active, taken from its
                    // sdk_version_config value.
                    parameters.put("current_version", (String) this.currentAnalyticsConfiguration.getClientConfig().getConfigValue("sdk_version_config"));

                    NxLogger.verbose(TAG, "[sendConfigurationRequest] Sending configuration request.");

                    // The response is written to the same storage file the constructor loads. The
                    // cooldown timestamp is set only after this request has been handed to the
                    // HTTP service.
                    httpService.streamToFile(configurationUrl, parameters,
                            this, NX_CONFIGURATION_MANAGER_STORAGE_FILE,
                            "UTF8");

                    // Active lockdown cooldown, prevent processing for seconds.
                    this.lastConfigurationRequestTimestamp = System.currentTimeMillis() / 1000;
                }
            }
        }
    }

    /**
     * Method for getting the application's main config file.
     * @return the config file contents, or null if it could not be read
     */
    private String getConfigFromEmbeddedAsset() {
        // Stays null if reading fails with an IOException or the raw resource is not found.
        String configJsonString = null;

        NxLogger.info(TAG, "[getConfigFromEmbeddedAsset] Loading default embedded config file from the app.");

        // Use the application's main activity to access its assets
        AssetManager assetManager = NxAndroidHelper.getInstance().getMainActivity().getAssets();

        //Open the config file and read it line by line
        BufferedReader reader = null;

        try{
            InputStream inputStream;

            // If the sdk is running as unity plugin, then use resources id to get config json file.
            // If not, use nxconfig.json file that plugin comes with by default.
            if (NxUtils.isUnity()) {
                // Unity builds ship the config as a raw resource named without the .json
                // extension. Other builds read nxconfig.json from the assets.
                NxLogger.info(TAG, "[getConfigFromEmbeddedAsset] Loading raw nxconfig file for Unity.");
                Resources resources = NxAndroidHelper.getInstance().getMainActivity().getApplicationContext().getResources();
                // getIdentifier returns 0 when no raw resource with this name exists.
                int id = resources.getIdentifier(CONFIG_FILE_NAME, "raw", NxAndroidHelper.getInstance().getMainActivity().getApplicationContext().getPackageName());
                inputStream = resources.openRawResource(id);
            } else {
                NxLogger.info(TAG, "[getConfigFromEmbeddedAsset] Loading one packaged with Android app.");
                inputStream= assetManager.open(ASSETS_CONFIG_FILE);
            }

            reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

            StringBuilder sb = new StringBuilder();
            String line = null;
            // readLine strips line terminators, so the lines are joined with no separator between
            // them.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            configJsonString = sb.toString();
        } catch (IOException | Resources.NotFoundException error) {
            NxLogger.error(TAG, "[getConfigFromEmbeddedAsset] Failed to load default config. %s", error.getMessage());
        } finally {
            // Closing the reader also closes the wrapped InputStreamReader and the underlying
            // asset stream.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException error) {
                    NxLogger.error(TAG, "[getConfigFromEmbeddedAsset] Failed to close streams to default config file.");
                }
            }
        }

        return configJsonString;
    }

    // ------------------------------------------------------------------------
    /*@name Internal Callback Methods*/
    // ------------------------------------------------------------------------
    /**
     * Successful load count as a new config file getting into the engine's memory.
     * @param task - Our config file
     */
    @Override
    public void handleSuccessfulLoadTaskCallback(NxStorageLoadTask task)
    {
        //Pick out which file it is
        String filename = task.getLocalPath();

        //For NxConfigurationManager
        if(filename.equalsIgnoreCase(NX_CONFIGURATION_MANAGER_STORAGE_FILE)) {
            // Only the manager's own storage file is handled, with the name compared
            // case-insensitively. Callbacks for any other file are ignored.
            NxLogger.verbose(TAG, "[handleSuccessfulLoadTaskCallback] %s callback occurred.", NX_CONFIGURATION_MANAGER_STORAGE_FILE);

            try {
                Object companionData = task.getCompanionData();
                String fileData = task.getStringValue(companionData != null ? companionData.toString() : null);
                this.storageJson = new JSONObject(fileData);

                //Create a new analytics class object.
                this.newAnalyticsConfiguration = new NxAnalyticsConfiguration(this.storageJson);
                // A file that parses as JSON but fails validation is dropped. The code then falls
                // through to the default config.
                if(!this.newAnalyticsConfiguration.isValid()) {

                    NxLogger.error(TAG, "[handleSuccessfulLoadTaskCallback] Stored config file is bad, not using the stored config file.");
                    this.newAnalyticsConfiguration = null;

                }
                else {
                    NxLogger.verbose(TAG, "[handleSuccessfulLoadTaskCallback] Stored file is good, using it as the new config file.");
                    // The stored config replaces the current one only when it passes validation.
                    this.currentAnalyticsConfiguration = this.newAnalyticsConfiguration;
                }

            }
            catch(JSONException error) {
                NxLogger.error(TAG, "[handleSuccessfulLoadTaskCallback] Error converting storage file to JSONObject %s.", error.getMessage());
                // On a parse error the stored JSON is reset to empty and the current config is
                // left as it was. The null check below then decides whether to fall back to the
                // default.
                this.storageJson = new JSONObject();
            }

            //Last check.  If the current config file is still null we are in trouble and just pull the default one from the asset layer.
            if (this.currentAnalyticsConfiguration == null) {
                NxLogger.verbose(TAG, "[handleSuccessfulLoadTaskCallback] Current config file null, using default config file.");
                // loadDefaultConfig calls configDoneLoading itself, so each branch here ends in
                // exactly one call to it.
                this.loadDefaultConfig();
            }
            else {
                this.configDoneLoading();
            }
        }
    }

    /**
     * Unsuccessful load count as null for config file and use the embedded main config file.
     * @param task - Our config file
     */
    @Override
    public void handleFailedLoadTaskCallback(NxStorageLoadTask task) {
        // Any failure to read the stored file falls back to the passed-in config or the embedded
        // default.
        NxLogger.error(TAG, "[handleFailedLoadTaskCallback] %s failed to load. Loading default config file.", NX_CONFIGURATION_MANAGER_STORAGE_FILE);

        //Create a new empty JSON object.
        this.storageJson = new JSONObject();

        this.loadDefaultConfig();
    }

    /**
     * Successful HTTP call to server.
     * @param task - the finished HTTP task
     */
    @Override
    public void handleSuccessfulHttpTaskCallback(NxHttpTask task) {
        // The response was streamed into the storage file, but it is not parsed here. The
        // in-memory config stays as it was. The new file only takes effect when the storage file
        // is loaded again, which this class does only in its constructor.
        this.configDoneLoading();
    }

    /**
     * Unsuccessful HTTP call to server.
     * @param task - the failed HTTP task
     */
    @Override
    public void handleFailedHttpTaskCallback(NxHttpTask task) {
        this.configDoneLoading();
    }


}
