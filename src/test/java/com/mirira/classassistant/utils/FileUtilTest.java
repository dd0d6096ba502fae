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

    /** Upper-case extensions count as well; a video is no picture; only .webp is WEBP. */
    @Test
    public void kindsGoByExtensionInAnyCase() {
        assertTrue(FileUtil.isPIC("/sd/DCIM/IMG_1.JPG"));
        assertTrue(FileUtil.isPIC("/sd/a.webp"));
        assertFalse(FileUtil.isPIC("/sd/jpg/VID_1.mp4"));
        assertTrue(FileUtil.isWEBP("/sd/A.WEBP"));
        assertFalse(FileUtil.isWEBP("/sd/webp/a.jpg"));
    }

    @Test
    public void deleteFileRemovesOnlyAnExistingFile() throws Exception {
        File file = folder.newFile("page1.png");
        assertTrue(FileUtil.deleteFile(file.getPath()));
        assertFalse(file.exists());
        assertFalse(FileUtil.deleteFile(file.getPath()));
        File dir = folder.newFolder("PPT");
        assertFalse(FileUtil.deleteFile(dir.getPath()));
        assertTrue(dir.exists());
    }
}
