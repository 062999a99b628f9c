package com.bugfender.sdk.internal.logstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bugfender.sdk.internal.core.exceptions.checked.UploadException;
import com.bugfender.sdk.internal.core.model.UploadRequest;
import com.bugfender.sdk.internal.core.model.UploadResult;
import com.bugfender.sdk.internal.core.network.Uploader;
import com.bugfender.sdk.internal.tasks.UploadCallable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RotatingLogFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private RotatingLogFile<String> newLogFile() {
        return new RotatingLogFile<>(entry -> entry, file -> {
            try {
                return Files.readAllLines(file.toPath());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, tmp.getRoot(), "logs");
    }

    @Test
    public void rotatedEntriesAreReadBackUploadedAndThenDeleted() {
        RotatingLogFile<String> log = newLogFile();
        assertTrue(log.write("started"));
        assertTrue(log.write("connected"));
        assertTrue(log.rotate());
        assertTrue(log.write("still running"));

        assertEquals(Arrays.asList("started", "connected"), log.readArchived());
        List<String> all = new ArrayList<>(log.readAll());
        Collections.sort(all);
        assertEquals(Arrays.asList("connected", "started", "still running"), all);

        List<String> sent = new ArrayList<>();
        UploadResult uploaded = new UploadResult();
        Uploader uploader = (payload, request) -> {
            sent.add(payload);
            return uploaded;
        };
        UploadRequest request = new UploadRequest(String.join("\n", log.readArchived()));
        assertSame(uploaded, new UploadCallable(uploader, request).call());
        assertEquals(Collections.singletonList("started\nconnected"), sent);

        assertTrue(log.deleteAll());
        assertTrue(log.readArchived().isEmpty());
        // The live file is not an archive and stays.
        assertEquals(Collections.singletonList("still running"), log.readAll());
        assertEquals(Collections.singletonList("logs"), Arrays.asList(tmp.getRoot().list()));
    }

    @Test
    public void liveEntriesOfAnEarlierRunAreKept() {
        assertTrue(newLogFile().write("before restart"));
        RotatingLogFile<String> log = newLogFile();
        assertTrue(log.write("after restart"));

        assertEquals(Arrays.asList("before restart", "after restart"), log.readAll());
    }

    @Test
    public void failedUploadGivesEmptyResult() {
        Uploader failing = (payload, request) -> {
            throw new UploadException("server unreachable");
        };
        assertSame(UploadResult.EMPTY, new UploadCallable(failing, new UploadRequest("entry")).call());
    }
}
