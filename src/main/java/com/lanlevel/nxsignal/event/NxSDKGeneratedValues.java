package com.lanlevel.nxsignal.event;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.lanlevel.nxsignal.NxActivityManager;
import com.lanlevel.nxsignal.config.NxClientAnalyticsConfig;
import com.lanlevel.nxsignal.config.NxConfigurationManager;
import com.lanlevel.nxsignal.logging.NxLogger;
import com.lanlevel.nxsignal.networking.NxHttpService;
import com.lanlevel.nxsignal.networking.NxHttpTask;
import com.lanlevel.nxsignal.networking.NxHttpTaskHandler;
import com.lanlevel.nxsignal.queue.DispatchQueue;
import com.lanlevel.nxsignal.storage.NxStorage;
import com.lanlevel.nxsignal.storage.NxStorageLoadTask;
import com.lanlevel.nxsignal.storage.NxStorageLoadTaskHandler;
import com.lanlevel.nxsignal.storage.NxStorageSaveTask;
import com.lanlevel.nxsignal.storage.NxStorageSaveTaskHandler;
import com.lanlevel.nxsignal.utils.NxAndroidHelper;
import com.lanlevel.nxsignal.utils.NxUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for holding and storing data which the SDK generates dynamically at runtime, as well as functionality for Nx signature requests.
 *
 */
public class NxSDKGeneratedValues implements NxStorageLoadTaskHandler, NxStorageSaveTaskHandler, NxHttpTaskHandler
{
    private static final String TAG = "NxSDKGeneratedValues";
    private static final String DISPATCH_QUEUE_NAME = "io.Nx.SDKGeneratedValues";
    private static final String NX_SDK_GENERATED_VALUES_STORAGE_FILE = "NxSDKGeneratedValuesStorageFile";
    private static final String NX_LAST_EVENT_SENT_TIMESTAMP_STORAGE_FILE = "NxLastEventSentTimestampStorageFile";
    private static final String NX_SESSION_ID_STORAGE_FILE = "NxSessionIdStorageFile";

    private static final String SIGNATURE_PATH_URL = "api/create_sig";
    /**
     * Serves both as the minimum spacing between signature requests and as the retry delay.
     */
    private static final int SIGNATURE_REQUEST_COOLDOWN_SECS = 15;

    private boolean isReady = false;
    private static NxSDKGeneratedValues sharedInstance = null;
    private JSONObject storageJson;
    /** Synchronization lock for lastEventSentTimestamp. */
    private Object lastEventSentTimestampLock = new Object();
    /** Timestamp of the last event sent. */
    private long lastEventSentTimestamp = 0;
    /** Synchronization lock for sessionId. */
    private Object sessionIdLock = new Object();
    private long sessionId = 0;

    private static final String JSON_KEY_LAST_EVENT_SENT_TIMESTAMP = "last_event_sent_timestamp";

    /** Synchronization lock for starting a resume update. */
    private final static Object resumeLock = new Object();
    /** Lock to be used for obtaining or accessing resumeUpdateInProgress. */
    private Object resumeUpdateInProgressLock = new Object();
    /** Set to true whenever onResume() is triggered, and set to false after all resume update methods are complete. */
    private boolean resumeUpdateInProgress = false;

    /** Map to hold the most up-to-date SDK generated values so players of the Nx SDK may readily access them. */
    private Map<String, Object> currentGeneratedValues = new HashMap<String, Object>();
    /** Map to hold any of the newly available generated values, but are pending to be set to currentGeneratedValues after all checks pass. */
    private Map<String, Object> newGeneratedValues = new HashMap<String, Object>();

    /**
     * Epoch seconds of the last signature request sent; 0 means none yet.
     */
    private long lastSigRequestTimestamp = 0;

    private DispatchQueue internalQueue;

    // ---------------------------- //
    // Start Private Setters/Getters
    // ---------------------------- //

    private void setLastEventSentTimestamp( long ts )
    {
        synchronized( lastEventSentTimestampLock )
        {
            lastEventSentTimestamp = ts;
        }
    }

    private void setSessionId( long value )
    {
        synchronized( sessionIdLock )
        {
            sessionId = value;
        }
    }

