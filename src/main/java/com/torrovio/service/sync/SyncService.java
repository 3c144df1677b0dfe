/*
 * Keeps the local database in step with a remote POS web API and uploads zipped log files, all on
 * background threads. A pool of three scheduler threads runs a one-off creation of per-table
 * sync-status rows, a repeating full sync, a one-off log upload and, when auto sync is on, a
 * five-minute check that syncs once the last sync is older than the interval. A full sync checks
 * the connection and token, then runs a JavaFX Task on its own thread. The Task uploads local rows
 * changed since the last sync and, if that succeeds, walks the status rows by ascending id,
 * handing each table name to a download method. Each download method upserts DTOs through
 * repositories and replaces local rows that share a logical key but carry another id. The
 * isConnected, isSyncing and user fields are shared across these paths; the contact and
 * transaction downloads read the user that the business download stores, so the business row has
 * to be processed first in the service's lifetime.
 */
package com.torrovio.service.sync;

import com.torrovio.api.client.PosWebApiClient;
import com.torrovio.api.dto.request.LocalChangesDto;
import com.torrovio.api.dto.response.LocalDataSyncResponse;
import com.torrovio.model.Brand;
import com.torrovio.model.Business;
import com.torrovio.model.Category;
import com.torrovio.model.Contact;
import com.torrovio.model.DiscountVariation;
import com.torrovio.model.InvoiceScheme;
import com.torrovio.model.Product;
import com.torrovio.model.ProductModifierSet;
import com.torrovio.model.RestaurantTable;
import com.torrovio.model.Subscription;
import com.torrovio.model.SyncStatus;
import com.torrovio.model.Terminal;
import com.torrovio.model.Transaction;
import com.torrovio.model.User;
import com.torrovio.model.VariationLocationDetail;
import com.torrovio.model.dto.api.AppVersionDto;
import com.torrovio.model.dto.api.BrandDto;
import com.torrovio.model.dto.api.BrandResponseDto;
import com.torrovio.model.dto.api.BusinessDataDto;
import com.torrovio.model.dto.api.BusinessDetailDto;
import com.torrovio.model.dto.api.CategoryDto;
import com.torrovio.model.dto.api.CategoryResponseDto;
import com.torrovio.model.dto.api.ContactDto;
import com.torrovio.model.dto.api.ContactResponseDto;
import com.torrovio.model.dto.api.DiscountDto;
import com.torrovio.model.dto.api.DiscountResponseDto;
import com.torrovio.model.dto.api.InvoiceLayoutDto;
import com.torrovio.model.dto.api.InvoiceSchemeDto;
import com.torrovio.model.dto.api.LocationDto;
import com.torrovio.model.dto.api.ModelHasRoleDto;
import com.torrovio.model.dto.api.MpesaClientDto;
import com.torrovio.model.dto.api.PrinterDto;
import com.torrovio.model.dto.api.ProductDto;
import com.torrovio.model.dto.api.ProductVariationDto;
import com.torrovio.model.dto.api.RestaurantTableDto;
import com.torrovio.model.dto.api.RoleDto;
import com.torrovio.model.dto.api.SubscriptionDto;
import com.torrovio.model.dto.api.TaxRateDto;
import com.torrovio.model.dto.api.TerminalDto;
import com.torrovio.model.dto.api.TransactionDto;
import com.torrovio.model.dto.api.TransactionPaymentDto;
import com.torrovio.model.dto.api.TransactionResponseWrapper;
import com.torrovio.model.dto.api.TransactionSellLineDto;
import com.torrovio.model.dto.api.UnitDto;
import com.torrovio.model.dto.api.UnitResponseDto;
import com.torrovio.model.dto.api.UserDto;
import com.torrovio.model.dto.api.VariationDto;
import com.torrovio.model.dto.api.VariationLocationDetailDto;
import com.torrovio.model.dto.api.VariationTemplateDto;
import com.torrovio.model.dto.api.VariationValueTemplateDto;
import com.torrovio.repository.SyncStatusRepository;
import com.torrovio.service.business.DatabaseService;
import com.torrovio.service.business.ProductService;
import com.torrovio.service.business.SaleService;
import com.torrovio.service.business.UtilService;
import com.torrovio.util.PosConstants;
import com.torrovio.util.VersionUtil;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;

import org.controlsfx.dialog.ProgressDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

/**
 * A Spring singleton bean, so the scheduler, the flags and the cached owner user below are shared
 * by every caller and every background thread.
 */
@Service
public class SyncService {

    private static final Logger log = LoggerFactory.getLogger(SyncService.class);

    @Autowired
    private PosWebApiClient apiClient;

    @Autowired
    private SyncStatusRepository syncStatusRepository;

    @Autowired
    private DatabaseService databaseService;

    @Autowired
    private UtilService utilService;

    @Autowired
    private ProductService productService;

    @Autowired
    private SaleService saleService;

    /**
     * Replaced by every checkConnection whose ping returns, including with null; a ping that
     * throws leaves the previous value. isNewVersionAvailable and getLatestAppVersion read it.
     */
    private AppVersionDto latestAppVersion;

    /**
     * Created once by scheduleSyncTasks; its null check is what keeps init and onApplicationReady
     * from building two pools.
     */
    private ScheduledExecutorService scheduler;

    /**
     * Volatile because it is set on the caller's thread, cleared on the Task thread or the JavaFX
     * thread, and read from scheduler threads.
     */
    private volatile boolean isSyncing = false;

    /**
     * Guards uploadLogfiles, which is reached both from the one-off scheduled task and from the
     * log_files table sync.
     */
    private boolean isUploading = false;

    /**
     * Holds the result of the most recent checkConnection; syncTableData relies on this cached
     * value instead of pinging again.
     */
    private boolean isConnected = false;

    /**
     * Overwritten by each validateToken call in syncAllData and uploadLocalChanges.
     */
    private boolean isLoggedIn = false;

    /**
     * The business owner saved by syncBusinessData. The later business loops, syncContacts and
     * syncTransactions use its id as createdBy, so it stays null until a business download in this
     * instance has got past saving the owner.
     */
    private User user;

    // Initialize the scheduled tasks when the bean is constructed
    @PostConstruct
    public void init() {
        // Both this and onApplicationReady call scheduleSyncTasks; whichever runs second finds the
        // scheduler already set and returns without scheduling anything.
        scheduleSyncTasks();
    }

    // This will run when the application context is fully initialized
    @EventListener(ApplicationReadyEvent.class)
    public void onApplicationReady() {
        // Reached after the PostConstruct call has already built the pool, so in practice this
        // call only returns early.
        scheduleSyncTasks();
    }

