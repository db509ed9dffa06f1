/*
 * Formats a download label as the file name, a dash and the size in kB to two decimals. For
 * example, 1536 bytes for "a.zip" gives "a.zip - 1.5 kB"; a size of zero or less gives "0 kB".
 */
package com.velvidor.helpers;

public class FileHelper {

    private static String getFileSizeInfo(long sizeInBytes) {
        String text="0 kB";
        if(sizeInBytes > 0) {
                float size = NumberHelper.round(sizeInBytes / (float)1024, 2);
                String unit = "kB";
                text = String.format("%1$s %2$s",
                        String.valueOf(size),
                        unit);
        }
        return text;
    }

    public static String getDownloadFileInfo(long sizeInBytes, String fileName) {
        return fileName.concat(" - ").concat(getFileSizeInfo(sizeInBytes));
    }
 }