    private boolean getResumeUpdateInProgress()
    {
        synchronized (resumeUpdateInProgressLock)
        {
            return resumeUpdateInProgress;
        }

    }

    private void setResumeUpdateInProgress(boolean updateValue)
    {
        synchronized (resumeUpdateInProgressLock)
        {
            resumeUpdateInProgress = updateValue;
        }
    }

    // ---------------------------- //
    // End Private Setters/Getters
    // ---------------------------- //

    // ---------------------------- //
    // Start Public Setters/Getters
    // ---------------------------- //
    public long getLastEventSentTimestamp()
    {
        synchronized( lastEventSentTimestampLock )
        {
            return lastEventSentTimestamp;
        }
    }

    public long getSessionId()
    {
        synchronized( sessionIdLock )
        {
            return sessionId;
        }
    }

    // ---------------------------- //
    // End Public Setters/Getters
    // ---------------------------- //

    /** Private constructor for singleton. */
    private NxSDKGeneratedValues()
    {
        // A serial queue makes resume updates run one at a time and in order on a worker thread,
        // which the blocking advertising ID call needs. It stays paused until the load chain
        // below has loaded storageJson, so that no resume update can mint a new Nexon Device ID.
        internalQueue = DispatchQueue.getQueueWithKey( DISPATCH_QUEUE_NAME, DispatchQueue.DrainStrategy.SERIAL );
        storageJson = new JSONObject();
        // Starts a load chain that always runs in this order: last-event timestamp file, then
        // session id file, then generated values file. Each load callback, success or failure,
        // starts the next one, and the last step calls onResume().
        NxStorage.getInstance().loadFromFile( NX_LAST_EVENT_SENT_TIMESTAMP_STORAGE_FILE, this, "UTF8" );
        NxLogger.verbose( TAG, "[NxSDKGeneratedValues] Loading storage file." );
    }

    /**
     * Returns the singleton instance of this class.
     * @return a shared singleton instance of this class.
     */
    public static synchronized NxSDKGeneratedValues getInstance()
    {
        if( null == sharedInstance )
        {
            // The constructor starts the storage load chain, so it runs once per process.
            sharedInstance = new NxSDKGeneratedValues();
        }

        return sharedInstance;
    }

    /**
     * Returns true if the generated values has been loaded complete with a valid signature.
     * @return true if the generated values has been loaded complete with a valid signature
     */
    public boolean isReady()
    {
        return isReady;
    }

    /**
     * Retrieve the generated values as a heterogeneous map.
     * @return  the generated values
     */
    public Map<String, Object> getGeneratedValues()
    {
        // Returns the live map, not a copy. Each signed update replaces it with a new map, so a
        // caller holding an old reference does not see later values.
        return currentGeneratedValues;
    }

