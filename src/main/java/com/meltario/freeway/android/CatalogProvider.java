/*
 * Keeps the content catalog, an array of categories plus a list of campaigns, in memory and saves
 * each half to its own app-private file with Java serialization. initialize reads both files back
 * and must come before fetchContentCatalog, which sends the request with a CatalogFetchCallback.
 * Every outcome ends in applyCatalog: parsed results and empty responses arrive on the
 * single-thread executor, while failures and errors arrive on the callback's thread. applyCatalog
 * updates CatalogManager, replaces and saves the data on a good result, and posts follow-up tasks
 * to the handler; setState publishes status through the shared observable value.
 */
package com.meltario.freeway.android;

import android.content.Context;
import android.os.Handler;

import com.d.a.a.FileLogger;
import com.d.a.a.LogTags;
import com.d.core.util.Injector;
import com.d.core.util.Observables;
import com.meltario.freeway.android.CatalogManager.CatalogError;
import com.meltario.freeway.android.CatalogManager.CatalogState;
import com.meltario.freeway.android.PreferenceStore.PreferenceKey;
import com.meltario.freeway.android.catalog.CatalogData;
import com.meltario.freeway.android.catalog.CatalogData.Category;
import com.meltario.freeway.android.catalog.CatalogData.Content;
import com.meltario.freeway.android.catalog.WebApiRequests;
import com.meltario.freeway.android.events.MetricsTracker;
import com.meltario.vpn.control.VpnFacade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class CatalogProvider {
    final static String TAG = LogTags.formatMessage(LogTags.LogModule.SPON_LIB, "CatalogProvider");

	Context context;
	private PreferenceStore settings;
	private PendingClaimTracker pendingClaimTracker;
	private LocationService locationService;
	/**
	 * Observable supplied by the constructor's caller; setState is the only place this class
	 * writes it.
	 */
	private final Observables.Value<CatalogState> stateHolder;
	final CatalogManager catalogManager;

	private CatalogData.Category[] catalog;
	/**
	 * Read by CampaignSizeToast on the handler thread and replaced from the executor. Lists this
	 * class creates are synchronized wrappers, while lists read from campaign.dat or taken from a
	 * parsed catalog are stored as they come.
	 */
	List<CatalogData.Content> campaigns;

	LocationTracker locationTracker;
	private MetricsTracker metrics;

	/**
	 * Set in initialize from IS_NEEDED_TO_WRITE_CATALOG_RESPONSE; it gates both logResponse and
	 * the campaign-count toast in applyCatalog.
	 */
	private boolean writeResponseFile;
    /**
     * Counts this instance's appends to the response file. Once it exceeds 20 the file is
     * recreated: the 22nd call sees 21, deletes the file, resets to 0 and writes, leaving one
     * entry and a count of 1.
     */
    private int writeCount = 0;

	/**
	 * One worker thread, so parse and failure tasks from CatalogFetchCallback run one at a time in
	 * submission order.
	 */
	Executor executor = Executors.newSingleThreadExecutor();
	/**
	 * Set by every applyCatalog call, failed or not, so it means a fetch outcome was handled, not
	 * that data exists.
	 */
	private boolean loaded = false;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the provider;
     * every task posted here runs on that thread.
     */
    private final Handler handler = new Handler();

	/**
	 * Only settings, the pending claim tracker and the location service come from Injector here;
	 * metrics and locationTracker wait for initialize.
	 */
	public CatalogProvider(Context context, Observables.Value<CatalogState> stateHolder, CatalogManager catalogManager) {
        this.context = context;
        settings = Injector.get(PreferenceStore.class);
        pendingClaimTracker = Injector.get(PendingClaimTracker.class);
        locationService = Injector.get(LocationService.class);
        this.stateHolder = stateHolder;
        this.catalogManager = catalogManager;
	}

	/**
	 * Overwrites catalog.dat in private storage with the serialized array. Any exception,
	 * including a non-serializable element, is logged and yields false, which applyCatalog turns
	 * into a cleared update time.
	 */
	private boolean saveCatalog(Category[] cat) {
        OutputStream output = null;
        boolean saved = false;
        ObjectOutputStream oos = null;

        try {
            output = context.openFileOutput("catalog.dat", Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(output);
            oos.writeObject(cat);

            saved = true;
        } catch (Exception e) {
            FileLogger.logException(e);
        } finally {
            com.d.a.a.AppUtils.closeQuietly(oos); //stream chain will be closed automatically
            com.d.a.a.AppUtils.closeQuietly(output);
        }

        return saved;
    }

    /**
     * Same scheme as saveCatalog, writing the campaign list to campaign.dat.
     */
    private boolean saveCampaigns(List<Content> cp) {
        OutputStream output = null;
        boolean saved = false;
        ObjectOutputStream oos = null;

        try {
            output = context.openFileOutput("campaign.dat", Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(output);
            oos.writeObject(cp);

            saved = true;
        } catch (Exception e) {
            FileLogger.logException(e);
        } finally {
            com.d.a.a.AppUtils.closeQuietly(oos); //stream chain will be closed automatically
            com.d.a.a.AppUtils.closeQuietly(output);
        }

        return saved;
    }

    /**
     * Must run before any fetch, because the fetch callback uses locationTracker. The saved catalog
     * counts as available only when both files read back. Otherwise a missing half becomes empty,
     * the last update time is cleared, the location catalog is disabled, and the state becomes
     * NOT_AVAILABLE with FILE_LOAD_FAILED.
     */
    public void initialize() {
        metrics = Injector.get(MetricsTracker.class);

        locationTracker = Injector.get(LocationTracker.class);

        //load saved catalog
        Category[] catalog = readCatalogFile();
        // Stored straight into the field, possibly null; the branches below replace a null.
        this.campaigns = readCampaignFile();

        if (catalog != null && this.campaigns != null) {
            this.catalog = catalog;
            // Both halves read back, so CatalogManager is told a refresh has completed, using this
            // provider's handler.
            catalogManager.onRefreshComplete(handler);
        } else {
            // Only a missing half is replaced here. If categories read back but campaigns did not,
            // the read array is not assigned, and the field keeps its prior value, which
            // getCatalog turns into EMPTY_CATEGORIES when null.
            if (catalog == null) {
                this.catalog = CatalogData.EMPTY_CATEGORIES;
            }
            if (this.campaigns == null) {
                this.campaigns = Collections.synchronizedList(new ArrayList<Content>());
            }
            // Fail first time setup: use local catalog clean up , set states
            settings.putString(PreferenceStore.PreferenceKey.LAST_CATALOG_UPDATE_TIME, null, true);
            settings.putBoolean(PreferenceStore.PreferenceKey.ENABLE_LOCATION_CATALOG, false, true);
            setState(CatalogState.NOT_AVAILABLE, CatalogManager.CatalogError.FILE_LOAD_FAILED);
        }

        writeResponseFile = settings.getBoolean(PreferenceStore.PreferenceKey.IS_NEEDED_TO_WRITE_CATALOG_RESPONSE, true);
        // VpnFacade receives the same flag and the response file name that logResponse writes to.
        VpnFacade.setConnected(writeResponseFile);
        VpnFacade.setConnectionTag("catalogresponsefile.txt");
    }


	/**
	 * Deletes the saved catalog files and resets the catalog state
	 */
	protected void clearCache() {
        // Each file is deleted only if present, and the in-memory halves get the same empty values
        // initialize uses. loaded is not reset, and the error is NOT_INITIATED rather than
        // FILE_LOAD_FAILED.
        File cf = context.getFileStreamPath("catalog.dat");
        if(cf.exists()) {
            cf.delete();
        }
        File cp = context.getFileStreamPath("campaign.dat");
        if(cp.exists()) {
            cp.delete();
        }
        catalog = CatalogData.EMPTY_CATEGORIES;
        campaigns = Collections.synchronizedList(new ArrayList<Content>());
        setState(CatalogState.NOT_AVAILABLE, CatalogError.NOT_INITIATED);
	}

	/**
	 * The error is attached to the state object before it is published. With a null error setError
	 * is skipped, so any error that object already carries stays on it.
	 */
	public void setState(CatalogState state, CatalogError error) {
		if (error != null) {
			state.setError(error);
		}
		stateHolder.setValue(state);
	}

    /**
     * Applies a fetched catalog, or handles a failed fetch when {@code fail} is set.
     */
    void applyCatalog(CatalogData catalog, boolean fail) {
        // Worked case, onError calling applyCatalog(null, true): loaded becomes true, all four
        // CatalogManager setters get false or null, the location catalog is disabled,
        // FetchFailedTask and PostFetchTask are posted, and listeners hear false.
        loaded = true;

        // Each of these four setters takes a value from the parsed catalog, or false or null when
        // there is none, so a failed fetch or a null parse resets them.
        catalogManager.setAlternateSort(catalog != null ? catalog.hasContentOrder() : false);
        // check if force refresh is required
        catalogManager.setForceRefresh(catalog != null? catalog.hasSubscriptions() : false);
        catalogManager.setOperatorOffers((catalog != null)  ? catalog.getCompletedSubscriptions() : null);

        catalogManager.setBlockedOperators((catalog != null)?catalog.getRewardedContentIds():null);

        if (!fail) {
        // Data is replaced only when both halves are present; a null parse result from
        // CatalogParseTask skips this block but still shows the toast and completes the refresh.
        if(catalog != null && catalog.getCategories() != null && catalog.getContents() != null) {

            this.catalog = catalog.getCategories();
            this.campaigns = catalog.getContents();

            // Because of &&, campaigns are not written when the categories fail to save. The
            // update time is stamped only when both writes succeed and cleared otherwise; the
            // in-memory data is replaced either way.
            if(saveCatalog(this.catalog) && saveCampaigns(this.campaigns)) {
                settings.putString(PreferenceStore.PreferenceKey.LAST_CATALOG_UPDATE_TIME, AppUtils.currentTimestamp(), true);
            } else {
                    settings.putString(PreferenceStore.PreferenceKey.LAST_CATALOG_UPDATE_TIME, null, true);
            }
        }

        // The toast reads campaigns.size() later on the handler thread, so it shows whatever list
        // is current when it runs.
        if(writeResponseFile) { // show a toast to confirm number of campaigns
            handler.post(new CampaignSizeToast(this));
        }
		// onRefreshComplete runs only on this non-failed path; the failure branch does not call
		// it.
		catalogManager.onRefreshComplete(handler);
        } else {
            settings.putBoolean(PreferenceStore.PreferenceKey.ENABLE_LOCATION_CATALOG, false, true);
            // The failure state is published on the handler thread rather than set from the
            // calling thread.
            handler.post(new FetchFailedTask(this));
        }
        // Posted on both paths, after the tasks above, so image cache cleanup follows every fetch
        // outcome.
        handler.post(new PostFetchTask(this));
        // Listeners get true for any non-failed call, including one whose parse result was null.
        catalogManager.refreshListeners(fail ? false : true);
        CatalogStats.getInstance().setVisible(true);
	}



    /**
	 * @return whether initial catalog has been loaded
	 */
	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Returns the value just assigned.
	 */
	public boolean setLoaded(boolean loaded) {
		return this.loaded = loaded;
	}

    public void fetchContentCatalog() {
        FileLogger.logInfo(TAG, "getContentCatalog api call");
        // This timestamp becomes the callback's startTime, against which each completion path logs
        // elapsed time.
        long timestamp = System.currentTimeMillis();
        AppUtils.logApiTiming(0, timestamp, "getContentCatalog");

        try {
            // Without a location, appId is null and countryChanged false; with one, appId comes
            // from its appVersion field and countryChanged from isRoamFree.
            DownloadInfoData location = WeatherManager.getInstance().getLocationOrDefault();
            String appId = location != null ? location.appVersion : null;
            boolean countryChanged = location != null ? WeatherManager.getInstance().isRoamFree() : false;
            // Dialog manager and activity come from the current activity when there is one, else
            // null. The outcome is handled by CatalogFetchCallback, not by this method.
            WebApiRequests.openSession(
                    new CatalogFetchCallback(this, handler
                            ,
                            BaseFreewayApplicationLib.currentActivity != null ? BaseFreewayApplicationLib.currentActivity.dialogManager : null
                            , BaseFreewayApplicationLib.currentActivity, true, timestamp),
                    com.d.core.app.ContextApplication.getContext(), false, new WebApiRequests.RequestOptions(settings, true, false),
                    countryChanged, appId,true);
        } catch (InterruptedException e) {
            // On interruption only the stack trace is printed; this method itself neither calls
            // applyCatalog nor changes state.
            e.printStackTrace();
        }
    }

    /**
     * Called by CatalogParseTask before applyCatalog. A null catalog or a tracker missing from
     * Injector leaves the pending lists untouched; otherwise both the true and the false lists are
     * replaced.
     */
    void updateTrackers(CatalogData catalog) {
        if (catalog != null && pendingClaimTracker != null) {
            pendingClaimTracker.setPendingList(true, catalog.getPendingIds(true));
            pendingClaimTracker.setPendingList(false, catalog.getPendingIds(false));
        }
    }

	/**
	 * Load saved catalog details
	 */
	private Category[] readCatalogFile() {

		// Returns null when the file is absent or on any exception, including a failed cast;
		// initialize treats null as a load failure.
		Category[] catalog = null;
		ObjectInputStream ois = null;
        FileInputStream input = null;
		try {
            if (context.getFileStreamPath("catalog.dat").exists()) {
                input = context.openFileInput("catalog.dat");
                ois = new ObjectInputStream(input);
                catalog = (Category[]) ois.readObject();
            }
        } catch(Exception e) {
            FileLogger.logException(e);
		} finally {
			com.d.a.a.AppUtils.closeQuietly(ois);
            com.d.a.a.AppUtils.closeQuietly(input);
		}
		return catalog;
	}

    private List<Content> readCampaignFile() {

        List<Content> campaign = null;
        ObjectInputStream ois = null;
        FileInputStream input = null;
        try {
            if (context.getFileStreamPath("campaign.dat").exists()) {
                input = context.openFileInput("campaign.dat");
                ois = new ObjectInputStream(input);
                // The cast checks only that the object is a List; element types are not checked
                // here.
                campaign = (List<Content>) ois.readObject();
            }
        } catch(Exception e) {
            FileLogger.logException(e);
        } finally {
            com.d.a.a.AppUtils.closeQuietly(ois);
            com.d.a.a.AppUtils.closeQuietly(input);
        }
        return campaign;
    }

    /**
     * Determine whether a campaign list has been downloaded from catalog server
     */
    public boolean hasCampaigns() {
        // Goes through getCampaigns, so a null field yields false instead of throwing.
        return getCampaigns().size() > 0;
    }

    public List<Content> getCampaigns() {
        // Returns the live list, not a copy; a null field is first replaced by an empty
        // synchronized list.
        if (campaigns == null) {
            campaigns = Collections.synchronizedList(new ArrayList<Content>());
        }
        return campaigns;
    }

    /**
	 * @return the current catalog
	 */
	public Category[] getCatalog() {
        // A null field is replaced by the shared EMPTY_CATEGORIES array, and the live array is
        // returned.
        if (catalog == null) {
            catalog = CatalogData.EMPTY_CATEGORIES;
        }
		return catalog;
	}

	/**
	 * @return current server time
	 */
	public long getServerTime() {
		// Nothing in this class writes CURRENT_SERVER_TIME; the value only comes from preferences.
		return settings.getLong(PreferenceKey.CURRENT_SERVER_TIME, true);
	}


	/**
	 * @return the pending claim tracker
	 */
	public PendingClaimTracker getPendingClaimTracker() {
		return pendingClaimTracker;
	}

    public Handler getHandler() {
        return handler;
    }

    /**
     * Appends a catalog response to the response file on external storage.
	 */
	public void logResponse(String resMessage) {
		// Does nothing unless initialize set writeResponseFile. Each call appends a separator line
		// and then the message.
		if (writeResponseFile) {
            try {
                File dir = context.getExternalFilesDir(null);
                // getExternalFilesDir returns null when shared storage is unavailable, so the
                // write is skipped with a log line.
                if (dir == null) {
                    FileLogger.logInfo(TAG, "External storage is not available for the response file");
                    return;
                }
                File file = new File(dir, "catalogresponsefile.txt");
				// A new file is created without checking the count; the reset happens only when
				// the file already exists.
				if (file.isFile() == false) {
					file.createNewFile();
				} else {
                    if (writeCount > 20) {
                        writeCount = 0;
                        file.delete();
                        file.createNewFile();
                    }
                }
				// true = append file
				FileOutputStream fos = new FileOutputStream(file, true);
				PrintWriter pw = new PrintWriter(fos);

                pw.println("********************************************************************");
                pw.println(resMessage);
				pw.flush();
				pw.close();

				fos.close();
                writeCount++;

			} catch (FileNotFoundException e) {
				// Raised when the file cannot be opened for append; the log message points at the
				// storage permission.
				e.printStackTrace();
				FileLogger.logInfo(TAG, "******* File not found. Did you" +
						" add a WRITE_EXTERNAL_STORAGE permission to the   manifest?");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * Looked up through Injector by CatalogParseTask; parseCatalog may return null, which
     * applyCatalog receives as a non-failed fetch.
     */
    public interface CatalogListener extends Injector.Component {
        public CatalogData parseCatalog(JSONObject json, Context context);

        public void logResult(int item, int what, long elapsedTime, String msg);
    }
}