    @PreDestroy
    public void shutdown() {
        log.info("Shutting down SyncService...");
        // One last unforced sync is started on a daemon thread. A thread created from a daemon
        // thread is itself a daemon, so the Task thread that syncAllData starts from here does not
        // keep the JVM alive either, and the sync may be cut off.
        Thread deamon = new Thread(() -> {
            syncAllData();
        });
        deamon.setDaemon(true);
        deamon.start();
        // An orderly shutdown lets running scheduled tasks finish. After five seconds, or if this
        // thread is interrupted while waiting, shutdownNow interrupts them. Restoring the
        // interrupt flag keeps the interruption visible to the caller.
        if (scheduler != null) {
            scheduler.shutdown();
            try {
                if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                    scheduler.shutdownNow();
                }
            } catch (InterruptedException e) {
                scheduler.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * The server counts as reachable only when ping returns a version object. Any exception counts
     * as offline. Both outcomes update isConnected.
     */
    public boolean checkConnection() {
        try {
            latestAppVersion = apiClient.ping();
            var isOnline = latestAppVersion != null;
            this.isConnected = isOnline;
            return isOnline;
        } catch (Exception e) {
            this.isConnected = false;
            return false;
        }
    }

    public boolean isConnected() {
        return isConnected;
    }

    public boolean isSyncing() {
        return isSyncing;
    }

    private void scheduleSyncTasks() {
        if (scheduler != null)
            return;
        // Three threads serve up to four tasks: a status-table setup after one minute, a full sync
        // every sync interval starting at once, a log upload after ten minutes and, when auto sync
        // is on, a check every five minutes.
        scheduler = Executors.newScheduledThreadPool(3);

        // Run table initialization task 1 minute after service start (only runs once)
        scheduler.schedule(() -> {
            // Row creation only adds missing names, so it makes no difference that the immediate
            // first sync may already have created the rows itself.
            try {
                initializeSyncStatusTable();
            } catch (Exception e) {
                log.error("Error in scheduled product sync", e);
            }
        }, 1, TimeUnit.MINUTES); // First execution after 1 minute

        // Run sync task at the configured sync interval
        scheduler.scheduleAtFixedRate(() -> {
            // The period is read from utilService once, here, so later changes to the setting do
            // not reschedule this task, and it must be positive or scheduleAtFixedRate throws. The
            // catch matters: an exception escaping a fixed-rate task cancels all its later runs.
            // syncAllData(true) forces past stored isRunning flags but shows a dialog only on a
            // first-time sync.
            try {
                syncAllData(true);
            } catch (Exception e) {
                log.error("Error in scheduled product sync", e);
            }
        }, 0, utilService.getSyncInterval(), TimeUnit.MINUTES);

        // Upload log files task (only runs once)
        scheduler.schedule(() -> {
            // Runs once. isUploading makes it return 0 at once if the log_files table sync is
            // uploading at that moment.
            try {
                uploadLogfiles();
            } catch (Exception e) {
                log.error("Error in scheduled product sync", e);
            }
        }, 10, TimeUnit.MINUTES); // First execution after 10 minutes

        // Auto sync task
        if (utilService.getAutoSync()) {
            // The auto-sync flag is read only while scheduling, so turning it on or off later has
            // no effect on this pool.
            log.info("Auto sync enabled");
            scheduler.scheduleAtFixedRate(() -> {
                try {
                    // The connection is refreshed first because syncAllData would otherwise be
                    // entered only to return on a stale or failed ping.
                    checkConnection();
                    if (this.isConnected) {
                        var lastSync = utilService.getLastSyncTimeInDate();
                        // With no recorded last sync, nothing has synced yet, so a sync starts at
                        // once without an interval check.
                        if (lastSync == null) {
                            syncAllData(true, false);
                        } else {
                            int interval = utilService.getSyncInterval();
                            LocalDateTime now = LocalDateTime.now();
                            // Example: the last sync was at 10:00 and the interval is 30 minutes.
                            // A check at 10:25 does nothing, and the check at 10:30 still does
                            // nothing because isAfter is strict. The check at 10:35 starts a sync,
                            // so syncs lag the due time by up to one five-minute tick.
                            if (now.isAfter(lastSync.plusMinutes(interval))) {
                                syncAllData(true, false);
                            }
                        }
                    }
                } catch (Exception e) {
                    log.error("Error in scheduled product sync", e);
                }
            }, 5, 5, TimeUnit.MINUTES); // First execution after 5 minutes
        }

    }

    // Reset sync status for a single table
    private void resetSyncStatus(String tableName) {
        // A table name with no row does nothing. Only the six fields below are changed, and the
        // row is saved right away.
        syncStatusRepository.findByTableName(tableName).ifPresent(status -> {
            status.setIsSuccess(false);
            status.setIsRunning(false);
            status.setErrorMessage(null);
            status.setErrorStacktrace(null);
            status.setRetryCount(0);
            status.setRecordsSynced(0);
            syncStatusRepository.save(status);
            log.info("Reset sync status for table: {}", tableName);
        });
    }

    // Reset sync status for all tables
    public void resetAllSyncStatus() {
        // Each row is looked up again by its name inside resetSyncStatus and saved on its own, one
        // repository save per table.
        List<SyncStatus> statuses = syncStatusRepository.findAll();
        for (SyncStatus status : statuses) {
            resetSyncStatus(status.getTableName());
        }
    }

    // Get all sync statuses
    public List<SyncStatus> getAllSyncStatuses() {
        return syncStatusRepository.findAll();
    }

    /**
     * Creates the sync-status rows the full sync walks. Repeat calls add nothing, because names
     * that already have a row are skipped and existing rows are left as they are.
     */
    public void initializeSyncStatusTable() {
        // The nine names go in this order; syncAllData later walks rows by ascending id. The
        // business row must be synced before contacts and transactions, which read the user field
        // that the business download sets.
        List<String> tablesToSync = Arrays.asList(
                "business", "categories", "brands", "units", "contacts", "discounts",
                "products", "transactions", "log_files");

        for (String tableName : tablesToSync) {
            if (!syncStatusRepository.findByTableName(tableName).isPresent()) {
                SyncStatus syncStatus = SyncStatus.builder()
                        .tableName(tableName)
                        .displayName(formatTableName(tableName))
                        .isSuccess(false)
                        .isRunning(false)
                        .recordsSynced(0)
                        .syncType(SyncStatus.SyncType.INCREMENTAL)
                        .syncDirection(SyncStatus.SyncDirection.BIDIRECTIONAL)
                        .maxRetries(3)
                        .build();
                syncStatusRepository.save(syncStatus);
                log.info("Created sync status entry for table: {}", tableName);
            }
        }
    }

    /**
     * Splits on underscores and capitalises each part, so "log_files" becomes "Log Files" and
     * "business" becomes "Business".
     */
    private String formatTableName(String tableName) {
        String[] words = tableName.split("_");
        StringBuilder formatted = new StringBuilder();
        for (String word : words) {
            formatted.append(Character.toUpperCase(word.charAt(0)))
                    .append(word.substring(1).toLowerCase())
                    .append(" ");
        }
        // The trim drops the space appended after the last word.
        return formatted.toString().trim();
    }

    /**
     * The no-argument form used by shutdown: not forced, with no dialog unless this is a
     * first-time sync.
     */
    public void syncAllData() {
        syncAllData(false);
    }

    /**
     * Never asks for the dialog itself; showLoadingDialog still shows one when the local business,
     * product and user tables are all empty.
     */
    public void syncAllData(boolean force) {
        syncAllData(force, false);
    }

    /**
     * The method is synchronized, so the isSyncing check and the later set happen under the same
     * lock. The sync itself runs on a separate thread, and this call returns as soon as that
     * thread starts.
     */
    public synchronized void syncAllData(boolean force, boolean showProgressDialog) {
        // The isSyncing flag stops overlapping full syncs; callers check and set it one at a time.
        // The background task clears it when it finishes, and the failure handler clears it if the
        // task throws.
        if (isSyncing) {
            log.warn("syncAllData::Sync already in progress");
            return;
        }
        // Connection and token are checked before isSyncing is set, so each early return below
        // leaves the flag false and the next call can try again.
        checkConnection();
        if (!this.isConnected) {
            log.error("syncAllData::Not connected to server, not syncing");
            return;
        }

        isLoggedIn = apiClient.validateToken(0);
        if (!isLoggedIn) {
            log.error("Unable to sync data. User Not logged in");
            return;
        }
        this.isSyncing = true;

        // Everything inside call runs on the new thread. updateMessage and updateProgress feed the
        // ProgressDialog when one is shown.
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                // The retry counter is shared with uploadLocalChanges and zeroed here, so each
                // full sync gets its own two retries.
                localUploadRetries = 0;
                // Table downloads happen only after local changes are uploaded or there is nothing
                // to send. If the upload still fails after its retries, no table is downloaded and
                // every status row is reset instead.
                if (uploadLocalChanges()) {
                    var statuses = syncStatusRepository.findAllByOrderByIdAsc();
                    int total = statuses.size();
                    // An empty status table is filled here, so a first sync that starts before the
                    // one-minute setup task still has rows to walk.
                    if (statuses.isEmpty()) {
                        initializeSyncStatusTable();
                        statuses = syncStatusRepository.findAllByOrderByIdAsc();
                        total = statuses.size();
                    }

                    for (int i = 0; i < total; i++) {
                        SyncStatus syncStatus = statuses.get(i);
                        updateMessage("Syncing " + syncStatus.getDisplayName() + "...");
                        // Progress counts finished-or-started rows out of the total: with nine
                        // rows, the third reports 3 of 9 while it syncs.
                        updateProgress(i + 1, total);
                        // syncTableData catches exceptions from the download step itself, so one
                        // failing table is recorded in its row and the loop continues with the
                        // next.
                        syncTableData(syncStatus, force);
                    }
                } else {
                    resetAllSyncStatus();
                }

                updateMessage("Sync Complete!");
                isSyncing = false;
                return null;
            }
        };

        // Task event handlers run on the JavaFX application thread, so after an exception escapes
        // call, the flag is cleared there instead of at the end of call.
        task.setOnFailed(event -> {
            Throwable ex = task.getException();
            log.error("Sync failed Event", event);
            log.error("Sync failed Error", ex);
            isSyncing = false;
        });

        // The dialog is set up before the thread starts. Its creation is posted to the JavaFX
        // thread and binds to the task's message and progress.
        showLoadingDialog(task, showProgressDialog);
        // A plain thread is used, so the scheduler thread that called syncAllData is released at
        // once, and isSyncing is what stops the next scheduled run from overlapping.
        Thread thread = new Thread(task);
        thread.start();
    }

