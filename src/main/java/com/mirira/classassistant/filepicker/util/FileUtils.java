/*
 * Static helpers for the file picker. They list a directory into FileEntity objects marked against
 * PickerManager's selection, match paths to a FileType by suffix, and query the media store for
 * files by extension. They also fill in names, size text and thumbnails, format sizes, and turn
 * drawables or images into bitmaps or JPEG files. The media path runs getSpecificTypeFiles first,
 * then getDetailFileInfos; getOneFileInfo does both steps for a single path. The TYPE_ constants
 * pick the media kind and the thumbnail branch.
 */
package com.mirira.classassistant.filepicker.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.mirira.classassistant.R;
import com.mirira.classassistant.filepicker.PickerManager;
import com.mirira.classassistant.filepicker.model.FileEntity;
import com.mirira.classassistant.filepicker.model.FileType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FileUtils {

    /**
     * Largest number of JPEG files the picker fragment lets be selected at once.
     */
    public static final int PHOTO_NUMBER_LIMIT = 6;

    /**
     * 返回文件列表
     */
    public static List<FileEntity> getFileListByDirPath(String dirPath, FileFilter fileFilter) {

        // listFiles returns null when the path is not a readable directory, which yields an empty
        // list here.
        File[] files = new File(dirPath).listFiles(fileFilter);

        if (files == null) {
            return new ArrayList<FileEntity>();
        }

        // Arrays.asList wraps the array, so sorting reorders it in place: directories first, then
        // names ignoring case.
        List<File> fileList = Arrays.asList(files);
        // 排序
        Collections.sort(fileList, new FileComparator());

        List<FileEntity> entitys = new ArrayList<FileEntity>();

        FileEntity entity;
        // 文件以及eidt判断
        for (File file : fileList) {
            String path = file.getAbsolutePath();
            // The edit flag comes from a path match against PickerManager's selected files, while
            // the selected flag uses FileEntity's equals on that same list.
            if (checkExits(path)) {
                entity = new FileEntity(path, file, true);
            } else {
                entity = new FileEntity(path, file, false);
            }
            // Type comes from the path suffix alone, with no folder filter, and is null when no
            // type matches.
            entity.setFileType(getFileTypeNoFolder(PickerManager.getInstance().mFileTypes, path));

            // Edit页当前选中文件逻辑
            if (PickerManager.getInstance().files.contains(entity)) {
                entity.setSelected(true);
            }

            entitys.add(entity);
        }

        return entitys;
    }

    /**
     * 判断已选集合中时候存在该文件
     *
     * @return true已存在
     */
    private static boolean checkExits(String path) {
        // Linear scan, so listing n files against m selected ones costs n times m comparisons.
        for (FileEntity filePickEntity : PickerManager.getInstance().files) {
            if (filePickEntity.getPath().equals(path))
                return true;
        }
        return false;
    }

    /**
     * 换算单位
     */
    public static String getReadableFileSize(long size) {

        // Zero and negative sizes give "0", which also keeps log10 away from non-positive numbers.
        if (size <= 0) {
            return "0";
        }
        final String[] units = {"B", "KB", "MB", "GB", "TB"};
        // The unit index is the floor of log base 1024. For 1536 that is 1.06, so index 1, and
        // 1536/1024 = 1.5 prints "1.5 KB".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#.##").format(size / Math.pow(1024, digitGroups))
                + " " + units[digitGroups];
    }

    /**
     * 根据指定的文件夹和文件后缀过滤，选出类型
     */
    public static FileType getFileType(ArrayList<FileType> types, String path) {

        String[] mFilterFolder = PickerManager.getInstance().mFilterFolder;

        // The path must contain one of PickerManager's filter folder strings. After that, the
        // first type in list order with a matching suffix wins; suffix checks are case-sensitive.
        for (String folder : mFilterFolder) {
            if (path.contains(folder)) {
                for (int i = 0; i < types.size(); i++) {
                    String[] filter = types.get(i).filterType;
                    for (String s : filter) {
                        if (path.endsWith(s)) {
                            return types.get(i);
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * 根据文件后缀过滤，选出类型
     */
    public static FileType getFileTypeNoFolder(ArrayList<FileType> types, String path) {

        // The first type in list order whose suffix matches wins. endsWith is case-sensitive, so
        // ".JPG" does not match ".jpg".
        for (int i = 0; i < types.size(); i++) {
            String[] filter = types.get(i).filterType;
            for (String s : filter) {
                if (path.endsWith(s)) {
                    return types.get(i);
                }
            }
        }

        return null;
    }

    /**
     * 以最简单的形式获取指定类型文件列表
     */
    public static List<FileInfo> getSpecificTypeFiles(Context context, String[] extension) {
        List<FileInfo> tempList = new ArrayList<FileInfo>();
        Uri fileUri = MediaStore.Files.getContentUri("external");
        String[] projection =
                new String[]{MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.TITLE};
        // Builds an OR of LIKE suffix tests: {".jpg", ".jpeg"} gives "_data LIKE '%.jpg' OR _data
        // LIKE '%.jpeg'".
        String selection = "";
        for (int i = 0; i < extension.length; i++) {
            if (i != 0) {
                selection = selection + " OR ";
            }
            selection = selection + MediaStore.Files.FileColumns.DATA + " LIKE '%" + extension[i]
                    + "'";
        }
        // Newest first, by the datetaken column.
        String sortOrder = "datetaken DESC ";

        Cursor cursor = context.getContentResolver().query(fileUri, projection, selection, null,
                sortOrder);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                try {
                    // DATA is the first projected column, hence index 0.
                    int dataColumnIndex = 0;
                    String path = cursor.getString(dataColumnIndex);// 文件路径
                    FileInfo fileInfo = new FileInfo();
                    fileInfo.setFilePath(path);

                    try {
                        // File.length returns 0 for a missing file, so a stale media-store row is
                        // still listed, with size 0.
                        fileInfo.setSize(new File(path).length());
                    } catch (Exception e) {

                    }
                    tempList.add(fileInfo);
                } catch (Exception e) {
                    Log.i("FileUtils", "------>>>" + e.getMessage());
                }
            }
            cursor.close();
        }
        return tempList;
    }


    public static List<FileInfo> getDetailFileInfos(Context context, List<FileInfo> fileInfoList,
            int type) {
        // Fills each entry in place and returns the same list. Null entries are skipped, and a
        // null or empty list comes back unchanged.
        if (fileInfoList != null && fileInfoList.size() > 0) {
            for (FileInfo f : fileInfoList) {
                if (f != null) {
                    f.setName(getFileName(f.getFilePath()));
                    f.setSizeDesc(getFileSize(f.getSize()));
                    if (type != TYPE_APK) {
                        // 缩略图就先不提供了，APK专门再写方法
                        if (type == TYPE_MP4) {
                            // Only MP4 gets a thumbnail here; JPEG and MP3 entries keep no bitmap.
                            f.setBitmap(getScreenshotBitmap(context, f.getFilePath(), TYPE_MP4));
                        }
                    }
                    f.setFileType(type);
                }
            }
            return fileInfoList;
        } else {
            return fileInfoList;
        }
    }

    public static String getFileName(String filePath) {
        if (filePath != null && !filePath.equals("")) {
            // Returns the text after the last slash. A path with no slash comes back whole, since
            // lastIndexOf gives -1 and the cut starts at 0.
            return filePath.substring(filePath.lastIndexOf("/") + 1);
        }
        return "";
    }

    public static String getFileSize(long fileSize) {
        // Each step divides with integers to test the range. For 1536 B, 1536/1024 = 1, which is
        // not below 1, and 1536/1048576 = 0, so it is KB and 1.5 prints "1.5KB".
        if (fileSize < 0) {
            return "0B";
        } else if (fileSize / 1024 < 1) {
            return fileSize + "B";
        } else if (fileSize / (1024 * 1024) < 1) {
            float result = (float) fileSize / 1024;
            return FORMAT.format(result) + "KB";
        } else if (fileSize / (1024 * 1024 * 1024) < 1) {
            // Truncates to two decimals before the float: 1572864 * 100 / 1048576 = 150, then 150
            // / 100 = 1.5, giving "1.5MB".
            float result = (float) (fileSize * 100 / 1048576) / 100;
            return FORMAT.format(result) + "MB";
        } else {
            float result = (float) (fileSize * 100 / 1073741824) / 100;
            return FORMAT.format(result) + "GB";
        }
    }

    /**
     * Media kinds used across the picker; they select the query suffixes, the thumbnail branch and
     * the adapter mode.
     */
    public static final int TYPE_APK = 1;
    public static final int TYPE_JPEG = 2;
    public static final int TYPE_MP3 = 3;
    public static final int TYPE_MP4 = 4;

    /**
     * Drawable转换为Bitmap
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // The intrinsic size must be positive. createBitmap rejects a width or height of zero or
        // less, such as the -1 of a drawable with no intrinsic size.
        final int width = drawable.getIntrinsicWidth();
        final int height = drawable.getIntrinsicHeight();
        // Any transparency needs ARGB_8888; fully opaque drawables use the smaller RGB_565.
        Bitmap bitmap = Bitmap.createBitmap(width, height, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    public static void compressImageToFile(String sourcePath, String savePath) {
        File saveFile = new File(savePath);
        // Creates missing parent directories before writing.
        if (!saveFile.exists() && !saveFile.getParentFile().exists()) {
            saveFile.getParentFile().mkdirs();
        }

        Bitmap bitmap = BitmapFactory.decodeFile(sourcePath);
        // A missing or undecodable source writes nothing.
        if (bitmap == null) {
            return;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Encodes a quality-100 JPEG in memory, then writes it in one call. Write errors are
        // printed and leave whatever was already written.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        try (FileOutputStream outputStream = new FileOutputStream(saveFile)) {
            outputStream.write(stream.toByteArray());
            outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取jpg视频截屏缩略图(在不需要使用Bitmap时，一定要在外边 执行recycle()方法)
     */
    public static Bitmap getScreenshotBitmap(Context context, String path, int type) {
        Bitmap bitmap = null;
        // Each branch scales the decoded image to 100x100. A type with no branch, such as
        // TYPE_APK, returns null.
        switch (type) {
            case TYPE_JPEG:
                Bitmap decodeStream = null;
                try (FileInputStream in = new FileInputStream(new File(path))) {
                    decodeStream = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    decodeStream = BitmapFactory.decodeResource(context.getResources(),
                            R.mipmap.icon_jpg);
                }
                bitmap = extractThumbnail(decodeStream, 100, 100);
                break;
            case TYPE_MP3:
                decodeStream = BitmapFactory.decodeResource(context.getResources(),
                        R.mipmap.icon_mp3);
                bitmap = extractThumbnail(decodeStream, 100, 100);
                break;
            case TYPE_MP4:
                try {
                    // Falls back to the MP4 icon when thumbnail creation throws or gives null.
                    decodeStream = createVideoThumbnail(path);
                    if (decodeStream == null) {
                        decodeStream = BitmapFactory.decodeResource(context.getResources(),
                                R.mipmap.icon_mp4);
                    }
                } catch (Exception e) {
                    decodeStream = BitmapFactory.decodeResource(context.getResources(),
                            R.mipmap.icon_mp4);
                }
                bitmap = extractThumbnail(decodeStream, 100, 100);
                break;
        }
        return bitmap;
    }

    /**
     * 创建视频截屏缩略
     */
    public static Bitmap createVideoThumbnail(String videoPath) {
        // MICRO_KIND asks for the small square thumbnail size.
        return ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MICRO_KIND);
    }

    /**
     * 创建任意格式文件截屏缩略
     */
    public static Bitmap extractThumbnail(Bitmap source, int width, int height) {
        return ThumbnailUtils.extractThumbnail(source, width, height);
    }

    /**
     * Single-path version of getSpecificTypeFiles plus getDetailFileInfos. If any step throws, the
     * partly filled FileInfo is still returned.
     */
    public static FileInfo getOneFileInfo(Context context, String filePath, int type) {
        FileInfo fileInfo = new FileInfo();
        fileInfo.setFilePath(filePath);
        try {
            fileInfo.setSize(new File(filePath).length());
            fileInfo.setName(getFileName(fileInfo.getFilePath()));
            fileInfo.setSizeDesc(getFileSize(fileInfo.getSize()));
            if (type != TYPE_APK) {
                // 缩略图就先不提供了，APK专门再写方法
                if (type == TYPE_MP4) {
                    fileInfo.setBitmap(getScreenshotBitmap(context, fileInfo.getFilePath(), TYPE_MP4));
                }
            }
            fileInfo.setFileType(type);
        } catch (Exception e) {

        }
        return fileInfo;
    }

    /**
     * Formats up to two decimal places with trailing zeros dropped: 1.50 prints "1.5" and 2.00
     * prints "2".
     */
    public static final DecimalFormat FORMAT = new DecimalFormat("####.##");
    /**
     * Same, with one decimal place.
     */
    public static final DecimalFormat FORMAT_ONE = new DecimalFormat("####.#");
}
