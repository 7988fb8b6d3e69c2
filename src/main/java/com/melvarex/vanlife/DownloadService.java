/*
 * Runs file downloads on a background thread inside a bound service and reports them as local
 * broadcasts. A client binds through LocalBinder, gets the service and passes a Bundle to
 * executeCommand, whose action string starts, cancels or stops a download. startDownload stores
 * the URLs, target directory and request id in fields and submits a task that calls downloadData.
 * downloadData opens the connection through configureURLConnection, follows redirects or switches
 * to the spare URL, writes into a temporary file and broadcasts the running size after each chunk.
 * A shared cancel flag, set by stopDownload, is checked by both the read loop and the task.
 */
package com.melvarex.vanlife;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.webkit.URLUtil;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melvarex.actions.MonitoringManager;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.AppParameters;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadService extends Service {
    public static final String DOWNLOADED_SIZE = "downloaded_size";
    public static final String DOWNLOAD_ACTION = "download_action";
    public static final String DOWNLOAD_PATH = "download_path";
    public static final String DOWNLOAD_SERVICE_EVENT = "download_service_event";
    public static final String FILE_URL = "file_url";
    public static final String REQUEST_ID = "request_id";
    public static final String RESULT = "result";
    public static final String SPARE_URL = "spare_url";
    /**
     * These status codes are sent under RESULT in every broadcast. DOWNLOADED_SIZE is added only
     * to STATUS_IN_PROGRESS events.
     */
    public static final int STATUS_CANCELLED = 5;
    public static final int STATUS_ERROR = 3;
    public static final int STATUS_FINISHED = 1;
    public static final int STATUS_IN_PROGRESS = 2;
    public static final int STATUS_STOPPED = 4;
    private IBinder binder;
    /**
     * The connection, input stream and target file live in fields so that performCleanup and
     * configureURLConnection, including its recursive spare retry, work on the same objects. These
     * fields hold the most recently started download.
     */
    private BufferedInputStream bufferedInputStream;
    private FutureTask<Void> downloadFileTask;
    private String downloadPath;
    private ExecutorService executorService;
    private String fileUrl;
    /**
     * Written by stopDownload on the caller's thread and read on the download thread. It decides
     * when the read loop ends and whether a failed task stays silent instead of sending
     * STATUS_ERROR.
     */
    private boolean isDownloadCancelled;
    private File outputFile;
    private int requestId;
    private String spareUrl;
    private HttpURLConnection urlConnection;

    @Override
    public void onCreate() {
        super.onCreate();
        this.binder = new LocalBinder();
        this.executorService = newThreadPoolExecutor();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    /**
     * Three core threads, no upper limit and a SynchronousQueue mean each task is handed straight
     * to a free or new thread and never waits in a queue. Threads beyond three are dropped after
     * 60 idle seconds.
     */
    private ThreadPoolExecutor newThreadPoolExecutor() {
        return new ThreadPoolExecutor(3, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue());
    }

    /**
     * Cancel and stop differ only in the status broadcast sent first; both then run stopDownload.
     * Unknown actions are ignored.
     */
    public void executeCommand(Bundle bundle) {
        String downloadAction = bundle.getString(DOWNLOAD_ACTION);
        switch (downloadAction) {
            case "com.melvarex.vanlife.action.START_DOWNLOAD":
                startDownload(bundle);
                break;
            case "com.melvarex.vanlife.action.CANCEL_DOWNLOAD":
                publishDownloadEvent(STATUS_CANCELLED, null);
                stopDownload();
                break;
            case "com.melvarex.vanlife.action.STOP_DOWNLOAD":
                publishDownloadEvent(STATUS_STOPPED, null);
                stopDownload();
                break;
            default:
                break;
        }
    }

    /**
     * Clears the cancel flag before reading the new parameters so that an earlier cancel does not
     * end this download. A missing REQUEST_ID becomes 0.
     */
    private void startDownload(Bundle bundle) {
        this.isDownloadCancelled = false;
        this.fileUrl = bundle.getString(FILE_URL);
        this.spareUrl = bundle.getString(SPARE_URL);
        this.downloadPath = bundle.getString(DOWNLOAD_PATH);
        this.requestId = bundle.getInt(REQUEST_ID, 0);
        this.downloadFileTask = new FutureTask<>(() -> {
            // An empty file URL skips the download and counts as a failure. A failure not caused
            // by cancellation broadcasts STATUS_ERROR. A cancelled download sends nothing more
            // here, because executeCommand already sent CANCELLED or STOPPED.
            if (!Utils.isEmptyString(this.fileUrl) ? downloadData(this.fileUrl) : false) {
                publishDownloadEvent(STATUS_FINISHED, null);
            } else if (!this.isDownloadCancelled) {
                publishDownloadEvent(STATUS_ERROR, null);
            }
            return null;
        });
        this.executorService.execute(this.downloadFileTask);
    }

    private void stopDownload() {
        // Sets the flag first so the read loop exits at its next check. cancel(true) also
        // interrupts the worker thread if the task is running.
        this.isDownloadCancelled = true;
        FutureTask<Void> futureTask = this.downloadFileTask;
        if (futureTask != null) {
            futureTask.cancel(true);
        }
    }

    /**
     * Each event carries the request id of the last started download, which receivers can match
     * against their request.
     */
    private void publishDownloadEvent(int status, Bundle bundle) {
        Intent intent = new Intent(DOWNLOAD_SERVICE_EVENT);
        intent.putExtra(REQUEST_ID, this.requestId);
        intent.putExtra(RESULT, status);
        if (bundle != null) {
            intent.putExtra(DOWNLOADED_SIZE, bundle.getLong(DOWNLOADED_SIZE));
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Returns true only when the stream reached its end without a cancellation. The finally block
     * releases the resources whatever the outcome.
     */
    private boolean downloadData(String downloadUrl) {
        FileOutputStream fileOutputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        RandomAccessFile randomAccessFile = null;
        try {
            configureURLConnection(downloadUrl);
            int responseCode = this.urlConnection.getResponseCode();
            if (responseCode != 200) {
                // A 301, 302 or 303 is followed once by reconnecting to the Location header. A 4xx
                // or 5xx code listed in SPARE_APPLIANCE_CODES switches to the spare URL after
                // notifying the spare-activation service. Any other code keeps the original
                // response. Each reconnect also recomputes outputFile from the new URL's file
                // name.
                if (responseCode == 301 || responseCode == 302 || responseCode == 303) {
                    configureURLConnection(this.urlConnection.getHeaderField("Location"));
                } else if (responseCode >= 400) {
                    MonitoringManager.sendMonitoringMessage(getApplicationContext(), MonitoringManager.MonitoringActionType.FILE_UNREACHABLE_ERROR, downloadUrl);
                    for (String code : AppParameters.SPARE_APPLIANCE_CODES) {
                        if (responseCode == Integer.parseInt(code)) {
                            notifyDownloadSwitchedToSpare(downloadUrl, code);
                            configureURLConnection(this.spareUrl);
                            break;
                        }
                    }
                }
            }
            // The code is read again because a reconnect may have replaced the connection. Only
            // its first digit decides, so 206 passes and 304 returns false.
            int finalResponseCode = this.urlConnection.getResponseCode();
            // Only 2xx responses carry the file content
            if (Integer.parseInt(Integer.toString(finalResponseCode).substring(0, 1)) != 2) {
                return false;
            }
            // A content-range header means the server continues a partially downloaded file
            String contentRange = this.urlConnection.getHeaderField("content-range");
            // For a header such as "bytes 5000-9999/10000", substring(6) drops "bytes ", the part
            // before the dash is "5000", and stripping non-digits gives a start offset of 5000.
            long downloadedSize = contentRange != null
                    ? Long.parseLong(contentRange.substring(6).split("-")[0].replaceAll("[^0-9]", "")) : 0L;
            // Without a content-range the server sends the whole file, so an existing temporary
            // file is deleted and written again from the start.
            if (contentRange == null && this.outputFile.exists()) {
                this.outputFile.delete();
            }
            // Appends only for a 206 with a positive offset, seeking the random-access file to
            // that offset. Otherwise a new FileOutputStream truncates the file and writes from
            // byte zero.
            if (downloadedSize > 0 && finalResponseCode == 206) {
                randomAccessFile = new RandomAccessFile(this.outputFile, "rw");
                randomAccessFile.seek(downloadedSize);
            } else {
                fileOutputStream = new FileOutputStream(this.outputFile);
                bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            }
            this.bufferedInputStream = new BufferedInputStream(this.urlConnection.getInputStream());
            byte[] buffer = new byte[8192];
            // Reads in 8192-byte chunks and checks the cancel flag after each read, so a cancel
            // takes effect at the next chunk. downloadedSize starts at the resumed offset, so
            // progress events report the file size so far rather than the bytes of this session.
            while (true) {
                int read = this.bufferedInputStream.read(buffer, 0, 8192);
                if (read == -1 || this.isDownloadCancelled) {
                    break;
                }
                downloadedSize += read;
                if (randomAccessFile != null) {
                    randomAccessFile.write(buffer, 0, read);
                } else {
                    bufferedOutputStream.write(buffer, 0, read);
                }
                Bundle bundle = new Bundle();
                bundle.putLong(DOWNLOADED_SIZE, downloadedSize);
                publishDownloadEvent(STATUS_IN_PROGRESS, bundle);
            }
            return !this.isDownloadCancelled;
        } catch (IOException e) {
            // Clears the flag so that the task reports STATUS_ERROR for this failure. The
            // exception goes to analytics instead of being thrown.
            this.isDownloadCancelled = false;
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            return false;
        } finally {
            performCleanup(fileOutputStream, bufferedOutputStream, randomAccessFile);
        }
    }

    /**
     * Closes whichever file writer was used, then the network stream, then disconnects. Each group
     * catches its own errors, so a failed close does not skip the later steps.
     */
    private void performCleanup(FileOutputStream fileOutputStream, BufferedOutputStream bufferedOutputStream, RandomAccessFile randomAccessFile) {
        try {
            if (randomAccessFile != null) {
                randomAccessFile.close();
            } else {
                if (fileOutputStream != null) {
                    fileOutputStream.getFD().sync();
                }
                if (bufferedOutputStream != null) {
                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            }
        } catch (IOException e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }
        try {
            BufferedInputStream inputStream = this.bufferedInputStream;
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }
        HttpURLConnection connection = this.urlConnection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Opens a GET connection and points outputFile at downloadPath plus the guessed file name with
     * a _tmp suffix. The connect timeout is 20 seconds and the read timeout is 15 minutes.
     */
    private void configureURLConnection(String connectionUrl) throws IOException {
        String guessFileName = URLUtil.guessFileName(connectionUrl, null, null);
        URL url = null;
        try {
            url = new URL(connectionUrl);
            this.urlConnection = (HttpURLConnection) url.openConnection();
            this.urlConnection.setInstanceFollowRedirects(true);
            this.urlConnection.setRequestMethod("GET");
            this.urlConnection.setConnectTimeout(20000);
            this.urlConnection.setReadTimeout(900000);
            this.urlConnection.setDoInput(true);
            this.urlConnection.setDoOutput(false);
            this.urlConnection.setUseCaches(false);
            this.urlConnection.setRequestProperty("connection", "close");
            this.outputFile = new File(this.downloadPath, String.format("%s_tmp", guessFileName));
            if (this.outputFile.exists()) {
                // Resume from the bytes already written
                this.urlConnection.setAllowUserInteraction(true);
                // For example, a 5000-byte temporary file requests bytes=5000-. A server that
                // supports ranges answers with 206 and a content-range header.
                this.urlConnection.setRequestProperty("Range", "bytes=" + this.outputFile.length() + "-");
            }
            this.urlConnection.connect();
        } catch (IOException e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            // After a connect failure, the spare URL is tried only when 999 is listed in
            // SPARE_APPLIANCE_CODES and the spare URL is non-empty and on another host. In the
            // recursive call the spare URL contains its own host, so a second failure is rethrown
            // and the spare is tried at most once.
            boolean spareOnAnotherHost = url != null && !Utils.isEmptyString(this.spareUrl) && !this.spareUrl.contains(url.getHost());
            if (!AppParameters.SPARE_APPLIANCE_CODES.contains("999") || !spareOnAnotherHost) {
                throw e;
            }
            notifyDownloadSwitchedToSpare(this.fileUrl, "999");
            configureURLConnection(this.spareUrl);
        }
    }

    /**
     * Sends the failing URL and the code that triggered the switch to the spare-activation web
     * service. That code is an HTTP status, or 999 for a connect failure.
     */
    private void notifyDownloadSwitchedToSpare(String fileUrl, String errorCode) {
        Map<String, String> hashMap = new HashMap<>();
        hashMap.put("fileUrl", fileUrl);
        hashMap.put("errorCode", errorCode);
        new WebserviceProxy.WebserviceProxyBuilder(getApplicationContext(), AppParameters.NOTIFY_SPARE_ACTIVATION_URL).withParameters(hashMap).build().callWebservice();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts any download task still running when the service is destroyed.
        this.executorService.shutdownNow();
    }

    /**
     * Returned from onBind so that a client in the same process can get the service and call
     * executeCommand directly.
     */
    public class LocalBinder extends Binder {
        public LocalBinder() {
        }

        public DownloadService getService() {
            return DownloadService.this;
        }
    }
}