    public void showLoadingDialog(Task<?> task, boolean showProgressDialog) {
        // A dialog appears only on a first-time sync, when the business, product and user tables
        // are all empty, or when the caller asks for one.
        if (!isFirstTimeSync() && !showProgressDialog) {
            return;
        }
        // The dialog has to be built on the JavaFX thread. showAndWait there runs a nested event
        // loop until the dialog closes.
        Platform.runLater(() -> {
            ProgressDialog dialog = new ProgressDialog(task);
            dialog.setTitle("Syncing");
            dialog.setHeaderText("Updating local database...");

            // The first window that is showing becomes the owner; with none, the dialog is shown
            // unowned but still blocks every application window.
            Window owner = Stage.getWindows()
                    .stream()
                    .filter(Window::isShowing)
                    .findFirst()
                    .orElse(null);

            if (owner != null) {
                dialog.initOwner(owner);
            }
            dialog.initModality(Modality.APPLICATION_MODAL);
            dialog.showAndWait();
        });
    }

    /**
     * Looks up the row by name through getSyncStatus, which creates all rows only when the table
     * is empty and returns null for an unknown name otherwise.
     */
    public void syncTableData(String tableName, boolean force) {
        SyncStatus status = getSyncStatus(tableName);
        syncTableData(status, force);
    }

    public void syncTableData(SyncStatus syncStatus, boolean force) {
        // force overrides a stored isRunning flag, which is how the scheduled and auto syncs get
        // past a row still marked as running.
        if (syncStatus.getIsRunning() && !force) {
            log.warn("Sync already in progress for table: {}", syncStatus.getDisplayName());
            return;
        }

        // Only the cached connection state is consulted; callers such as syncAllData refresh it
        // first through checkConnection.
        if (this.isConnected == false) {
            log.error("Not connected to server");
            return;
        }

        // Start sync
        syncStatus.startSync();
        // The status change from startSync is stored before any download starts, so other readers
        // see this row's in-progress state while it runs.
        syncStatusRepository.save(syncStatus);

        long startTime = System.currentTimeMillis();

        try {
            log.info("Starting {} sync...", syncStatus.getDisplayName());
            int recordCount = 0;
            // Table names map to download methods by exact string match; these nine are the names
            // initializeSyncStatusTable creates.
            if (syncStatus.getTableName().equals("business")) {
                recordCount = syncBusinessData();
            } else if (syncStatus.getTableName().equals("categories")) {
                recordCount = syncCategories();
            } else if (syncStatus.getTableName().equals("brands")) {
                recordCount = syncBrands();
            } else if (syncStatus.getTableName().equals("units")) {
                recordCount = syncUnits();
            } else if (syncStatus.getTableName().equals("contacts")) {
                recordCount = syncContacts();
            } else if (syncStatus.getTableName().equals("discounts")) {
                recordCount = syncDiscounts();
            } else if (syncStatus.getTableName().equals("products")) {
                recordCount = synProducts();
            } else if (syncStatus.getTableName().equals("transactions")) {
                recordCount = syncTransactions();
            } else if (syncStatus.getTableName().equals("log_files")) {
                // For log_files, the record count is the number of zip files attempted, not
                // database rows.
                recordCount = uploadLogfiles();
            } else {
                // An unknown table name logs and still falls through to completeSync with a count
                // of 0, so such a row ends up marked successful.
                log.info("Sync Logic unimplemented for table: {}", syncStatus.getDisplayName());
            }

            long duration = System.currentTimeMillis() - startTime;

            // Mark as completed
            syncStatus.completeSync(recordCount, recordCount, duration);
            // The message and completion fields go into a single save once the download has
            // returned without throwing.
            syncStatus.setMessage("Synced successfully");
            syncStatusRepository.save(syncStatus);

            // After this log line, the last sync time is stamped after every table that succeeds,
            // not once per full sync. The next uploadLocalChanges therefore only looks at rows
            // updated after the most recent successful table.
            log.info("{} sync completed in {} ms, {} records",
                    syncStatus.getDisplayName(), duration, recordCount);

            // Update last sync time
            utilService.setLastSyncTime(LocalDateTime.now());

        } catch (Exception e) {
            // On failure the last sync time is left unchanged. The exception's message and the
            // exception itself go to failSync, and the duration is stored separately.
            long duration = System.currentTimeMillis() - startTime;

            // Log error
            syncStatus.failSync("Failed to sync: " + e.getMessage(), e);
            syncStatus.setSyncDurationMs(duration);
            syncStatusRepository.save(syncStatus);

            log.error("Sync Failed", e);
        }
    }

