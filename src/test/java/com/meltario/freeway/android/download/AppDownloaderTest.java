package com.meltario.freeway.android.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.meltario.freeway.android.TestModules;
import com.meltario.stubs.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppDownloaderTest {

    private final List<DownloadStatus> statuses = new CopyOnWriteArrayList<>();
    private final CountDownLatch finished = new CountDownLatch(1);
    private String base;

    @Before
    public void setUp() throws Exception {
        TestModules.bind();
        base = StubServer.start(0);
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    private InstallListener recorder() {
        return (progress, status) -> {
            statuses.add(status);
            if (status != DownloadStatus.DOWNLOADING) {
                finished.countDown();
            }
        };
    }

    @Test
    public void downloadsTheApkAndHandsItToTheInstaller() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppDownloader downloader = new AppDownloader();

        assertTrue(downloader.startAppDownload(base + "/apk/com.example.chatter.apk", "com.example.chatter", activity, recorder()));
        assertTrue(finished.await(30, TimeUnit.SECONDS));

        assertEquals(DownloadStatus.DOWNLOADED, statuses.get(statuses.size() - 1));
        File apk = new File(Environment.getExternalStorageDirectory() + "/Download/com.example.chatter.apk");
        assertTrue(apk.length() > 0);
        assertFalse(new File(apk.getParent(), "com.example.chatter-70656e64696e67.apk").exists());

        downloader.launchInstaller();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.meltario.freeway.android.fileprovider/download/com.example.chatter.apk", install.getData().toString());

        // A second start finds the finished file instead of fetching it again.
        AppDownloader again = new AppDownloader();
        CountDownLatch known = new CountDownLatch(1);
        again.startAppDownload(base + "/apk/com.example.chatter.apk", "com.example.chatter", activity,
                (progress, status) -> { statuses.add(status); known.countDown(); });
        assertTrue(known.await(30, TimeUnit.SECONDS));
        assertEquals(DownloadStatus.ALREADY_DOWNLOADED, statuses.get(statuses.size() - 1));

        downloader.onPackageRemoved("com.example.chatter");
        assertFalse(apk.exists());
    }

    @Test
    public void serverErrorFailsAndBadParametersDoNotStart() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppDownloader downloader = new AppDownloader();

        assertFalse(downloader.startAppDownload("not a url", "com.example.chatter", activity, recorder()));
        assertFalse(downloader.startAppDownload(base + "/apk/x.apk", "", activity, recorder()));

        assertTrue(downloader.startAppDownload(base + "/apk/com.example.unknown.apk", "com.example.unknown", activity, recorder()));
        assertTrue(finished.await(30, TimeUnit.SECONDS));
        assertEquals(List.of(DownloadStatus.FAILED), statuses);

        // A response without a length fails too; a removal before any download is ignored.
        AppDownloader noLength = new AppDownloader();
        noLength.setListener(recorder());
        noLength.onResponse(new ByteArrayInputStream(new byte[]{1, 2}), 200, -1);
        assertEquals(List.of(DownloadStatus.FAILED, DownloadStatus.FAILED), statuses);
        new AppDownloader().onPackageRemoved("com.example.chatter");
    }
}
