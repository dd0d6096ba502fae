/*
 * Orders files for directory listings: directories come before plain files, and otherwise names
 * compare ignoring case, so "b.txt" sorts after "A.txt".
 */
package com.mirira.classassistant.filepicker.util;

import java.io.File;
import java.util.Comparator;

public class FileComparator implements Comparator<File> {  
    @Override  
    public int compare(File file, File newFile) {  
        if (file == newFile) {  
            return 0;  
        }  
        if (file.isDirectory() && newFile.isFile()) {  
            return -1;  
        }  
        if (file.isFile() && newFile.isDirectory()) {  
            return 1;  
        }  
        return file.getName().compareToIgnoreCase(newFile.getName());  
    }  
}