    /**
     * Rows are created only when the whole table is empty. In that case a name outside the nine
     * defaults makes orElseThrow throw NoSuchElementException; otherwise an unknown name returns
     * null.
     */
    private SyncStatus getSyncStatus(String tableName) {
        SyncStatus status = syncStatusRepository.findByTableName(tableName).orElse(null);
        if (status == null && syncStatusRepository.findAll().isEmpty()) {
            initializeSyncStatusTable();
            status = syncStatusRepository.findByTableName(tableName).orElseThrow();
        }
        return status;
    }

    private int syncBusinessData() {
        int count = 0;
        // A null response counts as zero records and leaves the user field as it was.
        BusinessDataDto businessData = apiClient.getBusinessData();

        if (businessData == null) {
            return 0;
        }
        BusinessDetailDto businessDetailDto = businessData.getBusinessDetail();
        log.info("Saving business Owner:{}, {}", businessDetailDto.getOwner().getId(),
                businessDetailDto.getOwner().getName());
        // The pattern repeated for most entities here and below: the local row with the DTO's id,
        // or null, is passed to toEntity, and the result is saved.
        user = databaseService.userRepository.findById(businessDetailDto.getOwnerId()).orElse(null);
        user = businessDetailDto.getOwner().toEntity(user);
        user.setBusinessId(null); // business is linked after it has been saved
        // The owner is saved before the business so its id can be written into business.ownerId
        // below; the business id is filled in after the business itself is saved.
        user = databaseService.userRepository.save(user);
        log.info("Saving Currency");
        // Currency and country are saved before the business for the same reason: the business
        // stores their local ids.
        var currency = databaseService.currencyRepository.findById(businessDetailDto.getCurrencyId()).orElse(null);
        currency = databaseService.currencyRepository.save(businessDetailDto.getCurrency().toEntity(currency));
        log.info("Saving Country");
        var country = databaseService.countryRepository.findById(businessDetailDto.getCountry().getId()).orElse(null);
        country = databaseService.countryRepository.save(businessDetailDto.getCountry().toEntity(country));

        log.info("Saving business: {}", businessDetailDto.getName());
        // A new Business is passed when none is stored yet; the saved result replaces this
        // variable so later code uses the stored id.
        Business business = databaseService.businessRepository.findById(businessDetailDto.getId())
                .orElse(new Business());
        business = businessDetailDto.toEntity(business);
        business.setOwnerId(user.getId());
        business.setCurrencyId(currency.getId());
        business.setCountryId(country.getId());
        // Example: the server default tax is 4 but tax rate 4 is not stored locally yet. The
        // business is saved with a null default, and the tax-rate loop below sets it back to 4
        // once rates are saved. The default is restored only if the DTO carries at least one tax
        // rate.
        var defaultTax = businessDetailDto.getDefaultSalesTax();
        if (((business.getDefaultSalesTax() != null && business.getDefaultSalesTax() > 0)
                && databaseService.taxRateRepository.findById(business.getDefaultSalesTax()).orElse(null) == null)) {
            business.setDefaultSalesTax(null);
        }
        business = databaseService.businessRepository.save(business);
        // The owner saved earlier with a null business id is linked now that the business has its
        // stored id.
        user.setBusinessId(business.getId());
        databaseService.userRepository.save(user);

        log.info("Saving Users {}", businessDetailDto.getUsers().size());
        for (UserDto dto : businessDetailDto.getUsers()) {
            var existing = databaseService.userRepository.findById(dto.getId()).orElse(null);
            var posUser = dto.toEntity(existing);
            databaseService.userRepository.save(posUser);
        }

        log.info("Saving Invoice Layouts: {}", businessDetailDto.getInvoiceLayouts().size());
        for (InvoiceLayoutDto dto : businessDetailDto.getInvoiceLayouts()) {
            var layout = databaseService.invoiceLayoutRepository.findById(dto.getId()).orElse(null);
            layout = dto.toEntity(layout);
            dto.setBusinessId(business.getId());
            databaseService.invoiceLayoutRepository.save(layout);
        }

        log.info("Saving Invoice Schemes: {}", businessDetailDto.getInvoiceSchemes().size());
        // Invoice schemes are insert-only: a scheme whose id already exists locally is never
        // updated from the server.
        for (InvoiceSchemeDto dto : businessDetailDto.getInvoiceSchemes()) {
            var scheme = dto.toEntity(new InvoiceScheme());
            dto.setBusinessId(business.getId());
            if (!databaseService.invoiceSchemeRepository.existsById(scheme.getId())) {
                databaseService.invoiceSchemeRepository.save(scheme);
            }
        }

        log.info("Saving locations {}", businessDetailDto.getLocations().size());
        for (LocationDto dto : businessDetailDto.getLocations()) {
            var location = databaseService.locationRepository.findById(dto.getId()).orElse(null);
            location = dto.toEntity(location);
            dto.setBusinessId(business.getId());
            databaseService.locationRepository.save(location);
        }

        log.info("Saving subscriptions & Plans: {}", businessDetailDto.getSubscriptions().size());
        for (SubscriptionDto dto : businessDetailDto.getSubscriptions()) {
            Subscription sub = databaseService.subscriptionRepository.findById(dto.getId()).orElse(null);
            sub = dto.toEntity(sub);
            // Each plan is saved first so its stored id can be written into the subscription's
            // packageId; the plan and the subscription both record the owner as creator.
            var plan = databaseService.packagePlanRepository.findById(dto.getPackagePlan().getId()).orElse(null);
            plan = dto.getPackagePlan().toEntity(plan);
            plan.setCreatedBy(user.getId());
            plan = databaseService.packagePlanRepository.save(plan);
            sub.setPackageId(plan.getId());
            sub.setBusinessId(business.getId());
            sub.setCreatedId(user.getId());
            databaseService.subscriptionRepository.save(sub);
        }

        log.info("Saving Mpesa Clients: {}", businessDetailDto.getMpesaClients().size());
        for (MpesaClientDto dto : businessDetailDto.getMpesaClients()) {
            var client = databaseService.mpesaClientRepository.findById(dto.getId()).orElse(null);
            client = dto.toEntity(client);
            databaseService.mpesaClientRepository.save(client);
        }

        log.info("Saving Tax Rates: {}", businessDetailDto.getTaxRates().size());
        for (TaxRateDto dto : businessDetailDto.getTaxRates()) {
            var rate = databaseService.taxRateRepository.findById(dto.getId()).orElse(null);
            rate = dto.toEntity(rate);
            rate.setCreatedBy(user.getId());
            databaseService.taxRateRepository.save(rate);

            // The default tax is re-applied and the business saved once per tax rate in the list,
            // not once after the loop.
            if (defaultTax != null && defaultTax > 0) {
                business.setDefaultSalesTax(defaultTax);
                databaseService.businessRepository.save(business);
            }
        }

        log.info("Saving Terminals: {}", businessDetailDto.getTerminals().size());
        for (TerminalDto dto : businessDetailDto.getTerminals()) {
            // Terminals, like invoice schemes, are insert-only: existing ids are skipped without
            // an update.
            if (!databaseService.terminalRepository.existsById(dto.getId())) {
                databaseService.terminalRepository.save(dto.toEntity(new Terminal()));
            }
        }

        log.info("Saving Printers: {}", businessDetailDto.getPrinters().size());
        for (PrinterDto dto : businessDetailDto.getPrinters()) {
            var printer = databaseService.printerRepository.findById(dto.getId()).orElse(null);
            printer = dto.toEntity(printer);
            printer.setCreatedBy(user.getId());
            databaseService.printerRepository.save(printer);
        }

        log.info("Saving Variation Templates: {}", businessDetailDto.getVariationTemplates().size());
        for (VariationTemplateDto dto : businessDetailDto.getVariationTemplates()) {
            // Each template is saved before its value templates; values are matched only by their
            // own id.
            var vt = databaseService.variationTemplateRepository.findById(dto.getId()).orElse(null);
            databaseService.variationTemplateRepository.save(dto.toEntity(vt));

            for (VariationValueTemplateDto vvtDto : dto.getVariationValues()) {
                var vvt = databaseService.variationValueTemplateRepository.findById(vvtDto.getId()).orElse(null);
                databaseService.variationValueTemplateRepository.save(vvtDto.toEntity(vvt));
            }

        }

        log.info("Saving Restaurant Tables: {}", businessDetailDto.getRestaurantTables().size());
        for (RestaurantTableDto dto : businessDetailDto.getRestaurantTables()) {
            // Restaurant tables are matched by business id and case-insensitive name rather than
            // by id, so a table created locally under another id can be reconciled.
            var table = databaseService.restaurantTableRepository
                    .findByBusinessIdAndNameIgnoreCase(dto.getBusinessId(), dto.getName())
                    .orElse(null);

            // Example: a local "Patio" has id 12 and the server's "Patio" has id 40. Row 12 is
            // deleted, and a fresh entity built from the DTO is saved.
            if (table != null && !dto.getId().equals(table.getId())) {
                log.info("Reconciling local ID {} with remote ID {} for restaurant table: {}", table.getId(),
                        dto.getId(), dto.getName());
                databaseService.restaurantTableRepository.delete(table);
                // The flush sends the delete to the database before the replacement row with the
                // same name is saved.
                databaseService.restaurantTableRepository.flush();
                table = null;
            }

            table = dto.toEntity(table);
            table.setCreatedBy(user.getId());
            databaseService.restaurantTableRepository.save(table);
        }

        log.info("Saving Roles: {}", businessDetailDto.getRoles().size());
        for (RoleDto dto : businessDetailDto.getRoles()) {
            var role = databaseService.roleRepository.findById(dto.getId()).orElse(null);
            role = dto.toEntity(role);
            databaseService.roleRepository.save(role);

            // Role assignments are matched by role id plus model id, so each pair maps to at most
            // one looked-up row.
            for (ModelHasRoleDto mhrd : dto.getModelHasRoles()) {
                var mhr = databaseService.modelHasRoleRepository.findByRoleIdAndModelId(
                        mhrd.getRoleId(), mhrd.getModelId()).orElse(null);
                mhr = mhrd.toEntity(mhr);
                databaseService.modelHasRoleRepository.save(mhr);
            }
        }

        // The total counts the business once plus the entries of the eleven lists below, including
        // skipped existing schemes and terminals. Owner, currency, country, roles and variation
        // values are not counted. Example: three users, one location, two tax rates and nothing
        // else gives 1 + 3 + 1 + 2 = 7.
        count += 1; // business
        count += businessDetailDto.getUsers().size();
        count += businessDetailDto.getSubscriptions().size();
        count += businessDetailDto.getTerminals().size();
        count += businessDetailDto.getInvoiceLayouts().size();
        count += businessDetailDto.getInvoiceSchemes().size();
        count += businessDetailDto.getPrinters().size();
        count += businessDetailDto.getVariationTemplates().size();
        count += businessDetailDto.getTaxRates().size();
        count += businessDetailDto.getMpesaClients().size();
        count += businessDetailDto.getLocations().size();
        count += businessDetailDto.getRestaurantTables().size();
        return count;
    }