    /**
     * Glue to perform the update of the SDK generated values upon the resume of the app lifecycle.
     */
    public void onResume()
    {
        // Resumes are dropped until configuration is ready because the update reads server URLs
        // and client config. Nothing in this class retries a dropped resume; a later onResume()
        // call has to.
        if ( NxConfigurationManager.getInstance().isReady() )
        {
            if ( !getResumeUpdateInProgress() )
            {
                synchronized ( resumeLock )
                {
                    // Check if the resume update is in progress again as we are now within
                    // the resumeLock of the mutex.  The resume update may have finished before
                    // acquiring the resumeLock.
                    if ( !getResumeUpdateInProgress() )
                    {
                        // Set resume update as in progress prior to dispatching the work onto
                        // the work queue.  This is to ensure if resume is triggered again
                        // immediately, we don't make a superfluous update request.
                        setResumeUpdateInProgress(true);

                        // Proceed to update the SDK generated values for this resume.
                        // Update the Nexon Device ID and do a timestamp check.
                        internalQueue.add(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                asynchronousOnResume();
                            }
                        });
                    }
                    else
                    {
                        NxLogger.verbose(TAG, "[onResume] Resume update already in progress.");
                    }
                }
            }
            else
            {
                NxLogger.verbose(TAG, "[onResume] Resume update already in progress.");
            }
        }
        else
        {
            NxLogger.verbose(TAG, "[onResume] NxConfigurationManager not ready yet. Cannot perform resume for NxSDKGeneratedValues.");
        }
    }

    /**
     * Method which runs asynchronously upon the get of onResume for the NxSignal SDK generated values lifecycle.
     */
    private void asynchronousOnResume()
    {
        NxLogger.info(TAG, "[asynchronousOnResume] NxSDKGeneratedValues update started.");
        // Each update fills a fresh map. currentGeneratedValues keeps the last completed map until
        // the swap in asynchronousFinishOnResume().
        newGeneratedValues = new HashMap<String, Object>();

        String uuid = getUUID();
        newGeneratedValues.put("nexon_device_id", uuid);

        String aaid = getAAID();
        newGeneratedValues.put("platform_device_id", aaid);
        newGeneratedValues.put("platform_device_id_type", "aaid");

        String platformDeviceId = (String) newGeneratedValues.get("platform_device_id");

        if( platformDeviceId == null || platformDeviceId.isEmpty() )
        {
            // Falls back to the AAID from the last completed update. The type stays "aaid".
            platformDeviceId = (String) currentGeneratedValues.get( "platform_device_id" );
            newGeneratedValues.put("platform_device_id", platformDeviceId);
        }

        if( platformDeviceId == null || platformDeviceId.isEmpty() )
        {
            NxLogger.warn(TAG, "[asynchronousOnResume] Unable to retrieve aaid, using Nexon device ID as platform device ID.");
            // From here on, platform_device_id is non-null whenever nexon_device_id is non-null.
            newGeneratedValues.put("platform_device_id", newGeneratedValues.get("nexon_device_id"));
            newGeneratedValues.put("platform_device_id_type", "custom");
        }

        // Each branch of sendSignatureRequest() either finishes the update directly or leaves that
        // to the HTTP callbacks.
        sendSignatureRequest();
    }

    /**
     * Method which runs asynchronously upon the completion of onResume for the NxSignal SDK generated values lifecycle.
     */
    private void asynchronousFinishOnResume()
    {
        String newNexonDeviceId = (String) newGeneratedValues.get( "nexon_device_id" );
        String platformDeviceId = (String) newGeneratedValues.get( "platform_device_id" );
        String signature = (String) newGeneratedValues.get( "signature" );

        if( storageJson.has( "developer_player_id" ) )
        {
            try
            {
                // Copying from storageJson carries a stored developer player id into each new map,
                // so it survives the swap below.
                newGeneratedValues.put( "developer_player_id", storageJson.getString( "developer_player_id" ) );
            }
            catch( JSONException e )
            {
                NxLogger.warn(TAG, "[asynchronousFinishOnResume] No developer player id");
            }
        }

        // When the device ID is unchanged, no signature was requested and signature is null. The
        // block is then skipped, so currentGeneratedValues keeps the previous map and isReady
        // keeps its earlier value.
        if ( platformDeviceId != null && signature != null )
        {
            // If we have a valid aaid and signature, then this is now ready.
            try
            {
                storageJson.put( "nexon_device_id", newNexonDeviceId );
                storageJson.put( "platform_device_id", platformDeviceId );
                storageJson.put( "signature", signature );

                saveToStorage();
            }
            catch( JSONException e )
            {
                NxLogger.error(TAG, "[asynchronousFinishOnResume] Error putting new values into the storageJson object.");
            }

            // Static values are added before the swap, so the map published on the next line
            // already holds them.
            generateStaticValues();
            currentGeneratedValues = newGeneratedValues;
            isReady = true;

            // Notified only after isReady is set, so listeners see the instance as ready.
            NxActivityManager.getInstance().notifySignatureReady();
        }

        if( !isReady )
        {
            if( platformDeviceId == null )
            {
                NxLogger.warn(TAG, "[asynchronousFinishOnResume] NxSDKGeneratedValues not ready because AAID not obtained.");
            }

            if( signature == null )
            {
                NxLogger.warn(TAG, "[asynchronousFinishOnResume] NxSDKGeneratedValues not ready because signature not obtained.");
            }
        }

        if( newNexonDeviceId != null )
        {
            NxLogger.info(TAG, "[asynchronousFinishOnResume] Nexon Device ID: %s", newNexonDeviceId);
        }

        // unset the flag to indicate that the update is no longer in progress.
        // this is useful to block superfluous updates over a short period of time.
        setResumeUpdateInProgress(false);
        NxLogger.info(TAG, "[asynchronousFinishOnResume] NxSDKGeneratedValues update finished.");
    }

    /**
     * Helper method for checking if the Nexon Device ID changed
     * @return true if the Nexon Device ID has changed.
     */
    private boolean didNexonDeviceIdChange()
    {
        String currentNexonDeviceId = (String) currentGeneratedValues.get( "nexon_device_id" );
        String latestNexonDeviceId = (String) newGeneratedValues.get( "nexon_device_id" );

        NxLogger.verbose(TAG, "[didNexonDeviceIdChange] Current nexon device id: %s", currentNexonDeviceId);
        NxLogger.verbose(TAG, "[didNexonDeviceIdChange] Latest nexon device id: %s", latestNexonDeviceId);

        // The comparison ignores case. currentGeneratedValues only gets a nexon_device_id after a
        // signed update, so until then every update counts as changed.
        return currentNexonDeviceId == null || !currentNexonDeviceId.equalsIgnoreCase( latestNexonDeviceId );
    }

    /**
     * Helper method for evaluating if a new signature is needed at this point in time.
     * It does this by checking whether the Nexon Device ID valued gotten during this
     * resume update has changed and satisfies the signature request timeout cool down period.
     * @return true if a new signature is required for the SDK
     */
    private boolean isNewSignatureRequired()
    {
        boolean retVal = false;

        // First verify that the nexon device id has changed. If it did not, then we don't need a signature.
        if ( didNexonDeviceIdChange() )
        {
            // If the nexon device id changed, then need to verify against signature request cool down.
            long timestamp = System.currentTimeMillis() / 1000L;
            // Both values are epoch seconds, and lastSigRequestTimestamp starts at 0, so the first
            // check always passes. Example: request sent at 1000 and checked at 1010 gives delta
            // 10, below 15, so no request is made and 5 seconds are logged as left.
            long deltaTimestamp = timestamp - lastSigRequestTimestamp;

            // If the timestamp difference is at least the declared cool down period, then we need a signature.
            if ( deltaTimestamp >= SIGNATURE_REQUEST_COOLDOWN_SECS )
            {
                retVal = true;
            }
            else
            {
                NxLogger.verbose(TAG, "[isNewSignatureRequired] Signature request cooldown still ongoing, %d seconds left remaining"
                        , SIGNATURE_REQUEST_COOLDOWN_SECS - deltaTimestamp );
            }
        }
        else
        {
            NxLogger.verbose(TAG, "[isNewSignatureRequired] Nexon Device ID did not change.");
        }

        return retVal;
    }

    /**
     * Helper method for generating the static values.
     */
    private void generateStaticValues()
    {
        // Static values that can be generated at SDK initialization
        NxClientAnalyticsConfig clientConfig = NxConfigurationManager.getInstance().getAnalyticsConfiguration().getAnalyticsConfig();
        newGeneratedValues.put("partner_id", clientConfig.getConfigValue("partner_id"));

        if( NxUtils.isUnity() )
        {
            newGeneratedValues.put("app_type", "unity");
        }
        else
        {
            newGeneratedValues.put("app_type", "android_native");
        }

        // Locale.toString form, such as "en_US".
        newGeneratedValues.put("app_locale", Locale.getDefault().toString());
        newGeneratedValues.put("env", NxAndroidHelper.getInstance().getOptions().getEnvironment());

        // Anything not detected as a phone is reported as a tablet.
        String deviceType = "tablet";
        if( NxUtils.isPhone() )
        {
            deviceType = "phone";
        }

        PackageManager packageManager = NxAndroidHelper.getInstance().getMainActivity().getPackageManager();
        String packageName = NxAndroidHelper.getInstance().getMainActivity().getPackageName();
        // Kept only when the package lookup fails.
        String version = "0.0.0";

        try
        {
            PackageInfo info = packageManager.getPackageInfo(packageName, 0);
            version = info.versionName;
            NxLogger.verbose(TAG, "[generateStaticValues] version:" + version);
            newGeneratedValues.put("app_version", version);
        }
        catch( PackageManager.NameNotFoundException e )
        {
            NxLogger.error(TAG, "[generateStaticValues] Unable to obtain app version. Using 0.0.0. %s", e.getMessage());
            newGeneratedValues.put("app_version", version);
        }

        newGeneratedValues.put("device_type", deviceType);
        newGeneratedValues.put("device_make", NxAndroidHelper.getInstance().getDeviceMake());
        newGeneratedValues.put("device_model", NxAndroidHelper.getInstance().getDeviceModel());
        newGeneratedValues.put("device_name", NxAndroidHelper.getInstance().getDeviceName());
        newGeneratedValues.put("os_platform", NxAndroidHelper.getInstance().getOSPlatform());
        newGeneratedValues.put("os_name", NxAndroidHelper.getInstance().getOSName());
        newGeneratedValues.put("sdk_version", NxActivityManager.getInstance().getSDKVersion());
        newGeneratedValues.put("sdk_version_config", clientConfig.getConfigValue("sdk_version_config"));

        NxLogger.info(TAG, "[generateStaticValues] SDK Version:%s", NxActivityManager.getInstance().getSDKVersion() );
    }

    /**
     * Helper method for generating the Nexon Device ID.
     * @return a UUID string
     */
    public String getUUID()
    {
        String uuid = null;

        try
        {
            // A missing key, a JSON null or an empty string all cause a new ID. The new ID lives
            // only in memory until storageJson is saved, either after a signed update or in
            // storeDeveloperPlayerId(). If neither happens, a restart generates another one.
            if ( storageJson.isNull( "nexon_device_id" ) || storageJson.getString("nexon_device_id").isEmpty() )
            {
                uuid = NxUtils.generateUUID();
                storageJson.put("nexon_device_id", uuid);
            }
            else
            {
                uuid = storageJson.getString("nexon_device_id");
            }
        }
        catch( JSONException e )
        {
            NxLogger.error(TAG, "[getUUID] Error extracting the UUID from JSON object %s.", e.getMessage());
        }

        // Null only if reading the JSON threw.
        return uuid;
    }

    /**
     * Helper method for generating the Android Advertising ID.
     * @return the Android Advertising ID string.
     */
    private String getAAID()
    {
        String advertisingId = null;
        GoogleApiAvailability apiAvailability;

        try
        {
            apiAvailability = GoogleApiAvailability.getInstance();
        }
        catch( NoClassDefFoundError e )
        {
            NxLogger.error(TAG, "[getAAID] Android project is missing the Google Play Services folder. Unable to check for Google Play Services availability. %s", e.toString());
            // Thrown when the Play Services library is absent from the app. Returning null sends
            // the caller to its fallbacks.
            return null;
        }

        int googlePlayServicesAvailabilityStatus = apiAvailability
                .isGooglePlayServicesAvailable( NxAndroidHelper.getInstance().getMainActivity() );

        if( googlePlayServicesAvailabilityStatus == ConnectionResult.SUCCESS )
        {
            Context activityContext = NxAndroidHelper.getInstance().getMainActivity().getApplicationContext();

            try
            {
                // Obtain the advertising ID info.
                // Note that getAdvertisingIdInfo should be called on a worker thread.
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo( activityContext );

                advertisingId = adInfo.getId();
            }
            catch( IOException e )
            {
                NxLogger.error(TAG, "[getAAID] Error obtaining AAID: %s.", e.getMessage());
            }
            catch( GooglePlayServicesNotAvailableException e )
            {
                NxLogger.error(TAG, "[getAAID] Error, Google Play Services not available: %s.", e.getMessage());
            }
            catch( GooglePlayServicesRepairableException e )
            {
                NxLogger.error(TAG, "[getAAID] Error, Google Play Services Repairable exception: %s.", e.getMessage());
            }
        }
        else
        {
            NxLogger.warn(TAG, "[getAAID] Obtained status code %d for Google Play Services Available", googlePlayServicesAvailabilityStatus );
            if( googlePlayServicesAvailabilityStatus == ConnectionResult.SERVICE_MISSING )
            {
                NxLogger.warn(TAG, "[getAAID] Google Play Services appears to be missing. Ensure in your project that you copied the google-play-services-lib folder into the correct place.");
            }
        }

        return advertisingId;
    }

    /**
     * Helper method to send a signature request for the Nx SDK.
     */
    private void sendSignatureRequest()
    {
        // A null signature means "not obtained". Every branch below that stores no signature
        // leaves it null for asynchronousFinishOnResume().
        newGeneratedValues.put("signature", null);

        if ( newGeneratedValues.get( "nexon_device_id" ) == null )
        {
            NxLogger.error(TAG, "[sendSignatureRequest] nexon device ID does not exist, cannot request signature.");
            asynchronousFinishOnResume();
        }
        else if ( !isNewSignatureRequired() ) // Check if new signature required based off comparison between current and new generated values.
        {
            NxLogger.verbose(TAG, "[sendSignatureRequest] New signature not needed for now.");
            asynchronousFinishOnResume();
        }
        else
        {
            // Get the server URL.
            String baseUrl = getServerUrl();
            // getServerUrl() returns null when the environment has no entry. The check keeps
            // "null" from being joined to the path.
            String serverUrl = baseUrl == null ? null : baseUrl + SIGNATURE_PATH_URL;

            NxLogger.verbose(TAG, "[sendSignatureRequest] Signature URL %s", serverUrl);

            if( serverUrl == null || serverUrl.isEmpty() )
            {
                NxLogger.error(TAG, "[sendSignatureRequest] Unable to make signature request, no server URL found for environment %s.",
                        NxActivityManager.getInstance().getNxSignalOptions().getEnvironment());
                asynchronousFinishOnResume();
            }
            else
            {
                // Generate a signature request.
                NxHttpService httpService = NxHttpService.getInstance();

                // Build request body.
                Map<String, Object> requestBody = new HashMap<String, Object>();
                requestBody.put("api_key", NxAndroidHelper.getInstance().getApiKey());
                requestBody.put("nexon_device_id", newGeneratedValues.get("nexon_device_id"));

                JSONObject jsonRequest = new JSONObject(requestBody);

                NxLogger.verbose(TAG, "[sendSignatureRequest] Sending signature request.");
                NxLogger.verbose(TAG, "[sendSignatureRequest] nexon_device_id: %s", newGeneratedValues.get("nexon_device_id") );

                // Make the signature request.
                httpService.sendPostJson(serverUrl, jsonRequest.toString(), this, null );

                // Recording timestamp for the signature request.
                lastSigRequestTimestamp = System.currentTimeMillis() / 1000L;
            }
        }
    }

    /**
     * Obtain the Nx server url based on the current NxActivityManager configured environment.
     * @return Nx server url string
     */
    private String getServerUrl()
    {
        // api_server_url is a map keyed by environment name.
        Map<String, String> serverUrlMap = (Map) NxConfigurationManager.getInstance().getAnalyticsConfiguration().getClientConfig().getConfigValue("api_server_url");
        String env = NxActivityManager.getInstance().getNxSignalOptions().getEnvironment();

        return serverUrlMap.get(env);
    }

    /**
     * Write NxSDKGeneratedValues to storage.
     */
    private void saveToStorage()
    {
        NxStorage.getInstance().saveToFile(NX_SDK_GENERATED_VALUES_STORAGE_FILE, this);
    }

    // ------------------------------------------- //
    // Start Nx Storage Task Handler Callback Methods
    // ------------------------------------------- //

    @Override
    public void handleSuccessfulSaveTaskCallback(NxStorageSaveTask task)
    {
        // The content is read when this callback runs, so it holds storageJson as it is then, not
        // as it was when the save was requested.
        if (task.getLocalPath().equalsIgnoreCase(NX_SDK_GENERATED_VALUES_STORAGE_FILE))
        {
            task.saveString(storageJson.toString());
        }
        else if (task.getLocalPath().equalsIgnoreCase(NX_LAST_EVENT_SENT_TIMESTAMP_STORAGE_FILE)) {
            // Stored as decimal text so Long.parseLong can read it back on load.
            task.saveString("" + getLastEventSentTimestamp());
        }
        else if (task.getLocalPath().equalsIgnoreCase(NX_SESSION_ID_STORAGE_FILE)) {
            task.saveString("" + getSessionId());
        }
    }

    @Override
    public void handleFailedSaveTaskCallback(NxStorageSaveTask task)
    {
        NxLogger.error(TAG, "[handleFailedSaveTaskCallback] Failure in getting a handle to write to storage file %s", NX_SDK_GENERATED_VALUES_STORAGE_FILE);
        NxLogger.error(TAG, "[handleFailedSaveTaskCallback] Failed to save to file %s", task.getLocalPath());
    }

    @Override
    public void handleSuccessfulLoadTaskCallback(NxStorageLoadTask task)
    {
        if (task.getLocalPath().equalsIgnoreCase(NX_LAST_EVENT_SENT_TIMESTAMP_STORAGE_FILE))
        {
            // Load file contents.
            try
            {
                // Any failure, including an empty or non-numeric file, falls back to 0 rather than
                // stopping the chain.
                setLastEventSentTimestamp(Long.parseLong(task.getStringValue(task.getCompanionData().toString())));
            }
            catch (Exception e)
            {
                NxLogger.error(TAG, e.getMessage());
                setLastEventSentTimestamp(0);
            }
            // A parse failure above still reaches this line, so the chain goes on with the
            // timestamp reset to 0.
            NxStorage.getInstance().loadFromFile(NX_SESSION_ID_STORAGE_FILE, this, "UTF8");
        }
        else if (task.getLocalPath().equalsIgnoreCase(NX_SESSION_ID_STORAGE_FILE))
        {
            // Load file contents.
            try
            {
                setSessionId(Long.parseLong(task.getStringValue(task.getCompanionData().toString())));
            }
            catch (Exception e)
            {
                NxLogger.error(TAG, e.getMessage());
                setSessionId(0);
            }
            NxStorage.getInstance().loadFromFile(NX_SDK_GENERATED_VALUES_STORAGE_FILE, this, "UTF8");
        }
        else if (task.getLocalPath().equalsIgnoreCase(NX_SDK_GENERATED_VALUES_STORAGE_FILE))
        {
            // Load file contents.
            try
            {
                storageJson = new JSONObject( task.getStringValue( task.getCompanionData().toString() ) );
            }
            catch( Exception e )
            {
                NxLogger.error(TAG, "[handleLoadTaskCallback] Error converting storage file to JSONObject %s.", e.getMessage());
                storageJson = new JSONObject();
            }
            // onResume() runs only after storageJson is loaded, so getUUID() reuses a persisted
            // nexon_device_id instead of minting a new one.
            internalQueue.setPauseState( false );
            onResume();
        }
    }

    @Override
    public void handleFailedLoadTaskCallback(NxStorageLoadTask task)
    {
        NxLogger.warn(TAG, "[handleFailedLoadTaskCallback] Storage file %s does not exist", task.getLocalPath());

        // Load subsequent persisted values
        if (task.getLocalPath().equalsIgnoreCase(NX_LAST_EVENT_SENT_TIMESTAMP_STORAGE_FILE)) {
            // A missing file must still advance the chain; otherwise onResume() would never be
            // reached from loading.
            NxStorage.getInstance().loadFromFile(NX_SESSION_ID_STORAGE_FILE, this, "UTF8");
        }
        else if (task.getLocalPath().equalsIgnoreCase(NX_SESSION_ID_STORAGE_FILE)) {
            NxStorage.getInstance().loadFromFile(NX_SDK_GENERATED_VALUES_STORAGE_FILE, this, "UTF8");
        }
        else if (task.getLocalPath().equalsIgnoreCase(NX_SDK_GENERATED_VALUES_STORAGE_FILE)) {
            // With no stored file, an empty object makes getUUID() generate a fresh Nexon Device
            // ID.
            storageJson = new JSONObject();
            internalQueue.setPauseState( false );
            onResume();
        }
    }

    // ------------------------------------------- //
    // End Nx Storage Task Handler Callback Methods
    // ------------------------------------------- //

    // ---------------------------------------------- //
    // Start Nx Networking Task Handler Callback Methods
    // ---------------------------------------------- //

    @Override
    /** Handler for successful http tasks. */
    public void handleSuccessfulHttpTaskCallback( final NxHttpTask task )
    {
        boolean didHttpRequestFail = false;

        // Must be built the same way as the URL in sendSignatureRequest(). Responses to any other
        // URL are ignored, and the resume update is not finished by this callback.
        String serverUrl = getServerUrl() + SIGNATURE_PATH_URL;

        if( task.getTaskUrl().equalsIgnoreCase( serverUrl ) )
        {
            // An invalid task is retried like a 503. Any other non-200 code finishes the update
            // without a signature.
            if ( !task.isValid() )
            {
                didHttpRequestFail = true;
            }
            else if( task.getStatusCode() == 200 ) // Request succeeded
            {
                String responseString = task.getStringBody();
                String sig = null;

                try
                {
                    JSONObject responseJson = new JSONObject( responseString );
                    // getString throws when "sig" is missing. The catch below then leaves
                    // signature null, and the update finishes not ready.
                    sig = responseJson.getString("sig");

                    if( sig != null && !sig.isEmpty() )
                    {
                        newGeneratedValues.put( "signature", sig );
                        NxLogger.verbose( TAG, "[handleHttpTaskCallback] Signature: %s", sig );
                    }
                    else
                    {
                        NxLogger.error(TAG, "[handleHttpTaskCallback] Signature was null or empty.");
                    }

                }
                catch( JSONException e )
                {
                    NxLogger.error(TAG, "[handleHttpTaskCallback] Error extracting signature from JSON object %s.", e.getMessage());
                }
            }
            else // Request failed
            {
                NxLogger.error(TAG, "[handleHttpTaskCallback] Got Non 200 status code %d for signature request.", task.getStatusCode());
                NxLogger.error(TAG, "[handleHttpTaskCallback] Body response:\n" + task.getStringBody());

                if( task.getStatusCode() == 503 ) // Retry needed if server is down.
                {
                    didHttpRequestFail = true;
                }
            }

            if( didHttpRequestFail )
            {
                // The retry runs after 15 * 1000 = 15000 ms on a new Timer thread, not on
                // internalQueue. The in-progress flag stays set meanwhile, so onResume() ignores
                // resumes. sendSignatureRequest() rechecks the cooldown, which has passed because
                // the timestamp was recorded when the request was sent.
                final Timer retryTimer = new Timer();
                retryTimer.schedule(new TimerTask()
                                     {
                                         @Override
                                         public void run()
                                         {
                                             // The timer's only task: cancelled, its thread ends after this run.
                                             retryTimer.cancel();
                                             sendSignatureRequest();
                                         }
                                     },
                        SIGNATURE_REQUEST_COOLDOWN_SECS * 1000 );
            }
            else // No retry needed, so finish the resume update.
            {
                asynchronousFinishOnResume();
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void handleFailedHttpTaskCallback( NxHttpTask task )
    {
        NxLogger.error(TAG, "HTTP signature request failed. Status code: %d", task.getStatusCode());
        // Unlike a 503, a failed transport finishes the update at once without retrying.
        asynchronousFinishOnResume();
    }

    // ---------------------- //
    // Start Public Methods
    // ---------------------- //

    /**
     * Store the developer player id for subsequent retrieval.
     * @param  playerId     a String signifying a player
     */
    public void storeDeveloperPlayerId( final String playerId )
    {
        if ( null != playerId )
        {
            // Save new valuesJson.
            try
            {
                // Written to both storageJson and the live map, so it is visible now and is also
                // copied into the next update's map.
                storageJson.put("developer_player_id", playerId);
                saveToStorage();
                currentGeneratedValues.put("developer_player_id", playerId);
            }
            catch( JSONException e )
            {
                NxLogger.error(TAG, "[storeDeveloperPlayerId] Failed to store developer player ID");
            }
        }
    }

    /**
     * Sets the last event sent timestamp and persist it to disk.
     * @param ts timestamp of the last event sent
     */
    public void storeLastEventSentTimestamp( long ts )
    {
        setLastEventSentTimestamp( ts );
        NxStorage.getInstance().saveToFile( NX_LAST_EVENT_SENT_TIMESTAMP_STORAGE_FILE, this );
    }

    /**
     * Sets the last session id and persist it to disk.
     * @param sessionId current session id
     */
    public void storeSessionId( long sessionId )
    {
        setSessionId( sessionId );
        NxStorage.getInstance().saveToFile( NX_SESSION_ID_STORAGE_FILE, this );
    }

}
