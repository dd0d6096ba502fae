package com.mirira.classassistant.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

public class FileUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** SocketService appends a courseware page to its file, so an old page of that name must go first. */
    @Test
    public void deleteFileRemovesAnExistingFileAndIgnoresAMissingOne() throws Exception {
        File file = folder.newFile("page1.png");
        assertTrue(FileUtil.deleteFile(file.getPath()));
        assertFalse(file.exists());
        assertFalse(FileUtil.deleteFile(file.getPath()));
    }
}