    private int syncCategories() {
        CategoryResponseDto data = apiClient.downloadCategories();

        if (data != null && data.getCategories() != null) {
            for (CategoryDto dto : data.getCategories()) {
                // Reconciliation: Find by logical key (Name, BusinessId)
                var localMatch = databaseService.categoryRepository.findByNameIgnoreCaseAndBusinessId(dto.getName(),
                        dto.getBusinessId());

                // Categories are matched by case-insensitive name and business id; a match with a
                // different id is deleted and flushed before the remote one is saved.
                if (localMatch.isPresent()) {
                    var existing = localMatch.get();
                    if (!existing.getId().equals(dto.getId())) {
                        log.info("Reconciling local ID {} with remote ID {} for category: {}", existing.getId(),
                                dto.getId(), dto.getName());
                        // Delete local record that has a different ID
                        databaseService.categoryRepository.delete(existing);
                        databaseService.categoryRepository.flush();
                    }
                }

                // Unlike the other sections, toEntity always gets null here, so the saved category
                // is built only from the DTO even when a local row with the same id exists.
                databaseService.categoryRepository.save(dto.toEntity(null));
            }
            return data.getCategories().size();
        }
        return 0;
    }

    private int syncBrands() {
        BrandResponseDto brandResponseDto = apiClient.downloadBrands();
        // Brands use the same name-and-business reconciliation as restaurant tables; the match, or
        // null after a delete, goes to toEntity.
        if (brandResponseDto != null && brandResponseDto.getData() != null) {
            for (BrandDto dto : brandResponseDto.getData()) {
                Brand brand = databaseService.brandRepository
                        .findByBusinessIdAndNameIgnoreCase(dto.getBusinessId(), dto.getName())
                        .orElse(null);

                if (brand != null && !brand.getId().equals(dto.getId())) {
                    log.info("Reconciling local ID {} with remote ID {} for brand: {}", brand.getId(), dto.getId(),
                            dto.getName());
                    databaseService.brandRepository.delete(brand);
                    databaseService.brandRepository.flush();
                    brand = null;
                }

                databaseService.brandRepository.save(dto.toEntity(brand));
            }
            return brandResponseDto.getData().size();
        }
        return 0;
    }

    private int syncUnits() {
        UnitResponseDto unitResponseDto = apiClient.downloadUnits();
        if (unitResponseDto != null && unitResponseDto.getUnits() != null) {
            for (UnitDto dto : unitResponseDto.getUnits()) {
                // Units are matched by id only, with no reconciliation step.
                var unit = databaseService.unitRepository.findById(dto.getId()).orElse(null);
                databaseService.unitRepository.save(dto.toEntity(unit));
            }
            return unitResponseDto.getUnits().size();
        }
        return 0;
    }

    private int syncContacts() {
        ContactResponseDto contactResponseDto = apiClient.downloadContacts();
        if (contactResponseDto != null && contactResponseDto.getContacts() != null) {
            for (ContactDto dto : contactResponseDto.getContacts()) {
                // Contacts are matched by business id and case-insensitive contact code; the owner
                // user becomes createdBy for each one.
                var contact = databaseService.contactRepository
                        .findByBusinessIdAndContactIdIgnoreCase(dto.getBusinessId(), dto.getContactId())
                        .orElse(null);

                if (contact != null && !contact.getId().equals(dto.getId())) {
                    log.info("Reconciling local ID {} with remote ID {} for contact: {}", contact.getId(), dto.getId(),
                            dto.getName());
                    databaseService.contactRepository.delete(contact);
                    databaseService.contactRepository.flush();
                    contact = null;
                }

                contact = dto.toEntity(contact);
                contact.setCreatedBy(user.getId());

                databaseService.contactRepository.save(contact);
            }
            return contactResponseDto.getContacts().size();
        }
        return 0;
    }

    private int syncDiscounts() {
        DiscountResponseDto discountResponseDto = apiClient.downloadDiscounts();
        if (discountResponseDto != null && discountResponseDto.getDiscounts() != null) {
            for (DiscountDto dto : discountResponseDto.getDiscounts()) {
                // The discount is saved first, then one link row per listed variation is ensured.
                var discount = databaseService.discountRepository.findById(dto.getId()).orElse(null);
                databaseService.discountRepository.save(dto.toEntity(discount));

                if (dto.getVariations() != null && !dto.getVariations().isEmpty()) {
                    for (VariationDto vdto : dto.getVariations()) {
                        // A missing discount-variation link is created; an existing one is saved
                        // again unchanged. Links stored locally but absent from the DTO are kept.
                        var dv = databaseService.discountVariationRepository
                                .findByDiscountIdAndVariationId(dto.getId(), vdto.getId())
                                .orElse(null);
                        if (dv == null) {
                            dv = new DiscountVariation();
                            dv.setDiscountId(dto.getId());
                            dv.setVariationId(vdto.getId());
                        }
                        databaseService.discountVariationRepository.save(dv);
                    }
                }
            }
            // Only discounts are counted, not their variation links.
            return discountResponseDto.getDiscounts().size();
        }
        return 0;
    }

    private int synProducts() {
        List<ProductDto> products = apiClient.downloadAllProducts();
        if (products == null) {
            return 0;
        }

        // A one-row page gives a fallback category, the first row the repository returns with no
        // sort given; it is null when no categories are stored.
        List<Category> categories = databaseService.categoryRepository.findAll(Pageable.ofSize(1)).getContent();
        Category category = null;
        if (categories.size() > 0) {
            category = categories.get(0);
        }

        for (ProductDto dto : products) {
            try {
                // Products are matched by business id and case-insensitive SKU. Example: SKU "A1"
                // has local id 7 and remote id 15. productService.deleteProduct(7) runs, and the
                // product is rebuilt from the DTO.
                Product product = databaseService.productRepository
                        .findByBusinessIdAndSkuIgnoreCase(dto.getBusinessId(), dto.getSku())
                        .orElse(null);

                if (product != null && !product.getId().equals(dto.getId())) {
                    log.info("Reconciling local ID {} with remote ID {} for product: {}", product.getId(), dto.getId(),
                            dto.getName());
                    productService.deleteProduct(product.getId());
                    product = null;
                }

                product = dto.toEntity(product);

                // A category or subcategory id that points to a category not stored locally is
                // replaced with the fallback. Without a fallback, such ids are kept as they are.
                if (category != null) {
                    if (product.getCategoryId() != null
                            && !databaseService.categoryRepository.existsById(product.getCategoryId())) {
                        product.setCategoryId(category.getId());
                    }
                    if (product.getSubCategoryId() != null
                            && !databaseService.categoryRepository.existsById(product.getSubCategoryId())) {
                        product.setSubCategoryId(category.getId());
                    }
                }

                databaseService.productRepository.save(product);

                // product variations
                for (ProductVariationDto pvDto : dto.getProductVariations()) {
                    // Product variations are matched by the DTO's product id and case-insensitive
                    // name.
                    var pv = databaseService.productVariationRepository
                            .findByProductIdAndNameIgnoreCase(pvDto.getProductId(), pvDto.getName())
                            .orElse(null);
                    pv = pvDto.toEntity(pv);
                    databaseService.productVariationRepository.save(pv);
                }

                // variations and variation location details
                for (VariationDto variationDto : dto.getVariations()) {
                    // Variations are matched by case-insensitive sub-SKU and the saved product's
                    // id; their stock rows use the saved variation's id below.
                    var variation = databaseService.variationRepository
                            .findBySubSkuIgnoreCaseAndProductId(variationDto.getSubSku(), product.getId())
                            .orElse(null);
                    variation = variationDto.toEntity(variation);
                    databaseService.variationRepository.save(variation);

                    for (VariationLocationDetailDto vld : variationDto.getLocationDetails()) {
                        VariationLocationDetail vldEntity = databaseService.variationLocationDetailRepository
                                .findByVariationIdAndLocationId(variation.getId(), vld.getLocationId()).orElse(null);

                        // A stock row for the same variation and location but another id is
                        // deleted and flushed before the remote one is saved.
                        if (vldEntity != null && !vld.getId().equals(vldEntity.getId())) {
                            log.info("Reconciling local ID {} with remote ID {} for variation location detail of product: {}", vldEntity.getId(), vld.getId(), dto.getName());
                            databaseService.variationLocationDetailRepository.delete(vldEntity);
                            databaseService.variationLocationDetailRepository.flush();
                            vldEntity = null;
                        }

                        vldEntity = vld.toEntity(vldEntity);
                        databaseService.variationLocationDetailRepository.save(vldEntity);
                    }
                }

                // modifier sets (as Modifier Association records)
                if (dto.getModifierSets() != null) {
                    for (ProductDto pdto : dto.getModifierSets()) {
                        // orElse builds the candidate association even when one is found; only the
                        // found one is saved in that case.
                        var pms = databaseService.productModifierSetRepository
                                .findByModifierSetIdAndProductId(pdto.getId(), dto.getId())
                                .orElse(ProductModifierSet.createAssociation(pdto.getId(), dto.getId()));
                        databaseService.productModifierSetRepository.save(pms);
                    }
                }
            } catch (Exception e) {
                log.error("Error saving product {}", dto.getName(), e);
            }
        }
        // Returns the number of products received, including any that failed and were only logged
        // in the catch above.
        return products.size();
    }

    private int syncTransactions() {

        TransactionResponseWrapper data = apiClient.downloadTransactions();

        if (data != null && data.getTransactions() != null) {
            for (TransactionDto dto : data.getTransactions()) {
                try {
                    // Transactions are matched by case-insensitive invoice number. A match with
                    // another id is removed through saleService.deleteTransaction, and the
                    // transaction is rebuilt from the DTO.
                    Transaction transaction = databaseService.transactionRepository
                            .findByInvoiceNoIgnoreCase(dto.getInvoiceNo())
                            .orElse(null);
                    if (transaction != null && !transaction.getId().equals(dto.getId())) {
                        log.info("Reconciling local ID {} with remote ID {} for transaction: {}", transaction.getId(),
                                dto.getId(), dto.getInvoiceNo());
                        saleService.deleteTransaction(transaction.getId(), "Reconciling with remote transaction ID");
                        transaction = null;
                    }

                    transaction = dto.toEntity(transaction);

                    // A creator id with no local user is replaced by the business owner stored by
                    // syncBusinessData.
                    if (!databaseService.userRepository.existsById(dto.getCreatedBy())) {
                        transaction.setCreatedBy(user.getId());
                    }

                    databaseService.transactionRepository.save(transaction);

                    for (TransactionSellLineDto sellLineDto : dto.getSellLines()) {
                        // Sell lines are looked up by the DTO's transaction, product and variation
                        // ids. The transaction id is then overwritten with the saved transaction's
                        // id.
                        var sellLine = databaseService.transactionSellLineRepository
                                .findByTransactionIdAndProductIdAndVariationId(sellLineDto.getTransactionId(),
                                        sellLineDto.getProductId(),
                                        sellLineDto.getVariationId())
                                .orElse(null);
                        sellLine = sellLineDto.toEntity(sellLine);
                        sellLine.setTransactionId(transaction.getId());
                        databaseService.transactionSellLineRepository.save(sellLine);
                    }

                    for (TransactionPaymentDto paymentLineDto : dto.getPaymentLines()) {
                        // Payments are matched by business id and case-insensitive payment
                        // reference, then pointed at the saved transaction.
                        var paymentLine = databaseService.transactionPaymentRepository
                                .findByBusinessIdAndPaymentRefNoIgnoreCase(paymentLineDto.getBusinessId(),
                                        paymentLineDto.getPaymentRefNo())
                                .orElse(null);
                        paymentLine = paymentLineDto.toEntity(paymentLine);
                        paymentLine.setTransactionId(transaction.getId());
                        databaseService.transactionPaymentRepository.save(paymentLine);
                    }
                } catch (Exception e) {
                    log.error("Error saving transaction {}", dto.getInvoiceNo(), e);
                }
            }
            return data.getTransactions().size();
        }
        return 0;
    }

    /**
     * Counts retries of uploadLocalChanges across its recursive calls; the full-sync Task resets
     * it before each run.
     */
    private int localUploadRetries = 0;

    /**
     * Returns true when there is nothing to upload or the server accepts the upload, and false
     * when the token is invalid or every retry fails. syncAllData downloads tables only on true.
     */
    public boolean uploadLocalChanges() {
        log.info("Uploading local changes");
        isLoggedIn = apiClient.validateToken(0);
        if (!isLoggedIn) {
            log.error("Unable to sync data. User Not logged in");
            return false;
        }

        // Without a last sync time there is no window to query, so the upload is skipped and the
        // caller goes on to download.
        LocalDateTime lastSync = utilService.getLastSyncTimeInDate();
        if (lastSync == null) {
            log.info("Skipping local changes, last sync is null");
            return true;
        }
        log.info("Last sync: {}", lastSync);

        // Each query takes rows with updatedAt strictly after the last sync, oldest first.
        List<Brand> brands = databaseService.brandRepository.findByUpdatedAtAfterOrderByUpdatedAtAsc(lastSync);
        List<Category> categories = databaseService.categoryRepository.findByUpdatedAtAfterOrderByUpdatedAtAsc(lastSync);
        List<Contact> contacts = databaseService.contactRepository.findByUpdatedAtAfterOrderByUpdatedAtAsc(lastSync);
        List<Terminal> terminals = databaseService.terminalRepository.findByUpdatedAtAfterOrderByUpdatedAtAsc(lastSync);
        List<RestaurantTable> resTables = databaseService.restaurantTableRepository
                .findByUpdatedAtAfterOrderByUpdatedAtAsc(lastSync);
        List<Product> products = databaseService.productRepository.findByUpdatedAtAfterOrderByUpdatedAtAsc(lastSync);
        List<Transaction> transactions = databaseService.transactionRepository
                .findByUpdatedAtAfterOrderByUpdatedAtAsc(lastSync);

        List<VariationLocationDetail> variationLocationDetails = databaseService.variationLocationDetailRepository.findByUpdatedAtAfterOrderByUpdatedAtAsc(lastSync);

        log.info("Uploading {} brands, {} categories, {} contacts, {} terminals, {} restaurant tables, {} products, {} Stock, {} transactions", brands.size(),
                categories.size(), contacts.size(), terminals.size(), resTables.size(), products.size(),
                variationLocationDetails.size(), transactions.size());

        LocalChangesDto localChanges = new LocalChangesDto()
                .setBrands(brands)
                .setCategories(categories)
                .setContacts(contacts)
                .setTerminals(terminals)
                .setRestaurantTables(resTables)
                .setProducts(products)
                .setTransactions(transactions)
                .setVariationLocationDetails(variationLocationDetails);

        // The total decides whether anything is sent; zero returns true without calling the
        // server.
        int count = localChanges.getTotalRecords();

        log.info("Local Changes: {}", count);

        if (count == 0) {
            return true;
        }

        LocalDataSyncResponse uploadLocalChanges = apiClient.uploadLocalChanges(localChanges);
        log.debug("Local upload response: {}", uploadLocalChanges);

        // A null response counts as a failure, the same as a response that reports no success.
        if (uploadLocalChanges != null && uploadLocalChanges.isSuccess()) {
            return true;
        } else {
            log.error("Error uploading local changes");
            if (localUploadRetries < 2) {
                // The retry re-reads the last sync time after resetLastSyncTime, so its query
                // window comes from the reset value, not the one used above.
                utilService.resetLastSyncTime();
                localUploadRetries++;
                log.info("Retrying upload local changes: {}", localUploadRetries);
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    log.error("Error sleeping", e);
                }
                // Example: the first attempt fails, so the counter becomes 1 and this retries; the
                // second fails and the counter becomes 2. When the third fails, 2 < 2 is false and
                // this returns false, so at most three uploads are attempted.
                return uploadLocalChanges();
            }
            return false;
        }
    }

    public int uploadLogfiles() {
        // The flag is only set further down, inside the directory branch, so a missing log
        // directory never sets it.
        if (isUploading) {
            log.info("Another upload in progress");
            return 0;
        }

        int count = 0;

        // Check for zip files to upload
        log.info("Checking for existing zip files to upload for");
        String logDirPath = PosConstants.getLogDirectory();
        File logDir = new File(logDirPath);

        if (logDir.exists() && logDir.isDirectory()) {
            // Logs are zipped into the current day's archive first, so each upload pass also picks
            // up log files written since the last pass.
            isUploading = true;
          try {
            // should zip logs first
              zipLogFiles(logDir);

            // Get all zip files in the logs directory
            File[] zipFiles = logDir.listFiles(
                    (dir, name) -> name.endsWith(".zip") && !name.contains("_processed_") && !name.contains("_uploaded_"));

            // Only zip names without the "_processed_" or "_uploaded_" markers are picked, so an
            // archive marked uploaded is never sent again.
            if (zipFiles != null && zipFiles.length > 0) {
                log.info("Found {} zip files to upload", zipFiles.length);

                // Upload each zip file
                for (File zipFileToUpload : zipFiles) {
                    boolean uploadSuccess = apiClient.uploadZipFile(zipFileToUpload);

                    if (uploadSuccess) {
                        // Rename the file to mark it as uploaded
                        String newName = zipFileToUpload.getAbsolutePath().replace(".zip", "_uploaded_.zip");
                        // After a successful upload, a name like logs_<date>.zip becomes
                        // logs_<date>_uploaded_.zip. A failed upload or rename leaves the name
                        // unchanged, so the next run tries that file again.
                        if (zipFileToUpload.renameTo(new File(newName))) {
                            log.info("Marked zip file as uploaded: {}", newName);
                        }
                    }
                    // The count includes every file attempted, whether or not its upload
                    // succeeded.
                    count++;
                }
            } else {
                log.info("No existing zip files found to upload");
            }
          } catch (Exception e) {
             log.error("Error while uploading", e);
          }
          // Reset after the try block, so an exception from zipping or uploading does not leave
          // the guard set.
          isUploading = false;
        } else {
            log.info("Log directory does not exist: {}", logDirPath);
        }
        return count;
    }

    /**
     * Zip all log files from the given directory
     * 
     * @param logDir The directory containing log files to zip
     * @return The created zip file, or null if no files to zip or an error occurred
     */
    private File zipLogFiles(File logDir) {
        // Returns the archive path, or null when there is nothing to zip or an error occurs;
        // uploadLogfiles ignores the return value.
        try {
            // Create a timestamp for the zip file name
            String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
            // The archive name uses a compact yyyyMMdd stamp, while the check below that keeps
            // today's log files uses the dashed yyyy-MM-dd form.
            String zipFileName = String.format("logs_%s.zip", timestamp);
            String zipFilePath = logDir.getAbsolutePath() + File.separator + zipFileName;

            log.info("Creating zip file: {}", zipFilePath);

            // Today's archive, if an earlier run left it, is added to, so the logs it already
            // holds stay in it.

            // Get all .log files in the directory
            List<File> filesToZip = Arrays.stream(logDir.listFiles())
                    .filter(file -> file.isFile() && file.getName().endsWith(".log"))
                    .collect(Collectors.toList());

            // get existing zip files
            List<File> existingZipFiles = Arrays.stream(logDir.listFiles())
                    .filter(file -> file.isFile() && file.getName().endsWith(".zip") && !file.getName().contains("_uploaded_"))
                    .collect(Collectors.toList());

            // Existing zips count only for this early return; they are not added to the new
            // archive.
            if (filesToZip.isEmpty() && existingZipFiles.isEmpty()) {
                log.info("No files to zip in directory: {}", logDir.getAbsolutePath());
                return null;
            }

            log.info("Found {} log files and {} existing zip files to process", filesToZip.size(), existingZipFiles.size());

            // Today's archive is opened by path, so a run later the same day adds to the archive
            // an earlier run created.
            try (ZipFile zipFile = new ZipFile(zipFilePath)) {
                ZipParameters parameters = new ZipParameters();
                parameters.setCompressionMethod(CompressionMethod.DEFLATE);
                parameters.setCompressionLevel(CompressionLevel.NORMAL);

                String today = LocalDate.now()
                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));

                // Without any .log files nothing is added, and the archive path is still returned.
                if (!filesToZip.isEmpty()) {
                    zipFile.addFiles(filesToZip, parameters);
                     // delete all zipped log files except today's
                     for (File file : filesToZip) {
                        // Log files whose names do not contain today's dashed date are deleted
                        // once added. Today's file stays on disk and is added again on each later
                        // run.
                        if (!file.getName().contains(today)) {
                            file.delete();
                        }
                    }
                }

                return new File(zipFilePath);
            } catch (IOException e) {
                log.error("Error creating zip file", e);
                return null;
            }
        } catch (Exception e) {
            log.error("Error in zipLogFiles", e);
            return null;
        }
    }

    // method to check if it is first time application is running
    public boolean isFirstTimeSync() {
        // True only when the business, product and user tables are all empty; showLoadingDialog
        // uses it to force the progress dialog on a first sync.
        long business = databaseService.businessRepository.count();
        long products = databaseService.productRepository.count();
        long users = databaseService.userRepository.count();
        return business == 0 && products == 0 && users == 0;
    }

    // Check whether a newer app version is available
    public boolean isNewVersionAvailable() {
        // The version comes from the last successful ping, so this stays false until
        // checkConnection has received one.
        if (latestAppVersion == null) {
            log.info("Latest app version info not available");
            return false;
        }
        try {
            String appVersion = utilService.getVersion();
            String onlineVersionStr = latestAppVersion.getVersionName();

            log.info("Current version: {}", appVersion);
            log.info("Online version: {}", onlineVersionStr);

            // A positive comparison means the online version is newer than the running one. Any
            // exception, for example from reading or comparing the version strings, is logged and
            // yields false.
            int comparison = VersionUtil.compareVersions(onlineVersionStr, appVersion);
            log.info("Version comparison result: {}", comparison);

            return comparison > 0;
        } catch (Exception e) {
            log.error("Error checking app version", e);
        }
        return false;
    }

    public AppVersionDto getLatestAppVersion() {
        return latestAppVersion;
    }

}
